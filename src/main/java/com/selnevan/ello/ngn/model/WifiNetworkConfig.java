/*
 * Wraps a WifiConfiguration and derives a display name from its SSID; getDisplayName returns that
 * name, or StringUtils.emptyValue() when no configuration was given.
 */
package com.selnevan.ello.ngn.model;

import android.net.wifi.WifiConfiguration;

import com.selnevan.ello.ngn.util.BaseModel;
import com.selnevan.ello.ngn.util.StringUtils;

public class WifiNetworkConfig extends BaseModel {
    private String displayName = StringUtils.emptyValue();
    private WifiConfiguration wifiConfig;

    static {
        String[] accessControlTypes = new String[]{"WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X"};
    }

    public WifiNetworkConfig() {
        StringUtils.emptyValue();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Accepts null: the configuration stays null and the display name keeps its default. Example:
     * an SSID reported as "Home" becomes Home.
     */
    public WifiNetworkConfig(WifiConfiguration wifiConfig2) {
        this();
        this.wifiConfig = wifiConfig2;
        if (this.wifiConfig != null) {
            // SSIDs are reported wrapped in double quotes
            this.displayName = StringUtils.strip(this.wifiConfig.SSID, "\"");
            int configuredwifiNetId = this.wifiConfig.networkId;
            StringUtils.isNullOrEmpty(wifiConfig2.preSharedKey);
        }
    }
}
