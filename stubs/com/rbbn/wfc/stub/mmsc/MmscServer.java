/*
 * Stand-in for the carrier's MMSC (not to be had here): a plain HTTP endpoint on loopback for the
 * app's MMS client. A POST of an m-send-req is stored and answered with an m-send-conf; a GET of
 * /mms/<id> serves the stored message as an m-retrieve-conf. With credentials set, every request
 * must carry a valid HTTP Digest Authorization (origin server) or Proxy-Authorization (as proxy).
 */
package com.rbbn.wfc.stub.mmsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stored messages stay in memory until the server stops and are never expired or deleted; a
 * request whose method is anything other than POST, whatever it is, is treated as a retrieval by
 * the last path segment.
 */
public class MmscServer {

    private static final int MESSAGE_TYPE = 0x8C, TRANSACTION_ID = 0x98, MMS_VERSION = 0x8D,
            RESPONSE_STATUS = 0x92, MESSAGE_ID = 0x8B, DATE = 0x85;
    private static final int M_SEND_REQ = 0x80, M_SEND_CONF = 0x81, M_RETRIEVE_CONF = 0x84;
    private static final String REALM = "mmsc";

    private final HttpServer server;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
    /** Every PDU posted, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();
    private String user, password;
    private boolean asProxy;
    private int nextId = 1;

    public MmscServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Requires Digest authentication with these credentials, as the origin server or as a proxy. */
    public void requireDigest(String user, String password, boolean asProxy) {
        this.user = user;
        this.password = password;
        this.asProxy = asProxy;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (user != null && !authorized(exchange)) {
                String header = asProxy ? "Proxy-Authenticate" : "WWW-Authenticate";
                exchange.getResponseHeaders().add(header, "Digest realm=\"" + REALM + "\", nonce=\""
                        + Long.toHexString(System.nanoTime()) + "\", algorithm=MD5, qop=\"auth\"");
                exchange.sendResponseHeaders(asProxy ? 407 : 401, -1);
                return;
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] pdu = readAll(exchange.getRequestBody());
                synchronized (received) {
                    received.add(pdu);
                }
                if (pdu.length < 2 || (pdu[0] & 0xFF) != MESSAGE_TYPE || (pdu[1] & 0xFF) != M_SEND_REQ) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String id = "msg" + (nextId++);
                stored.put(id, pdu);
                reply(exchange, sendConf(transactionId(pdu), id));
            } else {
                String path = exchange.getRequestURI().getPath();
                byte[] pdu = stored.get(path.substring(path.lastIndexOf('/') + 1));
                if (pdu == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                reply(exchange, retrieveConf(pdu));
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.wap.mms-message");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** m-send-conf: message type, transaction id, version 1.2, status Ok, message id. */
    static byte[] sendConf(String transactionId, String messageId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(M_SEND_CONF);
        if (transactionId != null) {
            out.write(TRANSACTION_ID);
            text(out, transactionId);
        }
        out.write(MMS_VERSION);
        out.write(0x92);
        out.write(RESPONSE_STATUS);
        // Every m-send-req that starts with the right two bytes gets status Ok: neither the
        // recipients nor the content are checked before answering.
        out.write(0x80);
        out.write(MESSAGE_ID);
        text(out, messageId);
        return out.toByteArray();
    }

    /** The stored m-send-req turned into an m-retrieve-conf with today's date. */
    static byte[] retrieveConf(byte[] sendReq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(M_RETRIEVE_CONF);
        long seconds = System.currentTimeMillis() / 1000;
        out.write(DATE);
        out.write(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (seconds >> shift) & 0xFF);
        }
        out.write(sendReq, 2, sendReq.length - 2);
        return out.toByteArray();
    }

    /** The transaction id when it directly follows the message type, as the MMS encoding puts it. */
    static String transactionId(byte[] pdu) {
        if (pdu.length < 3 || (pdu[2] & 0xFF) != TRANSACTION_ID) {
            return null;
        }
        int end = 3;
        while (end < pdu.length && pdu[end] != 0) {
            end++;
        }
        return new String(pdu, 3, end - 3, StandardCharsets.US_ASCII);
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
        out.write(0);
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst(asProxy ? "Proxy-Authorization" : "Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new java.util.HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)").matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        // The nonce is not compared with the ones sent in challenges and nc is not tracked, so any
        // nonce passes when the response matches, whereas a Digest server normally checks that the
        // nonce is one it issued.
        if (!user.equals(p.get("username")) || p.get("nonce") == null || p.get("response") == null) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = p.get("qop") != null
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
