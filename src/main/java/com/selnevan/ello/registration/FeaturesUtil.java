/*
 * Answers feature-availability questions for chat, discovery, Wi-Fi calling, IP calling, Wi-Fi SMS
 * and HD voice. Each check combines boolean flags read from the engine's config store on every
 * call, so results follow the current config and nothing is cached; the class keeps no state
 * beyond its log tag. Several checks layer a user settings flag over an engineering-menu flag and
 * then a per-radio flag matched against the current network subtype or ConnectivityState value.
 * For state 1 on the Wi-Fi path, getCurrentWifiApStatus and removeDoubleQuotes look up the
 * connected SSID through ProviderUtil, to which setDefaultValuesForWifiCalling adds the current
 * SSID.
 */
package com.selnevan.ello.registration;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.config2.WifiSmsPrefs;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;

public class FeaturesUtil {

    private static final String TAG = "SmartChat:FeaturesUtil";

    /**
     * Returns the discovery eng-menu flag as read, with NgnConfig.serviceDiscoveryEngmenuPrefs
     * passed as the default. No settings-side flag takes part, unlike the chat and Wi-Fi calling
     * checks.
     */
    public static boolean isDiscoveryFeatureSupported() {
        Logger2.debug(TAG, "Enter isDiscoveryFeatureSupported");
        boolean discoveryEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore().getBoolean(
                "configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS", NgnConfig.serviceDiscoveryEngmenuPrefs);
        Logger2.debug(TAG, "discoveryEngMenuPrefs : " + discoveryEngMenuPrefs);

        if (discoveryEngMenuPrefs) {
            return true;
        }
        return false;
    }

    /**
     * Chat needs both the user settings flag and the eng-menu flag to be true. If either one is
     * false, for example settings true and eng-menu false, the result is false.
     */
    public static boolean isChatFeatureEnabled(Context context) {
        Logger2.debug(TAG, "Enter isChatFeatureEnabled");
        boolean chatSettingsPrefs = SmartChatEngine.getInstance().getConfigStore().getBoolean(
                "CHAT_SERVICE_SETTINGS_PREFS", NgnConfig.chatServiceSettingsPrefs);
        boolean chatEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore().getBoolean(
                "configAcs_CHAT_SERVICE_ENGMENU_PREFS", NgnConfig.chatServiceEngmenuPrefs);
        Logger2.info(TAG, "chatSettingsPrefs : " + chatSettingsPrefs
                + " chatEngMenuPrefs : " + chatEngMenuPrefs);
        if (chatSettingsPrefs && chatEngMenuPrefs) {
            Logger2.debug(TAG, "isChatFeatureEnabled return TRUE");
            return true;
        }
        Logger2.debug(TAG, "isChatFeatureEnabled return FALSE");
        return false;
    }

    /**
     * True only for one combination: the chat and Ello calling eng-menu flags are both off while
     * Wi-Fi calling is on in both the eng menu and settings. Turning chat on alone flips the
     * result to false even if Wi-Fi calling stays on.
     */
    public static boolean isMMTelOnlyFeatureEnabled() {

        Logger2.debug(TAG, "Enter isMMTelOnlyFeatureEnabled");
        boolean chatEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore().getBoolean(
                "configAcs_CHAT_SERVICE_ENGMENU_PREFS", NgnConfig.chatServiceEngmenuPrefs);
        boolean elloCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("ELLO_CALLING_ENGMENU_PREFS",
                        NgnConfig.elloCallingEngmenuPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);
        boolean wifiCallingSettingsPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);

