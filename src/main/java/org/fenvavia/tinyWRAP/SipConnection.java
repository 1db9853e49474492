/*
 * Wraps a native SIP connection object that is reached through the tinyWRAPJNI bindings. The
 * object's native address is kept in swigCPtr, and a flag records whether this Java object owns
 * that native object. The public constructors create the native object and take ownership of it.
 * The getters and setters pass the address, and this object, to the matching native call and
 * return its result. delete() releases the native object at most once, and finalize() calls it.
 */
package org.fenvavia.tinyWRAP;

public class SipConnection {
  /**
   * When true, delete() frees the native object. It is cleared before the native delete runs, so a
   * repeated call cannot free the same object twice.
   */
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected SipConnection(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null object, so a missing connection is passed to native code as a zero
   * address.
   */
  protected static long getCPtr(SipConnection obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }

  /**
   * Synchronized because finalize() may call this on another thread while user code also calls it.
   * The native object is freed only when this wrapper owns it, but the address is zeroed either
   * way, so later calls do nothing.
   */
  public synchronized void delete()
  {
    if (swigCPtr != 0L) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        tinyWRAPJNI.delete_SipConnection(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }

  @Override
  protected void finalize()
  {
    delete();
  }

  /**
   * This method and the ones after it pass the current swigCPtr, which is zero once delete() has
   * run.
   */
  public int getId()
  {
    return tinyWRAPJNI.SipConnection_getId(this.swigCPtr, this);
  }

  public boolean isValid()
  {
    return tinyWRAPJNI.SipConnection_isValid(this.swigCPtr, this);
  }

  public boolean setAoR(String ip, int port)
  {
    return tinyWRAPJNI.SipConnection_setAoR(this.swigCPtr, this, ip, port);
  }

  public boolean setDescription(String description)
  {
    return tinyWRAPJNI.SipConnection_setDescription(this.swigCPtr, this, description);
  }

  public boolean setLocalAddress(String localIP, int localPort)
  {
    return tinyWRAPJNI.SipConnection_setLocalAddress(this.swigCPtr, this, localIP, localPort);
  }

  public boolean setLocalIP(String localIP)
  {
    return tinyWRAPJNI.SipConnection_setLocalIP(this.swigCPtr, this, localIP);
  }

  public boolean setLocalPort(int localPort)
  {
    return tinyWRAPJNI.SipConnection_setLocalPort(this.swigCPtr, this, localPort);
  }

  public boolean setProxyCSCF(String pcscfIP, int pcscfPort)
  {
    return tinyWRAPJNI.SipConnection_setProxyCSCF(this.swigCPtr, this, pcscfIP, pcscfPort);
  }

  public boolean setTransport(String transport, String ipversion)
  {
    return tinyWRAPJNI.SipConnection_setTransport(this.swigCPtr, this, transport, ipversion);
  }

/**
 * Each constructor forwards its arguments to its own native factory and passes true, so the
 * wrapper owns the result. Each shorter overload drops the last parameter of the longer one.
 */
public SipConnection(String description, String aor, String localIP, int localPort, String pcscfIP, int pcscfPort, String transport, int transportId)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_0(description, aor, localIP, localPort, pcscfIP, pcscfPort, transport, transportId), true);
  }

  public SipConnection(String description, String aor, String localIP, int localPort, String pcscfIP, int pcscfPort, String transport)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_1(description, aor, localIP, localPort, pcscfIP, pcscfPort, transport), true);
  }

  public SipConnection(String description, String aor, String localIP, int localPort, String pcscfIP, int pcscfPort)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_2(description, aor, localIP, localPort, pcscfIP, pcscfPort), true);
  }

  public SipConnection(String description, String aor, String localIP, int localPort, String pcscfIP)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_3(description, aor, localIP, localPort, pcscfIP), true);
  }

  public SipConnection(String description, String aor, String localIP, int localPort)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_4(description, aor, localIP, localPort), true);
  }

  public SipConnection(String description, String aor, String localIP)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_5(description, aor, localIP), true);
  }

  public SipConnection(String description, String aor)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_6(description, aor), true);
  }

}
