package com.selnevan.ello.ngn.sip;

/**
 * The account a SIP service is configured with before it registers.
 */
public class SipProfile {
	public String impu;
	public String impi;
	public String realm;
	public String pcscfHost;
	public int pcscfPort;
	public String transport;
}
