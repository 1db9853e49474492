/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a dialog state change (codes 900-903, 702). */
package org.fenvavia.tinyWRAP;

public class DialogEvent extends SipEvent {
  DialogEvent(short code, String phrase, SipSession session, SipMessage message) {
    super(code, phrase, session, message);
  }
}
