/*
 * Covers WiFiCallingSettingsScreen and the preference and registration changes its controls make.
 * Before each test, installPhoneDialer adds a dialer for ACTION_DIAL to the shadow package
 * manager; the tutorial tests also use this helper. The simpler tests flip a control and read
 * WifiCallingPrefs, ProviderUtil or the engine preferences. The registration tests first build a
 * registered phone on Wi-Fi with registeredOnHomeWifi, toggle the switch, and poll the IMS core
 * with ImsTestSetup.await, using strongWifiUntil to supply Wi-Fi readings when registration must
 * finish. Each ImsTestSetup is closed in a finally block.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi calling settings screen keeps the user's choices in the settings store. */
@RunWith(RobolectricTestRunner.class)
public class WiFiCallingSettingsScreenTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    @Before
    public void setUp() {
        // The native-dialer banner shows the phone's dialer.
        installPhoneDialer();
    }

    /** The phone's own dialer, installed on the device. */
    public static void installPhoneDialer() {
        Application app = RuntimeEnvironment.getApplication();
        // The component, plus an intent filter for ACTION_DIAL in the default category, lets the
        // package manager resolve a dial intent to it; addActivityIfNotPresent keeps repeated
        // calls from adding the activity again.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }

    @Test
    public void askBeforeEnablingIsStored() {
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        CheckBox ask = (CheckBox) screen.findViewById(R.id.manage_wifi_checkbox);
        // The checkbox starts from the stored value, and one click must store the opposite value,
        // whichever it was.
        boolean before = WifiCallingPrefs.getAskToEnable();
        assertEquals(before, ask.isChecked());
        ask.performClick();
        assertEquals(!before, WifiCallingPrefs.getAskToEnable());
    }

    /** An activated phone with its SIM ready, on its Wi-Fi access point "home" (enabled for Wi-Fi
     *  calling, no mobile data), registered for Wi-Fi calling and SMS over IP at the IMS core stand-in. */
    static ImsTestSetup registeredOnHomeWifi() throws Exception {
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        SmartChatEngine.getInstance().startPhase2(); // as the activation screens ask once the user is through
        ImsTestSetup ims = new ImsTestSetup();
        ConnectivityManager connectivity = (ConnectivityManager) ims.app.getSystemService(ConnectivityManager.class);
        // The active network is reported as connected Wi-Fi and the mobile entry is cleared to
        // null, so Wi-Fi is the only connection the app can see.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        // The SSID reported by the shadow WifiManager matches the access point stored next, so the
        // current network is a remembered one.
        shadowOf((WifiManager) ims.app.getSystemService(WifiManager.class)).setConnectionInfo(home);
        ProviderUtil.addNewAp(ims.app, "home", 1);
        SmartChatEngine.getInstance().getPreferences().putBool("ELLO_CALLING_ENGMENU_PREFS", false); // Wi-Fi calling alone
        return ims;
    }

    /** Registering waits for good Wi-Fi readings; the timer service forwards them to the messenger it
     *  was started with (Robolectric has no Wi-Fi driver for it to poll). */
    static void strongWifiUntil(Callable<Boolean> condition) throws Exception {
        // Started services are taken off the shadow queue until one carries EXTRA_MESSENGER; if
        // the queue runs out first, getNextStartedService returns null and hasExtra throws.
        Intent timerService;
        do {
            timerService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!timerService.hasExtra("EXTRA_MESSENGER"));
        Messenger timer = timerService.getParcelableExtra("EXTRA_MESSENGER");
        // Each poll sends one reading to the timer's messenger before checking the condition, so
        // readings keep arriving for as long as await keeps polling.
        ImsTestSetup.await(() -> {
            timer.send(Message.obtain(null, 1, "-50"));
            return condition.call();
        });
    }

    @Test
    public void theWifiCallingSwitchDeregistersAndRegistersAgainstTheImsCore() throws Exception {
        ImsTestSetup ims = registeredOnHomeWifi();
        // PAI_DISPLAY is set to true before the screen is built, so the MSISDN check below runs
        // with it on.
        SmartChatEngine.getInstance().getPreferences().putBool("PAI_DISPLAY", true);
        try {
            WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
            CompoundButton wifiCalling = (CompoundButton) screen.getWindow().getDecorView().findViewById(R.id.switchAB);
            // Both the switch and the core must report the number as registered before anything is
            // toggled.
            assertTrue(wifiCalling.isChecked() && ims.core.isRegistered(ImsTestSetup.NUMBER));
            // The MSISDN row shows the number the IMS core gave in P-Associated-URI.
            assertEquals(screen.getString(R.string.msisdn_vodc, ImsTestSetup.NUMBER),
                    ((TextView) screen.findViewById(R.id.mtxt_msisdn_vodc)).getText().toString());
            // Switching off must store false under WIFI_CALLING_SETTINGS_PREFS; the read defaults
            // to true, so a missing value also fails. The core must then drop the number's
            // registration.
            wifiCalling.performClick();
            assertEquals(false, SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", true));
            ImsTestSetup.await(() -> !ims.core.isRegistered(ImsTestSetup.NUMBER));
            // Switching back on needs Wi-Fi readings before registration proceeds, so
            // strongWifiUntil feeds them until the core has the number again with mmtel
            // registered.
            wifiCalling.performClick();
            strongWifiUntil(() -> ims.core.isRegistered(ImsTestSetup.NUMBER) && RegistrationRules.FeatureTags.mmtelRegistered);
        } finally {
            ims.close();
        }
    }

    @Test
    public void withIpCallingOnSwitchingWifiCallingOffRegistersWithoutMmtel() throws Exception {
        ImsTestSetup ims = registeredOnHomeWifi();
        // With the IP calling preference on, switching Wi-Fi calling off must leave a registration
        // in place, with ipCall set and mmtel cleared.
        SmartChatEngine.getInstance().getPreferences().putBool("ELLO_CALLING_ENGMENU_PREFS", true);
        try {
            WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
            screen.getWindow().getDecorView().findViewById(R.id.switchAB).performClick();
            ImsTestSetup.await(() -> RegistrationRules.FeatureTags.ipCallRegistered && !RegistrationRules.FeatureTags.mmtelRegistered
                    && ims.core.isRegistered(ImsTestSetup.NUMBER));
        } finally {
            ims.close();
        }
    }

    @Test
    public void checkingARememberedAccessPointEnablesItForWifiCalling() {
        Application app = RuntimeEnvironment.getApplication();
        // The office access point is stored with 0, so its checkbox must start unchecked.
        ProviderUtil.addNewAp(app, "office", 0);
        SystemClock.sleep(1000); // the list reloads at most once a second of uptime
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.rememberedNetworksList);
        CheckBox enabled = null;
        // Rows are built straight from the adapter, starting after the header views, until the row
        // titled office is found.
        for (int i = list.getHeaderViewsCount(); enabled == null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("office".equals(((TextView) row.findViewById(R.id.remembered_network_header)).getText().toString())) {
                enabled = (CheckBox) row.findViewById(R.id.remembered_network_checkbox);
            }
        }
        assertEquals(false, enabled.isChecked());
        enabled.performClick();
        assertTrue(ProviderUtil.getStateOfSSID(app, "office"));
    }

    @Test
    public void oneTapOnHandoverSettingsOpensOneScreenWhereTheChoiceIsStored() {
        // The handout status is stored and committed before the screen is built, so the screen
        // starts from a known value.
        SmartChatEngine.getInstance().getPreferences().putInt("configAcs_HANDOUT_STATUS", 3);
        SmartChatEngine.getInstance().getPreferences().commit();
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        View handover = screen.findViewById(R.id.ho_settings_option_ll);
        long now = SystemClock.uptimeMillis();
        // A full down, move, up sequence at one point and time is dispatched, as a tap would
        // deliver it; exactly one HOSettingsScreen start may result from it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            handover.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        }
        int opened = 0;
        Intent next, handoverScreen = null;
        // Every started activity is drained, counting only those aimed at HOSettingsScreen; the
        // last of them is kept to build that screen.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            if (HOSettingsScreen.class.getName().equals(next.getComponent().getClassName())) {
                opened++;
                handoverScreen = next;
            }
        }
        assertEquals(1, opened);
        // There, switching automatic handover on is stored.
        HOSettingsScreen settings = Robolectric.buildActivity(HOSettingsScreen.class, handoverScreen).setup().get();
        settings.findViewById(R.id.ho_settings_automatic_switch).performClick();
        // The read defaults to the value committed above, so only the value stored by the click
        // can make the assert pass.
        assertEquals(CallController.HANDOUT_AUTOMATIC, SmartChatEngine.getInstance().getPreferences().getInt("configAcs_HANDOUT_STATUS", 3));
    }

    @Test
    public void anExpiredVersionShowsTheExpiredPopupAndBackLeavesTheScreen() {
        // The activation configuration stores the version's expiry as a UTC stamp; an hour ago here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmartChatEngine.getInstance().getPreferences().storeString("configAcs_ACTIVATION_EXPIRY",
                format.format(new Date(System.currentTimeMillis() - 60 * 60 * 1000L)), true);
        WiFiCallingSettingsScreen screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        // The popup must already be showing right after setup, and its message must be the expiry
        // text.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(screen.getString(R.string.deadline_expire_message_38), shadowOf(popup).getMessage().toString());
        // A single back key down on the popup must be enough to finish the settings screen behind
        // it.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
