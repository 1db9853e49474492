/*
 * Tests registration rules kept in static state: the current status and its local broadcast, the
 * hold an off-hook phone state puts on that status, the cellular-first check under a given signal
 * strength and config flag, registration over LTE data at home and while roaming, and the PANI
 * location string. Static fields such as CellularSignalListener.roaming are set directly, and the
 * roaming test sets that flag back to false at its end.
 */
package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class RegistrationRulesTest {

    /** The status the UI shows changes with a broadcast; a cellular call holds the old status. */
    @Test
    public void statusChangesAreBroadcastAndHeldDuringCellularCall() {
        // An AtomicInteger lets the anonymous receiver count deliveries, since a local it captures
        // must be effectively final.
        final AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.incrementAndGet();
                    }
                }, new IntentFilter("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));

        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        assertEquals(RegistrationStatus.STATUS_NOT_REGISTERED, RegistrationRules.getCurrentRegStatus());
        // LocalBroadcastManager delivers on the main looper, so that looper is idled before
        // counting; the two status changes gave two broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.get());

        // Off-hook means a cellular call is up: the CONNECTING set next is not taken, the status
        // stays NOT_REGISTERED and the count stays at 2.
        CallController.handlePhoneStateChanged(TelephonyManager.EXTRA_STATE_OFFHOOK);
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
        assertEquals(RegistrationStatus.STATUS_NOT_REGISTERED, RegistrationRules.getCurrentRegStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.get());

        // Back to idle, the next change is taken and broadcast again, bringing the count to 3.
        CallController.handlePhoneStateChanged(TelephonyManager.EXTRA_STATE_IDLE);
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, broadcasts.get());
    }

    /** Cellular first holds Wi-Fi registration back only under the cellular-preferred control. */
    @Test
    public void strongCellularHoldsWifiBackOnlyUnderTheCellularPreferredControl() {
        // A saved strength of -90, set by reflection, gives false while the control flag is off
        // and true once it is committed as on.
        ReflectionHelpers.setStaticField(CellularSignalListener.class, "savedSignalStrength", -90);
        assertFalse(RegistrationRules.isCellularFirstNeeded());
        SharedConfig.getEditor().putBoolean("config_CELLULAR_PREFERRED_CONTROL", true).commit();
        assertTrue(RegistrationRules.isCellularFirstNeeded());
    }

    /** Over LTE data, registration is allowed at home, and while roaming only with its roaming setting on. */
    @Test
    public void cellularDataRegistrationWhileRoamingFollowsTheRoamingSetting() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is reported as a connected mobile LTE network, so the rules see
        // cellular data.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", true);
        preferences.putBoolean("VOICE_OVER_DC", true);
        preferences.putBoolean("VOICE_OVER_DC_ROAMING", false);
        preferences.commit();

        // With roaming false the result is true; roaming set with VOICE_OVER_DC_ROAMING false
        // gives false; turning that setting on gives true again.
        assertTrue(RegistrationRules.isAllowedRegisterOverCellularData());
        CellularSignalListener.roaming = true;
        assertFalse(RegistrationRules.isAllowedRegisterOverCellularData());
        preferences.putBoolean("VOICE_OVER_DC_ROAMING", true);
        preferences.commit();
        assertTrue(RegistrationRules.isAllowedRegisterOverCellularData());
        // roaming is a static field, so it is reset to stop it carrying into later tests in the
        // same process.
        CellularSignalListener.roaming = false;
    }

    /** The PANI location is the whole 18-byte RFC 3825 LCI in hex (longitude first, as the app sends it). */
    @Test
    public void locationIsEncodedInFull() {
        // The whole string is compared, so any change in field order or in the rounding of 40.5,
        // -74.25 or altitude 0 fails the test.
        assertEquals("ADSL;dsl-location=7b103b6b8000003851000000100000000001",
                PhoneUtils.computeRfc3825(40.5, -74.25, 0));
    }
}
