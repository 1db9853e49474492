/*
 * Keeps the device's network addresses in a ConnectionQueue and holds a partial wake lock while
 * registration runs. start fills the queue through handleNetworkConnected, and
 * onConnectivityChanged refills it the same way from ConnectivityManager. stop releases the lock
 * and empties the queue. sendRegister takes the lock before asking SipService to refresh the
 * registration, and the lock stays held until release or stop is called. getQueue and
 * getConnections return the same queue object, so every caller sees each rebuild.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.SipService;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.ConnectionQueue;
import com.selnevan.ello.ngn.util.NetworkConnection;

import java.net.Inet6Address;

/**
 * The SIP service's connection manager: a partial wake lock held while the stack starts or
 * registers, and the data connections (one per interface and IP version) read from the system on
 * every connectivity change.
 */
public class ConnectionManager implements WakeLockManager {
	private static final String TAG = "SmartChat:ConnectionManager";

	/**
	 * The single queue handed out by getQueue and getConnections; handleNetworkConnected clears
	 * and refills it in place rather than replacing it.
	 */
	private final ConnectionQueue queue = new ConnectionQueue();
	private PowerManager.WakeLock wakeLock;

	@Override
	public boolean start() {
		Log2.Logger2.info(TAG, "starting...");
		handleNetworkConnected();
		return true;
	}

	@Override
	public boolean stop() {
		Log2.Logger2.info(TAG, "stopping...");
		release();
		queue.clear();
		return true;
	}

	@Override
	public synchronized boolean acquire() {
		// The lock is created on first use and then reused, so later calls only re-acquire it.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager == null) {
				return false;
			}
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartChat:StartingRegistration");
			// Not reference-counted, so one release frees the lock however many times sendRegister
			// acquired it.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
		return true;
	}

	@Override
	public synchronized void release() {
		// Releasing only a held lock makes stop, or a second release, a no-op.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void sendRegister() {
		SipService sipService = SmartChatEngine.getInstance().getSipService();
		if (sipService != null) {
			// The lock is taken before the refresh so the CPU stays awake while registration runs;
			// a false from acquire (no PowerManager) is ignored and the refresh still goes ahead.
			acquire();
			sipService.refreshRegistration();
		}
	}

	@Override
	public ConnectionQueue getQueue() {
		return queue;
	}

	@Override
	public ConnectionQueue getConnections() {
		return queue;
	}

	@Override
	public void addItem(NetworkConnection connection) {
		queue.add(connection);
	}

	@Override
	public void handleNetworkConnected() {
		ConnectivityManager connectivityManager = AppContext.getConnectivityManager();
		// Cleared first so the list holds only the networks present now.
		queue.clear();
		for (Network network : connectivityManager.getAllNetworks()) {
			NetworkInfo info = connectivityManager.getNetworkInfo(network);
			LinkProperties properties = connectivityManager.getLinkProperties(network);
			if (info == null || properties == null || properties.getInterfaceName() == null) {
				continue;
			}
			boolean hasIpv4 = false;
			boolean hasIpv6 = false;
			for (LinkAddress address : properties.getLinkAddresses()) {
				boolean ipv6 = address.getAddress() instanceof Inet6Address;
				// Keeps at most one address per family for each network: two IPv6 addresses and
				// one IPv4 address on wlan0 give two entries, the first of each family in
				// link-address order.
				if ((ipv6 && hasIpv6) || (!ipv6 && hasIpv4)) {
					continue;
				}
				// Disconnected networks are listed too, with the connected flag taken from their
				// NetworkInfo.
				queue.add(new NetworkConnection(properties.getInterfaceName(), ipv6,
						address.getAddress().getHostAddress(), info.isConnected()));
				hasIpv6 |= ipv6;
				hasIpv4 |= !ipv6;
			}
		}
		Log2.Logger2.debug(TAG, "connections: " + queue.getConnectionList());
	}

	@Override
	public void onConnectivityChanged() {
		handleNetworkConnected();
	}

	@Override
	public boolean isWifiConnected() {
		NetworkInfo info = AppContext.getConnectivityManager().getActiveNetworkInfo();
		// Only TYPE_WIFI counts, so an active Ethernet or mobile network returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
