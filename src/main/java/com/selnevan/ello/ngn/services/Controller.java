package com.selnevan.ello.ngn.services;

import com.ixvolia.ello.ui.SmartChatNotifications;
import com.selnevan.ello.ngn.AppContext;

/**
 * Call tones: ringtone (with vibration), ringback, call waiting, busy, call drop and the SIP INFO
 * tone. Each tone is started and stopped by its own pair of calls.
 */
public interface Controller extends BaseService {
	void startRingTone();

	void stopRingTone();

	void startRingBackTone();

	void stopRingBackTone();

	void startCallWaitingTone();

	void stopCallWaitingTone();

	void startBusyTone();

	void stopBusyTone();

	void playCallEndTone();

	void stopCallEndTone();

	/** Plays the tone an MSML INFO request asks for. */
	void handleMsmlInfo();

	default void stopRingbackTone() {
		stopRingBackTone();
	}

	default void stopRinging() {
		stopRingTone();
	}

	default void stopRingtone() {
		stopRingTone();
	}

	/** The ringtone's vibration stops with it. */
	default void stopVibration() {
		stopRingTone();
	}

	/** Stops every call tone (ringtone, ringback, call waiting, busy). */
	default void resetMediaResources() {
		stopRingTone();
		stopRingBackTone();
		stopCallWaitingTone();
		stopBusyTone();
	}

	/** Releases the tone generators; they are created again when next needed. */
	default void releaseResources() {
		stop();
	}

	/** Clears the call notification once the call is answered or ended. */
	default void cancelCallNotification() {
		SmartChatNotifications.clearActiveCallNotifications(AppContext.getContext());
	}
}
