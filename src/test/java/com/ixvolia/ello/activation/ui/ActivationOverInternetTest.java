/*
 * Runs the internet activation flow through the real activation screens against a local HTTPS
 * server bound to the carrier's HTTPS port. startServer binds the server, empties the cellular
 * address set so only the internet path is taken, and clears static state left by earlier tests.
 * Each test then builds ActivationStartActivity, walks the screens with waitFor, type and
 * confirmNumber, and checks the server's recorded OTPs, ConfigStore and the activities that were
 * started. start and serverTls are also used by the cellular activation test.
 */
package com.ixvolia.ello.activation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.ixvolia.ello.config2.ConfigStore;
import com.rbbn.wfc.R;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.registration.RegistrationRules;

import org.fenvavia.imscore.ImsCoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import acs.ActivationServer;

/**
 * Activation over the internet against the stand-in server on loopback (HTTPS, its certificate in
 * the app's trust store): number, OTP request, access code, configuration saved, welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationOverInternetTest {

    private final ActivationServer server = new ActivationServer();
    /**
     * Given to the shadow telephony as the subscriber id; a successful activation must store it as
     * the activation IMSI.
     */
    private static final String IMSI = "001010123456789";
    private ActivationStartActivity activity;

    /** The server's TLS identity (its certificate is in the app's trust store). */
    static SSLContext serverTls() throws Exception {
        return serverTls("/acs/activation_server.p12");
    }

    /**
     * Loads the PKCS12 identity from the test classpath and builds a server-side context from its
     * key managers only. The null trust managers and random source take the JSSE defaults. The
     * same password opens both the store and its keys.
     */
    static SSLContext serverTls(String p12) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ActivationOverInternetTest.class.getResourceAsStream(p12)) {
            keys.load(in, "activation".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "activation".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Starts the server on the carrier's port (a string resource); waits while another test class holds it. */
    static void start(ActivationServer server, int portId, SSLContext tls) throws Exception {
        // The carrier's port is a string resource parsed to an int; a non-numeric value would
        // throw NumberFormatException here.
        int port = Integer.parseInt(RuntimeEnvironment.getApplication().getString(portId));
        // Retries only on BindException. With 200 ms between tries, the throw at i == 600 comes
        // after 601 attempts and about two minutes of waiting. Any other exception from start
        // passes straight out.
        for (int i = 0; ; i++) {
            try {
                server.start(port, tls);
                return;
            } catch (java.net.BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the ACS HTTPS port is the carrier's (R.string.PORT_HTTPS); the address is the loopback default
        start(server, com.ixvolia.ello.R.string.PORT_HTTPS, serverTls());
        // this device activates over the internet only (no activation-over-cellular address)
        app.getSharedPreferences("sc_configuration", Context.MODE_PRIVATE).edit()
                .putStringSet("ACTIVATION_OVER_CELLULAR_ADDRESS", Collections.<String>emptySet()).commit();
        ActivationStartScreensTest.grantAllPermissions();
        // static state of earlier tests in this JVM (ACS address list, telephony of an earlier
        // Application); a fresh process starts with none
        com.selnevan.ello.activation.HttpUtil.acsIpAddressList = null;
        // The field is private and static, hence the reflection. Field.set on a static field takes
        // null as its target.
        java.lang.reflect.Field telephony = com.selnevan.ello.device.TelephonyInfo.class.getDeclaredField("instance");
        telephony.setAccessible(true);
        telephony.set(null, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Polls until a fragment of the given class is on top of the activation container, then
     * returns it. Each pass idles the main looper for 100 ms of shadow time, applies pending
     * fragment transactions, then sleeps 50 ms so work off the main thread can finish. After 20 s
     * of wall time it fails with an AssertionError naming the screen.
     */
    private Fragment waitFor(Class<?> screen) throws InterruptedException {
        // by the clock, not by count: the tests share a loaded machine
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            activity.getFragmentManager().executePendingTransactions();
            Fragment top = activity.getFragmentManager().findFragmentById(R.id.fragment_activation_container);
            if (screen.isInstance(top)) {
                return top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + screen.getSimpleName());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void startToNumberScreen() throws InterruptedException {
        startToNumberScreen(ActivationNumberVerificationFragment.class);
    }

    /** From the first screen through the start screen to the given number screen. */
    private void startToNumberScreen(Class<?> numberScreen) throws InterruptedException {
        activity = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        type(R.id.editCode, "op");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        waitFor(ActivationStartFragment.class);
        activity.findViewById(R.id.btn_continue).performClick();
        waitFor(numberScreen);
    }

    /** Pre-provisioning with an alternate number allowed: the number screen of the service activation. */
    private void startPreProvisionedToNumberScreen() throws InterruptedException {
        // Written before the activity is built, so its screens read pre-provisioning mode and the
        // alternate number flag; the number screen is then ServiceActivationFragment.
        RuntimeEnvironment.getApplication().getSharedPreferences("sc_configuration", Context.MODE_PRIVATE).edit()
                .putString("PROVISIONING_MODE", "PRE-PROVISIONING").putBoolean("IS_ALTERNATE_NUMBER_ENABLED", true).commit();
        startToNumberScreen(ServiceActivationFragment.class);
    }

    /**
     * Only for numbers the screen accepts: a refused number opens no confirmation dialog, as the
     * first test shows.
     */
    private void confirmNumber(String number) {
        type(R.id.phone_number_edit, number);
        activity.findViewById(R.id.btn_number_verify_continue).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void numberOtpAndAccessCodeActivateTheService() throws Exception {
        // The server calls the listener, so the holder is shared with the thread serving the
        // request. The retried request later overwrites the first OTP.
        final AtomicReference<String> sms = new AtomicReference<>();
        server.setOtpListener(new ActivationServer.OtpListener() {
            @Override
            public void onOtp(String msisdn, String otp) {
                sms.set(otp);
            }
        });
        startToNumberScreen();

        // a number in the wrong format is refused, nothing is sent
        type(R.id.phone_number_edit, "12ab");
        // Comparing the latest dialog before and after the click shows no confirmation dialog
        // opened, and the empty holder shows the server got no request.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        activity.findViewById(R.id.btn_number_verify_continue).performClick();
        assertEquals(before, ShadowAlertDialog.getLatestDialog());
        assertNull(sms.get());

        confirmNumber("+1 555 123 0000");
        waitFor(ActivationActivateFragment.class);
        String otp = sms.get();
        assertNotNull(otp);
        // the typed number reaches the server (sent in the provisioning mode the carrier sets)
        assertEquals(otp, server.getLastOtp("+15551230000"));

        // a wrong access code is refused; the error's Retry starts activation again
        type(R.id.ser_act_edit_access_code, otp.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.btn_activate).performClick();
        String refused = activity.getString(R.string.alert_message_activation_error);
        // await polls until the error dialog shows the activation error text, since the check
        // answers asynchronously. The token stays empty because nothing was saved.
        ImsTestSetup.await(() -> refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("", ConfigStore.Activation.Token.getActivationToken());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the Retry handler run and start the activity, which is then read from the
        // application's queue of started activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivationStartActivity.class.getName(), again.getComponent().getClassName());
        // Built from the Retry intent, the activity opens on the start fragment and skips the
        // operator code screen. A new OTP is then requested and read again.
        activity = Robolectric.buildActivity(ActivationStartActivity.class, again).setup().get();
        waitFor(ActivationStartFragment.class);
        activity.findViewById(R.id.btn_continue).performClick();
        waitFor(ActivationNumberVerificationFragment.class);
        confirmNumber("+1 555 123 0000");
        waitFor(ActivationActivateFragment.class);
        otp = sms.get();

        type(R.id.ser_act_edit_access_code, otp);
        // The activate button must be shown and enabled once a code is typed, checked before the
        // click that completes activation.
        assertTrue(activity.findViewById(R.id.btn_activate).isShown() && activity.findViewById(R.id.btn_activate).isEnabled());
        activity.findViewById(R.id.btn_activate).performClick();
        waitFor(ActivationWelcomeFragment.class);
        assertTrue(ConfigStore.Activation.Token.getActivationToken().length() > 0);
        assertEquals(IMSI, ConfigStore.Activation.getActivationImsi());
        assertEquals("INET", ConfigStore.Activation.getCurrentActivationMode());

        // the welcome screen hands on to the next screen of the app
        activity.findViewById(R.id.continue_btn).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // the carrier's config-push SMS, delivered over IMS, pulls the configuration again: the
        // server hands out a new token
        final String token = ConfigStore.Activation.Token.getActivationToken();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        ImsTestSetup ims = new ImsTestSetup();
        try {
            String smsc = "sip:" + ImsCoreServer.SMSC + "@" + ImsTestSetup.DOMAIN;
            // Sends the carrier's CONFIG_PUSH_TEXT as a binary message from the IMS test number to
            // the SMSC URI. await then waits until the pull this triggers stores a new token and
            // activationInProgress is false.
            NgnMessagingSession.createOutbound(SipStack2.stack, ImsTestSetup.uri(ImsTestSetup.NUMBER))
                    .sendBinaryMessage(activity.getString(R.string.CONFIG_PUSH_TEXT), smsc, 9, false, false, (byte) 0, (byte) 0, (byte) 0);
            ImsTestSetup.await(() -> !token.equals(ConfigStore.Activation.Token.getActivationToken())
                    && !RegistrationRules.activationInProgress);
        } finally {
            // Closed in finally, so the IMS setup does not stay up for later tests even when await
            // fails.
            ims.close();
        }

        // the server no longer knows the token (expired): the pull's 403 without a body opens
        // activation again
        server.stop();
        ActivationServer restarted = new ActivationServer();
        start(restarted, com.ixvolia.ello.R.string.PORT_HTTPS, serverTls());
        try {
            // The pull is triggered directly rather than by SMS. await drains the queue of started
            // activities until ActivationStartActivity appears.
            ConfigPullManager.getInstance().onConfigPushSMSReceived();
            ImsTestSetup.await(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next != null && ActivationStartActivity.class.getName().equals(next.getComponent().getClassName());
            });
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void aNumberThatCannotBeFormattedIsSentAsTyped() throws Exception {
        startToNumberScreen();
        // the field keeps the digits: 5512
        confirmNumber("55x-12ab");
        waitFor(ActivationActivateFragment.class);
        // The server recorded the OTP under 5512, the digits as typed, which shows the number went
        // out without formatting.
        assertNotNull(server.getLastOtp("5512"));
    }

    @Test
    public void anAddressGivenWithItsPortIsReached() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An explicit host:port address replaces the default list. Reaching the server through it
        // shows that the given port is used.
        app.getSharedPreferences("sc_configuration", Context.MODE_PRIVATE).edit()
                .putStringSet("ACTIVATION_OVER_INTERNET_ADDRESS", Collections.singleton(
                        "127.0.0.1:" + app.getString(com.ixvolia.ello.R.string.PORT_HTTPS))).commit();
        startToNumberScreen();
        confirmNumber("+1 555 123 0000");
        waitFor(ActivationActivateFragment.class);
        assertNotNull(server.getLastOtp("+15551230000"));
    }

    /** The configuration turns the certificate check off; a certificate outside the trust store still ends it. */
    @Test
    public void aServerWithAnUntrustedCertificateIsNotSentTheNumber() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sc_configuration", Context.MODE_PRIVATE).edit()
                .putBoolean("DISABLE_CERT_CHECK", true).commit();
        // The trusted server is stopped first to free the port for one whose certificate is not in
        // the app's trust store.
        server.stop();
        ActivationServer untrusted = new ActivationServer();
        start(untrusted, com.ixvolia.ello.R.string.PORT_HTTPS, serverTls("/acs/untrusted_server.p12"));
        try {
            startToNumberScreen();
            confirmNumber("+1 555 123 0000");
            String failed = activity.getString(R.string.alert_message_activation_error_http);
            ImsTestSetup.await(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // No OTP recorded means the request never reached the server's handler, even with
            // DISABLE_CERT_CHECK set to true.
            assertNull(untrusted.getLastOtp("+15551230000"));
        } finally {
            untrusted.stop();
        }
    }

    /** A SIM of a country outside the country list (Eswatini) that knows its own number. */
    @Test
    public void preProvisionedSimOfAnUnlistedCountryShowsTheNumberScreen() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("sz");
        shadowOf(telephony).setLine1Number("+26876123456");
        // Subscription 1 in slot 0 maps to this TelephonyManager and is reported active with
        // country sz, so the per-subscription view of the SIM matches the default one.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCountryIso("sz").buildSubscriptionInfo());
        startPreProvisionedToNumberScreen();
        // the field shows the SIM's number
        EditText number = (EditText) activity.findViewById(R.id.phone_number_edit);
        assertTrue(number.isShown());
        // Stripping non-digits ignores the field's formatting; matching only the end accepts the
        // number with or without its country code.
        assertTrue(number.getText().toString().replaceAll("\\D", "").endsWith("76123456"));
    }

    @Test
    public void preProvisionedUserEntersAnAlternateNumber() throws Exception {
        startPreProvisionedToNumberScreen();

        confirmNumber("+1 555 987 0000");
        waitFor(ActivationActivateFragment.class);
        // The OTP is looked up under the alternate number as the server received it, normalized to
        // +15559870000.
        String otp = server.getLastOtp("+15559870000");
        assertNotNull(otp);
        type(R.id.ser_act_edit_access_code, otp);
        activity.findViewById(R.id.btn_activate).performClick();
        waitFor(ActivationWelcomeFragment.class);
        assertTrue(ConfigStore.Activation.Token.getActivationToken().length() > 0);
    }

    @Test
    public void aBlacklistedDeviceIsRefusedAndMayActivateAgain() throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("490154203237518");
        server.blacklistImei("490154203237510");
        // sent when the device's IMEI can't be read
        server.blacklistImei(com.selnevan.ello.activation.ServiceActivationUtil.getFallbackImei());
        startToNumberScreen();
        confirmNumber("+1 555 123 0000");
        Intent refused = null;
        // Up to 100 passes of 100 ms shadow idling and a 50 ms sleep. Each pass pops one started
        // intent and drops it unless it opens HandleBlackListActivity.
        for (int i = 0; i < 100 && refused == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            refused = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (refused != null && !HandleBlackListActivity.class.getName().equals(refused.getComponent().getClassName())) {
                refused = null;
            }
            Thread.sleep(50);
        }
        assertNotNull(refused);

        // The blacklist screen is built from the intent the app sent. The stored blacklist status
        // is nonzero while the device is refused, and the activate button resets it to 0 before
        // starting activation again.
        HandleBlackListActivity screen = Robolectric.buildActivity(HandleBlackListActivity.class, refused).setup().get();
        assertTrue(ConfigStore.Activation.AppStatus.getAppBlacklistStatus() != 0);
        screen.findViewById(R.id.btn_activate).performClick();
        assertEquals(0, ConfigStore.Activation.AppStatus.getAppBlacklistStatus());
        assertEquals(ActivationStartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