        // Example: chat off, Ello calling off, Wi-Fi calling eng-menu on and settings on gives
        // true. Any other setting of these four flags gives false.
        if (!chatEngMenuPrefs && !elloCallingEngMenuPrefs
                && wifiCallingEngMenuPrefs && wifiCallingSettingsPrefs) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the two top-level Wi-Fi calling flags and ignores the current network. The
     * per-radio checks below start from this same pair and then add network conditions.
     */
    public static boolean isWiFiCallingEnabled(Context context) {
        Logger2.debug(TAG, "Enter isWiFiCallingEnabled");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);
        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);
        // Both flags must be true. Settings true with eng-menu false, or the reverse, returns
        // false.
        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
            Logger2.info(TAG,
                    "Both from settings and engmenu, wifi calling is  true: returning true");
            return true;
        }
        Logger2.info(TAG,
                "Any of the wifi calling in settings and engmenu is false. returning false. ");
        return false;
    }

    /** HD voice: the configured media codecs include AMR-WB. */
    public static boolean isHdVoiceSupported() {
        // OR-ing the two AMR-WB codec ids builds a mask, so the test passes when the configured
        // bitmap holds either variant, not only when it holds both.
        int amrWb = org.fenvavia.tinyWRAP.tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue()
                | org.fenvavia.tinyWRAP.tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue();
        return (com.ixvolia.ello.config.SharedConfig.getMediaCodecsBitmap() & amrWb) != 0;
    }

    /**
     * The gates run in a fixed order: the register-over-cellular flag, then a valid subtype, then
     * both Wi-Fi calling flags, then the per-radio flag matching the subtype. A failed gate
     * returns false at once, so the later config reads are skipped.
     */
    public static boolean isWiFiCallingEnabledOverCellular() {
        Logger2.debug(TAG, "Enter isWiFiCallingEnabledOverCellular");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);

        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);

        // This flag is read before the subtype, so when registration over cellular is off,
        // NetworkUtils is never queried.
        boolean registerOverCellular = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("REGISTER_OVER_CELLUALR", NgnConfig.DEFAULT_REGISTER_OVER_CELLULAR);
        if (!registerOverCellular) {
            Logger2.info(TAG,"Enter isWiFiCallingEnabledOverCellular returning false as registerOverCellular is false");
            return false;
        }

        // NetworkUtils supplies the current subtype here, whereas isPSConnectedOnSupportedRAT
        // takes the subtype as an argument.
        int subNetType = NetworkUtils.getNetworkSubtype();
        Logger2.debug(TAG, "subNetType is " + subNetType);
        // A subtype of -1 is rejected before the flag checks, so it never reaches the subtype
        // matching below.
        if (subNetType == -1) {
            return false;
        }

        // Example: subtype 9 with the HSPA flag on returns true from the second branch. Subtype 13
        // with the LTE flag off falls through all three branches, because 13 matches only the
        // first, and ends at the final false. Any subtype outside the seven listed values also
        // returns false.
        if ((wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs)) {

            boolean wifiCallingWiFiEngMenuPrefs = SmartChatEngine
                    .getInstance().getConfigStore().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs);

            Logger2.info(TAG, "wifiCallingWiFiEngMenuPrefs : "
                    + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : "
                    + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : "
                    + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : "
                    + wifiCallingLTEEngMenuPrefs);

            // Subtypes 13/15/14 are gated by the LTE pref, 8/9/10 by HSPA, 3 by 3G
            if ((subNetType == 13
                    || subNetType == 15
                    || subNetType == 14)
                    && wifiCallingLTEEngMenuPrefs) {
                return true;
            } else if ((subNetType == 8
                    || subNetType == 9
                    || subNetType == 10)
                    && wifiCallingHSPAEngMenuPrefs) {
                Logger2.debug(TAG, "subNetType is HSPA ");
                return true;
            } else if ((subNetType == 3)
                    && wifiCalling3GEngMenuPrefs) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the pull-back flag is true, it forces the user's Wi-Fi SMS setting to true. In that
     * case only the SMS-over-IP flag from ConfigStore.Messaging decides the result.
     */
    public static boolean isWiFiSMSEnabled(Context context) {
        Logger2.debug(TAG, "Enter isWiFiSMSEnabled");
        boolean wifiSMSEngMenuPrefs = ConfigStore.Messaging.Sms.isSmsOverIpEnabled();
        boolean wifiFromSettingPrefs = WifiSmsPrefs.getWifiSmsSettings();
        boolean DisabledWiFiSettings = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.DEFAULT_PULL_BACK_SERVICE);
        if (DisabledWiFiSettings) {
            wifiFromSettingPrefs = true;
        }
        Logger2.info(TAG, "wifiSMSEngMenuPrefs and wifiFromSettingPrefs : "
                + wifiSMSEngMenuPrefs + wifiFromSettingPrefs);

        // Example: SMS-over-IP on, user setting off and pull-back on gives true. With pull-back
        // off, the same inputs give false.
        if (wifiSMSEngMenuPrefs && wifiFromSettingPrefs) {
            Logger2.debug(TAG,
                    "wifiSmsPrefs and wifiSsmsFromSettingPrefs return TRUE");
            return true;
        }
        Logger2.debug(TAG, "wifiSmsPrefs or wifiSsmsFromSettingPrefs return FALSE");
        return false;
    }

    /**
     * Emits the analytics event only when the config, eng-menu and settings Wi-Fi calling flags
     * are all true. If any one is false nothing is sent, and no matching disabled event exists
     * here. Unlike the feature checks, this one includes WIFI_CALLING_CONFIG_PREFS.
     */
    public static void writeWiFiCallingEnabledPrefsDataToAnalytics() {

        Logger2.debug(TAG, "Enter writeWiFiCallingEnabledPrefsDataToAnalystics");

        boolean wifiCallingConfigPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_CONFIG_PREFS",
                        NgnConfig.wifiCallingConfigPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);
        boolean wifiCallingSettingsPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);

        Logger2.debug(TAG, "wifiCallingConfigPrefs : " + wifiCallingConfigPrefs
                + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs
                + " wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs);

        if (wifiCallingConfigPrefs && wifiCallingEngMenuPrefs
                && wifiCallingSettingsPrefs) {
            Analytics.logWifiCallingEnabled();
        }
        Logger2.debug(TAG, "Exit writeWiFiCallingEnabledPrefsDataToAnalystics");
    }

    /**
     * Uses the same per-subtype mapping as isWiFiCallingEnabledOverCellular, with three
     * differences. The subtype comes from the caller, the register-over-cellular flag is not
     * consulted, and the Wi-Fi eng-menu flag must also be on.
     */
    public static boolean isPSConnectedOnSupportedRAT(int subNetType) {

        Logger2.debug(TAG, "Enter isPSConnectedOnSupportedRAT");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);

        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);

        // A caller passing -1 gets false before any radio flag is read.
        if (subNetType == -1) {
            return false;
        }

        if ((wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs)) {

            boolean wifiCallingWiFiEngMenuPrefs = SmartChatEngine
                    .getInstance().getConfigStore().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs);

            Logger2.info(TAG, "wifiCallingWiFiEngMenuPrefs : "
                    + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : "
                    + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : "
                    + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : "
                    + wifiCallingLTEEngMenuPrefs);

            // Example: subtype 14 with the Wi-Fi and LTE flags on returns true. The same subtype
            // with the Wi-Fi flag off returns false even if LTE is on, because the Wi-Fi flag is
            // ANDed with the whole radio disjunction.
            if (wifiCallingWiFiEngMenuPrefs

            && (((subNetType == 13
                    || subNetType == 15
                    || subNetType == 14) && wifiCallingLTEEngMenuPrefs)

                    || ((subNetType == 8
                    || subNetType == 9
                    || subNetType == 10) && wifiCallingHSPAEngMenuPrefs)

                    || (subNetType == 3
                    && wifiCalling3GEngMenuPrefs))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses only the Ello calling eng-menu flags, with no user settings flag, and matches a
     * ConnectivityState value rather than a network subtype.
     */
    public static boolean isElloCallingFeatureEnabled(Context context) {

        Logger2.debug(TAG, "Enter isElloCallingFeatureEnabled");
        boolean elloCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("ELLO_CALLING_ENGMENU_PREFS",
                        NgnConfig.elloCallingEngmenuPrefs);
        Logger2.info(TAG, "elloCallingEngMenuPrefs : " + elloCallingEngMenuPrefs);

        // With the Ello calling eng-menu flag off, the four radio flags are never read and the
        // method returns false.
        if (elloCallingEngMenuPrefs) {

            boolean elloCallingWiFiEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore()
                    .getBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.elloCallingWifiEngmenuPrefs);
            boolean elloCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore()
                    .getBoolean("ELLO_CALLING_3G_ENGMENU_PREFS",
                            NgnConfig.elloCalling3gEngmenuPrefs);
            boolean elloCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore()
                    .getBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS",
                            NgnConfig.elloCallingHspaEngmenuPrefs);
            boolean elloCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore()
                    .getBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS",
                            NgnConfig.elloCallingLteEngmenuPrefs);

            Logger2.info(TAG, "elloCallingWiFiEngMenuPrefs : "
                    + elloCallingWiFiEngMenuPrefs
                    + " elloCalling3GEngMenuPrefs : "
                    + elloCalling3GEngMenuPrefs
                    + " elloCallingHSPAEngMenuPrefs : "
                    + elloCallingHSPAEngMenuPrefs
                    + " elloCallingLTEEngMenuPrefs : "
                    + elloCallingLTEEngMenuPrefs);

            // State 1 pairs with the WiFi pref, 2 with 3G, 4 with HSPA, 3 with LTE
            int connectivityState = ConnectivityState.getState();
            // Since && binds tighter than ||, each flag pairs with its own state value, and the
            // condition holds when at least one flag matches the current state. Example: state 2
            // with the 3G flag on passes, while state 2 with only the LTE flag on fails.
            if (elloCallingWiFiEngMenuPrefs
                    && connectivityState == 1
                    || elloCalling3GEngMenuPrefs
                    && connectivityState == 2
                    || elloCallingHSPAEngMenuPrefs
                    && connectivityState == 4
                    || elloCallingLTEEngMenuPrefs
                    && connectivityState == 3) {
                Logger2.debug(TAG, "isElloCallingFeatureEnabled return TRUE");
                // State 1 with its flag also needs the connected access point to be marked active.
                // Every other matching state returns true without looking at Wi-Fi.
                if (elloCallingWiFiEngMenuPrefs
                        && connectivityState == 1) {
                    if (getCurrentWifiApStatus(context)) {
                        Logger2.debug(TAG, "isElloCallingFeatureEnabled return TRUE");
                        return true;
                    } else {
                        Logger2.debug(TAG,
                                "isElloCallingFeatureEnabled return FALSE");
                        return false;
                    }
                }
                Logger2.debug(TAG, "isElloCallingFeatureEnabled return TRUE");
                return true;
            } else {
                Logger2.debug(TAG, "isElloCallingFeatureEnabled return FALSE");
                return false;
            }
        }
        Logger2.debug(TAG, "isElloCallingFeatureEnabled return FALSE");
        return false;

    }

    /**
     * Needs no network state. The result turns on the Wi-Fi calling eng-menu flag plus at least
     * one of the LTE, HSPA or 3G flags.
     */
    public static boolean isIPCallingEnabled() {

        Logger2.debug(TAG, "Enter isIPCallingEnabled");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);

        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);

        if (wifiCallingEngMenuPrefs) {

            boolean wifiCallingWiFiEngMenuPrefs = SmartChatEngine
                    .getInstance().getConfigStore().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs);

            Logger2.info(TAG, "wifiCallingWiFiEngMenuPrefs : "
                    + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : "
                    + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : "
                    + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : "
                    + wifiCallingLTEEngMenuPrefs);

            // Any single cellular radio flag is enough. Example: LTE off, HSPA off and 3G on
            // returns true.
            if (wifiCallingLTEEngMenuPrefs || wifiCallingHSPAEngMenuPrefs
                    || wifiCalling3GEngMenuPrefs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a mode in which the Wi-Fi radio flag is off, yet some cellular radio flag is on and
     * voice over DC is allowed at home or in roaming. All of this sits under the Wi-Fi calling
     * eng-menu flag, so with that flag off the method returns false whatever the other flags say.
     */
    public static boolean isVoDCOnlyMode() {

        Logger2.debug(TAG, "Enter isVoDCOnlyMode");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);

        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);

        if (wifiCallingEngMenuPrefs) {

            boolean wifiCallingWiFiEngMenuPrefs = SmartChatEngine
                    .getInstance().getConfigStore().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs);

            // Either DC flag, home or roaming, satisfies the DC part. Both are read only when the
            // eng-menu flag is on.
            boolean voDC = SmartChatEngine.getInstance().getConfigStore()
                    .getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC);
            boolean voDC_ROAMING = SmartChatEngine.getInstance().getConfigStore()
                    .getBoolean("VOICE_OVER_DC_ROAMING", NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING);

            Logger2.info(TAG, "wifiCallingWiFiEngMenuPrefs : "
                    + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : "
                    + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : "
                    + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : "
                    + wifiCallingLTEEngMenuPrefs);

            // Example: Wi-Fi flag off, VOICE_OVER_DC off, roaming variant on and HSPA on gives
            // true. Turning the Wi-Fi flag on makes the result false regardless of the others.
            if (!wifiCallingWiFiEngMenuPrefs
                    && (voDC || voDC_ROAMING)
                    && (wifiCallingLTEEngMenuPrefs
                            || wifiCallingHSPAEngMenuPrefs || wifiCalling3GEngMenuPrefs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the currently connected SSID through ProviderUtil, tagged 1 when the ask-to-enable
     * preference is set and 0 otherwise. The system service comes from AppContext.getContext,
     * while the provider write uses the application context.
     */
    public static void setDefaultValuesForWifiCalling() {
        Logger2.debug(TAG, "Enter setDefaultValuesForWifiCalling");
        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID returns a UTF-8-decodable name wrapped in double quotes. The quotes are
        // stripped so the stored form matches the unquoted SSID that getCurrentWifiApStatus looks
        // up.
        String ssid = removeDoubleQuotes(wifiInfo.getSSID());
        // removeDoubleQuotes returns null only for null input. That case skips the store and is
        // only logged.
        if (ssid != null) {
            boolean isAutoEnable = WifiCallingPrefs.getAskToEnable();
            if (isAutoEnable) {
                ProviderUtil.addNewAp(AppContext.getApplicationContext(), ssid, 1);
            } else {
                ProviderUtil.addNewAp(AppContext.getApplicationContext(), ssid, 0);
            }
            Logger2.info(TAG, "Added SSID to DB, SSID:" + ssid
                    + " auto-enable:" + isAutoEnable);
        } else {
            Logger2.debug(TAG, "getConnectionInfo returned null ssid");
        }
        Logger2.debug(TAG, "Exit setDefaultValuesForWifiCalling");
    }

    /**
     * Returns false when the Wi-Fi service is unavailable, Wi-Fi is off, or there is no connection
     * info. Otherwise it returns the state ProviderUtil reports for the unquoted SSID. Both the
     * Ello calling and Wi-Fi calling checks call this for connectivity state 1.
     */
    public static boolean getCurrentWifiApStatus(Context context) {

        Logger2.debug(TAG, "Enter getCurrentWifiAPStatus");
        boolean apState;
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The null check comes first, so isWifiEnabled is never called on a missing service.
        if(wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = removeDoubleQuotes(wifiInfo.getSSID());
                Logger2.debug(TAG, "getServiceStatus : current ssid : " + ssid);
                apState = ProviderUtil.getStateOfSSID(context, ssid);

                Logger2.debug(TAG, "getServiceStatus : apState : " + apState);

                if (apState) {
                    Logger2.debug(TAG, "updateStatus : Active ssid : " + ssid);
                    return true;
                } else {
                    Logger2.debug(TAG, "updateStatus : Inactive ssid : " + ssid);
                    return false;
                }
            } else {
                Logger2.debug(TAG, "getConnectionInfo is null");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Applies three gates in turn: both top-level Wi-Fi calling flags, then a connectivity state
     * matched to its radio flag or equal to 5, then an active access point when the state is 1.
     */
    public static boolean isWiFiCallingFeatureEnabled(Context context) {

        Logger2.debug(TAG, "Enter isWiFiCallingFeatureEnabled");
        boolean wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getConfigStore()
                .getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);

        Logger2.info(TAG, "wifiCallingSettingsMenuPrefs : "
                + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
                + wifiCallingEngMenuPrefs);

        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {

            boolean wifiCallingWiFiEngMenuPrefs = SmartChatEngine
                    .getInstance().getConfigStore().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfig.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = SmartChatEngine.getInstance()
                    .getConfigStore().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs);

            Logger2.info(TAG, "wifiCallingWiFiEngMenuPrefs : "
                    + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : "
                    + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : "
                    + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : "
                    + wifiCallingLTEEngMenuPrefs);

            // State 5 is always accepted; the others need their matching pref
            int connectivityState = ConnectivityState.getState();
            // By De Morgan's law, this rejects only when the state is not 5 and no flag/state pair
            // matches. Example: state 5 with every radio flag off reaches the else branch and, not
            // being state 1, returns true. State 3 with the LTE flag off returns false.
            if (connectivityState != 5
                    && !(wifiCallingWiFiEngMenuPrefs && connectivityState == 1)
                    && !(wifiCalling3GEngMenuPrefs && connectivityState == 2)
                    && !(wifiCallingHSPAEngMenuPrefs && connectivityState == 4)
                    && !(wifiCallingLTEEngMenuPrefs && connectivityState == 3)) {
                Logger2.debug(TAG, "isWiFiCallingFeatureEnabled return FALSE");
                return false;

            } else {
                // Only state 1 with the Wi-Fi flag on consults the access point. State 1 with the
                // Wi-Fi flag off never reaches this line, because it matches no pair and is
                // rejected above.
                if (wifiCallingWiFiEngMenuPrefs
                        && connectivityState == 1) {
                    if (getCurrentWifiApStatus(context)) {
                        Logger2.debug(TAG,
                                "isWiFiCallingFeatureEnabled return TRUE");
                        return true;
                    } else {
                        Logger2.debug(TAG,
                                "isWiFiCallingFeatureEnabled return FALSE");
                        return false;
                    }
                }
                Logger2.debug(TAG, "isWiFiCallingFeatureEnabled return TRUE");
                return true;
            }
        } else {
            Logger2.debug(TAG, "isWiFiCallingFeatureEnabled return FALSE");
            return false;
        }
    }

    /**
     * Strips one pair of enclosing quotes, only when the string has at least two characters and
     * both starts and ends with a quote. Example: Home written with surrounding quotes becomes
     * Home, and two quote characters alone become the empty string. A single quote character, an
     * unquoted name, or a name quoted at one end only is returned unchanged, and null returns
     * null.
     */
    public static String removeDoubleQuotes(String string) {
        Logger2.debug(TAG, "removeDoubleQuotes string : " + string);
        if (string != null) {
            Logger2.debug(TAG, "removeDoubleQuotes string : is Not NULL");
            int length = string.length();
            // The length > 1 test stops a one-character string made of a quote from matching both
            // checks and reaching substring(1, 0), which would throw.
            if ((length > 1) && (string.charAt(0) == '"')
                    && (string.charAt(length - 1) == '"')) {
                return string.substring(1, length - 1);
            }
        } else {
            Logger2.debug(TAG, "removeDoubleQuotes string : is NULL");
            return null;
        }
        return string;
    }
}
