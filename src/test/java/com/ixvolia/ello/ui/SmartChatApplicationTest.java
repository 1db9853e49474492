package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.registration.AppLibBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartChatApplicationTest {

    @Test
    public void bootstrapRegistersTheAppInterfaceAndTheLifetimeReceiver() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmartChatApplication);
        assertSame(SmartChatAppInterface.getInstance(), AppLibBridge.appInterface);

        // The app-lifetime receiver takes the engine's alarms even while start-up is held back.
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER"));
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof GlobalBroadcastReceiver);
    }
}
