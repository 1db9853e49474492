package com.selnevan.ello.ngn.events;

/**
 * This device's contact in a reg-event NOTIFY (or a dialog in a dialog NOTIFY): contact state,
 * event (e.g. shortened, deactivated), the registration's own state, expiry in seconds and a code.
 */
public class RegistrationContact {
	public String state;
	public String event;
	public String registrationState;
	public int expires;
	public int code;
}
