/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a MESSAGE event. */
package org.fenvavia.tinyWRAP;

public class MessagingEvent extends SipEvent {
  private final tsip_message_event_type_t type;

  MessagingEvent(tsip_message_event_type_t type, short code, String phrase, MessagingSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_message_event_type_t getType() {
    return type;
  }

  public MessagingSession getSession() {
    return (MessagingSession) session;
  }

  public MessagingSession takeSessionOwnership() {
    session.owned = true;
    return (MessagingSession) session;
  }
}
