/*
 * Checks that the registration status screen follows the registration state. The screen is built
 * while the state is not registered, then the state is switched to registered and the state-change
 * broadcast is sent, and the network status text must match the state each time.
 */
package com.ixvolia.ello.Screens;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration status screen redraws when the registration state changes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatusViewTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theStatusFollowsTheRegistrationBroadcast() {
        // Set before the activity is built, so its first drawing reads the not-registered state.
        RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
        ServiceStatusView screen = Robolectric.buildActivity(ServiceStatusView.class).setup().get();
        TextView network = (TextView) screen.findViewById(R.id.network_status);
        assertEquals(app.getString(R.string.app_not_connected), network.getText().toString());

        RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_REGISTERED);
        // sendBroadcastSync delivers to receivers before it returns, so the text can be checked at
        // once without idling the main looper. The state is changed first because the intent
        // carries no extras.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(
                new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
        assertEquals(app.getString(R.string.app_connected), network.getText().toString());
    }
}
