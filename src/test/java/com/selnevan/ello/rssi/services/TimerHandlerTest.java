/*
 * Tests the timer handler and its service under Robolectric: the stack-stop alarm is read from the
 * shadow AlarmManager, the service start is taken from the shadow application's started-service
 * list and then built with Robolectric, and a screen-off broadcast is followed to the service
 * start it produces. setUp initialises AppContext with the test application before each test.
 */
package com.selnevan.ello.rssi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.selnevan.ello.ngn.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerHandlerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
    }

    /** The last start request for the timer service; the app starts other services too. */
    private Intent lastTimerServiceStart() {
        // found is overwritten on each match, so the latest start of the timer service wins; null
        // when it was never started.
        Intent found = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (IxvoliaTimerService.class.getName().equals(started.getComponent().getClassName())) {
                found = started;
            }
        }
        return found;
    }

    @Test
    public void timerAlarmIsArmedWithItsBroadcastAndCancelled() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Arming with true and 5000 ms must schedule an alarm whose PendingIntent carries the
        // stack-stop broadcast, allowed while idle and due later than now on the elapsed-realtime
        // clock.
        TimerHandler.getInstance().manageStackStopTimer(true, 5000L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("com.selnevan.ello.ALARM_STACK_STOP", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.allowWhileIdle);
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime());

        // Passing false must leave no alarm scheduled at all.
        TimerHandler.getInstance().manageStackStopTimer(false, 0L);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void startedTimerServiceHandsItsMessengerBackSoIpcTimersReachIt() throws Exception {
        TimerHandler.getInstance().start();
        Intent start = lastTimerServiceStart();
        assertEquals(IxvoliaTimerService.startServiceAction, start.getAction());
        // Building the service with the recorded start intent and delivering startCommand runs its
        // start path as the system would.
        Robolectric.buildService(IxvoliaTimerService.class, start).create().startCommand(0, 1);

        // The reply travels to TimerHandler's own thread.
        boolean reached = false;
        // Polls at most 50 times at 100 ms, about five seconds, because the messenger reply
        // arrives on TimerHandler's own thread; the loop stops at the first true.
        for (int i = 0; i < 50 && !reached; i++) {
            Thread.sleep(100);
            reached = TimerHandler.getInstance().manageIPCHysteresisTimer(true);
        }
        assertTrue(reached);
    }

    @Test
    public void screenOffIsRelayedToTheServiceAsItsScreenState() {
        // The service is created first so that it exists when the screen-off broadcast arrives.
        Robolectric.buildService(IxvoliaTimerService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        Intent relay = lastTimerServiceStart();
        // The relay is a start with no action; the default true makes a missing screen_state extra
        // fail the check.
        assertFalse(relay.getBooleanExtra("screen_state", true));
        assertNull(relay.getAction());
    }
}
