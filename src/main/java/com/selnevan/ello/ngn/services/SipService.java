package com.selnevan.ello.ngn.services;

import android.content.Context;

import com.selnevan.ello.app.registration.RegistrationHelper;
import com.selnevan.ello.ngn.sip.SipProfile;
import com.selnevan.ello.ngn.sip.SipStack;

/**
 * SIP service. It is configured with a profile before register is called.
 */
public interface SipService extends BaseService {
	boolean isRegistered();

	SipStack getStack();

	boolean isStarted();

	boolean configure(SipProfile profile);

	boolean register(boolean flag, Context context, RegistrationHelper.Listener listener);

	boolean unregister();
}
