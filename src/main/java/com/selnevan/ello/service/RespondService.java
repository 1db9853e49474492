package com.selnevan.ello.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.PhoneUtils;

public class RespondService extends IntentService {

	public RespondService() {
		super("SmartChat:RespondService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger2.debug("SmartChat:RespondService", "onHandleIntent");
		// A null intent is skipped after the entry log line.
		if (intent != null) {
			Logger2.debug("SmartChat:RespondService", "intent Action: " + intent.getAction());
			Toast.makeText(getApplicationContext(), "intent action: " + intent.getAction(), Toast.LENGTH_LONG).show();
			// The respond-via-message action is only checked when PhoneUtils.isJellyBeanMr2OrHigher() is
			// true, and that branch does nothing.
			if (PhoneUtils.isJellyBeanMr2OrHigher() && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
				// Respond-via-message intents are not handled here.
			}
		}
	}
}
