package com.selnevan.ello.app.registration;

/**
 * Registration helper types shared by the SIP service and the registration rules.
 */
public class RegistrationHelper {

	/**
	 * What a REGISTER asks for: the feature tags (ICSI/IARI) the registration rules collected.
	 */
	public interface Listener {
	}
}
