/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): an event built from what came back over the wire. */
package org.fenvavia.tinyWRAP;

public class SipEvent extends SafeObject {
  final short code;
  final String phrase;
  final SipSession session;
  final SipMessage message;

  SipEvent(short code, String phrase, SipSession session, SipMessage message) {
    this.code = code;
    this.phrase = phrase;
    this.session = session;
    this.message = message;
  }

  public short getCode() {
    return code;
  }

  public String getPhrase() {
    return phrase;
  }

  public SipSession getBaseSession() {
    return session;
  }

  public SipMessage getSipMessage() {
    return message;
  }
}
