/*
 * Declares paired show and cancel calls for incoming call, missed call, message, registered and
 * voicemail notifications, plus cancelAll.
 */
package com.selnevan.ello.ngn.services;

public interface NotificationService extends BaseService {
	void showIncomingCall();

	void cancelIncomingCall();

	void showMissedCall();

	void cancelMissedCall();

	void showMessage();

	void cancelMessage();

	void showRegistered();

	void cancelRegistered();

	void showVoicemail();

	void cancelVoicemail();

	void cancelAll();
}
