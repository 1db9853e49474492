package com.selnevan.ello.ngn.services;

import android.content.Context;

import com.selnevan.ello.app.registration.RegistrationHelper;

/**
 * Control of the IMS registration: register with the feature tags, deregister, SMS-over-IP
 * registration, stack stop, and the call-state hooks of the registration rules.
 */
public interface PhoneManager {
	boolean connect(boolean registered, Context context, RegistrationHelper.Listener caps);

	boolean deregister();

	boolean registerSmsOverIp(boolean registered, Context context, RegistrationHelper.Listener caps);

	boolean deregisterSmsOverIp();

	boolean stopStack();

	void initMedia();

	void onCellularCallEnd();

	void setCallsIdle(boolean idle);

	void onSimChanged();
}
