/*
 * Static getters that each read one setting from ConfigStore.prefs under a fixed key, passing the
 * matching AppConfig field as the default; the getter's return type picks the accessor used (int,
 * float or String).
 */
package com.ixvolia.ello.config2;

//handover
public class HandoverConfig
{
    public static int getAlarmTimerHo()
    {
        return ConfigStore.prefs.getInt("config_ALARM_TIMER_HO", AppConfig.hoAlarmTimer);
    }
     public static int getHandoutPacketLossThreshold()
    {
        // The key must match, character for character, the string used where the value is written;
        // this one carries the configAcs_ prefix, while config_ALARM_TIMER_HO and
        // SUPPORTED_HO_TYPE do not.
        return ConfigStore.prefs.getInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", AppConfig.handoutPacketLossThreshold);
    }

    public static float getHandoutJitterThreshold()
    {
        return ConfigStore.prefs.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", AppConfig.handoutJitterThreshold);
    }

    public static int getHandoutStatus()
    {
        return ConfigStore.prefs.getInt("configAcs_HANDOUT_STATUS", AppConfig.handoutStatus);
    }

    public static String getSti()
    {
        return ConfigStore.prefs.getString("configAcs_STI", AppConfig.sti);
    }

    public static int getSupportedHoType()
    {
        return ConfigStore.prefs.getInt("SUPPORTED_HO_TYPE", AppConfig.supportedHoType);
    }


}
