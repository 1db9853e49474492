/*
 * Turns Wi-Fi calling on in the sc_configuration preferences, starts NativeService, and listens on
 * the CellularSignalListener singleton. Service-state changes are then driven through the shadow
 * TelephonyManager. An out-of-service change must reach the listener and be sent out as a
 * CELLULAR_SERVICE_STATUS broadcast. After the setting is turned off, an in-service change must
 * reach no one.
 */
package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.selnevan.ello.NativeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The engine service starts the cellular monitor while Wi-Fi calling is on; the setting turns it off. */
@RunWith(RobolectricTestRunner.class)
public class CellularSignalListenerTest {

    /**
     * Builds a ServiceState with only its state set.
     */
    private static ServiceState state(int value) {
        ServiceState state = new ServiceState();
        state.setState(value);
        return state;
    }

    @Test
    public void serviceStateReachesListenersAndScreensWhileWifiCallingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests and exempts the app from battery
        // optimisation, as on a fully set-up phone.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SharedPreferences settings = app.getSharedPreferences("sc_configuration", Context.MODE_PRIVATE);
        settings.edit().putBoolean("WIFI_CALLING_SETTINGS_PREFS", true).commit();
        // onStartCommand runs with flags 0 and start id 1.
        Robolectric.buildService(NativeService.class).create().startCommand(0, 1);

        final List<Boolean> heard = new ArrayList<>();
        CellularSignalListener.getInstance().addCellularStateListener(new CellularSignalListener.CellularServiceListener() {
            @Override
            public void onServiceAvailabilityChanged(boolean available) {
                heard.add(available);
            }
        });
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setServiceState(state(ServiceState.STATE_OUT_OF_SERVICE));
        // Service-state callbacks run on the main looper, so idling delivers the change before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertFalse(heard.get(0));
        boolean broadcast = false;
        // The last matching broadcast decides; the missing-extra default of true is negated, so an
        // absent extra counts as a failed check.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("CELLULAR_SERVICE_STATUS".equals(sent.getAction())) {
                broadcast = !sent.getBooleanExtra("isCellularServiceAvailable", true);
            }
        }
        assertTrue(broadcast);

        // the user turns Wi-Fi calling off: the monitor stops listening
        settings.edit().putBoolean("WIFI_CALLING_SETTINGS_PREFS", false).commit();
        // Only the preference changed, with no call into the service, so the monitor has to notice
        // the setting by itself.
        shadowOf(telephony).setServiceState(state(ServiceState.STATE_IN_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        // Still a single entry, and the static serviceAvailable is still false: the in-service
        // change reached neither the listener nor the shared state.
        assertEquals(1, heard.size());
        assertFalse(CellularSignalListener.serviceAvailable);
    }
}
