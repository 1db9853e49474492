/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a media plugin (plain stand-in). */
package org.fenvavia.tinyWRAP;

public class ProxyPlugin extends SafeObject {
  private static long ids = 1;
  private final long id = ids++;

  public long getId() {
    return id;
  }
}
