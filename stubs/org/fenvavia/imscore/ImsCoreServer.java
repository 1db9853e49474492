/*
 * Stand-in for the IMS core (P-CSCF, registrar, SMSC): a plain SIP server on loopback over UDP and
 * TCP (one port number for both).
 * Challenges then accepts REGISTER (P-Associated-URI, Service-Route), accepts SUBSCRIBE reg with a
 * NOTIFY, relays MESSAGE and INVITE dialogs between registered clients, and answers SMS over IP
 * (RP-DATA with SMS-SUBMIT) with RP-ACK, delivering it to the recipient as RP-DATA with SMS-DELIVER.
 * A USSD service takes INVITEs to a dialstring URI (Recv-Info g.3gpp.ussd): it asks back in an INFO
 * with the string it got, and ends the session with a BYE that carries the answer the user sent.
 * A conference focus takes INVITEs to sip:conference-factory@DOMAIN: it answers with an isfocus
 * contact, sends conference-info NOTIFYs to a SUBSCRIBE in the dialog, and brings each party named
 * in a REFER in with an INVITE (with the REFER's Replaces), reporting it in sipfrag NOTIFYs.
 * Run: java org.fenvavia.imscore.ImsCoreServer PORT DOMAIN NUMBER:PASSWORD...
 */
package org.fenvavia.imscore;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing here runs on a timer: a binding lasts until a REGISTER with Expires 0, a core dialog
 * until its BYE, and a nonce once issued is never dropped, whereas an IMS registrar lets a
 * registration lapse when its expiry passes.
 */
public class ImsCoreServer implements AutoCloseable {
  /** The SMSC's number, the user part of its SIP URI. */
  public static final String SMSC = "+15550000000";
  /** The conference factory's user part; the factory URI is sip:conference-factory@DOMAIN. */
  public static final String CONFERENCE_FACTORY = "conference-factory";
  /** Dialogs the core is a party to (USSD sessions, conferences, the focus's legs), by Call-ID. */
  private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();
  private int conferences;
  private final String domain;
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  private final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>();
  /** The nonces handed out, each to the number it challenged: every one stays good, as two REGISTERs may be challenged at once. */
  private final Map<String, String> nonces = new ConcurrentHashMap<>();
  private final DatagramSocket socket;
  private final ServerSocket tcpServer;
  private final Map<InetSocketAddress, Socket> tcpPeers = new ConcurrentHashMap<>();
  private final List<String> log = new ArrayList<>();
  private int smsReference;

