/*
 * Declares network queries: type, connected, Wi-Fi and roaming flags, the local address and a
 * NetworkState.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.services.impl.network.NetworkState;

public interface ConnectivityService extends BaseService {
	String getNetworkType();

	boolean isConnected();

	boolean isWifi();

	String getLocalAddress();

	NetworkState getNetworkState();

	boolean isRoaming();
}
