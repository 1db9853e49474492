/*
 * Declares the last Location, a status, an address and refresh.
 */
package com.selnevan.ello.ngn.services;

import android.location.Location;

public interface LocationService extends BaseService {
	Location getLastLocation();

	int getStatus();

	String getAddress();

	void refresh();
}
