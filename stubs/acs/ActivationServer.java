/*
 * Stand-in for the activation (provisioning) server the activation code talks to over HTTP: a
 * plain HTTP server on loopback. It answers the OTP request (issues a 4-digit access code and a
 * session cookie; the code reaches the user through the OtpListener, as the SMS would), the
 * configuration request (checks the access code and its expiry, then sends the configuration XML
 * in the form ConfigurationXmlHandler reads, with a new token), the version-validity request of
 * the config pull (checks the token and its validity) and the cellular stages (stage 1 over plain
 * HTTP, a GET with no query, the subscriber named by the X-MSISDN header where the phone sends one;
 * then the configuration over HTTPS with stage 1's cookie). The OTP goes to alt_msisdn when sent.
 * Devices on the blacklist get 403 with the blacklist JSON body.
 */
package acs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ActivationServer {

    /** Receives each access code the server issues, as the user would by SMS. */
    public interface OtpListener {
        void onOtp(String msisdn, String otp);
    }

    private static final class Session {
        String msisdn;
        String imei;
        String otp;
        long otpIssuedAt;
        boolean cellular;
    }

    private static final class Token {
        long expiresAt;
        String msisdn;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Set<String> blacklistedImeis = new HashSet<>();
    private final Map<String, String> lastOtpByMsisdn = new ConcurrentHashMap<>();

    private final java.util.List<ServerSocket> serverSockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    private OtpListener otpListener;

    private long otpValidityMillis = 5 * 60 * 1000L;
    private long tokenValiditySeconds = 24 * 3600L;
    private int configVersion = 1;
    private long versionValiditySeconds = 86400L;
    private String realm = "ims.example.org";
    private String pcscfAddress = "127.0.0.1";

    public synchronized void start(int port) throws IOException {
        start(port, null);
    }

    /**
     * With an SSLContext the server speaks HTTPS (the OTP and configuration requests use it). Called
     * again with another port, the server listens there too, with the same sessions.
     */
    public synchronized void start(int port, javax.net.ssl.SSLContext sslContext) throws IOException {
        final ServerSocket serverSocket = sslContext == null
                ? new ServerSocket(port, 50, InetAddress.getLoopbackAddress())
                : sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSockets.add(serverSocket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(serverSocket);
            }
        }, "ActivationServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws IOException {
        for (ServerSocket serverSocket : serverSockets) {
            serverSocket.close();
        }
        serverSockets.clear();
    }

    public int getPort() {
        return serverSockets.get(0).getLocalPort();
    }

    public void setOtpListener(OtpListener listener) {
        this.otpListener = listener;
    }

    public String getLastOtp(String msisdn) {
        return lastOtpByMsisdn.get(msisdn);
    }

    public void blacklistImei(String imei) {
        synchronized (blacklistedImeis) {
            blacklistedImeis.add(imei);
        }
    }

    public void setOtpValidityMillis(long millis) {
        otpValidityMillis = millis;
    }

    public void setTokenValiditySeconds(long seconds) {
        tokenValiditySeconds = seconds;
    }

    public void setConfigVersion(int version) {
        configVersion = version;
    }

    public void setPcscfAddress(String address) {
        pcscfAddress = address;
    }

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                return;
            }
            try {
                handle(socket);
            } catch (IOException ignored) {
                // the client went away; nothing to answer
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        Map<String, String> params = parseQuery(target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "");
        String sid = cookie(headers.get("cookie"), "sid");
        Response response = respond(params, headers, sid, target.indexOf('?') < 0);
        OutputStream out = socket.getOutputStream();
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (response.setCookie != null) {
            head.append("Set-Cookie: ").append(response.setCookie).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static final class Response {
        int status;
        String body = "";
        String contentType = "text/plain";
        String setCookie;

        Response(int status) {
            this.status = status;
        }
    }

    Response respond(Map<String, String> params, Map<String, String> headers, String sid, boolean noQuery) {
        String imei = params.get("IMEI");
        if (imei != null && isBlacklisted(imei)) {
            return blacklisted();
        }
        if (params.containsKey("OTP")) {
            return configurationRequest(params.get("OTP"), sid);
        }
        String token = params.get("token");
        String vers = params.get("vers");
        if (token != null && !token.isEmpty()) {
            return versionValidityRequest(token, vers);
        }
        if (headers.containsKey("x-msisdn") || noQuery) {
            return cellularStage1(headers.get("x-msisdn"), imei);
        }
        if (sid != null && sessions.containsKey(sid) && sessions.get(sid).cellular) {
            return configuration(sessions.remove(sid).msisdn);
        }
        if ("0".equals(vers)) {
            return otpRequest(params.get("msisdn"), params.get("alt_msisdn"), imei);
        }
        return new Response(400);
    }

    private boolean isBlacklisted(String imei) {
        synchronized (blacklistedImeis) {
            return blacklistedImeis.contains(imei);
        }
    }

    private Response blacklisted() {
        Response r = new Response(403);
        r.contentType = "application/json";
        r.body = "{\"errorCode\":\"101\",\"message\":\"Device is not supported\"}";
        return r;
    }

    private Response otpRequest(String msisdn, String altMsisdn, String imei) {
        Session session = new Session();
        session.msisdn = msisdn;
        session.imei = imei;
        session.otp = String.format(Locale.US, "%04d", random.nextInt(10000));
        session.otpIssuedAt = System.currentTimeMillis();
        String sid = newId();
        sessions.put(sid, session);
        String to = altMsisdn != null && !altMsisdn.isEmpty() ? altMsisdn : msisdn;
        if (to != null) {
            lastOtpByMsisdn.put(to, session.otp);
        }
        OtpListener listener = otpListener;
        if (listener != null) {
            listener.onOtp(to, session.otp);
        }
        Response r = new Response(200);
        r.setCookie = "sid=" + sid;
        return r;
    }

    private Response configurationRequest(String otp, String sid) {
        Session session = sid == null ? null : sessions.get(sid);
        if (session == null || session.otp == null) {
            return new Response(401);
        }
        if (System.currentTimeMillis() - session.otpIssuedAt > otpValidityMillis) {
            sessions.remove(sid);
            return new Response(401);
        }
        if (!session.otp.equals(otp)) {
            return new Response(401);
        }
        sessions.remove(sid);
        return configuration(session.msisdn);
    }

    private Response cellularStage1(String msisdn, String imei) {
        Session session = new Session();
        session.msisdn = msisdn;
        session.imei = imei;
        session.cellular = true;
        String sid = newId();
        sessions.put(sid, session);
        Response r = new Response(200);
        r.setCookie = "sid=" + sid;
        return r;
    }

    private Response versionValidityRequest(String tokenValue, String vers) {
        Token token = tokens.get(tokenValue);
        if (token == null || System.currentTimeMillis() > token.expiresAt) {
            tokens.remove(tokenValue);
            return new Response(403);
        }
        if (String.valueOf(configVersion).equals(vers)) {
            Response r = new Response(200);
            r.contentType = "text/xml";
            r.body = "<?xml version=\"1.0\"?>\n<wap-provisioningdoc version=\"1.1\">\n"
                    + "<characteristic type=\"VERS\">\n"
                    + parm("version", String.valueOf(configVersion))
                    + parm("validity", String.valueOf(versionValiditySeconds))
                    + "</characteristic>\n</wap-provisioningdoc>\n";
            return r;
        }
        tokens.remove(tokenValue);
        return configuration(token.msisdn);
    }

    private Response configuration(String msisdn) {
        String user = msisdn == null || msisdn.isEmpty() ? "user" + random.nextInt(100000) : msisdn.replace("+", "");
        Token token = new Token();
        token.msisdn = msisdn;
        token.expiresAt = System.currentTimeMillis() + tokenValiditySeconds * 1000L;
        String tokenValue = newId();
        tokens.put(tokenValue, token);
        Response r = new Response(200);
        r.contentType = "text/xml";
        r.body = "<?xml version=\"1.0\"?>\n<wap-provisioningdoc version=\"1.1\">\n"
                + "<characteristic type=\"VERS\">\n"
                + parm("version", String.valueOf(configVersion))
                + parm("validity", String.valueOf(versionValiditySeconds))
                + "</characteristic>\n"
                + "<characteristic type=\"TOKEN\">\n"
                + parm("token", tokenValue)
                + parm("validity", String.valueOf(tokenValiditySeconds))
                + "</characteristic>\n"
                + "<characteristic type=\"APPLICATION\">\n"
                + parm("AppID", "ap2001")
                + parm("Name", "IMS Settings")
                + parm("Private_User_Identity", user + "@" + realm)
                + parm("Public_User_Identity", "sip:" + user + "@" + realm)
                + parm("Home_network_domain_name", realm)
                + parm("Realm", realm)
                + parm("UserName", user)
                + parm("UserPwd", newId().substring(0, 12))
                + "<characteristic type=\"LBO_P-CSCF_Address\">\n"
                + parm("Address", pcscfAddress)
                + parm("AddressType", "IPv4")
                + "</characteristic>\n"
                + parm("PCSCFPort", "5060")
                + parm("TLSPort", "5061")
                + parm("SMS_Over_IP_Networks_Indication", "1")
                + "</characteristic>\n</wap-provisioningdoc>\n";
        return r;
    }

    private static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    private String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            default: return "Status";
        }
    }
}
