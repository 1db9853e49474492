package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launchers' gates, in the order the code checks them, from a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    private String nextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void messagingLauncherSendsAnUnactivatedUserToActivation() {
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
        SmartChatEngine.getInstance().getPreferences().storeBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", true, true);
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(DeactivatedActivity.class.getName(), nextScreen());
    }

    @Test
    public void anActivatedUserWithoutPermissionsGetsThePermissionScreen() {
        SmartChatEngine.getInstance().getPreferences().storeString("ACTIVATION_IMSI", "001010123456789", true);
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(AppPermissionsDozeModeRequestScreen.class.getName(), nextScreen());
    }
}
