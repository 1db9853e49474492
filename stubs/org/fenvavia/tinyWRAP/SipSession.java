/*
 * Stand-in for the tinyWRAP binding of the native SIP stack: one SIP dialog or transaction owner.
 * Builds the requests (with the stack's and the session's headers), answers digest challenges and
 * hands responses and in-dialog requests to the subclass.
 */
package org.fenvavia.tinyWRAP;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one dialog's state (Call-ID, local and remote tags, target, route set and CSeq) and builds
 * each outgoing request in newRequest from that state, the stack's headers, the session's own
 * headers and an optional ActionConfig. sendRequest keeps every request but ACK and CANCEL as
 * lastRequest, files the session in the stack's dialogs under its Call-ID and sends the request.
 * The stack's dispatch then calls onResponse. On a matching 401 or 407 it retries once with an MD5
 * digest of the stack's impi and password. Otherwise it keeps the To tag of a 2xx and passes the
 * response to handleResponse, which is empty here for subclasses to override. acceptIncoming has
 * to run before a session answers an incoming request, because it copies that request's Call-ID,
 * tags, Contact and Record-Route. Several setters, such as silent hangup, SigComp and geolocation
 * support, ignore their argument and only return true, and delete does nothing.
 */
public class SipSession extends SafeObject {
  private static final AtomicLong ids = new AtomicLong(1);
  final SipStack stack;
  final long id = ids.getAndIncrement();
  final List<String[]> headers = new ArrayList<>();
  final List<String> caps = new ArrayList<>();
  String callId = UUID.randomUUID().toString();
  String localTag = Long.toHexString(Double.doubleToLongBits(Math.random()));
  String remoteTag;
  String toUri;
  String fromUri;
  String remoteTarget;
  final List<String> routeSet = new ArrayList<>();
  long cseq = 1;
  long expires = 3600;
  SipMessage lastRequest;
  SipMessage serverRequest;
  boolean answered;
  /** Set when the app takes the session from its event; the app then answers it itself. */
  boolean owned;
  int authAttempts;
  private int nonceCount;

  public SipSession(SipStack stack) {
    this.stack = stack;
  }

  public long getId() {
    return id;
  }

  public boolean addHeader(String name, String value) {
    headers.add(new String[]{name, value});
    return true;
  }

  public boolean removeHeader(String name) {
    headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    return true;
  }

  public boolean addCaps(String name) {
    caps.add(name);
    return true;
  }

  public boolean addCaps(String name, String value) {
    caps.add(name + "=" + value);
    return true;
  }

  public boolean removeCaps(String name) {
    caps.removeIf(c -> c.startsWith(name));
    return true;
  }

  public boolean setToUri(String uri) {
    toUri = uri;
    return true;
  }

  public boolean setFromUri(String uri) {
    fromUri = uri;
    return true;
  }

  public boolean setExpires(long seconds) {
    expires = seconds;
    return true;
  }

  public boolean setSilentHangup(boolean silent) {
    return true;
  }

  public boolean setSigCompId(String compartment) {
    return true;
  }

  public boolean setGeoLocationSupport(boolean supported) {
    return true;
  }

  public boolean setGeolocationData(String pidf) {
    addHeader("Geolocation", "<cid:geolocation@" + stack.localIp + ">");
    return true;
  }

  public boolean setGeolocation(String location) {
    addHeader("Geolocation", location);
    return true;
  }

  public boolean setContentId(String contentId) {
    addHeader("Content-ID", contentId);
    return true;
  }

  String localUri() {
    return fromUri != null ? fromUri : stack.impu;
  }

  SipMessage newRequest(String method, byte[] body, ActionConfig config) {
    SipMessage m = new SipMessage();
    m.method = method;
    m.uri = remoteTarget != null ? remoteTarget : (toUri != null ? toUri : stack.realm);
    m.headers.add(new String[]{"Via", stack.viaHost() + ";branch=z9hG4bK" + UUID.randomUUID().toString().substring(0, 12) + ";rport"});
    m.headers.add(new String[]{"Max-Forwards", "70"});
    m.headers.add(new String[]{"From", "<" + localUri() + ">;tag=" + localTag});
    m.headers.add(new String[]{"To", "<" + (toUri != null ? toUri : stack.impu) + ">" + (remoteTag != null ? ";tag=" + remoteTag : "")});
    m.headers.add(new String[]{"Call-ID", callId});
    m.headers.add(new String[]{"CSeq", (cseq++) + " " + method});
    StringBuilder contact = new StringBuilder("<" + stack.contactUri() + ">");
    for (String c : caps) contact.append(';').append(c);
    m.headers.add(new String[]{"Contact", contact.toString()});
    for (String route : routeSet) m.headers.add(new String[]{"Route", route});
    for (String[] h : stack.headers) m.headers.add(h.clone());
    for (String[] h : headers) {
      // A To or From the app sets takes the place of the dialog's own.
      String n = SipMessage.canonical(h[0]);
      if (n.equals("to") || n.equals("from")) m.setHeader(h[0], h[1]);
      else m.headers.add(h.clone());
    }
    if (config != null) {
      for (String[] h : config.headers) m.setHeader(h[0], h[1]);
      if (body == null && config.payload != null) body = config.payload;
    }
    if (body != null) m.body = body;
    return m;
  }

  void sendRequest(SipMessage m) {
    if (!m.method.equals("ACK") && !m.method.equals("CANCEL")) {
      lastRequest = m;
      authAttempts = 0;
    }
    stack.dialogs.put(callId, this);
    stack.send(m);
  }

