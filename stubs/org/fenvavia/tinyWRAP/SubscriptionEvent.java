/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a SUBSCRIBE response or incoming NOTIFY event. */
package org.fenvavia.tinyWRAP;

public class SubscriptionEvent extends SipEvent {
  private final tsip_subscribe_event_type_t type;

  SubscriptionEvent(tsip_subscribe_event_type_t type, short code, String phrase, SubscriptionSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_subscribe_event_type_t getType() {
    return type;
  }

  public SubscriptionSession getSession() {
    return (SubscriptionSession) session;
  }
}
