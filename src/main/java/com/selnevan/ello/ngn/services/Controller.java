package com.selnevan.ello.ngn.services;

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
}
