package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvolia.ello.config.SharedConfig;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The messaging settings screen, driven with taps; each choice must reach the settings store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Application app;
    private SettingsScreen screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        SharedConfig.getInstance().initialize(app);
        SmartChatEngine.getInstance().start();
        screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
    }

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theNotificationsToggleIsWrittenToTheStore() {
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        boolean before = prefs.getBoolean("NOTIFICATION_SETTING_STATE", true);
        CheckBox toggle = (CheckBox) screen.findViewById(R.id.notification_toggle);
        toggle.performClick();
        assertNotEquals(before, prefs.getBoolean("NOTIFICATION_SETTING_STATE", before));
        assertEquals(!before, toggle.isChecked());
    }

    @Test
    public void choosingNeverVibrateIsStoredAndShown() {
        tap(screen.findViewById(R.id.vibrate_layout));
        View never = ShadowDialog.getLatestDialog().findViewById(R.id.vibrate_options_list_never_radio_button);
        tap(never);
        assertEquals(2, SmartChatEngine.getInstance().getPreferences().getInt("NOTIFICATION_SETTINGS_VIBRATE", -1));
        assertEquals(app.getString(R.string.vibrate_settings_list_item_never),
                ((TextView) screen.findViewById(R.id.vibrate_type)).getText().toString());
    }

    @Test
    public void theBlockedNumbersRowOpensTheBlockedNumbersScreen() {
        tap(screen.findViewById(R.id.block_list_layout));
        assertEquals(BlockedNumbersListScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWifiMessagingToggleDeregistersAndRegistersSmsOverIp() throws Exception {
        ImsTestSetup ims = WiFiCallingSettingsScreenTest.registeredOnHomeWifi();
        try {
            screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
            CheckBox toggle = (CheckBox) screen.findViewById(R.id.wifi_messaging_enable_toggle);
            assertTrue(toggle.isChecked() && RegistrationRules.FeatureTags.wifiSmsRegistered);
            toggle.performClick();
            assertEquals(false, SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_SMS_SETTINGS_PREFS", true));
            ImsTestSetup.await(() -> !ims.core.isRegistered(ImsTestSetup.NUMBER));
            toggle.performClick();
            WiFiCallingSettingsScreenTest.strongWifiUntil(() -> ims.core.isRegistered(ImsTestSetup.NUMBER)
                    && RegistrationRules.FeatureTags.wifiSmsRegistered);
        } finally {
            ims.close();
        }
    }

    @Test
    public void okWithNoToneSelectedKeepsTheStoredTone() {
        // A stored tone that is no longer on the device leaves no row of the picker selected.
        String gone = "content://media/external/audio/media/99";
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        prefs.putString("NOTIFICATION_SETTINGS_RINGTONE", gone);
        prefs.commit();
        tap(screen.findViewById(R.id.notification_tone_layout));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.alert_dialog_ringtone_picker_ok).performClick();
        assertEquals(false, picker.isShowing());
        assertEquals(gone, prefs.getString("NOTIFICATION_SETTINGS_RINGTONE", null));
    }
}
