package com.selnevan.ello.ngn.services;

/**
 * Follows the device's data connectivity.
 */
public interface NetworkMonitor {
	boolean isWifiConnected();

	/** The connectivity changed: the known connections are read again. */
	void onConnectivityChanged();
}
