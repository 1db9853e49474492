package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.util.ConnectionQueue;
import com.selnevan.ello.ngn.util.NetworkConnection;

/**
 * The connection manager of the SIP service: holds the partial wake lock while the stack starts or
 * registers, keeps the data connections (Wi-Fi and cellular) the stack can run over, and asks for a
 * REGISTER once a connection is up.
 */
public interface WakeLockManager extends BaseService, NetworkMonitor {
	boolean acquire();

	void release();

	void sendRegister();

	ConnectionQueue getQueue();

	ConnectionQueue getConnections();

	void addItem(NetworkConnection connection);

	/** Reads the connections again and registers over a new one. */
	void handleNetworkConnected();
}
