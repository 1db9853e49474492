package com.selnevan.ello.ngn.services.impl.network;

/**
 * State of the active data network as the connectivity service reports it.
 */
public enum NetworkState {
	CONNECTED, CONNECTING, DISCONNECTED, UNKNOWN
}
