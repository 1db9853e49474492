/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): an encoded RP message (RP-DATA, RP-ACK or RP-ERROR, 3GPP TS 24.011). */
package org.fenvavia.tinyWRAP;

public class RPMessage extends SafeObject {
  final byte[] bytes;

  RPMessage(byte[] bytes) {
    this.bytes = bytes;
  }

  public long getPayloadLength() {
    return bytes.length;
  }

  public long getPayload(java.nio.ByteBuffer output, long maxsize) {
    int n = (int) Math.min(maxsize, bytes.length);
    // Like the native copy into the buffer's memory: the buffer's position stays where it was.
    output.duplicate().put(bytes, 0, n);
    return n;
  }
}
