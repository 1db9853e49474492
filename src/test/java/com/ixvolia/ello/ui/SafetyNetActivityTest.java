/*
 * Checks the SafetyNet blacklist screen and the notification the engine service shows after a
 * blacklist. setUp stores status 104 in the engine preferences and commits it before any screen is
 * built, so SafetyNetActivity starts in the blacklisted state. The second test blacklists through
 * SafetyNetHandler's two entry points and reads the text of the service's notification after each
 * one.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvolia.ello.config2.ConfigStore;
import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.registration.SafetyNetHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SafetyNet blacklist screen (code 104): Next never lifts the blacklist without a passed attestation. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetActivityTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The put is committed before the activity is built, so the screen reads 104 when it
        // starts.
        SmartChatEngine.getInstance().getPreferences().putInt("IS_APP_BLACKLISTED", 104);
        SmartChatEngine.getInstance().getPreferences().commit();
    }

    @Test
    public void nextKeepsTheBlacklistAndOpensNoSettings() {
        SafetyNetActivity screen = Robolectric.buildActivity(SafetyNetActivity.class).setup().get();
        screen.findViewById(R.id.btn_blacklist_ok).performClick();

        // After Next, the status must still read 104, and the screen must not have started any
        // activity.
        assertEquals(104, ConfigStore.Activation.AppStatus.getAppBlacklistStatus());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The engine service's notification tells which check blacklisted the app. */
    @Test
    public void blacklistNotificationNamesTheFailedCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        // The service is created before the blacklist calls so it is there to redraw its
        // notification when the registration-state broadcast arrives.
        Robolectric.buildService(NativeService.class).create();
        SafetyNetHandler.blacklistAttestation(app);
        assertEquals(app.getString(R.string.status_attestation_security_failure), notificationMessage(app));
        SafetyNetHandler.blacklistSafetyNetApi(app);
        assertEquals(app.getString(R.string.status_safetynet_security_failure), notificationMessage(app));
    }

    private static String notificationMessage(Application app) {
        // A local registration-state broadcast followed by a main-looper idle makes the service
        // post its notification again; the notification is then looked up under id 3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(3);
        // contentView is a RemoteViews; apply() inflates it into a real view tree so the message
        // TextView can be found and read.
        View view = shown.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notification_default_msg)).getText().toString();
    }
}
