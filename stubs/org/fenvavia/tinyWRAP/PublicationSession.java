/* Stand-in for the tinyWRAP binding of the native SIP stack: a PUBLISH session. */
package org.fenvavia.tinyWRAP;

public class PublicationSession extends SipSession {
  public PublicationSession(SipStack stack) {
    super(stack);
  }

  public boolean publish(java.nio.ByteBuffer payload, long len) {
    byte[] body = new byte[(int) len];
    payload.duplicate().get(body);
    sendRequest(newRequest("PUBLISH", body, null));
    return true;
  }
}
