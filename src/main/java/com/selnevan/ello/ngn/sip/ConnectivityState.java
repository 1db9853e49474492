package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;

/**
 * The connectivity the SIP service runs over. Network types as the registration rules read them:
 * 0 none, 1 Wi-Fi, 2 3G, 3 LTE, 4 HSPA, 5 Ethernet. Also tracks the network the app registered on
 * and the cellular call state.
 */
public class ConnectivityState {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_3G = 2;
    public static final int TYPE_LTE = 3;
    public static final int TYPE_HSPA = 4;
    public static final int TYPE_ETHERNET = 5;

    public static boolean ready;
    public static boolean cellularCallActive;
    public static boolean roveOutOnCallEnd;
    private static int registeredNetworkType = TYPE_NONE;

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo() {
        return manager().getActiveNetworkInfo();
    }

    public static NetworkInfo[] getAllNetworkInfo() {
        return manager().getAllNetworkInfo();
    }

    public static NetworkInfo getMobileNetworkInfo() {
        return manager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public static NetworkInfo getWifiNetworkInfo() {
        return manager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /** The type of the active network, as a ConnectivityManager.TYPE_ value, or -1 without one. */
    public static int getConnectivityType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** The active network's type as the registration rules number them (see the class comment). */
    public static int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return TYPE_LTE;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return TYPE_HSPA;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return TYPE_3G;
                    default:
                        return TYPE_NONE;
                }
            default:
                return TYPE_NONE;
        }
    }

    /** The network type, or none while the active network is not connected. */
    public static int getConnectedNetworkType() {
        return isConnected() ? getNetworkType() : TYPE_NONE;
    }

    public static int getConnectionType() {
        return getConnectedNetworkType();
    }

    public static int getConnectionNetworkType() {
        return getConnectedNetworkType();
    }

    public static int getState() {
        return getConnectedNetworkType();
    }

    public static int getConnectivityState() {
        return getConnectedNetworkType();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasActiveConnection() {
        return isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getWifiNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCellularConnected() {
        NetworkInfo info = getMobileNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCellularDataAvailable() {
        NetworkInfo info = getMobileNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean hasMobileDataAvailable() {
        return isCellularDataAvailable();
    }

    public static boolean isAirplaneModeOn() {
        return Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isAirplaneMode() {
        return isAirplaneModeOn();
    }

    /** Location is needed to read the Wi-Fi network while Wi-Fi is the active network. */
    public static boolean isLocationRequired() {
        return getNetworkType() == TYPE_WIFI;
    }

    public static String getMacAddress() {
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** True while the phone has a circuit-switched call (ringing, dialling or off hook). */
    public static boolean isCsCallActive(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return cellularCallActive || (telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    public static boolean isCellularCallActive(Context context) {
        return isCsCallActive(context);
    }

    public static void clearCellularState() {
        cellularCallActive = false;
        if (registeredNetworkType != TYPE_WIFI) {
            registeredNetworkType = TYPE_NONE;
        }
    }

    /** Records the network the registration has just succeeded on. */
    public static void notifyRegisteredNetwork() {
        registeredNetworkType = getNetworkType();
    }

    /** A rove-in is pending while Wi-Fi is connected but the app is not registered over it. */
    public static boolean isRoveInPending() {
        return isWifiConnected() && registeredNetworkType != TYPE_WIFI;
    }

    /** The stack stopped on Wi-Fi: with a call still up, the rove-out waits for the call's end. */
    public static void handleWlanStackStopped() {
        if (registeredNetworkType == TYPE_WIFI && AvSession.hasActiveSession()) {
            roveOutOnCallEnd = true;
        }
        registeredNetworkType = TYPE_NONE;
    }

    public static boolean bindProcessToNetwork(Network network) {
        return manager().bindProcessToNetwork(network);
    }

    public static boolean setProcessDefaultNetwork(Network network) {
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }
}
