package com.selnevan.ello.ngn.sip;

/**
 * The SIP stack the SIP service runs (NgnSipStack).
 */
public interface SipStack {
	boolean isValid();
}
