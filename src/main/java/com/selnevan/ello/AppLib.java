package com.selnevan.ello;

import com.selnevan.ello.registration.CallController;

/**
 * The app library's view of the carrier rules that AppLibBridge.getAppLib() hands out;
 * CarrierRules extends it.
 */
public abstract class AppLib {

	/** Whether the carrier configuration supports messaging. */
	public abstract boolean isSimPresent();

	public boolean isMessagingEnabled() {
		return isSimPresent();
	}

	public boolean isMessagingSupported() {
		return isSimPresent();
	}

	public abstract boolean isBlocked(String address);

	/**
	 * An active call can be held when it is not already on hold.
	 */
	public boolean canHoldActiveCall() {
		return !CallController.isLocalCallOnHold2(CallController.getActiveCallSessionId2());
	}
}
