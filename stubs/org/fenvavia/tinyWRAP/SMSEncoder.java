/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): 3GPP SMS over IP,
 * encoded and decoded for real: RP-DATA, RP-ACK and RP-ERROR (TS 24.011) carrying SMS-SUBMIT and
 * SMS-DELIVER (TS 23.040). */
package org.fenvavia.tinyWRAP;

import java.io.ByteArrayOutputStream;

public class SMSEncoder {
  static final int RP_DATA_MS = 0, RP_DATA_N = 1, RP_ACK_MS = 2, RP_ACK_N = 3, RP_ERROR_MS = 4, RP_ERROR_N = 5;

  /** RP-DATA (MS to network) with an SMS-SUBMIT to destination in UCS2; info holds the MR first. */
  public static RPMessage encodeSubmit(java.nio.ByteBuffer info, long infoLength, String smsc, String destination, String ascii,
      java.nio.ByteBuffer payload, long payloadLength) {
    java.nio.ByteBuffer in = info.duplicate();
    in.rewind();
    int mr = in.get() & 0xFF;
    byte[] ud = new byte[(int) payloadLength];
    java.nio.ByteBuffer p = payload.duplicate();
    p.rewind();
    p.get(ud);
    ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
    tpdu.write(0x01);
    tpdu.write(mr);
    writeTpAddress(tpdu, destination);
    tpdu.write(0x00);
    tpdu.write(0x08);
    tpdu.write(ud.length);
    tpdu.write(ud, 0, ud.length);
    ByteArrayOutputStream rp = new ByteArrayOutputStream();
    rp.write(RP_DATA_MS);
    rp.write(mr);
    rp.write(0x00);
    writeRpAddress(rp, smsc);
    rp.write(tpdu.size());
    rp.write(tpdu.toByteArray(), 0, tpdu.size());
    return new RPMessage(rp.toByteArray());
  }

  /** RP-ACK for an RP-DATA, with an empty SMS-DELIVER-REPORT. */
  public static RPMessage encodeACK(int mr, String smsc, String destination, boolean mobOrigin) {
    return new RPMessage(new byte[]{(byte) (mobOrigin ? RP_ACK_N : RP_ACK_MS), (byte) mr, 0x41, 0x02, 0x00, 0x00});
  }

  public static RPMessage encodeError(int mr, String smsc, String destination, boolean mobOrigin, int cause) {
    return new RPMessage(new byte[]{(byte) (mobOrigin ? RP_ERROR_N : RP_ERROR_MS), (byte) mr, 0x01, (byte) cause});
  }

  public static SMSData decode(java.nio.ByteBuffer data, long size, boolean mobOrigin) {
    byte[] b = new byte[(int) size];
    java.nio.ByteBuffer copy = data.duplicate();
    copy.rewind();
    copy.get(b);
    try {
      return SMSData.parse(b);
    } catch (RuntimeException e) {
      return null;
    }
  }

  static void writeRpAddress(ByteArrayOutputStream out, String number) {
    byte[] bcd = bcd(digits(number));
    out.write(bcd.length + 1);
    out.write(number != null && number.startsWith("+") ? 0x91 : 0x81);
    out.write(bcd, 0, bcd.length);
  }

  static void writeTpAddress(ByteArrayOutputStream out, String number) {
    String digits = digits(number);
    byte[] bcd = bcd(digits);
    out.write(digits.length());
    out.write(number != null && number.startsWith("+") ? 0x91 : 0x81);
    out.write(bcd, 0, bcd.length);
  }

  static String digits(String number) {
    return number == null ? "" : number.replaceAll("[^0-9*#]", "");
  }

  static byte[] bcd(String digits) {
    byte[] out = new byte[(digits.length() + 1) / 2];
    for (int i = 0; i < digits.length(); i++) {
      int d = "0123456789*#".indexOf(digits.charAt(i));
      out[i / 2] |= (i % 2 == 0) ? d : d << 4;
    }
    if (digits.length() % 2 == 1) out[out.length - 1] |= (byte) 0xF0;
    return out;
  }

  static String fromBcd(byte[] b, int offset, int octets, int digitCount, int ton) {
    StringBuilder sb = new StringBuilder((ton & 0x70) == 0x10 ? "+" : "");
    for (int i = 0; i < octets * 2 && sb.length() < digitCount + ((ton & 0x70) == 0x10 ? 1 : 0); i++) {
      int d = (b[offset + i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0x0F;
      if (d == 0x0F) break;
      sb.append("0123456789*#abc".charAt(d));
    }
    return sb.toString();
  }
}
