/*
 * Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): a SIP message,
 * parsed from and written to the wire by this Java replacement.
 */
package org.fenvavia.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SipMessage {
  private static final String[][] COMPACT = {{"c", "content-type"}, {"f", "from"}, {"t", "to"}, {"i", "call-id"},
      {"m", "contact"}, {"v", "via"}, {"l", "content-length"}, {"k", "supported"}, {"o", "event"}, {"r", "refer-to"},
      {"b", "referred-by"}, {"x", "session-expires"}, {"u", "allow-events"}};
  boolean response;
  String method;
  String uri;
  short code;
  String reason;
  final List<String[]> headers = new ArrayList<>();
  byte[] body = new byte[0];

  SipMessage() {
  }

  static String canonical(String name) {
    String n = name.trim().toLowerCase(Locale.ROOT);
    for (String[] c : COMPACT) {
      if (c[0].equals(n)) return c[1];
    }
    return n;
  }

  /** Parses one message; null when the bytes are not SIP. */
  static SipMessage parse(byte[] data, int length) {
    String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
    int end = text.indexOf("\r\n\r\n");
    if (end < 0) return null;
    String[] lines = text.substring(0, end).split("\r\n");
    SipMessage m = new SipMessage();
    String[] first = lines[0].split(" ", 3);
    if (first.length < 3) return null;
    if (first[0].startsWith("SIP/")) {
      m.response = true;
      m.code = Short.parseShort(first[1]);
      m.reason = first[2];
    } else {
      m.method = first[0];
      m.uri = first[1];
    }
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      if (colon > 0) m.headers.add(new String[]{lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
    }
    String cl = m.header("content-length");
    int bodyLength = cl == null ? length - end - 4 : Integer.parseInt(cl.trim());
    m.body = new byte[Math.max(0, Math.min(bodyLength, length - end - 4))];
    System.arraycopy(data, end + 4, m.body, 0, m.body.length);
    return m;
  }

  byte[] toBytes() {
    StringBuilder sb = new StringBuilder();
    sb.append(response ? "SIP/2.0 " + code + " " + reason : method + " " + uri + " SIP/2.0").append("\r\n");
    for (String[] h : headers) {
      if (!canonical(h[0]).equals("content-length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
    }
    sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
    byte[] head = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    byte[] out = new byte[head.length + body.length];
    System.arraycopy(head, 0, out, 0, head.length);
    System.arraycopy(body, 0, out, head.length, body.length);
    return out;
  }

  List<String> headers(String name) {
    List<String> values = new ArrayList<>();
    String n = canonical(name);
    for (String[] h : headers) {
      if (canonical(h[0]).equals(n)) {
        // Comma separated values of address and Via headers count as several headers.
        if (isAddressHeader(n) || n.equals("via")) values.addAll(splitValues(h[1]));
        else values.add(h[1]);
      }
    }
    return values;
  }

  String header(String name) {
    List<String> values = headers(name);
    return values.isEmpty() ? null : values.get(0);
  }

  void setHeader(String name, String value) {
    removeHeader(name);
    headers.add(new String[]{name, value});
  }

  void removeHeader(String name) {
    String n = canonical(name);
    headers.removeIf(h -> canonical(h[0]).equals(n));
  }

  static List<String> splitValues(String value) {
    List<String> out = new ArrayList<>();
    int depth = 0;
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') quoted = !quoted;
      else if (!quoted && c == '<') depth++;
      else if (!quoted && c == '>') depth--;
      else if (!quoted && depth == 0 && c == ',') {
        out.add(value.substring(start, i).trim());
        start = i + 1;
      }
    }
    out.add(value.substring(start).trim());
    return out;
  }

  /** The URI of an address value: inside the angle brackets if any, else up to the first ';'. */
  static String addressUri(String value) {
    if (value == null) return null;
    int lt = value.indexOf('<');
    if (lt >= 0) return value.substring(lt + 1, value.indexOf('>', lt));
    int semi = value.indexOf(';');
    return semi < 0 ? value.trim() : value.substring(0, semi).trim();
  }

  /** A parameter after the address (or of the header value), e.g. tag, expires, branch. */
  static String param(String value, String name) {
    if (value == null) return null;
    // The address ends at the first '>' after its '<'; a quoted parameter may hold more of them.
    int lt = value.indexOf('<');
    int gt = lt >= 0 ? value.indexOf('>', lt) : -1;
    String params = gt >= 0 ? value.substring(gt + 1) : value;
    for (String p : params.split(";")) {
      String[] kv = p.trim().split("=", 2);
      if (kv[0].trim().equalsIgnoreCase(name)) return kv.length > 1 ? kv[1].trim().replace("\"", "") : "";
    }
    return null;
  }

  private static boolean isAddressHeader(String n) {
    return n.equals("from") || n.equals("to") || n.equals("contact") || n.equals("p-associated-uri")
        || n.equals("p-asserted-identity") || n.equals("referred-by") || n.equals("refer-to") || n.equals("service-route")
        || n.equals("route") || n.equals("record-route") || n.equals("p-called-party-id");
  }

  public String getSipHeaderValue(String name) {
    return getSipHeaderValue(name, 0);
  }

  public String getSipHeaderValue(String name, long index) {
    List<String> values = headers(name);
    if (index < 0 || index >= values.size()) return null;
    String v = values.get((int) index);
    // A Contact comes whole, with its parameters (isfocus, expires); other addresses as their URI.
    return isAddressHeader(canonical(name)) && !canonical(name).equals("contact") ? addressUri(v) : v;
  }

  public String getSipHeaderParamValue(String name, String param) {
    return param(header(name), param);
  }

  public String getSipTagValue(String name) {
    return param(header(name), "tag");
  }

  public tsip_request_type_t getRequestType() {
    String m = response ? cseqMethod() : method;
    try {
      return tsip_request_type_t.valueOf("tsip_" + m);
    } catch (RuntimeException e) {
      return tsip_request_type_t.tsip_NONE;
    }
  }

  String cseqMethod() {
    String cseq = header("cseq");
    return cseq == null ? null : cseq.trim().split("\\s+")[1];
  }

  long cseqNumber() {
    return Long.parseLong(header("cseq").trim().split("\\s+")[0]);
  }

  public String getRequestUri() {
    return uri;
  }

  public boolean isResponse() {
    return response;
  }

  public short getResponseCode() {
    return response ? code : 0;
  }

  /** Expires of the message: the contact's expires parameter, else the Expires header, else -1. */
  public int getRefreshValue() {
    String contactExpires = param(header("contact"), "expires");
    String value = contactExpires != null ? contactExpires : header("expires");
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  public String getRegNextNonce() {
    return param(header("authentication-info"), "nextnonce");
  }

  public String getBranchValue() {
    return param(header("via"), "branch");
  }

  public byte[] getSipContent() {
    return body.length == 0 ? null : body.clone();
  }

  public long getSipContentLength() {
    return body.length;
  }

  public long getSipContent(java.nio.ByteBuffer output, long maxsize) {
    int n = (int) Math.min(maxsize, body.length);
    // This put moves the buffer's position forward by n, unlike the native copy into the buffer's
    // memory, which leaves the position where it was.
    output.put(body, 0, n);
    return n;
  }
}
