/*
 * Runs DeviceManager and TelephonyInfo against Robolectric telephony that reports two active
 * subscriptions. Each test goes through the DeviceManager singleton to check one of these: the
 * choice of manager class, the mapping of a SIM slot to a subscription id, a call placed on a
 * chosen slot, or SMS sent through that slot's subscription. The last test reads a carrier name
 * per slot from TelephonyInfo.
 */
package com.selnevan.ello.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.i.nougat.Nougat24Tdm;
import com.selnevan.ello.ngn.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;

/**
 * Dual SIM with Robolectric's telephony as the device: two active subscriptions, 11 in slot 0
 * and 12 in slot 1.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppContext is initialized and both subscriptions are registered on the shadow before any
        // test asks DeviceManager for its instance.
        AppContext.initialize(app);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("Carrier A").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Carrier B").buildSubscriptionInfo());
    }

    @Test
    public void twoActiveSubscriptionsPickTheApi24ManagerAndMapSlotsToSubscriptions() {
        DeviceManager manager = DeviceManager.getInstance(app);
        assertTrue(manager instanceof Nougat24Tdm);
        // Slot 1 maps to subscription 12. Slot 2 has no subscription and gives -1.
        assertEquals(12, manager.getStatusForCode(1));
        assertEquals(-1, manager.getStatusForCode(2));
    }

    @Test
    public void callOnAChosenSimCarriesTheSlotAndAnEncodedHash() {
        DeviceManager.getInstance(app).sendMessage(app, "*123#", 1);

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The "#" of the dialled code is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*123%23", call.getDataString());
        // The chosen slot travels as an int extra; the default -1 would show up if it were absent.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
    }

    @Test
    public void smsOnAChosenSimGoesThroughThatSubscription() {
        ArrayList<String> parts = new ArrayList<String>();
        parts.add("hello");
        DeviceManager.getInstance(app).sendMultipartText("5551234", null, parts,
                new ArrayList<PendingIntent>(), new ArrayList<PendingIntent>(), 1);

        // Slot 1 was passed, so the parts are looked for on the SmsManager of subscription 12, the
        // one in slot 1.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(12));
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void simInfoIsReadPerSlot() {
        // A fresh process: the singleton keeps the telephony services of the app that made it.
        TelephonyInfo.instance = null;
        // The subscriber id is set before the new TelephonyInfo instance is built from the app.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        // Slot 1 holds the subscription named "Carrier B" in setUp.
        assertEquals("Carrier B", TelephonyInfo.getInstance(app).getSimOperatorName(1));
    }
}
