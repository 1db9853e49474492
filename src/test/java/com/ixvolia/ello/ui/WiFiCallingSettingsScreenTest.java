package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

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

    @Test
    public void switchingWifiCallingOffIsStoredAndReachesTheRegistrationRules() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        SmartChatEngine.getInstance().getPreferences().putBool("WIFI_CALLING_SETTINGS_PREFS", true);
        SmartChatEngine.getInstance().getPreferences().commit();
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        CompoundButton wifiCalling = (CompoundButton) screen.getWindow().getDecorView().findViewById(R.id.switchAB);
        assertTrue(wifiCalling.isChecked());
        assertNotEquals(RegistrationRules.RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED, RegistrationRules.getCurrentRegStatus());
        wifiCalling.performClick();
        assertEquals(false, SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", true));
        assertEquals(RegistrationRules.RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED, RegistrationRules.getCurrentRegStatus());
    }

    @Test
    public void oneTapOnHandoverSettingsOpensOneScreen() {
        SmartChatEngine.getInstance().getPreferences().putInt("configAcs_HANDOUT_STATUS", 3);
        SmartChatEngine.getInstance().getPreferences().commit();
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        View handover = screen.findViewById(R.id.ho_settings_option_ll);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            handover.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        }
        int opened = 0;
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            if (HOSettingsScreen.class.getName().equals(next.getComponent().getClassName())) {
                opened++;
            }
        }
        assertEquals(1, opened);
    }

    @Test
    public void anExpiredVersionShowsTheExpiredPopupAndBackLeavesTheScreen() {
        // The activation configuration stores the version's expiry as a UTC stamp; an hour ago here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmartChatEngine.getInstance().getPreferences().storeString("configAcs_ACTIVATION_EXPIRY",
                format.format(new Date(System.currentTimeMillis() - 60 * 60 * 1000L)), true);
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(screen.getString(R.string.deadline_expire_message_38), shadowOf(popup).getMessage().toString());
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
