/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a REGISTER response event. */
package org.fenvavia.tinyWRAP;

public class RegistrationEvent extends SipEvent {
  private final tsip_register_event_type_t type;

  RegistrationEvent(tsip_register_event_type_t type, short code, String phrase, RegistrationSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_register_event_type_t getType() {
    return type;
  }

  public RegistrationSession getSession() {
    return (RegistrationSession) session;
  }
}
