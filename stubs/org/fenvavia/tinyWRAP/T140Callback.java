/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): the real-time text callback. */
package org.fenvavia.tinyWRAP;

public class T140Callback {
  public int ondata(T140CallbackData data) {
    return 0;
  }
}
