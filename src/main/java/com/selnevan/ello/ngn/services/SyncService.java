package com.selnevan.ello.ngn.services;

/**
 * Sync of the phone contacts to a server, run by the contacts cache after a load when the carrier
 * enables it (CarrierRules.isSyncEnabled).
 */
public interface SyncService extends BaseService {
	void reset();

	void sync(boolean full, boolean notify);

	void syncChanges();
}
