package com.selnevan.ello.ngn.events;

/**
 * Events of the registration (REGISTER) session.
 */
public enum RegistrationStatus {
	REGISTRATION_INPROGRESS, REGISTRATION_OK, REGISTRATION_NOK, UNREGISTRATION_INPROGRESS, UNREGISTRATION_OK,
	UNREGISTRATION_NOK
}
