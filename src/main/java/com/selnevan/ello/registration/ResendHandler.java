package com.selnevan.ello.registration;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.services.sip.SipService;

public class ResendHandler {

	private static ResendHandler instance = null;

	private ResendHandler() {
		instance  = this;
	}

	public static ResendHandler getInstance() {
		if(instance == null) {
			instance = new ResendHandler();
		}
		return instance;
	}

	/**
	 * Starts the chat resend unless the account reports that it is not registered
	 */
	public void resendWifiMessages()
	{
		Logger2.info("SmartChat:ChatResend", "rpAckWiFiMessageHandler");
		// The resend only runs while the SIP service is registered.
		if (!SipService.registered) {
			Logger2.info("SmartChat:ChatResend", "rpAckWiFiMessageHandler Not Registered");
			SmsSender.markSendingSMSAsFailed();
			return;
		}
		// The register timer is turned off before the resend thread starts.
		SipService.AlarmHandler.disableRegisterTimer();
		// The resend runs on its own thread, so the caller returns right away.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SmsSender.resendAllPendingWiFiSms();

			}
		}).start();

	}


}
