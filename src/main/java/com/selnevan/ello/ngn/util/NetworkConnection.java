package com.selnevan.ello.ngn.util;

/**
 * A data connection the SIP stack can run over: the interface (wlan..., rmnet...), whether it is
 * IPv6, the local address, and the P-CSCF address and port it is to reach.
 */
public class NetworkConnection {
	private static int lastId;

	private final int connectionId;
	private final String interfaceName;
	private final boolean ipv6;
	private final String localAddress;
	private boolean available;
	private String remoteAddress;
	private int remotePort;

	public NetworkConnection(String interfaceName, boolean ipv6, String localAddress, boolean available) {
		synchronized (NetworkConnection.class) {
			this.connectionId = ++lastId;
		}
		this.interfaceName = interfaceName;
		this.ipv6 = ipv6;
		this.localAddress = localAddress;
		this.available = available;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public boolean isIpv6() {
		return ipv6;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemoteAddress(String address, int port) {
		this.remoteAddress = address;
		this.remotePort = port;
	}

	/** Points the connection at the configured P-CSCF. */
	public void updateCscf(String address, int port) {
		setRemoteAddress(address, port);
	}

	/** Whether this connection is what the request asks for. */
	public boolean matches(ConnectionRequest request) {
		return available == request.available && ipv6 == request.ipv6
				&& interfaceName != null && interfaceName.startsWith(request.interfacePrefix);
	}

	@Override
	public String toString() {
		return "NetworkConnection[" + connectionId + " " + interfaceName + (ipv6 ? " v6 " : " v4 ") + localAddress
				+ " -> " + remoteAddress + ":" + remotePort + (available ? "" : " unavailable") + "]";
	}

	/** Asks for a connection by availability, IP version and interface name prefix. */
	public static class ConnectionRequest {
		final boolean available;
		final boolean ipv6;
		final String interfacePrefix;

		public ConnectionRequest(boolean available, boolean ipv6, String interfacePrefix) {
			this.available = available;
			this.ipv6 = ipv6;
			this.interfacePrefix = interfacePrefix;
		}
	}

	/** Looks a connection up by its id. */
	public static class ConnectionKey {
		final int connectionId;

		public ConnectionKey(int connectionId) {
			this.connectionId = connectionId;
		}
	}
}