  /** Answers a 401/407 once with the digest of the stack's credentials, else hands it on. */
  void onResponse(SipMessage r) {
    if ((r.code == 401 || r.code == 407) && lastRequest != null && authAttempts < 2
        && String.valueOf(r.cseqMethod()).equals(lastRequest.method)) {
      String challenge = r.header(r.code == 401 ? "www-authenticate" : "proxy-authenticate");
      if (challenge != null && authAttempts++ < 1) {
        SipMessage retry = newRequestFrom(lastRequest);
        retry.setHeader(r.code == 401 ? "Authorization" : "Proxy-Authorization", digest(challenge, retry.method, retry.uri));
        int attempts = authAttempts;
        sendRequest(retry);
        authAttempts = attempts;
        return;
      }
    }
    if (r.code >= 200 && r.code < 300) {
      String tag = r.getSipTagValue("to");
      if (tag != null) remoteTag = tag;
    }
    handleResponse(r);
  }

  private SipMessage newRequestFrom(SipMessage previous) {
    SipMessage m = new SipMessage();
    m.method = previous.method;
    m.uri = previous.uri;
    for (String[] h : previous.headers) m.headers.add(h.clone());
    m.body = previous.body;
    m.setHeader("CSeq", (cseq++) + " " + m.method);
    String via = m.header("via");
    m.headers.removeIf(h -> SipMessage.canonical(h[0]).equals("via"));
    m.headers.add(0, new String[]{"Via", via.replaceFirst("branch=[^;]+", "branch=z9hG4bK" + UUID.randomUUID().toString().substring(0, 12))});
    return m;
  }

  String digest(String challenge, String method, String uri) {
    String realm = SipMessage.param(challenge.replaceFirst("^\\s*Digest\\s+", ";").replace(",", ";"), "realm");
    String params = challenge.replaceFirst("^\\s*Digest\\s+", ";").replace(",", ";");
    String nonce = SipMessage.param(params, "nonce");
    String qop = SipMessage.param(params, "qop");
    String opaque = SipMessage.param(params, "opaque");
    String user = stack.impi;
    String ha1 = md5(user + ":" + realm + ":" + stack.password);
    String ha2 = md5(method + ":" + uri);
    StringBuilder sb = new StringBuilder("Digest username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce
        + "\",uri=\"" + uri + "\",algorithm=MD5");
    if (qop != null && qop.contains("auth")) {
      String nc = String.format("%08x", ++nonceCount);
      String cnonce = Long.toHexString(System.nanoTime());
      sb.append(",qop=auth,nc=").append(nc).append(",cnonce=\"").append(cnonce).append('"');
      sb.append(",response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
    } else {
      sb.append(",response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
    }
    if (opaque != null) sb.append(",opaque=\"").append(opaque).append('"');
    return sb.toString();
  }

  static String md5(String text) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A response to a request, echoing Via, From, To (with our tag), Call-ID and CSeq. */
  static SipMessage responseTo(SipStack stack, SipMessage request, int code, String reason, String toTag) {
    SipMessage r = new SipMessage();
    r.response = true;
    r.code = (short) code;
    r.reason = reason;
    for (String[] h : request.headers) {
      String n = SipMessage.canonical(h[0]);
      if (n.equals("via") || n.equals("from") || n.equals("call-id") || n.equals("cseq") || n.equals("record-route")) {
        r.headers.add(h.clone());
      } else if (n.equals("to")) {
        String to = h[1];
        if (toTag != null && SipMessage.param(to, "tag") == null && code > 100) to = to + ";tag=" + toTag;
        r.headers.add(new String[]{h[0], to});
      }
    }
    return r;
  }

  SipMessage respond(SipMessage request, int code, String reason, ActionConfig config, byte[] body) {
    SipMessage r = responseTo(stack, request, code, reason, localTag);
    if (code >= 200 && code < 300) r.headers.add(new String[]{"Contact", "<" + stack.contactUri() + ">"});
    for (String[] h : headers) {
      if (!SipMessage.canonical(h[0]).equals("route")) r.headers.add(h.clone());
    }
    if (config != null) {
      for (String[] h : config.headers) r.setHeader(h[0], h[1]);
      if (body == null) body = config.payload;
    }
    if (body != null) r.body = body;
    if (body != null && r.header("content-type") == null && new String(body, StandardCharsets.ISO_8859_1).startsWith("v=0")) {
      r.setHeader("Content-Type", "application/sdp");
    }
    stack.send(r);
    return r;
  }

  /** Takes the dialog of an incoming request: the remote party becomes the To of our requests. */
  void acceptIncoming(SipMessage request) {
    serverRequest = request;
    callId = request.header("call-id");
    remoteTag = request.getSipTagValue("from");
    toUri = request.getSipHeaderValue("from");
    fromUri = request.getSipHeaderValue("to");
    remoteTarget = SipMessage.addressUri(request.header("contact"));
    List<String> rr = request.headers("record-route");
    routeSet.addAll(rr);
    stack.dialogs.put(callId, this);
  }

  void handleResponse(SipMessage response) {
  }

  void onRequest(SipMessage request) {
    stack.send(responseTo(stack, request, 405, "Method Not Allowed", localTag));
  }

  void end() {
    stack.dialogs.remove(callId, this);
  }

  void dialogEvent(short code, String phrase, SipMessage message) {
    if (stack.callback != null) stack.callback.onDialogEvent(new DialogEvent(code, phrase, this, message));
  }

  @Override
  public synchronized void delete() {
  }
}
