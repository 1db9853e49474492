/*
 * Checks that FeaturesUtil.isWiFiCallingEnabled is true with both the settings and the
 * engineering-menu preferences on, and false once only the engineering one is off. It writes
 * through the engine's Preferences and commits before each check.
 */
package com.selnevan.ello.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class FeaturesUtilTest {

    /** Wi-Fi calling needs both the user's setting and the engineering menu's. */
    @Test
    public void wifiCallingNeedsSettingAndEngineeringMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putBoolean("WIFI_CALLING_SETTINGS_PREFS", true);
        preferences.putBoolean("WIFI_CALLING_ENGMENU_PREFS", true);
        // Committing before each call makes the check read the values just written.
        preferences.commit();
        assertTrue(FeaturesUtil.isWiFiCallingEnabled(app));

        // Only the engineering flag changes, so the false result comes from that flag alone.
        preferences.putBoolean("WIFI_CALLING_ENGMENU_PREFS", false);
        preferences.commit();
        assertFalse(FeaturesUtil.isWiFiCallingEnabled(app));
    }
}
