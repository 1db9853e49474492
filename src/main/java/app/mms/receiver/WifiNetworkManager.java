/*
 * Lazily creates one WifiMmsClient per manager and acts as the OkHttp network hook that resolves
 * host names through InetAddress.getAllByName. getWifiClient builds the client once under the
 * instance lock, passing this manager as the resolver, and returns the same client on later calls.
 */
package app.mms.receiver;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/***
 * Creates the WiFi MMS client and resolves host addresses for it.
 */
public class WifiNetworkManager implements com.squareup.okhttp.internal.Network{
    /**
     * Limits follow the http.keepAlive, http.maxConnections and http.keepAliveDuration system
     * properties, and MAX_CONNECTIONS becomes 0 when keep-alive is off. A non-numeric value makes
     * class initialization fail.
     */
    private static final boolean KEEP_ALIVE_ENABLED
            = Boolean.parseBoolean(System.getProperty("http.keepAlive", "true"));

    private static final int MAX_CONNECTIONS = KEEP_ALIVE_ENABLED
            ? Integer.parseInt(System.getProperty("http.maxConnections", "5")) : 0;

    private static final long KEEP_ALIVE_DURATION = Long.parseLong(System.getProperty("http.keepAliveDuration", "300000"));

    private boolean hasPermissionError = false;
    private Network network;

    Context context;
    com.squareup.okhttp.ConnectionPool connectionPool = null;
    WifiMmsClient wifiClient = null;

    public WifiNetworkManager(Context context){
        this.context = context;
        this.network = null;
    }

    /**
     * Created on first use with those limits, which by default are 5 connections kept for 300000
     * ms.
     */
    private com.squareup.okhttp.ConnectionPool getConnectionPool() {
        if (connectionPool == null) {
            connectionPool = new com.squareup.okhttp.ConnectionPool(MAX_CONNECTIONS, KEEP_ALIVE_DURATION);
        }
        return connectionPool;
    }

    /**
     * The lock makes concurrent callers share one client. Its socket factory comes from network
     * when one is set, else from the default factory.
     */
    public WifiMmsClient getWifiClient() {
        synchronized (this) {
            Log.d("MMSLib:WifiMMSNetworkManager", "inside sync");
            if (wifiClient == null) {
                SocketFactory socketFactory = null;
                if (network != null) {
                    Log.d("MMSLib:WifiMMSNetworkManager", "Inside mNetwork not null");
                    socketFactory = network.getSocketFactory();
                } else {
                    socketFactory = SocketFactory.getDefault();

                }
                wifiClient = new WifiMmsClient(context, socketFactory, this, getConnectionPool());
            } else if (hasPermissionError) {
                Log.d("MMSLib:WifiMMSNetworkManager", "Inside permissionError");
            } else {
                Log.d("MMSLib:WifiMMSNetworkManager", "Inside else - not permission error, and wifimmsClient is null");
            }
        }
        return wifiClient;
    }

    /***
     * Resolves a host name to its addresses through the default DNS.
     */
    @Override
    public InetAddress[] resolveInetAddresses(String hostname) throws UnknownHostException {
        // getAllByName throws UnknownHostException for an unknown host rather than returning null,
        // so the failure reaches OkHttp as that exception.
        InetAddress[] addresses = InetAddress.getAllByName(hostname);
        if (addresses == null) {
            Log.d("MMSLib:WifiMMSNetworkManager", "resolveInetAddress InetAddress = null");
        } else {
            Log.d("MMSLib:WifiMMSNetworkManager", "resolveInetAddress InetAddresses length = " + addresses.length);
        }
        return addresses;
    }
}
