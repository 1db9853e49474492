/*
 * Static helpers that read the device's connectivity state. getNetworkSubtype finds the first
 * mobile entry in ConnectivityState's list and returns its subtype while it is connected.
 * classifyNetworkType buckets such TelephonyManager network types into 2G, 3G or 4G.
 * isNetworkConnected reports only a connected Wi-Fi network, and isWifiEnabled reports whether the
 * Wi-Fi radio is switched on.
 */
package com.selnevan.ello.registration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.ConnectivityState;

public class NetworkUtils {

    /**
     * Returns -1 when the list is null or empty, when no mobile entry exists, or when that entry
     * is not connected. Only the first mobile entry is considered.
     */
    public static int getNetworkSubtype() {
        AppContext.getContext();
        NetworkInfo[] networkInfos = ConnectivityState.getAllNetworkInfo();
        if (networkInfos == null
                || networkInfos.length == 0) {
            return -1;
        }
        boolean mobileConnected = false;
        int i = 0;
        // The loop leaves i on the first non-null entry whose type is 0, the value of
        // ConnectivityManager.TYPE_MOBILE.
        while (true) {
            if (i >= networkInfos.length) {
                break;
            }
            if (networkInfos[i] != null && networkInfos[i].getType() == 0) {
                mobileConnected = true;
                break;
            }
            i++;
        }
        if (false == mobileConnected) {
            return -1;
        }
        NetworkInfo currentNetwork = networkInfos[i];
        if (currentNetwork == null || !currentNetwork.isConnected()) {
            return -1;
        }
        int netType = currentNetwork.getType();
        int netSubType = currentNetwork.getSubtype();
        Logger.debug("SmartChat:NetworkUtils", String.format("netType : %d and netSubType : %d", netType, netSubType));
        // The subtype is a TelephonyManager NETWORK_TYPE value, suitable as input to
        // classifyNetworkType.
        if (netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_WIMAX) {
            return netSubType;
        }
        return -1;
    }

    /**
     * Only Wi-Fi counts here, so a device connected over mobile data alone gets false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }
        // Before Lollipop the Wi-Fi entry is queried directly by type; later versions check each
        // network from getAllNetworks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } else {
            Network[] networks = cm.getAllNetworks();
            for (Network nw : networks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(nw);
                if (null != networkInfo
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detect whether WiFi is enabled.
     * @return true if enabled otherwise false.
     */
    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) AppContext.getAppContext().getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null && wifiManager.isWifiEnabled());
    }

    /**
     * @param networkType See {@link android.telephony.TelephonyManager} NETWORK_TYPE_*
     * @return 1 for 2G, 2 for 3G, 3 for 4G network types, otherwise 0
     */
    public static int classifyNetworkType(int networkType) {
        // Example: NETWORK_TYPE_HSPA gives 2 and NETWORK_TYPE_LTE gives 3. Any type not listed,
        // such as NETWORK_TYPE_UNKNOWN or the -1 from getNetworkSubtype, falls through to 0.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM: {
                return 1;
            }

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                return 2;
            }

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN: {
                return 3;
            }
        }
        return 0;
    }

}
