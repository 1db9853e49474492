package com.selnevan.ello.ngn.services;

import android.location.Location;

/**
 * Source of the device location and of the cellular access-network value (PANI) used in SIP
 * headers. getStatus is the location area code; getLabel the cached cellular PANI. The
 * LocationService calls are the same values under their other names.
 */
public interface LocationSource extends LocationService {
	Location getLocation();

	String getLabel();

	@Override
	default Location getLastLocation() {
		return getLocation();
	}

	@Override
	default String getAddress() {
		return getLabel();
	}

	/** The serving cell changed: the cached cellular values are read again. */
	default void onCellLocationChanged() {
		refresh();
	}
}
