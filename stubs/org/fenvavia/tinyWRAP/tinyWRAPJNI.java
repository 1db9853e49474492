/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): the JNI entry points that SipConnection calls, kept in a Java table of connections instead of native memory. */
package org.fenvavia.tinyWRAP;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each connection as an Object array in a static map, under a handle counted up from 1. The
 * setters fill fixed slots and return false for an unknown handle, and getId gives -1 for one. The
 * shorter constructors default to P-CSCF port 5060, UDP and id 0.
 */
class tinyWRAPJNI {
  private static final Map<Long, Object[]> connections = new ConcurrentHashMap<>();
  private static long next = 1;

  private static synchronized long create(String description, String aor, String localIP, int localPort, String pcscfIP,
      int pcscfPort, String transport, int transportId) {
    long ptr = next++;
    connections.put(ptr, new Object[]{description, aor, localIP, localPort, pcscfIP, pcscfPort, transport, transportId, null});
    return ptr;
  }

  private static boolean set(long ptr, int index, Object value) {
    Object[] c = connections.get(ptr);
    if (c == null) return false;
    c[index] = value;
    return true;
  }

  static void delete_SipConnection(long ptr) {
    connections.remove(ptr);
  }

  static int SipConnection_getId(long ptr, SipConnection self) {
    Object[] c = connections.get(ptr);
    return c == null ? -1 : (Integer) c[7];
  }

  static boolean SipConnection_isValid(long ptr, SipConnection self) {
    Object[] c = connections.get(ptr);
    return c != null && c[2] != null && c[4] != null;
  }

  static boolean SipConnection_setAoR(long ptr, SipConnection self, String ip, int port) {
    return set(ptr, 1, "sip:" + ip + ":" + port);
  }

  static boolean SipConnection_setDescription(long ptr, SipConnection self, String description) {
    return set(ptr, 0, description);
  }

  static boolean SipConnection_setLocalAddress(long ptr, SipConnection self, String ip, int port) {
    return set(ptr, 2, ip) && set(ptr, 3, port);
  }

  static boolean SipConnection_setLocalIP(long ptr, SipConnection self, String ip) {
    return set(ptr, 2, ip);
  }

  static boolean SipConnection_setLocalPort(long ptr, SipConnection self, int port) {
    return set(ptr, 3, port);
  }

  static boolean SipConnection_setProxyCSCF(long ptr, SipConnection self, String ip, int port) {
    return set(ptr, 4, ip) && set(ptr, 5, port);
  }

  static boolean SipConnection_setTransport(long ptr, SipConnection self, String transport, String ipversion) {
    return set(ptr, 6, transport) && set(ptr, 8, ipversion);
  }

  static long new_SipConnection__SWIG_0(String d, String a, String ip, int port, String pcscf, int pcscfPort, String t, int id) {
    return create(d, a, ip, port, pcscf, pcscfPort, t, id);
  }

  static long new_SipConnection__SWIG_1(String d, String a, String ip, int port, String pcscf, int pcscfPort, String t) {
    return create(d, a, ip, port, pcscf, pcscfPort, t, 0);
  }

  static long new_SipConnection__SWIG_2(String d, String a, String ip, int port, String pcscf, int pcscfPort) {
    return create(d, a, ip, port, pcscf, pcscfPort, "UDP", 0);
  }

  static long new_SipConnection__SWIG_3(String d, String a, String ip, int port, String pcscf) {
    return create(d, a, ip, port, pcscf, 5060, "UDP", 0);
  }

  static long new_SipConnection__SWIG_4(String d, String a, String ip, int port) {
    return create(d, a, ip, port, null, 5060, "UDP", 0);
  }

  static long new_SipConnection__SWIG_5(String d, String a, String ip) {
    return create(d, a, ip, 0, null, 5060, "UDP", 0);
  }

  static long new_SipConnection__SWIG_6(String d, String a) {
    return create(d, a, null, 0, null, 5060, "UDP", 0);
  }
}
