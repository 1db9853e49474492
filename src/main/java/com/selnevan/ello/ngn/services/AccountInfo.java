package com.selnevan.ello.ngn.services;

/**
 * The IMS account the SIP service registers: its public identity (IMPU) and SIP URI, and whether
 * it is registered or ready to register.
 */
public interface AccountInfo extends BaseService {
	String getAccountName();

	String getAccountId();

	boolean isRegistered();

	boolean isReady();

	boolean isLocked();
}
