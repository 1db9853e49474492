/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a stack state change (codes 950-965). */
package org.fenvavia.tinyWRAP;

public class StackEvent extends SipEvent {
  StackEvent(short code, String phrase) {
    super(code, phrase, null, null);
  }

  public int getConnectionId() {
    return 0;
  }
}
