/*
 * Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere). This Java
 * replacement speaks SIP over UDP or TCP to the P-CSCF set with setProxyCSCF (a setting that points
 * at this machine), keeps the sessions and turns what comes back into the callback's events.
 */
package org.fenvavia.tinyWRAP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends and receives SIP over one UDP or TCP socket to the host and port set by setProxyCSCF, and
 * routes what arrives to sessions. start opens a TCP connection with a five-second timeout, or a
 * UDP socket bound to localIp on a free port, then starts a daemon reader thread. readLoop parses
 * each datagram, or frames each TCP message by its Content-Length in readStream, and hands it to
 * dispatch. dispatch looks up the Call-ID in dialogs: responses go only to a known session, and
 * in-dialog requests other than MESSAGE go to onRequest. A new INVITE, MESSAGE or OPTIONS creates
 * a session, raises its callback event and lets the session answer if the app did not; any other
 * request gets a 481. On a running UDP stack, setLocalIP binds a new socket and starts a new
 * reader, and the old reader ends once its socket closes. The SigComp, DNS, IPsec-parameter and
 * codec-priority settings ignore their arguments and return true, and ipsecOpenTunnel always
 * reports the interface down and returns false.
 */
public class SipStack extends SafeObject {
  final SipCallback callback;
  final String realm;
  final String impi;
  final String impu;
  String password = "";
  String proxyHost = "127.0.0.1";
  int proxyPort = 5060;
  String transport = "UDP";
  String localIp = "127.0.0.1";
  int localPort;
  final List<String[]> headers = new ArrayList<>();
  final Map<String, SipSession> dialogs = new ConcurrentHashMap<>();
  private DatagramSocket udp;
  private Socket tcp;
  private volatile boolean running;
  private static int codecs;

