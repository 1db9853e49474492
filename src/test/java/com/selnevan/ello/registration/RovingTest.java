package com.selnevan.ello.registration;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.ui.LaunchersTest;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.RegistrationRules.FeatureTags;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        ims.close();
    }

    private static void rssi(int value, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            RegistrationRules.onRssiChanged(value);
            await(() -> !SipService.registering && !SipService.deregistering);
        }
    }

    /** The configured thresholds: rove-out below -85 (+2 sensitivity), rove-in from -75; between them nothing moves.
     *  Under the pull-back service, rove-out sends the CS procedure's self SMS over cellular. */
    @Test
    public void weakAverageDeregistersAndAStrongOneRegistersAfterTheHysteresisTimer() throws Exception {
        SmsSenderTest.smsCapable(ims.app);
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putBoolean("configAcs_PULL_BACK_SERVICE", true);
        preferences.putString("configAcs_ROVEOUT_SMS_ADDRESS", "5550199");
        preferences.commit();
        rssi(-90, 5);
        await(() -> !SipService.registered);
        assertTrue(RegistrationRules.hysteresisTimerRunning);
        ShadowSmsManager.TextSmsParams selfSms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550199", selfSms.getDestinationAddress());
        assertEquals("Self SMS for CS Procedure", selfSms.getText());
        preferences.putBoolean("configAcs_PULL_BACK_SERVICE", false);
        preferences.commit();

        Robolectric.buildService(NgnRegistrationService.class, new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER"))
                .create().startCommand(0, 1);
        await(() -> RegistrationRules.getCurrentRegStatus() == RegistrationStatus.STATUS_CONNECTING);
        rssi(-70, 8);
        await(() -> SipService.registered && RegistrationRules.getCurrentRegStatus() == RegistrationStatus.STATUS_REGISTERED);
        assertTrue(FeatureTags.mmtelRegistered && FeatureTags.wifiSmsRegistered);

        // Rove-in rests on the SIM check: the activated SIM passes, another one is refused.
        assertEquals(1, PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null));
        shadowOf(ims.app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000002");
        assertEquals(-1, PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null));
    }
}
