package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class RegistrationRulesTest {

    /** The status the UI shows changes with a broadcast; a cellular call holds the old status. */
    @Test
    public void statusChangesAreBroadcastAndHeldDuringCellularCall() {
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.get());

        CallController.handlePhoneStateChanged(TelephonyManager.EXTRA_STATE_OFFHOOK);
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
        assertEquals(RegistrationStatus.STATUS_NOT_REGISTERED, RegistrationRules.getCurrentRegStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.get());

        CallController.handlePhoneStateChanged(TelephonyManager.EXTRA_STATE_IDLE);
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, broadcasts.get());
    }

    /** Cellular first holds Wi-Fi registration back only under the cellular-preferred control. */
    @Test
    public void strongCellularHoldsWifiBackOnlyUnderTheCellularPreferredControl() {
        ReflectionHelpers.setStaticField(CellularSignalListener.class, "savedSignalStrength", -90);
        assertFalse(RegistrationRules.isCellularFirstNeeded());
        SharedConfig.getEditor().putBoolean("config_CELLULAR_PREFERRED_CONTROL", true).commit();
        assertTrue(RegistrationRules.isCellularFirstNeeded());
    }

    /** The PANI location is the whole 18-byte RFC 3825 LCI in hex (longitude first, as the app sends it). */
    @Test
    public void locationIsEncodedInFull() {
        assertEquals("ADSL;dsl-location=7b103b6b8000003851000000100000000001",
                PhoneUtils.computeRfc3825(40.5, -74.25, 0));
    }
}
