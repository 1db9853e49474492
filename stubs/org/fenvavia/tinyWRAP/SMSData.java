/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a decoded RP message and the SMS-DELIVER it carries. */
package org.fenvavia.tinyWRAP;

import java.nio.charset.StandardCharsets;

public class SMSData extends SafeObject {
  private static final String GSM7 = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00a0\u00c6\u00e6\u00df\u00c9"
      + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
  twrap_sms_type_t type = twrap_sms_type_t.twrap_sms_type_none;
  int mr;
  int cause;
  String oa;
  String da;
  int pid;
  int dcs;
  byte[] payload = new byte[0];
  int port = -1;
  int partId = -1;
  int numParts = -1;
  int refId = -1;

  static SMSData parse(byte[] b) {
    SMSData d = new SMSData();
    int kind = b[0] & 0x07;
    d.mr = b[1] & 0xFF;
    if (kind == SMSEncoder.RP_ACK_MS || kind == SMSEncoder.RP_ACK_N) {
      d.type = twrap_sms_type_t.twrap_sms_type_ack;
      return d;
    }
    if (kind == SMSEncoder.RP_ERROR_MS || kind == SMSEncoder.RP_ERROR_N) {
      d.type = twrap_sms_type_t.twrap_sms_type_error;
      d.cause = b[3] & 0x7F;
      return d;
    }
    d.type = twrap_sms_type_t.twrap_sms_type_rpdata;
    int i = 2;
    int oaLen = b[i++] & 0xFF;
    if (oaLen > 0) d.da = SMSEncoder.fromBcd(b, i + 1, oaLen - 1, (oaLen - 1) * 2, b[i] & 0xFF);
    i += oaLen;
    i += 1 + (b[i] & 0xFF);
    i++;
    int first = b[i++] & 0xFF;
    boolean udhi = (first & 0x40) != 0;
    if ((first & 0x03) == 0x01) {
      i++;
    }
    int digits = b[i++] & 0xFF;
    int ton = b[i++] & 0xFF;
    d.oa = SMSEncoder.fromBcd(b, i, (digits + 1) / 2, digits, ton);
    i += (digits + 1) / 2;
    d.pid = b[i++] & 0xFF;
    d.dcs = b[i++] & 0xFF;
    if ((first & 0x03) == 0x00) {
      i += 7;
    } else if ((first & 0x18) == 0x10) {
      i += 1;
    } else if ((first & 0x18) != 0) {
      i += 7;
    }
    int udl = b[i++] & 0xFF;
    int alphabet = d.getDcs();
    int udhLength = udhi ? (b[i] & 0xFF) + 1 : 0;
    if (udhi) d.parseHeader(b, i + 1, udhLength - 1);
    if (alphabet == 0) {
      int skip = (udhLength * 8 + 6) / 7;
      StringBuilder text = new StringBuilder();
      for (int s = skip; s < udl; s++) {
        int bit = s * 7;
        int v = ((b[i + bit / 8] & 0xFF) >> (bit % 8));
        if (bit % 8 > 1 && i + bit / 8 + 1 < b.length) v |= (b[i + bit / 8 + 1] & 0xFF) << (8 - bit % 8);
        text.append(GSM7.charAt(v & 0x7F));
      }
      d.payload = text.toString().getBytes(StandardCharsets.UTF_8);
    } else {
      d.payload = new byte[Math.max(0, udl - udhLength)];
      System.arraycopy(b, i + udhLength, d.payload, 0, d.payload.length);
    }
    return d;
  }

  private void parseHeader(byte[] b, int at, int length) {
    int end = at + length;
    while (at + 1 < end) {
      int iei = b[at] & 0xFF;
      int len = b[at + 1] & 0xFF;
      if (iei == 0x00) {
        refId = b[at + 2] & 0xFF;
        numParts = b[at + 3] & 0xFF;
        partId = b[at + 4] & 0xFF;
      } else if (iei == 0x08) {
        refId = ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
        numParts = b[at + 4] & 0xFF;
        partId = b[at + 5] & 0xFF;
      } else if (iei == 0x05) {
        port = ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
      } else if (iei == 0x04) {
        port = b[at + 2] & 0xFF;
      }
      at += 2 + len;
    }
  }

  public twrap_sms_type_t getType() {
    return type;
  }

  public int getMR() {
    return mr;
  }

  public int getCause() {
    return cause;
  }

  public String getOA() {
    return oa;
  }

  public String getDA() {
    return da;
  }

  public int getPid() {
    return pid;
  }

  /** The alphabet: 0 GSM 7-bit, 1 8-bit data, 2 UCS2. */
  public int getDcs() {
    int group = dcs >> 4;
    if (group <= 0x07) return (dcs >> 2) & 0x03;
    if (group == 0x0E) return 2;
    if (group == 0x0F) return (dcs >> 2) & 0x01;
    return 0;
  }

  public int getMsgClass() {
    int group = dcs >> 4;
    if ((group <= 0x03 && (dcs & 0x10) != 0) || group == 0x0F) return dcs & 0x03;
    return -1;
  }

  public boolean getMwiMsg() {
    int group = dcs >> 4;
    return group == 0x0C || group == 0x0D || group == 0x0E;
  }

  public int getMWISetIndicator() {
    return (dcs >> 3) & 0x01;
  }

  public int getPortNumber() {
    return port;
  }

  public int getPartId() {
    return partId;
  }

  public int getNumParts() {
    return numParts;
  }

  public int getRefId() {
    return refId;
  }

  public long getPayloadLength() {
    return payload.length;
  }

  public long getPayload(java.nio.ByteBuffer output, long maxsize) {
    int n = (int) Math.min(maxsize, payload.length);
    // Like the native copy into the buffer's memory: the buffer's position stays where it was.
    output.duplicate().put(payload, 0, n);
    return n;
  }

  public String getContentType() {
    return port == 2948 ? "application/vnd.wap.mms-message" : null;
  }
}
