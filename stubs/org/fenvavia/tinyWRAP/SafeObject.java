/* Stand-in for the tinyWRAP binding of the native SIP stack: base of the wrapper objects. */
package org.fenvavia.tinyWRAP;

public class SafeObject {
  public synchronized void delete() {
  }
}
