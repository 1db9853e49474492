package com.selnevan.ello.registration;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.ui.LaunchersTest;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.RegistrationRules.FeatureTags;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import java.util.Collections;
import java.util.Map;

import org.fenvavia.imscore.ImsCoreServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Rove-out and rove-in from the Wi-Fi RSSI average and airplane mode, against the IMS core stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RovingTest {
    private ImsTestSetup ims;

    @Before
    public void setUp() throws Exception {
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        ims = new ImsTestSetup();
        SmartChatEngine.getInstance().startPhase2();
        // Wi-Fi calling and SMS only: no IP calling registration to keep on cellular data.
        SmartChatEngine.getInstance().getConfigStore().storeBoolean("ELLO_CALLING_ENGMENU_PREFS", false, true);
        // On the user's enabled access point, with no cellular data to fall back on.
        WifiManager wifi = ims.app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo accessPoint = ShadowWifiInfo.newInstance();
        shadowOf(accessPoint).setSSID("home");
        shadowOf(wifi).setConnectionInfo(accessPoint);
        ProviderUtil.addNewAp(ims.app, "home", 1);
        ConnectivityManager connectivity = ims.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // The next test is a new process, which has not yet checked its SIM.
        SipService.simReady = false;
        ims.close();
    }

    private static void rssi(int value, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            RegistrationRules.onRssiChanged(value);
            await(() -> !SipService.registering && !SipService.deregistering);
        }
    }

    /** Strong RSSI samples until the rules rove in and start the stack (a sample more while it starts would rove in
     *  again), then waits for the registration. */
    private static void roveIn() throws Exception {
        for (int i = 0; i < 10 && !SipStack2.isStackActive(); i++) {
            rssi(-70, 1);
        }
        await(() -> SipService.registered);
    }

    /** Runs the registration service on the intent and waits until it has handled it (it stops itself). */
    private static void startRegistrationService(Intent intent) throws Exception {
        NgnRegistrationService service = Robolectric.buildService(NgnRegistrationService.class, intent)
                .create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** REGISTER requests the IMS core has received. */
    private int registers() {
        return Collections.frequency(ims.core.received(), "REGISTER");
    }

    /** Times the rules, on a started stack (onSipStackStarted, on the stack's thread), declined to register with the given status. */
    private static long declined(RegistrationStatus status) {
        return ShadowLog.getLogsForTag("SmartChat:RegistrationRulesUtil").stream()
                .filter(log -> log.msg.contains("unable to register.  reg_status: " + status)).count();
    }

    /** The configured thresholds: rove-out below -85 (+2 sensitivity), rove-in from -75 after three strong averages
     *  in a row; between them nothing moves. While the hysteresis timer runs, a rove-in starts the stack but the
     *  rules decline to register. Under the pull-back service, rove-out sends the CS procedure's self SMS over cellular. */
    @Test
    public void weakAverageDeregistersAndAStrongOneRegistersAfterTheHysteresisTimer() throws Exception {
        SmsSenderTest.smsCapable(ims.app);
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putBoolean("configAcs_PULL_BACK_SERVICE", true);
        preferences.putString("configAcs_ROVEOUT_SMS_ADDRESS", "5550199");
        preferences.commit();
        rssi(-90, 5);
        // Deregistered, the app stops the stack.
        await(() -> !SipService.registered && !SipStack2.isReady());
        assertTrue(RegistrationRules.hysteresisTimerRunning);
        ShadowSmsManager.TextSmsParams selfSms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550199", selfSms.getDestinationAddress());
        assertEquals("Self SMS for CS Procedure", selfSms.getText());
        preferences.putBoolean("configAcs_PULL_BACK_SERVICE", false);
        preferences.commit();
        // A strong average roves in (the stack starts); the running hysteresis timer holds the registration back.
        int registers = registers();
        long declined = declined(RegistrationStatus.STATUS_CONNECTING);
        for (int i = 0; i < 10 && !SipStack2.isReady(); i++) {
            rssi(-70, 1);
        }
        await(() -> declined(RegistrationStatus.STATUS_CONNECTING) > declined);
        assertFalse(SipService.registered);
        assertEquals(registers, registers());

        startRegistrationService(new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER"));
        assertEquals(RegistrationStatus.STATUS_CONNECTING, RegistrationRules.getCurrentRegStatus());
        // On the started stack a rove-in registers at once: readings whose average sinks between the thresholds don't.
        assertTrue(SipStack2.isReady());
        rssi(-80, 8);
        assertFalse(SipService.registered);
        assertEquals(registers, registers());
        rssi(-70, 8);
        await(() -> SipService.registered && RegistrationRules.getCurrentRegStatus() == RegistrationStatus.STATUS_REGISTERED);
        assertTrue(FeatureTags.mmtelRegistered && FeatureTags.wifiSmsRegistered);

        // Rove-in rests on the SIM check: the activated SIM passes, another one is refused.
        assertEquals(1, PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null));
        shadowOf(ims.app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000002");
        assertEquals(-1, PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null));
    }

    /** Airplane mode on (Wi-Fi left on) keeps a registration retry from registering; leaving it starts rove-in again. */
    @Test
    public void airplaneModeKeepsTheAppUnregisteredUntilItIsLeft() throws Exception {
        assertTrue(ims.sipService.unregister());
        // Deregistered, the app stops the stack: a retry has to register anew, through the rules.
        await(() -> !SipService.registered && !SipStack2.isReady());
        Settings.Global.putInt(ims.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf(ims.app).clearStartedServices();
        ims.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(ims.app).getNextStartedService());
        int registers = registers();
        startRegistrationService(new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY"));
        assertFalse(SipService.registered);
        assertEquals(registers, registers());
        assertEquals(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED, RegistrationRules.getCurrentRegStatus());

        Settings.Global.putInt(ims.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        ims.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(ims.app).getNextStartedService();
        assertEquals(NgnRegistrationService.class.getName(), start.getComponent().getClassName());
        startRegistrationService(start);
        // Rove-in starts again: connecting, and registered once the RSSI average is strong.
        assertEquals(RegistrationStatus.STATUS_CONNECTING, RegistrationRules.getCurrentRegStatus());
        rssi(-70, 8);
        await(() -> SipService.registered);
    }

    /** Over TCP, registered by the rules' rove-in (its SIM check passed; no SIM state broadcast since the start):
     *  the core taken away stops the stack, which sets the registration retry; once the core is back, the retry's
     *  alarm registers again. */
    @Test
    public void stackStoppedWithTheCoreAwaySetsTheRetryThatRegistersAgain() throws Exception {
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_NETWORK_TRANSPORT", "TCP");
        SmartChatEngine.getInstance().getPreferences().commit();
        assertTrue(ims.sipService.unregister());
        await(() -> !SipService.registered && !SipStack2.isReady());
        roveIn();
        int port = ims.core.getPort();
        ims.core.close();
        await(() -> SipService.regRetryScheduled && !SipStack2.isReady());
        ShadowAlarmManager alarms = shadowOf(ims.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getScheduledAlarms().stream().filter(alarm ->
                "com.selnevan.ello.ALARM_REGISTRATION_RETRY".equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get();
        ims.core = new ImsCoreServer(port, ImsTestSetup.DOMAIN, Map.of(ImsTestSetup.NUMBER, "secret"));
        shadowOf(ims.app).clearStartedServices();
        alarms.fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        startRegistrationService(shadowOf(ims.app).getNextStartedService());
        // Rove-in starts again: connecting, and registered at the core once the RSSI average is strong.
        assertEquals(RegistrationStatus.STATUS_CONNECTING, RegistrationRules.getCurrentRegStatus());
        roveIn();
        assertTrue(ims.core.isRegistered(ImsTestSetup.NUMBER));
    }
}
