/*
 * Static getters for Wi-Fi calling flags, with nested classes for the HO auto preference and the
 * VOICE_OVER_DC pair; every getter reads one boolean from ConfigStore.prefs by a fixed key, with
 * an AppConfig field as the default.
 */
package com.ixvolia.ello.config2;

public class WifiCallingPrefs
{
    public static boolean getWifiCallingSettings()
    {
        return ConfigStore.prefs.getBoolean("WIFI_CALLING_SETTINGS_PREFS", AppConfig.wifiCallingSettingsPrefs);
    }
    public static boolean getWifiCallingShowToggle()
    {
        return ConfigStore.prefs.getBoolean("WIFI_CALLING_SHOW_TOGGLE_PREFS", AppConfig.showWfcToggle);
    }
    public static boolean getAskToEnable()
    {
        // This key is lower-case, unlike the others here, so it has to be matched exactly where it
        // is written.
        return ConfigStore.prefs.getBoolean("ask_to_enable", AppConfig.askBeforeEnablingWifi);
    }


    public static class HandoverAutoPrefs
    {
        public static boolean getHoAutoPref()
        {
            return ConfigStore.prefs.getBoolean("HO_AUTO_PREF", AppConfig.hoAutoPref);
        }
    }



    public static class VoiceOverDcPrefs
    {
        public static boolean getVoiceOverDc()
        {
            return ConfigStore.prefs.getBoolean("VOICE_OVER_DC", AppConfig.voiceOverDc);
        }

        public static boolean getVoiceOverDcRoaming()
        {
            return ConfigStore.prefs.getBoolean("VOICE_OVER_DC_ROAMING", AppConfig.voiceOverDcRoaming);
        }
    }
}
