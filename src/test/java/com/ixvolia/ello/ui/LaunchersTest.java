/*
 * Drives the messaging and Wi-Fi calling launchers under Robolectric and checks which activity
 * each one starts next, given the phone's state, the activation state and engine flags. readyPhone
 * sets the shadowed SIM, permissions, battery exemption and default apps. activate runs the
 * two-request access code exchange against a local ActivationServer and stores the resulting
 * configuration in the engine's preferences. activate must follow readyPhone, because it reads the
 * IMSI through TelephonyInfo, which readyPhone resets. Screens that appear at once are popped in
 * start order with nextScreen, and screens that wait for the engine service come from
 * runEngineServiceUntilNextScreen.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.phone.PhoneActivity;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.PhoneUtils;

import acs.ActivationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The launchers' gates, in the order the code checks them, from a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    /**
     * readyPhone reports this as the SIM's subscriber id, and activate copies back whatever
     * TelephonyInfo reads, so the stored IMSI matches the SIM the launchers see.
     */
    static final String IMSI = "310260000000001";

    /** The phone as its user has it: the SIM in and ready, the app's permissions granted, the
     *  battery exemption given, and the app chosen as the default SMS and phone app. */
    public static void readyPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the telephony helper reads this test's TelephonyManager, not an earlier
        // one, and the engine service has not run yet.
        ReflectionHelpers.setStaticField(TelephonyInfo.class, "instance", null);
        ReflectionHelpers.setStaticField(NativeService.class, "serviceStarted", false);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        // A ready SIM with a subscriber id, so the SIM gates pass.
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // Grants exactly what PhoneUtils reports as denied at this moment, so the granted set
        // follows that helper rather than a list kept here.
        shadowOf(app).grantPermissions(PhoneUtils.getDeniedPermissions().toArray(new String[0]));
        // The exemption, the default SMS app and the default dialer all name this app's own
        // package; gatesEndTheLaunchersAtTheirScreen later swaps the dialer to make one gate fail.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf((TelecomManager) app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
    }

    /** Activates as the activation screens do: the access code from the stand-in server on
     *  loopback, then its configuration parsed and stored with the SIM's IMSI. */
    public static void activate() throws Exception {
        ActivationServer server = new ActivationServer();
        // The URLs below are built from getPort, not from a fixed port.
        server.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/?";
            // First request: the version and number ask the server to issue an access code;
            // checking for 200 makes a failure here show up at this step rather than in the
            // parsing.
            HttpURLConnection otp = (HttpURLConnection) new URL(base + "vers=0&msisdn=15551230001").openConnection();
            assertEquals(200, otp.getResponseCode());
            // Second request: sends the code the server last issued for the same number, and
            // carries the first response's cookie back as a browser would.
            HttpURLConnection config = (HttpURLConnection) new URL(base + "OTP=" + server.getLastOtp("15551230001")).openConnection();
            config.setRequestProperty("Cookie", otp.getHeaderField("Set-Cookie"));
            // getInputStream sends the request, and the XML body is parsed into the configuration.
            ConfigurationDetails cfg = XmlParser.parseConfigurationXml(config.getInputStream());
            // Slot 0's subscriber id, which after readyPhone is IMSI.
            cfg.imsi = TelephonyInfo.getInstance(RuntimeEnvironment.getApplication()).getSubscriberId2(0);
            cfg.activationDate = System.currentTimeMillis();
            // Zero is the result these activation calls are expected to return, here and at the
            // store below.
            assertEquals(0, cfg.validateActivationParams(cfg, true));
            // Token first, then every parameter is written to the engine's preferences as an
            // initial activation.
            cfg.saveActivationToken(RuntimeEnvironment.getApplication(), cfg);
            assertEquals(0, cfg.storeAllParameters(SmartChatEngine.getInstance().getPreferences(), cfg,
                    ConfigurationDetails.ActivationMode.INITIAL_ACTIVATION));
        } finally {
            // Runs even when an assertion above fails, so the server never outlives the test.
            server.stop();
        }
    }

    /** Does the host's part for the engine service that a launcher starts, until a screen follows. */
    public static Intent runEngineServiceUntilNextScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // Skips other started services until the engine service's intent; if the queue runs dry
        // first, the null intent ends the test with an exception.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!NativeService.class.getName().equals(service.getComponent().getClassName()));
        // Does what the system would do with that intent: creates the service and delivers one
        // start command with flags 0 and start id 1.
        Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
        // Up to 100 rounds of idling the main looper and sleeping 100 ms, about ten seconds, so
        // work on other threads can post the next screen; null if none is started by then.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The phone's own threads table (content://mms-sms/threadID): one id for each recipient set. */
    public static class PlatformThreads extends ContentProvider {
        /**
         * Recipient set to thread id; ids are handed out 1, 2, 3 in the order each set is first
         * queried.
         */
        private final Map<String, Integer> ids = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every recipient parameter, joined in order: recipients a and b give "a;b", which is
            // a different key from "b;a".
            String recipients = TextUtils.join(";", uri.getQueryParameters("recipient"));
            if (!ids.containsKey(recipients)) {
                // A new set gets size plus one: the first set gets 1, the second 2, and a repeated
                // set keeps its id.
                ids.put(recipients, ids.size() + 1);
            }
            // One row with a single _id column, the shape of a thread id lookup.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {ids.get(recipients)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Pops the next activity from the started queue, so calls read screens in start order and null
     * means nothing further was started.
     */
    private String nextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void messagingLauncherSendsAnUnactivatedUserToActivation() {
        // Nothing is activated or granted here, so activation is the first screen the launcher
        // opens.
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(ActivationStartActivity.class.getName(), nextScreen());
    }

    @Test
    public void wifiCallingLauncherSendsAnUnactivatedUserToActivation() {
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(ActivationStartActivity.class.getName(), nextScreen());
    }

    @Test
    public void voLteCoexistenceShowsTheDeactivatedNoticeBeforeAnyOtherGate() {
        // With no activation and no ready phone, this flag alone decides the launcher's first
        // screen.
        SmartChatEngine.getInstance().getPreferences().storeBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", true, true);
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(DeactivatedActivity.class.getName(), nextScreen());
    }

    @Test
    public void messagingLauncherOpensTheConversationListOnceActivated() throws Exception {
        readyPhone();
        activate();
        Robolectric.buildActivity(MessagesLauncher.class).create();
        // The conversation list waits for the engine service, so it comes from running that
        // service, not from nextScreen.
        assertEquals(ConversationListActivity.class.getName(), runEngineServiceUntilNextScreen().getComponent().getClassName());
    }

    @Test
    public void wifiCallingLauncherOpensThePhoneScreenOnceActivated() throws Exception {
        readyPhone();
        activate();
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(PhoneActivity.class.getName(), runEngineServiceUntilNextScreen().getComponent().getClassName());
    }

    /** With the engine running, a gate that ends the launcher opens nothing beneath its screen:
     *  another default dialer ends the Wi-Fi calling launcher at the settings screen, an expired
     *  token ends both launchers at re-activation. */
    @Test
    public void gatesEndTheLaunchersAtTheirScreen() throws Exception {
        readyPhone();
        activate();
        // With the engine already running, each gate's screen is started at once and nextScreen
        // can read it; the finally block stops the engine for later tests.
        SmartChatEngine.getInstance().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Another package as the default dialer fails the Wi-Fi calling launcher's dialer
            // gate.
            shadowOf((TelecomManager) app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
            Robolectric.buildActivity(WiFiCallingLauncher.class).create();
            assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(), nextScreen());
            // Null here shows that the launcher started nothing after its gate screen.
            assertNull(nextScreen());

            // The own dialer is restored so that only the expired token decides the next two
            // launches.
            shadowOf((TelecomManager) app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
            SmartChatEngine.getInstance().getPreferences().putBooleanFlag(NgnConfig.TOKEN_EXPIRED_FLAG, true, true);
            Robolectric.buildActivity(WiFiCallingLauncher.class).create();
            assertEquals(HandleNotificationClick.class.getName(), nextScreen());
            assertNull(nextScreen());
            Robolectric.buildActivity(MessagesLauncher.class).create();
            assertEquals(HandleNotificationClick.class.getName(), nextScreen());
            assertNull(nextScreen());
        } finally {
            SmartChatEngine.getInstance().stop();
        }
    }

    @Test
    public void smsToAnOwnNumberOpensTheComposerForIt() throws Exception {
        readyPhone();
        activate();
        // Registers PlatformThreads under the mms-sms authority, so the launcher's thread id
        // lookup resolves to it.
        Robolectric.buildContentProvider(PlatformThreads.class).create("mms-sms");
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-1234"));
        Robolectric.buildActivity(MessagesLauncher.class, sendTo).create();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), next.getComponent().getClassName());
        // The dash in smsto:555-1234 is gone in the number handed to the composer: 555-1234
        // becomes 5551234.
        assertEquals("5551234", next.getStringExtra("number"));
    }

    @Test
    public void anActivatedUserWithoutPermissionsGetsThePermissionScreen() throws Exception {
        // No readyPhone, so no permissions are granted and the launcher stops at the permission
        // screen.
        activate();
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(), nextScreen());
    }

    /** Battery exemption given in the phone's settings while the permission screen is open, then
     *  Continue: the screen waits for the engine it starts and then opens the app. */
    @Test
    public void continueOnThePermissionScreenOpensTheAppOnceTheEngineHasStarted() throws Exception {
        readyPhone();
        activate();
        Application app = RuntimeEnvironment.getApplication();
        PowerManager power = (PowerManager) app.getSystemService(PowerManager.class);
        // Withdrawn before the screen is set up, so it opens with this gate unmet; it is given
        // back once the screen is showing, as the user would do in settings.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // The launch type tells the screen which app to open after Continue; Messages leads to the
        // conversation list.
        Intent open = new Intent(app, AppPermissionsDozeModeRequestScreen.class).putExtra("LaunchType", "Messages");
        org.robolectric.android.controller.ActivityController<AppPermissionsDozeModeRequestScreen> controller =
                Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class, open).setup();
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        android.view.View next = controller.get().findViewById(com.rbbn.wfc.R.id.permissions_doze_mode_request_btn_continue);
        // Continue must be visible and enabled before it is clicked.
        assertTrue(next.isShown());
        assertTrue(next.isEnabled());
        next.performClick();
        // As the system does, a finished screen is destroyed.
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        // Continue starts the engine service; running it yields the screen the app opens.
        assertEquals(ConversationListActivity.class.getName(), runEngineServiceUntilNextScreen().getComponent().getClassName());
    }
}
