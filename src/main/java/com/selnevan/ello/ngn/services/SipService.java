package com.selnevan.ello.ngn.services;

import android.content.Context;

import com.selnevan.ello.app.registration.RegistrationHelper;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.sip.SipProfile;
import com.selnevan.ello.ngn.sip.SipStack;

/**
 * SIP service. It is configured with a profile before register is called. The engine reaches the
 * one SIP service under all its stack, account and registration getters.
 */
public interface SipService extends AccountInfo, PhoneManager {
	boolean isRegistered();

	SipStack getStack();

	/** The registered identity, or null before the first registration. */
	String getIdentity();

	boolean isStarted();

	boolean configure(SipProfile profile);

	boolean register(boolean flag, Context context, RegistrationHelper.Listener listener);

	boolean unregister();

	/** The callback the SIP stack reports its events to. */
	org.fenvavia.tinyWRAP.SipCallback getState();

	/** The running SIP stack, or null before it is created. */
	NgnSipStack getSipStack();

	/** The P-Associated-URI identity from the last 200 OK to REGISTER, or null. */
	String getPAssociatedUri();

	/** Handles a 380 Alternative Service response (IMS emergency or restoration). */
	void handleAlternativeService();

	/** Sends a REGISTER refresh for the current registration. */
	void refreshRegistration();
}
