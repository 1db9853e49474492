package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Wi-Fi calling settings screen keeps the user's choices in the settings store. */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingSettingsScreenTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        SharedConfig.getInstance().initialize(app);
        SmartChatEngine.getInstance().start();
        // The native-dialer banner shows the phone's dialer.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    @Test
    public void askBeforeEnablingIsStored() {
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        CheckBox ask = (CheckBox) screen.findViewById(R.id.manage_wifi_checkbox);
        boolean before = WifiCallingPrefs.getAskToEnable();
        assertEquals(before, ask.isChecked());
        ask.performClick();
        assertEquals(!before, WifiCallingPrefs.getAskToEnable());
    }
}
