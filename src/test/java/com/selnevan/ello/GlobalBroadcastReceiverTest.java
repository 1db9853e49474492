/*
 * Sends alarm intents to GlobalBroadcastReceiver and checks which service it starts. Before the
 * engine runs it starts nothing. After that, the registration-retry alarm goes to
 * NgnRegistrationService with the action kept, and the new-day analytics alarm goes to
 * NewDayEventService. tearDown stops the engine singleton so a running engine does not carry into
 * other tests.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selnevan.ello.ngn.NgnRegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarm routing of the app-wide receiver: each alarm goes to the service in charge of it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Services the Application itself started while booting are not under test.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    @Test
    public void alarmsReachTheirServicesOnceTheEngineRuns() {
        GlobalBroadcastReceiver receiver = new GlobalBroadcastReceiver();
        // The engine singleton is not started yet, so the alarm is dropped.
        receiver.onReceive(app, new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY"));
        assertNull(shadowOf(app).getNextStartedService());

        SmartChatEngine.getInstance().start();
        receiver.onReceive(app, new Intent("com.selnevan.ello.ALARM_REGISTRATION_RETRY"));
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(NgnRegistrationService.class.getName(), registration.getComponent().getClassName());
        // The started intent keeps the alarm's action, which is how the registration service can
        // see that this start is a retry.
        assertEquals("com.selnevan.ello.ALARM_REGISTRATION_RETRY", registration.getAction());

        receiver.onReceive(app, new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS"));
        assertEquals(NewDayEventService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
