/*
 * Drives the activation start activity under Robolectric as a user would, by clicking its buttons
 * and then reading which fragment sits in the activation container, what operator id was stored,
 * which activity was started next and which screens are finishing. Each test builds its own
 * activity. The helper top flushes pending fragment transactions before it reads the container, so
 * a check made after a click sees the fragment that click committed. grantAllPermissions is a
 * package-visible helper that grants every permission the app's manifest requests and whitelists
 * the app from battery optimizations.
 */
package com.ixvolia.ello.activation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.widget.EditText;

import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.AppPermissionsDozeModeRequestScreen;
import com.rbbn.wfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first two activation screens, driven as the user does: trial code, then terms. */
@RunWith(RobolectricTestRunner.class)
public class ActivationStartScreensTest {

    /**
     * Fragment transactions commit asynchronously, so executePendingTransactions runs them first;
     * without it the lookup could return the fragment from before the last click.
     */
    private static Fragment top(ActivationStartActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_activation_container);
    }

    @Test
    public void trialCodeIsRequiredThenStoredLowerCase() {
        ActivationStartActivity activity = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        assertTrue(top(activity) instanceof OperatorTrialCodeFragment);

        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        // With the code field empty, the click leaves the trial screen in place and stores
        // nothing, so the operator id still reads as an empty string.
        assertTrue(top(activity) instanceof OperatorTrialCodeFragment);
        assertEquals("", ConfigStore.Activation.getOperatorId());

        ((EditText) activity.findViewById(R.id.editCode)).setText("TrialABC");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        // The code typed as "TrialABC" must be stored as "trialabc", and only then does the
        // container move on to the start fragment.
        assertEquals("trialabc", ConfigStore.Activation.getOperatorId());
        assertTrue(top(activity) instanceof ActivationStartFragment);
    }

    /** This carrier's flags (TNC_PNP_CHECK_REQUIRED, CLIR_NO_SUPPORT_CHECK_REQUIRED false) hide the boxes. */
    @Test
    public void continueFirstAsksForThePermissions() throws Exception {
        ActivationStartActivity activity = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editCode)).setText("op");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        // top is called here only to commit the switch away from the trial screen, so that the
        // terms views are in the layout before the checkbox is looked up.
        top(activity);
        // The terms checkbox id comes from the branding config rather than a fixed resource, so
        // the lookup goes through it.
        BrandingConfig config = BrandingConfig.getInstance(activity);
        assertFalse(activity.findViewById(config.getTermsCheckboxId()).isShown());

        // With the boxes hidden there is nothing to tick; the click's outcome is read from the
        // shadow's record of started activities, which must name the permissions and doze-mode
        // request screen.
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back on the first screen leaves activation: the close broadcast finishes every activation screen. */
    @Test
    public void leavingActivationClosesEveryActivationScreen() {
        ActivationStartActivity earlier = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        // Two instances model a stack of activation screens, and only current receives the back
        // press.
        ActivationStartActivity current = Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
        current.onBackPressed();
        // The close broadcast is delivered through the main looper, so the looper is idled before
        // the earlier screen can be seen finishing.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(current.isFinishing());
        assertTrue(earlier.isFinishing());
    }

    /** What the user grants on the permission screen: every permission asked for, and the battery whitelist. */
    static void grantAllPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions is read from the app's own package info with GET_PERMISSIONS, so
        // the grant follows whatever the manifest asks for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The battery whitelist is PowerManager state rather than a permission, so it is set
        // separately through the PowerManager shadow.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }
}
