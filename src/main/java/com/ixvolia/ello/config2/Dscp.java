/*
 * Reads the three DSCP settings through ConfigStore's shared prefs handle with AppConfig defaults,
 * so prefs must be assigned before any call.
 */
package com.ixvolia.ello.config2;

public class Dscp {

    public static boolean isDscpEnabled() {
        return ConfigStore.prefs.getBoolean("configAcs_DSCP_VALUE", AppConfig.dscpEnabled);
    }

    public static int getSipSignallingDscp() {
        return ConfigStore.prefs.getInt("configAcs_SIPSignallingDSCP", AppConfig.sipSignallingDscp);
    }

    public static int getRtpMediaDscp() {
        return ConfigStore.prefs.getInt("configAcs_RTPMediaDSCP", AppConfig.rtpMediaDscp);
    }
}
