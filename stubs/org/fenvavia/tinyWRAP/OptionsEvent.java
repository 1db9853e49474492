/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): an OPTIONS event. */
package org.fenvavia.tinyWRAP;

public class OptionsEvent extends SipEvent {
  private final tsip_options_event_type_t type;

  OptionsEvent(tsip_options_event_type_t type, short code, String phrase, OptionsSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_options_event_type_t getType() {
    return type;
  }

  public OptionsSession getSession() {
    return (OptionsSession) session;
  }

  public OptionsSession takeSessionOwnership() {
    session.owned = true;
    return (OptionsSession) session;
  }
}
