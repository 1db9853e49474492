package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ixvolia.ello.config2.ConfigStore;
import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.SmartChatEngine;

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
        SmartChatEngine.getInstance().getPreferences().putInt("IS_APP_BLACKLISTED", 104);
        SmartChatEngine.getInstance().getPreferences().commit();
    }

    @Test
    public void nextKeepsTheBlacklistAndOpensNoSettings() {
        SafetyNetActivity screen = Robolectric.buildActivity(SafetyNetActivity.class).setup().get();
        screen.findViewById(R.id.btn_blacklist_ok).performClick();

        assertEquals(104, ConfigStore.Activation.AppStatus.getAppBlacklistStatus());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
