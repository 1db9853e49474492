/*
 * Steps through TutorialActivity's fragments with the Next button and checks the role requests it
 * sends. The current step is whatever fragment sits in fragment_container, which top reads. After
 * each Next, the looper is idled and pending fragment transactions run so that top sees the new
 * step. The first test walks from WifiCallStatusFragment to HowToMakeCallsFragment and collects
 * the default-dialer request. It then gets the default-SMS request from NewMessageAppFragment,
 * makes the app the default SMS package, pauses and resumes, and expects
 * PositionMessagingFragment. The second test removes the dialer and checks that Next still reaches
 * the calling step.
 */
package com.ixvolia.ello.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.widget.ImageView;

import com.ixvolia.ello.ui.WiFiCallingSettingsScreenTest;
import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import static org.robolectric.Shadows.shadowOf;

/** The tutorial steps, advanced with Next, through the steps that ask for the default dialer and SMS app. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    @Before
    public void setUp() {
        // The calling step shows the phone's dialer.
        WiFiCallingSettingsScreenTest.installPhoneDialer();
    }

    private Fragment top(TutorialActivity tutorial) {
        // Returns the fragment attached to the container, or null if none is attached.
        return tutorial.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void nextWalksTheStepsAskingForTheDefaultDialerAndSmsApp() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        assertTrue(top(tutorial) instanceof WifiCallStatusFragment);

        Intent dialerRequest = null;
        // At most two Next taps may be needed to reach HowToMakeCallsFragment; the loop stops as
        // soon as that step is on top, and the assert after it fails if two taps were not enough.
        for (int step = 0; step < 2 && !(top(tutorial) instanceof HowToMakeCallsFragment); step++) {
            top(tutorial).getView().findViewById(R.id.navButton_next).performClick();
            ShadowLooper.idleMainLooper();
            tutorial.getFragmentManager().executePendingTransactions();
        }
        assertTrue(top(tutorial) instanceof HowToMakeCallsFragment);
        Intent next;
        // Every started activity is drained and the last ACTION_CHANGE_DEFAULT_DIALER one is kept;
        // if there is none, dialerRequest stays null and the assert throws.
        while ((next = shadowOf(tutorial).getNextStartedActivity()) != null) {
            if (TelecomManager.ACTION_CHANGE_DEFAULT_DIALER.equals(next.getAction())) {
                dialerRequest = next;
            }
        }
        assertEquals(tutorial.getPackageName(),
                dialerRequest.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));

        // The messaging steps follow; Next asks to become the default SMS app.
        top(tutorial).getView().findViewById(R.id.navButton_next).performClick();
        tutorial.getFragmentManager().executePendingTransactions();
        assertTrue(top(tutorial) instanceof NewMessageAppFragment);
        top(tutorial).getView().findViewById(R.id.navButton_next).performClick();
        // Here Next must start the SMS role request at once, so the very next started activity is
        // checked without draining the queue.
        Intent smsRequest = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, smsRequest.getAction());
        assertEquals(tutorial.getPackageName(), smsRequest.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Accepted: back in the tutorial, the last step shows the messaging app the resolver finds.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(tutorial.getPackageName());
        // Pausing and resuming returns the activity to the foreground, as after the system's role
        // dialog, so it can see the new default SMS package.
        controller.pause().resume();
        tutorial.getFragmentManager().executePendingTransactions();
        assertTrue(top(tutorial) instanceof PositionMessagingFragment);
        // A non-null drawable shows that the icon was actually filled in.
        assertNotNull(((ImageView) top(tutorial).getView().findViewById(R.id.native_messaging_icon)).getDrawable());
    }

    /** A tablet without a phone dialer still walks to the calling step. */
    @Test
    public void theCallingStepShowsWithoutAPhoneDialer() {
        // Removes the dialer that setUp installed, so this test runs with no phone dialer
        // installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new android.content.ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity"));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        for (int step = 0; step < 2 && !(top(tutorial) instanceof HowToMakeCallsFragment); step++) {
            android.view.View next = top(tutorial).getView().findViewById(R.id.navButton_next);
            // Each Next must be visible and enabled before it is tapped, so a step that hides it
            // without a dialer fails here rather than at the final type check.
            assertTrue(next.isShown());
            assertTrue(next.isEnabled());
            next.performClick();
            ShadowLooper.idleMainLooper();
            tutorial.getFragmentManager().executePendingTransactions();
        }
        assertTrue(top(tutorial) instanceof HowToMakeCallsFragment);
        // The calling step must still show its own Next button.
        assertTrue(top(tutorial).getView().findViewById(R.id.navButton_next).isShown());
    }
}
