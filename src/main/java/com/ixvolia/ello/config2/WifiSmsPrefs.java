/*
 * Reads the Wi-Fi SMS settings flag from ConfigStore.prefs, defaulting to
 * AppConfig.wifiSmsSettingsPrefs.
 */
package com.ixvolia.ello.config2;

public class WifiSmsPrefs
{
    //wifi sms
    public static boolean getWifiSmsSettings()
    {
        return ConfigStore.prefs.getBoolean("WIFI_SMS_SETTINGS_PREFS", AppConfig.wifiSmsSettingsPrefs);
    }
}
