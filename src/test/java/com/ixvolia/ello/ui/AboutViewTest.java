/*
 * Follows the privacy link from AboutView into TermsAndConditionsActivity, then checks the page
 * the viewer loads and its done button. The RunningEngine rule wraps the test, and the intent
 * captured from the about screen is passed unchanged to build the viewer, so its
 * display_privacy_policy extra is what selects the policy page.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen's privacy link and the terms/privacy viewer it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void thePrivacyLinkOpensThePolicyInTheViewer() {
        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        about.findViewById(R.id.pp_view).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false when absent, so a true value here proves the about screen
        // set it.
        assertTrue(next.getBooleanExtra("display_privacy_policy", false));

        TermsAndConditionsActivity viewer = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
        WebView page = (WebView) viewer.findViewById(R.id.t_and_c_text_view);
        // The viewer loads the default policy address string resource, read back from the WebView
        // shadow's last loaded URL.
        assertEquals(app.getString(R.string.config_policyWebAddress_default), shadowOf(page).getLastLoadedUrl());
        viewer.findViewById(R.id.btn_done).performClick();
        // The done button finishes the viewer.
        assertTrue(viewer.isFinishing());
    }
}
