/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a parsed SIP or tel URI. */
package org.fenvavia.tinyWRAP;

public class SipUri extends SafeObject {
  private final String uri;

  public SipUri(String uri) {
    this.uri = uri == null ? "" : uri;
  }

  public boolean isValid() {
    return uri.matches("^(sips?|tel):.+");
  }

  public String getScheme() {
    return uri.contains(":") ? uri.substring(0, uri.indexOf(':')) : null;
  }

  public String getUserName() {
    String rest = uri.replaceFirst("^(sips?|tel):", "");
    int end = rest.length();
    for (char c : new char[]{'@', ';', '?'}) {
      int i = rest.indexOf(c);
      if (i >= 0 && i < end) end = i;
    }
    return rest.substring(0, end);
  }

  public String getHost() {
    int at = uri.indexOf('@');
    if (at < 0) return null;
    String host = uri.substring(at + 1);
    return host.split("[:;?]")[0];
  }
}
