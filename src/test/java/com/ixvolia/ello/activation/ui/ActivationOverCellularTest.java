/*
 * Drives the activation screens end to end against a local activation server that listens on both
 * the carrier's HTTP and HTTPS ports, so activation runs over cellular. Each test calls
 * activateOverCellular, which starts the server on both ports, resets shared telephony state, sets
 * the SIM's subscriber id, clicks through the first two screens, and polls until the welcome
 * fragment shows or the activity finishes. Tests steer the outcome beforehand through the
 * telephony shadow, the stored configuration or the server's blacklist. Afterwards they check
 * ConfigStore and the activities that were started.
 */
package com.ixvolia.ello.activation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.rbbn.wfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import acs.ActivationServer;

/**
 * With both activation addresses configured (the defaults, loopback) the device activates over
 * cellular first: stage 1 over HTTP, then the configuration over HTTPS with stage 1's cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationOverCellularTest {

    private final ActivationServer server = new ActivationServer();
    private ActivationStartActivity activity;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Returns the fragment on top of the activation container when polling stops. That is the
     * welcome fragment on success and otherwise whatever was last shown, possibly null. The
     * activity stays in the field for tests that go on from the welcome screen.
     */
    private Fragment activateOverCellular() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Port numbers come from the com.ixvolia.ello string resources, and start retries while
        // another test class still holds a port. The HTTP listener gets no TLS context because
        // stage 1 goes over plain HTTP.
        ActivationOverInternetTest.start(server, com.ixvolia.ello.R.string.PORT_HTTP, null);
        ActivationOverInternetTest.start(server, com.ixvolia.ello.R.string.PORT_HTTPS, ActivationOverInternetTest.serverTls());
        ActivationStartScreensTest.grantAllPermissions();
        // telephony of an earlier test's Application (a fresh process has none)
        ReflectionHelpers.setStaticField(com.selnevan.ello.device.TelephonyInfo.class, "instance", null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("001010123456780");

        activity = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editCode)).setText("op");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        // Runs the fragment change started by the operator click at once, so the next screen's
        // continue button exists for findViewById.
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.btn_continue).performClick();

        Fragment top = null;
        // At most 100 passes. Each pass idles the main looper for 100 ms of shadow time, applies
        // pending fragment transactions, and sleeps 50 ms of real time so work on other threads
        // can progress. A finishing activity ends the loop early, as when a refusal starts another
        // screen.
        for (int i = 0; i < 100 && !(top instanceof ActivationWelcomeFragment) && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            activity.getFragmentManager().executePendingTransactions();
            top = activity.getFragmentManager().findFragmentById(R.id.fragment_activation_container);
            Thread.sleep(50);
        }
        return top;
    }

    @Test
    public void cellularStagesActivateTheService() throws Exception {
        assertTrue(activateOverCellular() instanceof ActivationWelcomeFragment);
        assertEquals("CELL", ConfigStore.Activation.getCurrentActivationMode());
        assertTrue(ConfigStore.Activation.Token.getActivationToken().length() > 0);
        assertEquals("001010123456780", ConfigStore.Activation.getActivationImsi());
    }

    /** With the DNS (SRV) port type, an address that comes without a port is reached on the carrier's HTTP port. */
    @Test
    public void theDnsPortTypeReachesTheHttpPort() throws Exception {
        // Stored before the activity is built, so activation reads this port type. The configured
        // addresses carry no port, so reaching the welcome screen shows the HTTP port was used.
        RuntimeEnvironment.getApplication().getSharedPreferences("sc_configuration", Context.MODE_PRIVATE).edit()
                .putInt("config_dns_acs_qtype", 33).commit();
        assertTrue(activateOverCellular() instanceof ActivationWelcomeFragment);
    }

    /** The blacklist holds over cellular too: the server's refusal in stage 2 leads to the blacklist screen. */
    @Test
    public void aBlacklistedDeviceIsRefusedOverCellular() throws Exception {
        // No device id is set in this test, and the fallback IMEI is what is sent when the IMEI
        // can't be read, so blacklisting it covers this device.
        server.blacklistImei(com.selnevan.ello.activation.ServiceActivationUtil.getFallbackImei());
        assertFalse(activateOverCellular() instanceof ActivationWelcomeFragment);
        Intent refused = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes each intent it returns. The loop therefore discards
        // intents for other screens until it finds the blacklist screen's intent or empties the
        // queue.
        while (refused != null && !HandleBlackListActivity.class.getName().equals(refused.getComponent().getClassName())) {
            refused = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(refused);
        assertEquals("", ConfigStore.Activation.Token.getActivationToken());
    }

    /** A CDMA phone whose line number can't be read sends no stage 1 for a made-up number. */
    @Test
    public void cdmaWithoutALineNumberIsNotProvisioned() throws Exception {
        // Switching the phone type to CDMA without setting a line number leaves no number to read,
        // so polling ends without the welcome fragment and no token is saved.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertFalse(activateOverCellular() instanceof ActivationWelcomeFragment);
        assertEquals("", ConfigStore.Activation.Token.getActivationToken());
    }

    /** A Huawei phone before Android N with the protected-apps screen installed is asked to protect the app. */
    @Test
    public void huaweiIsAskedToProtectTheAppThenSeesTheTutorial() throws Exception {
        assertTrue(activateOverCellular() instanceof ActivationWelcomeFragment);
        // Manufacturer and SDK level are changed only after activation, so activation itself runs
        // on the default device. They matter from the welcome screen's continue button onward.
        ShadowBuild.setManufacturer("Huawei");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        ComponentName protect = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // The vendor activity has to resolve for a MAIN intent in the DEFAULT category, so it is
        // registered together with a matching filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(protect);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(protect, filter);

        activity.findViewById(R.id.continue_btn).performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivationProtectedScreen.class.getName(), prompt.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // here the shell's "am start" can't open the vendor screen: the user goes on to the tutorial
        ServiceActivationProtectedScreen screen = Robolectric.buildActivity(ServiceActivationProtectedScreen.class, prompt).setup().get();
        screen.findViewById(R.id.btn_settings).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
