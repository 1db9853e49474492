package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The data connections known to the connection manager, newest last.
 */
public class ConnectionQueue {
	private final List<NetworkConnection> connections = new ArrayList<NetworkConnection>();

	/** The first connection that matches the request, or null. */
	public synchronized NetworkConnection findMatch(NetworkConnection.ConnectionRequest request) {
		for (NetworkConnection connection : connections) {
			if (connection.matches(request)) {
				return connection;
			}
		}
		return null;
	}

	public synchronized NetworkConnection get(NetworkConnection.ConnectionKey key) {
		for (NetworkConnection connection : connections) {
			if (connection.getConnectionId() == key.connectionId) {
				return connection;
			}
		}
		return null;
	}

	/** Adds the connection unless it is already held. */
	public synchronized void add(NetworkConnection connection) {
		if (!connections.contains(connection)) {
			connections.add(connection);
		}
	}

	public synchronized void clear() {
		connections.clear();
	}

	public synchronized List<NetworkConnection> getConnectionList() {
		return new ArrayList<NetworkConnection>(connections);
	}
}
