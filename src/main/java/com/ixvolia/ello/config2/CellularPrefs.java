/*
 * Reads the two cellular-preferred flags from ConfigStore.prefs by fixed key, each passing the
 * matching AppConfig field as the default.
 */
package com.ixvolia.ello.config2;

public class CellularPrefs
{
    public static boolean getCellularPreferredControl()
    {
        return ConfigStore.prefs.getBoolean("config_CELLULAR_PREFERRED_CONTROL", AppConfig.cellularPreferredControl);
    }
    public static boolean getCellularPreferredRoaming()
    {
        return ConfigStore.prefs.getBoolean("config_CELLULAR_PREFERRED_ROAMING", AppConfig.cellularPreferredRoaming);
    }
}
