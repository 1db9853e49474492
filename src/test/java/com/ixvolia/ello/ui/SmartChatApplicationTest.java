/*
 * Checks what the application sets up when it starts and how its app-lifetime receiver filters
 * engine alarms by sender. anotherApp installs a second package in the shadow package manager and
 * returns a context for it, so a test can send broadcasts from outside the app; it is public
 * static so other tests can use it.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.registration.AppLibBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartChatApplicationTest {

    /** Another app installed on the phone, as a context to send and receive broadcasts with. */
    public static Context anotherApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The package must be installed in the shadow package manager before createPackageContext
        // can resolve it.
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    @Test
    public void bootstrapRegistersTheAppInterfaceAndTheLifetimeReceiver() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmartChatApplication);
        assertSame(SmartChatAppInterface.getInstance(), AppLibBridge.appInterface);

        // The app-lifetime receiver takes the engine's alarms even while start-up is held back.
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER"));
        // Exactly one receiver is registered for the call-route expiry alarm, and it must be a
        // GlobalBroadcastReceiver.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof GlobalBroadcastReceiver);
    }

    /** An engine alarm is taken from the app itself, and not from another installed app. */
    @Test
    public void theLifetimeReceiverTakesTheAppsAlarmsOnlyFromTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is started for this test and stopped in finally so later tests begin with it
        // stopped.
        SmartChatEngine.getInstance().start();
        try {
            // Earlier service starts are cleared so the next read shows only what the broadcasts
            // cause.
            shadowOf(app).clearStartedServices();
            anotherApp().sendBroadcast(new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY"));
            shadowOf(Looper.getMainLooper()).idle();
            // The alarm from the other package must start no service; the same action sent by the
            // app must start NgnRegistrationService.
            assertNull(shadowOf(app).getNextStartedService());

            // The same action sent from the app itself is expected to be accepted.
            app.sendBroadcast(new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NgnRegistrationService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            SmartChatEngine.getInstance().stop();
        }
    }
}