  /** users: number → password; the user name (IMPI) is number@domain. */
  public ImsCoreServer(int port, String domain, Map<String, String> users) throws Exception {
    this.domain = domain;
    passwords.putAll(users);
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    tcpServer = new ServerSocket(socket.getLocalPort(), 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::loop, "ims-core");
    t.setDaemon(true);
    t.start();
    Thread a = new Thread(this::acceptLoop, "ims-core-tcp");
    a.setDaemon(true);
    a.start();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public boolean isRegistered(String number) {
    return bindings.containsKey(number);
  }

  /** First lines of what the core received, in order ("REGISTER", "MESSAGE", "SIP/2.0 200" ..., "keep-alive" for a CRLF ping). */
  public synchronized List<String> received() {
    return new ArrayList<>(log);
  }

  @Override
  public void close() {
    socket.close();
    try {
      tcpServer.close();
      for (Socket peer : tcpPeers.values()) peer.close();
    } catch (java.io.IOException ignored) {
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> users = new ConcurrentHashMap<>();
    for (int i = 2; i < args.length; i++) users.put(args[i].split(":")[0], args[i].split(":")[1]);
    new ImsCoreServer(Integer.parseInt(args[0]), args[1], users);
    System.out.println("IMS core stand-in on udp 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }

  private void loop() {
    byte[] buffer = new byte[65535];
    while (!socket.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
        socket.receive(p);
        String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
        if (text.trim().isEmpty()) {
          synchronized (this) {
            log.add("keep-alive");
          }
          continue;
        }
        Msg m = Msg.parse(text);
        synchronized (this) {
          log.add(m.first.startsWith("SIP/") ? m.first.substring(0, 11) + " " + m.cseqMethod() : m.first.split(" ")[0]);
        }
        handle(m, (InetSocketAddress) p.getSocketAddress());
      } catch (Exception e) {
        if (socket.isClosed()) return;
      }
    }
  }

  private void acceptLoop() {
    while (!tcpServer.isClosed()) {
      try {
        Socket peer = tcpServer.accept();
        InetSocketAddress address = (InetSocketAddress) peer.getRemoteSocketAddress();
        tcpPeers.put(address, peer);
        Thread reader = new Thread(() -> readTcp(peer, address), "ims-core-tcp-peer");
        reader.setDaemon(true);
        reader.start();
      } catch (Exception e) {
        return;
      }
    }
  }

  /** Reads the messages of one TCP connection, each framed by its Content-Length. */
  private void readTcp(Socket peer, InetSocketAddress address) {
    try {
      java.io.InputStream in = new java.io.BufferedInputStream(peer.getInputStream());
      while (true) {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
          if (head.length() == 0 && (b == '\r' || b == '\n')) continue;
          head.append((char) b);
          if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
        }
        if (b < 0) break;
        int length = 0;
        for (String line : head.toString().split("\r\n")) {
          if (line.toLowerCase().startsWith("content-length:") || line.toLowerCase().startsWith("l:")) {
            length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
          }
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) read += Math.max(0, in.read(body, read, length - read));
        Msg m = Msg.parse(head + new String(body, StandardCharsets.ISO_8859_1));
        synchronized (this) {
          log.add(m.first.startsWith("SIP/") ? m.first.substring(0, 11) + " " + m.cseqMethod() : m.first.split(" ")[0]);
        }
        handle(m, address);
      }
    } catch (Exception e) {
      // The connection closed.
    }
    tcpPeers.remove(address);
  }

  private void send(Msg m, InetSocketAddress to) throws Exception {
    byte[] b = m.toString().getBytes(StandardCharsets.ISO_8859_1);
    Socket peer = tcpPeers.get(to);
    if (peer != null) {
      synchronized (peer) {
        peer.getOutputStream().write(b);
        peer.getOutputStream().flush();
      }
      return;
    }
    socket.send(new DatagramPacket(b, b.length, to));
  }

  private void handle(Msg m, InetSocketAddress source) throws Exception {
    Dialog dialog = m.get("Call-ID") == null ? null : dialogs.get(m.get("Call-ID"));
    if (m.first.startsWith("SIP/")) {
      if (dialog != null) {
        if (dialog.conference != null && m.cseqMethod().equals("INVITE")) legAnswered(dialog, m);
        return;
      }
      // A response to a relayed request: drop our Via and pass it back to the next one.
      m.headers.remove(0);
      String via = m.get("Via");
      if (via != null) send(m, viaAddress(via));
      return;
    }
    String method = m.first.split(" ")[0];
    String requestUri = m.first.split(" ")[1];
    if (dialog != null) {
      inDialog(dialog, m, method);
    } else if (method.equals("INVITE") && requestUri.contains("user=dialstring")) {
      ussd(m, source);
    } else if (method.equals("INVITE") && user(requestUri).equals(CONFERENCE_FACTORY)) {
      // The core offers SDP on the focus and USSD dialogs but opens no media socket, so no RTP is
      // ever sent or read on the port it names.
      Dialog conference = answer(m, source, "sip:conf" + (++conferences) + "@127.0.0.1:" + getPort() + ";transport=udp", ";isfocus=\"TRUE\"", 9);
      conference.members = new ArrayList<>(java.util.Collections.singletonList(user(m.get("From"))));
    } else if (method.equals("REGISTER")) {
      register(m, source);
    } else if (method.equals("SUBSCRIBE") && "reg".equals(m.get("Event"))) {
      subscribeReg(m, source);
    } else if (method.equals("MESSAGE") && user(requestUri).equals(SMSC)) {
      smsc(m, source);
    } else {
      relay(m, requestUri, method);
    }
  }

  private static InetSocketAddress viaAddress(String via) {
    String hostPort = via.split("\\s+")[1].split(";")[0];
    String rport = Msg.param(via, "rport");
    String received = Msg.param(via, "received");
    String host = received != null && !received.isEmpty() ? received : hostPort.split(":")[0];
    int port = rport != null && !rport.isEmpty() ? Integer.parseInt(rport) : hostPort.contains(":") ? Integer.parseInt(hostPort.split(":")[1]) : 5060;
    return new InetSocketAddress(host, port);
  }

  static String user(String uri) {
    String u = Msg.uri(uri).replaceFirst("^(sips?|tel):", "");
    return u.split("[@;:]")[0];
  }

  private void register(Msg m, InetSocketAddress source) throws Exception {
    String number = user(m.get("To"));
    String password = passwords.get(number);
    if (password == null) {
      send(m.reply(404, "Not Found"), source);
      return;
    }
    String auth = m.get("Authorization");
    String nonce = auth == null ? null : Msg.param(auth.replaceFirst("^\\s*Digest\\s+", ";").replace(",", ";"), "nonce");
    // nc is never compared with an earlier value, so a nonce this core issued for the number keeps
    // passing for any number of REGISTERs, unlike Digest servers that refuse a repeated nonce
    // count.
    if (auth == null || !number.equals(nonces.get(String.valueOf(nonce))) || !validDigest(auth, "REGISTER", number + "@" + domain, password, nonce)) {
      nonce = UUID.randomUUID().toString().replace("-", "");
      nonces.put(nonce, number);
      Msg r = m.reply(401, "Unauthorized");
      r.headers.add(new String[]{"WWW-Authenticate", "Digest realm=\"" + domain + "\",nonce=\"" + nonce + "\",algorithm=MD5,qop=\"auth\""});
      send(r, source);
      return;
    }
    String expires = m.get("Expires");
    // Only the Expires header sets the time and it is granted as asked, with no minimum or
    // maximum; an expires parameter on the Contact is ignored and replaced in the reply.
    int seconds = expires == null ? 3600 : Integer.parseInt(expires.trim());
    Msg r = m.reply(200, "OK");
    if (seconds == 0) {
      bindings.remove(number);
    } else {
      // One address per number: a later REGISTER from elsewhere replaces the earlier binding,
      // where a registrar can hold several contacts for one public identity.
      bindings.put(number, source);
      // The contact comes back with the feature tags it was registered with.
      r.headers.add(new String[]{"Contact", m.get("Contact").replaceAll(";expires=\\d+", "") + ";expires=" + seconds});
      r.headers.add(new String[]{"P-Associated-URI", "<sip:" + number + "@" + domain + ">, <tel:" + number + ">"});
      r.headers.add(new String[]{"Service-Route", "<sip:orig@scscf." + domain + ";lr>"});
    }
    r.headers.add(new String[]{"Expires", String.valueOf(seconds)});
    send(r, source);
  }

  private boolean validDigest(String auth, String method, String user, String password, String nonce) throws Exception {
    String params = auth.replaceFirst("^\\s*Digest\\s+", ";").replace(",", ";");
    if (!user.equals(Msg.param(params, "username")) || !nonce.equals(Msg.param(params, "nonce"))) return false;
    String ha1 = md5(user + ":" + domain + ":" + password);
    String ha2 = md5(method + ":" + Msg.param(params, "uri"));
    String expected = "auth".equals(Msg.param(params, "qop"))
        ? md5(ha1 + ":" + nonce + ":" + Msg.param(params, "nc") + ":" + Msg.param(params, "cnonce") + ":auth:" + ha2)
        : md5(ha1 + ":" + nonce + ":" + ha2);
    return expected.equals(Msg.param(params, "response"));
  }

  static String md5(String s) throws Exception {
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
  }

  private void subscribeReg(Msg m, InetSocketAddress source) throws Exception {
    String number = user(m.get("To"));
    String tag = Long.toHexString(System.nanoTime());
    String expires = m.get("Expires") == null ? "3600" : m.get("Expires").trim();
    Msg ok = m.reply(200, "OK");
    ok.headers.add(new String[]{"Expires", expires});
    ok.setTag(tag);
    ok.headers.add(new String[]{"Contact", "<sip:core@127.0.0.1:" + getPort() + ">"});
    send(ok, source);
    boolean active = bindings.containsKey(number) && !expires.equals("0");
    String body = "<?xml version=\"1.0\"?>\r\n<reginfo xmlns=\"urn:ietf:params:xml:ns:reginfo\" version=\"0\" state=\"full\">\r\n"
        + "<registration aor=\"sip:" + number + "@" + domain + "\" id=\"1\" state=\"" + (active ? "active" : "terminated") + "\">\r\n"
        + "<contact id=\"1\" state=\"" + (active ? "active" : "terminated") + "\" event=\"" + (active ? "registered" : "unregistered")
        + "\" expires=\"" + expires + "\"><uri>" + Msg.uri(m.get("Contact")) + "</uri></contact>\r\n</registration>\r\n</reginfo>\r\n";
    Msg notify = new Msg("NOTIFY " + Msg.uri(m.get("Contact")) + " SIP/2.0");
    notify.headers.add(new String[]{"Via", "SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + UUID.randomUUID()});
    notify.headers.add(new String[]{"From", "<sip:" + number + "@" + domain + ">;tag=" + tag});
    notify.headers.add(new String[]{"To", m.get("From")});
    notify.headers.add(new String[]{"Call-ID", m.get("Call-ID")});
    notify.headers.add(new String[]{"CSeq", "1 NOTIFY"});
    notify.headers.add(new String[]{"Event", "reg"});
    notify.headers.add(new String[]{"Subscription-State", active ? "active;expires=" + expires : "terminated"});
    notify.headers.add(new String[]{"Content-Type", "application/reginfo+xml"});
    notify.body = body.getBytes(StandardCharsets.UTF_8);
    send(notify, source);
  }

  /** Relays a request to the registered contact of its Request-URI, as a stateless proxy. */
  private void relay(Msg m, String requestUri, String method) throws Exception {
    String number = user(requestUri);
    InetSocketAddress target = bindings.get(number);
    if (target == null && requestUri.contains("127.0.0.1:")) {
      String hostPort = requestUri.split("@")[1].split(";")[0];
      target = new InetSocketAddress(hostPort.split(":")[0], Integer.parseInt(hostPort.split(":")[1]));
    }
    if (target == null) {
      if (!method.equals("ACK")) send(m.reply(404, "Not Found"), viaAddress(m.get("Via")));
      return;
    }
    InetSocketAddress source = viaAddress(m.get("Via"));
    // Acting as a stateless proxy, the core adds no Record-Route and leaves Max-Forwards as it
    // came, though a SIP proxy decrements it on each hop.
    m.headers.removeIf(h -> h[0].equalsIgnoreCase("Route"));
    // The sender's address is kept on its Via so the response finds it.
    m.headers.set(0, new String[]{"Via", m.headers.get(0)[1].replaceFirst(";rport(=\\d+)?", "") + ";received="
        + source.getAddress().getHostAddress() + ";rport=" + source.getPort()});
    m.headers.add(0, new String[]{"Via", "SIP/2.0/" + (tcpPeers.containsKey(target) ? "TCP" : "UDP") + " 127.0.0.1:" + getPort()
        + ";branch=z9hG4bK" + UUID.randomUUID()});
    if (m.get("P-Asserted-Identity") == null && m.get("From") != null) m.headers.add(new String[]{"P-Asserted-Identity", "<" + Msg.uri(m.get("From")) + ">"});
    send(m, target);
  }

  /** The SMSC: RP-DATA with SMS-SUBMIT gets RP-ACK (or RP-ERROR for an unknown number) and is delivered. */
  private void smsc(Msg m, InetSocketAddress source) throws Exception {
    // The 200 goes out before the body is read, so a MESSAGE to the SMSC is accepted even when its
    // RP body is not RP-DATA and nothing more follows.
    send(m.reply(200, "OK"), source);
    byte[] rp = m.body;
    int type = rp[0] & 0x07;
    if (type != 0) return;
    int mr = rp[1] & 0xFF;
    int i = 2;
    i += 1 + (rp[i] & 0xFF);
    i += 1 + (rp[i] & 0xFF);
    i++;
    int first = rp[i++] & 0xFF;
    i++;
    int digits = rp[i++] & 0xFF;
    int ton = rp[i++] & 0xFF;
    StringBuilder destination = new StringBuilder((ton & 0x70) == 0x10 ? "+" : "");
    for (int d = 0; d < digits; d++) destination.append((rp[i + d / 2] >> (d % 2 == 0 ? 0 : 4)) & 0x0F);
    i += (digits + 1) / 2;
    int pid = rp[i++] & 0xFF;
    int dcs = rp[i++] & 0xFF;
    int vpf = first & 0x18;
    i += vpf == 0x10 ? 1 : vpf == 0 ? 0 : 7;
    byte[] userData = new byte[rp.length - i];
    System.arraycopy(rp, i, userData, 0, userData.length);
    String sender = user(m.get("From"));
    String to = destination.toString();
    boolean known = passwords.containsKey(to);
    // RP-ACK or RP-ERROR depends only on whether the destination has a password here, not on
    // whether it is registered at this moment.
    byte[] answer = known ? new byte[]{3, (byte) mr} : new byte[]{5, (byte) mr, 1, 1};
    Msg reply = request("MESSAGE", sender, "application/vnd.3gpp.sms", answer);
    reply.headers.add(new String[]{"In-Reply-To", m.get("Call-ID")});
    send(reply, bindings.getOrDefault(sender, source));
    InetSocketAddress target = bindings.get(to);
    // A known but unregistered recipient was already acknowledged, yet the message is dropped
    // here, whereas an SMSC stores it and delivers it once the recipient can be reached.
    if (!known || target == null) return;
    ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
    tpdu.write(0x04 | (first & 0x40));
    byte[] oa = bcd(sender.replace("+", ""));
    tpdu.write(sender.replace("+", "").length());
    tpdu.write(sender.startsWith("+") ? 0x91 : 0x81);
    tpdu.write(oa, 0, oa.length);
    tpdu.write(pid);
    tpdu.write(dcs);
    // The seven bytes after the coding scheme are the same for every delivered message instead of
    // being taken from the clock.
    tpdu.write(new byte[]{0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
    tpdu.write(userData, 0, userData.length);
    ByteArrayOutputStream deliver = new ByteArrayOutputStream();
    deliver.write(1);
    deliver.write(++smsReference & 0xFF);
    byte[] smsc = bcd(SMSC.replace("+", ""));
    deliver.write(smsc.length + 1);
    deliver.write(0x91);
    deliver.write(smsc, 0, smsc.length);
    deliver.write(0);
    deliver.write(tpdu.size());
    deliver.write(tpdu.toByteArray(), 0, tpdu.size());
    send(request("MESSAGE", to, "application/vnd.3gpp.sms", deliver.toByteArray()), target);
  }

  /** A USSD request: the answer asks back with the string received; the next INFO gets the final answer. */
  private void ussd(Msg m, InetSocketAddress source) throws Exception {
    String ussd = element(m, "ussd-string");
    if (ussd == null) {
      send(m.reply(415, "Unsupported Media Type"), source);
      return;
    }
    Dialog d = answer(m, source, "sip:ussd@127.0.0.1:" + getPort(), "", 0);
    d.language = element(m, "language") == null ? "en" : element(m, "language");
    d.pendingUssd = ussd;
  }

  /** The text of the first element of that name in the body, or null. */
  private static String element(Msg m, String name) {
    java.util.regex.Matcher e = java.util.regex.Pattern.compile("<" + name + ">(.*?)</" + name + ">", java.util.regex.Pattern.DOTALL)
        .matcher(new String(m.body, StandardCharsets.UTF_8));
    return e.find() ? e.group(1) : null;
  }

  private static String ussdData(String language, String ussd) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>" + language + "</language>\r\n<ussd-string>"
        + ussd + "</ussd-string>\r\n</ussd-data>\r\n";
  }

  private String sdp(int port) {
    return "v=0\r\no=core 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0\r\na=sendrecv\r\n";
  }

  /** Answers an INVITE with 200 and an SDP, and keeps the dialog the core is now a party to. */
  private Dialog answer(Msg invite, InetSocketAddress source, String contact, String contactParams, int mediaPort) throws Exception {
    Msg ok = invite.reply(200, "OK");
    ok.headers.add(new String[]{"Contact", "<" + contact + ">" + contactParams});
    ok.headers.add(new String[]{"Content-Type", "application/sdp"});
    ok.body = sdp(mediaPort).getBytes(StandardCharsets.ISO_8859_1);
    Dialog d = new Dialog(invite.get("Call-ID"), ok.get("To"), invite.get("From"), Msg.uri(invite.get("Contact")), source);
    d.contact = contact;
    d.contactParams = contactParams;
    dialogs.put(d.callId, d);
    send(ok, source);
    return d;
  }

  /** A request that came in one of the core's own dialogs: USSD replies, the focus's SUBSCRIBE and REFERs, BYEs. */
  private void inDialog(Dialog d, Msg m, String method) throws Exception {
    if (method.equals("ACK")) {
      if (d.pendingUssd != null) {
        Msg info = d.request("INFO", "application/vnd.3gpp.ussd+xml", ussdData(d.language, d.pendingUssd), getPort());
        info.headers.add(new String[]{"Info-Package", "g.3gpp.ussd"});
        d.pendingUssd = null;
        send(info, d.peer);
      }
      return;
    }
    Msg ok = m.reply(method.equals("REFER") ? 202 : 200, method.equals("REFER") ? "Accepted" : "OK");
    if (method.equals("INVITE")) {
      ok.headers.add(new String[]{"Content-Type", "application/sdp"});
      ok.body = sdp(9).getBytes(StandardCharsets.ISO_8859_1);
    }
    // The expiry asked for in the conference SUBSCRIBE is echoed back as granted, but the NOTIFYs
    // always state an expiry of 3600, and no refresh or expiry is ever acted on.
    if (method.equals("SUBSCRIBE")) ok.headers.add(new String[]{"Expires", m.get("Expires") == null ? "3600" : m.get("Expires")});
    send(ok, d.peer);
    if (method.equals("BYE")) {
      dialogs.remove(d.callId);
      if (d.members != null) {
        for (Dialog leg : dialogs.values()) {
          if (leg.conference == d) {
            dialogs.remove(leg.callId);
            send(leg.request("BYE", null, null, getPort()), leg.peer);
          }
        }
      } else if (d.conference != null) {
        d.conference.members.remove(user(d.remote));
        notifyConference(d.conference);
      }
    } else if (method.equals("INFO") && d.language != null) {
      dialogs.remove(d.callId);
      send(d.request("BYE", "application/vnd.3gpp.ussd+xml", ussdData(d.language, String.valueOf(element(m, "ussd-string"))), getPort()), d.peer);
    } else if (method.equals("SUBSCRIBE") && d.members != null && "conference".equals(m.get("Event"))) {
      d.subscribed = true;
      notifyConference(d);
    } else if (method.equals("REFER") && d.members != null) {
      refer(d, m);
    }
  }

  /** The focus brings in the party a REFER names, replacing the dialog the Refer-To's Replaces names. */
  private void refer(Dialog conference, Msg m) throws Exception {
    String referTo = Msg.uri(m.get("Refer-To"));
    String number = user(referTo);
    InetSocketAddress target = bindings.get(number);
    if (target == null) {
      sipfrag(conference, "SIP/2.0 404 Not Found");
      return;
    }
    Dialog leg = new Dialog(UUID.randomUUID().toString(), "<" + conference.contact + ">;tag=focus", "<sip:" + number + "@" + domain + ">",
        "sip:" + number + "@" + domain, target);
    leg.contact = conference.contact;
    leg.contactParams = conference.contactParams;
    leg.conference = conference;
    Msg invite = leg.request("INVITE", "application/sdp", sdp(9), getPort());
    int replaces = referTo.indexOf("Replaces=");
    if (replaces >= 0) invite.headers.add(new String[]{"Replaces", java.net.URLDecoder.decode(referTo.substring(replaces + 9).split("&")[0], "UTF-8")});
    if (m.get("Referred-By") != null) invite.headers.add(new String[]{"Referred-By", m.get("Referred-By")});
    dialogs.put(leg.callId, leg);
    send(invite, target);
  }

  /** A party answered the focus: ACK, tell the referrer how it went, and the subscriber who is in. */
  private void legAnswered(Dialog leg, Msg r) throws Exception {
    int code = Integer.parseInt(r.first.split(" ")[1]);
    if (code < 200) return;
    if (code < 300) {
      leg.remote = r.get("To");
      leg.target = Msg.uri(r.get("Contact"));
      leg.conference.members.add(user(leg.remote));
    } else {
      dialogs.remove(leg.callId);
    }
    send(leg.request("ACK", null, null, getPort()), leg.peer);
    sipfrag(leg.conference, r.first);
    if (code < 300) notifyConference(leg.conference);
  }

  private void sipfrag(Dialog conference, String statusLine) throws Exception {
    Msg notify = conference.request("NOTIFY", "message/sipfrag", statusLine + "\r\n", getPort());
    notify.headers.add(new String[]{"Event", "refer"});
    // The refer subscription is closed on the first final status for each REFER, so the referrer
    // gets exactly one sipfrag NOTIFY per REFER and none for provisional responses.
    notify.headers.add(new String[]{"Subscription-State", "terminated;reason=noresource"});
    send(notify, conference.peer);
  }

  private void notifyConference(Dialog conference) throws Exception {
    if (!conference.subscribed) return;
    StringBuilder users = new StringBuilder();
    for (String number : conference.members) {
      users.append("<user entity=\"sip:").append(number).append('@').append(domain).append("\">\r\n<endpoint entity=\"sip:").append(number)
          .append('@').append(domain).append("\"><status>connected</status></endpoint>\r\n</user>\r\n");
    }
    Msg notify = conference.request("NOTIFY", "application/conference-info+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
        + "<conference-info xmlns=\"urn:ietf:params:xml:ns:conference-info\" entity=\"" + conference.contact + "\" state=\"full\" version=\""
        + (++conference.version) + "\">\r\n<conference-state><user-count>" + conference.members.size() + "</user-count></conference-state>\r\n<users>\r\n"
        + users + "</users>\r\n</conference-info>\r\n", getPort());
    notify.headers.add(new String[]{"Event", "conference"});
    notify.headers.add(new String[]{"Subscription-State", "active;expires=3600"});
    send(notify, conference.peer);
  }

  /** A dialog the core is a party to: a USSD session, a conference, or a leg the focus brought in. */
  static final class Dialog {
    final String callId;
    final String local;
    String remote;
    String target;
    final InetSocketAddress peer;
    String contact;
    String contactParams = "";
    int cseq;
    String language;
    String pendingUssd;
    List<String> members;
    boolean subscribed;
    int version;
    Dialog conference;

    Dialog(String callId, String local, String remote, String target, InetSocketAddress peer) {
      this.callId = callId;
      this.local = local;
      this.remote = remote;
      this.target = target;
      this.peer = peer;
    }

    Msg request(String method, String contentType, String body, int port) {
      Msg r = new Msg(method + " " + target + " SIP/2.0");
      r.headers.add(new String[]{"Via", "SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + UUID.randomUUID()});
      r.headers.add(new String[]{"From", local});
      r.headers.add(new String[]{"To", remote});
      r.headers.add(new String[]{"Call-ID", callId});
      r.headers.add(new String[]{"CSeq", (method.equals("ACK") ? cseq : ++cseq) + " " + method});
      r.headers.add(new String[]{"Contact", "<" + contact + ">" + contactParams});
      if (contentType != null) {
        r.headers.add(new String[]{"Content-Type", contentType});
        r.body = body.getBytes(StandardCharsets.UTF_8);
      }
      return r;
    }
  }

  private Msg request(String method, String number, String contentType, byte[] body) {
    Msg r = new Msg(method + " sip:" + number + "@" + domain + " SIP/2.0");
    r.headers.add(new String[]{"Via", "SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + UUID.randomUUID()});
    r.headers.add(new String[]{"From", "<sip:" + SMSC + "@" + domain + ">;tag=" + Long.toHexString(System.nanoTime())});
    r.headers.add(new String[]{"To", "<sip:" + number + "@" + domain + ">"});
    r.headers.add(new String[]{"Call-ID", UUID.randomUUID().toString()});
    r.headers.add(new String[]{"CSeq", "1 " + method});
    r.headers.add(new String[]{"P-Asserted-Identity", "<sip:" + SMSC + "@" + domain + ">"});
    r.headers.add(new String[]{"Content-Type", contentType});
    r.body = body;
    return r;
  }

  static byte[] bcd(String digits) {
    byte[] out = new byte[(digits.length() + 1) / 2];
    for (int i = 0; i < digits.length(); i++) out[i / 2] |= (digits.charAt(i) - '0') << (i % 2 == 0 ? 0 : 4);
    if (digits.length() % 2 == 1) out[out.length - 1] |= (byte) 0xF0;
    return out;
  }

  /** A SIP message as the core sees it. */
  static final class Msg {
    final String first;
    final List<String[]> headers = new ArrayList<>();
    byte[] body = new byte[0];

    Msg(String first) {
      this.first = first;
    }

    static Msg parse(String text) {
      int end = text.indexOf("\r\n\r\n");
      String[] lines = text.substring(0, end).split("\r\n");
      Msg m = new Msg(lines[0]);
      for (int i = 1; i < lines.length; i++) {
        int c = lines[i].indexOf(':');
        m.headers.add(new String[]{expand(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim()});
      }
      m.body = text.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
      return m;
    }

    static String expand(String name) {
      switch (name.toLowerCase()) {
        case "f": return "From";
        case "t": return "To";
        case "i": return "Call-ID";
        case "m": return "Contact";
        case "v": return "Via";
        case "c": return "Content-Type";
        case "l": return "Content-Length";
        case "o": return "Event";
        default: return name;
      }
    }

    String get(String name) {
      for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
      return null;
    }

    String cseqMethod() {
      String cseq = get("CSeq");
      return cseq == null ? "" : cseq.trim().split("\\s+")[1];
    }

    static String uri(String value) {
      if (value == null) return "";
      int lt = value.indexOf('<');
      return lt >= 0 ? value.substring(lt + 1, value.indexOf('>')) : value.split(";")[0].trim();
    }

    static String param(String value, String name) {
      for (String p : value.split(";")) {
        String[] kv = p.trim().split("=", 2);
        if (kv[0].trim().equalsIgnoreCase(name)) return kv.length > 1 ? kv[1].trim().replace("\"", "") : "";
      }
      return null;
    }

    void setTag(String tag) {
      for (String[] h : headers) if (h[0].equalsIgnoreCase("To") && param(h[1], "tag") == null) h[1] = h[1] + ";tag=" + tag;
    }

    Msg reply(int code, String reason) {
      Msg r = new Msg("SIP/2.0 " + code + " " + reason);
      for (String[] h : headers) {
        String n = h[0].toLowerCase();
        if (n.equals("via") || n.equals("from") || n.equals("to") || n.equals("call-id") || n.equals("cseq")) r.headers.add(h.clone());
      }
      if (code > 100) r.setTag("core");
      return r;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(first).append("\r\n");
      for (String[] h : headers) if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
      sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
      return sb + new String(body, StandardCharsets.ISO_8859_1);
    }
  }
}