  public SipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
    this.callback = callback;
    this.realm = realmUri;
    this.impi = impiUri;
    this.impu = impuUri;
  }

  public boolean setProxyCSCF(String fqdn, long port, String transport, String ipversion) {
    this.proxyHost = fqdn;
    this.proxyPort = (int) port;
    this.transport = transport == null ? "UDP" : transport.toUpperCase();
    return true;
  }

  public boolean setPassword(String password) {
    this.password = password == null ? "" : password;
    return true;
  }

  /** Sets the local address; on a running UDP stack the socket moves to it (a handover). */
  public synchronized boolean setLocalIP(String ip) {
    if (ip == null) return false;
    this.localIp = ip;
    if (running && udp != null) {
      try {
        DatagramSocket old = udp;
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 0));
        localPort = udp.getLocalPort();
        old.close();
        Thread reader = new Thread(this::readLoop, "tinyWRAP-transport");
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        return false;
      }
    }
    return true;
  }

  public synchronized boolean start() {
    if (running) return true;
    try {
      InetAddress proxy = InetAddress.getByName(proxyHost);
      if (transport.contains("TCP")) {
        tcp = new Socket();
        tcp.connect(new InetSocketAddress(proxy, proxyPort), 5000);
        localPort = tcp.getLocalPort();
      } else {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(localIp), 0));
        localPort = udp.getLocalPort();
      }
    } catch (IOException e) {
      fireStack(tinyWRAPConstants.tsip_event_code_stack_failed_to_start, "Failed to start the stack: " + e.getMessage());
      return false;
    }
    running = true;
    Thread reader = new Thread(this::readLoop, "tinyWRAP-transport");
    reader.setDaemon(true);
    reader.start();
    fireStack(tinyWRAPConstants.tsip_event_code_stack_started, "Stack started");
    return true;
  }

  public synchronized boolean stop() {
    if (!running) return true;
    running = false;
    if (udp != null) udp.close();
    try {
      if (tcp != null) tcp.close();
    } catch (IOException ignored) {
    }
    udp = null;
    tcp = null;
    dialogs.clear();
    fireStack(tinyWRAPConstants.tsip_event_code_stack_stopped, "Stack stopped");
    return true;
  }

  public boolean isValid() {
    return running;
  }

  private void fireStack(short code, String phrase) {
    if (callback != null) callback.handleStackEvent(new StackEvent(code, phrase));
  }

  public boolean addHeader(String name, String value) {
    removeHeader(name);
    headers.add(new String[]{name, value});
    return true;
  }

  public boolean removeHeader(String name) {
    headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    return true;
  }

  void send(SipMessage message) {
    byte[] bytes = message.toBytes();
    try {
      if (tcp != null) {
        OutputStream out = tcp.getOutputStream();
        synchronized (out) {
          out.write(bytes);
          out.flush();
        }
      } else if (udp != null) {
        udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(proxyHost), proxyPort));
      }
    } catch (IOException e) {
      if (callback != null) callback.onDialogEvent(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_transport_error,
          "Transport error: " + e.getMessage(), null, null));
    }
  }

  private void readLoop() {
    byte[] buffer = new byte[65535];
    try {
      if (udp != null) {
        DatagramSocket socket = udp;
        while (running && socket == udp) {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          SipMessage m = SipMessage.parse(packet.getData(), packet.getLength());
          if (m != null) dispatch(m);
        }
      } else {
        InputStream in = tcp.getInputStream();
        while (running) {
          SipMessage m = readStream(in);
          if (m == null) break;
          dispatch(m);
        }
        // The P-CSCF closed the connection: reported as the native stack does; the app stops the stack.
        if (running) fireStack(tinyWRAPConstants.tsip_event_code_stack_disconnected, "Stack disconnected");
      }
    } catch (IOException e) {
      // The socket was closed by stop().
    }
  }

  /** Reads one message framed by its Content-Length from a stream; null at the end. */
  static SipMessage readStream(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int state = 0;
    while (state < 4) {
      int b = in.read();
      if (b < 0) return null;
      if (head.size() == 0 && (b == '\r' || b == '\n')) continue;
      head.write(b);
      state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
    }
    String text = head.toString(StandardCharsets.ISO_8859_1.name());
    int length = 0;
    for (String line : text.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && SipMessage.canonical(line.substring(0, colon)).equals("content-length")) {
        length = Integer.parseInt(line.substring(colon + 1).trim());
      }
    }
    byte[] body = new byte[length];
    int read = 0;
    while (read < length) {
      int n = in.read(body, read, length - read);
      if (n < 0) return null;
      read += n;
    }
    head.write(body);
    byte[] all = head.toByteArray();
    return SipMessage.parse(all, all.length);
  }

  void dispatch(SipMessage m) {
    String callId = m.header("call-id");
    SipSession session = callId == null ? null : dialogs.get(callId);
    if (m.response) {
      if (session != null) session.onResponse(m);
      return;
    }
    if (m.method.equals("ACK") && session == null) return;
    if (session != null && !m.method.equals("MESSAGE")) {
      session.onRequest(m);
      return;
    }
    switch (m.method) {
      case "INVITE": {
        CallSession call = new CallSession(this);
        call.acceptIncoming(m);
        callback.handleInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, (short) 0, "Incoming call", call, m));
        call.ringIfUnanswered();
        break;
      }
      case "MESSAGE": {
        MessagingSession messaging = new MessagingSession(this);
        messaging.acceptIncoming(m);
        callback.onMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, (short) 0, "Incoming message", messaging, m));
        messaging.respondIfUnanswered();
        break;
      }
      case "OPTIONS": {
        OptionsSession options = new OptionsSession(this);
        options.acceptIncoming(m);
        callback.onOptionsEvent(new OptionsEvent(tsip_options_event_type_t.tsip_i_options, (short) 0, "Incoming OPTIONS", options, m));
        options.respondIfUnanswered();
        break;
      }
      default:
        send(SipSession.responseTo(this, m, 481, "Call/Transaction Does Not Exist", null));
    }
  }

  String contactUri() {
    String user = impu == null ? "" : impu.replaceFirst("^(sip|sips|tel):", "");
    int at = user.indexOf('@');
    if (at >= 0) user = user.substring(0, at);
    return "sip:" + user + "@" + localIp + ":" + localPort + ";transport=" + transport.toLowerCase();
  }

  String viaHost() {
    return "SIP/2.0/" + (transport.contains("TCP") ? "TCP" : "UDP") + " " + localIp + ":" + localPort;
  }

  public boolean addSigCompCompartment(String compartmentId) {
    return true;
  }

  public boolean removeSigCompCompartment(String compartmentId) {
    return true;
  }

  public boolean setMaxDnsEntries(int count) {
    return true;
  }

  public boolean setConnectionTimeout(int timeout) {
    return true;
  }

  public boolean setDnsQtype(int qtype) {
    return true;
  }

  public boolean addDnsServer(String ip) {
    return true;
  }

  /**
   * ENUM lookup (RFC 6116): reads the NAPTR records of the number's reversed digits under the
   * domain and returns what the best record of the service rewrites the number to, or null.
   */
  public String dnsENUM(String service, String e164num, String domain) {
    String digits = e164num.replaceAll("[^0-9]", "");
    StringBuilder name = new StringBuilder();
    for (int i = digits.length() - 1; i >= 0; i--) {
      name.append(digits.charAt(i)).append('.');
    }
    name.append(domain);
    try {
      java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
      env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
      javax.naming.directory.Attribute records = new javax.naming.directory.InitialDirContext(env)
          .getAttributes(name.toString(), new String[] {"NAPTR"}).get("NAPTR");
      String best = null;
      long bestRank = Long.MAX_VALUE;
      for (int i = 0; records != null && i < records.size(); i++) {
        // order preference "flags" "service" "regexp" replacement
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(\\d+)\\s+(\\d+)\\s+\"[^\"]*\"\\s+\"([^\"]*)\"\\s+\"([^\"]*)\"")
            .matcher(String.valueOf(records.get(i)));
        if (!m.find() || !m.group(3).equalsIgnoreCase(service) || m.group(4).length() < 3) {
          continue;
        }
        long rank = Long.parseLong(m.group(1)) * 65536 + Long.parseLong(m.group(2));
        String delimiter = java.util.regex.Pattern.quote(m.group(4).substring(0, 1));
        String[] rule = m.group(4).split(delimiter);
        if (rule.length >= 3 && rank < bestRank) {
          bestRank = rank;
          best = ("+" + digits).replaceAll(rule[1], rule[2].replaceAll("\\\\(\\d)", "\\$$1"));
        }
      }
      return best;
    } catch (javax.naming.NamingException | RuntimeException e) {
      return null;
    }
  }

  public boolean setLocalIPType(String type) {
    return true;
  }

  public boolean setXpressIPSecParametersForPh1(String a, String b, String c, int d, int e) {
    return true;
  }

  public boolean setXpressIPSecParametersForPh2(String a, String b, int c, int d) {
    return true;
  }

  /** No IPsec here: the tunnel reports its interface down, so the app falls back to plain SIP. */
  public boolean ipsecOpenTunnel(String a, String b, String c, String d, String e, String f, boolean g, String h) {
    fireStack(tinyWRAPConstants.tsip_event_code_ipsec_intf_down, "IPsec is not available");
    return false;
  }

  public boolean ipsecCloseTunnel() {
    return true;
  }

  public boolean ipsecSetTLSCertificates(String a, String b, String c, String d, String e) {
    return true;
  }

  public boolean ipsecAddCertificate(String certificate) {
    return true;
  }

  public boolean ipsecAlarmExpiry() {
    return true;
  }

  /** Sends the CRLF keep-alive to the P-CSCF. */
  public boolean sendkeepAlive() {
    try {
      byte[] ping = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
      if (tcp != null) tcp.getOutputStream().write(ping);
      else if (udp != null) udp.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(proxyHost), proxyPort));
      return running;
    } catch (IOException e) {
      return false;
    }
  }

  public static void setCodecs_2(long codecBitmap) {
    codecs = (int) codecBitmap;
  }

  public static boolean setCodecPriority_2(int codec, int priority) {
    return true;
  }

  public static int getCodecs() {
    return codecs;
  }
}
