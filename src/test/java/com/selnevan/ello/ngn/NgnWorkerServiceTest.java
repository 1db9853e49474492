/*
 * Feeds intents to NgnWorkerService one at a time through a ServiceController and waits for each
 * one to finish. The work helper numbers each start and polls until the service reports
 * stopSelfResult with that number. One test follows how the unread-notification refresh keeps the
 * clear count in AppLibBridge as the notification setting goes off and on. The other starts engine
 * phase 2 and sends a settings-change broadcast through to the worker.
 */
package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.AppLibBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

/** The worker service: unread notification refresh, engine phase 2 and settings changes, one intent at a time. */
@RunWith(RobolectricTestRunner.class)
public class NgnWorkerServiceTest {
    /**
     * The service is created once per test instance; startId counts its starts so each start can
     * be matched to its stopSelfResult.
     */
    private final ServiceController<NgnWorkerService> worker = Robolectric.buildService(NgnWorkerService.class).create();
    private int startId;

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    /** Starts the worker with the intent and waits until it finished that start. */
    private void work(Intent intent) throws InterruptedException {
        // The id is incremented before use, so the first start is 1 and no id repeats within a
        // test.
        worker.withIntent(intent).startCommand(0, ++startId);
        // Polls up to 100 times at 50 ms. The assertion after the loop fails if the worker has not
        // stopped for this start by then.
        for (int i = 0; i < 100 && shadowOf(worker.get()).getStopSelfResultId() != startId; i++) {
            Thread.sleep(50);
        }
        assertEquals(startId, shadowOf(worker.get()).getStopSelfResultId());
    }

    @Test
    public void unreadRefreshKeepsTheClearCountOfSuppressedNotifications() throws InterruptedException {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        engine.start();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        ContentValues unread = new ContentValues();
        unread.put("message_id", 1);
        unread.put("read", 0);
        // One unread SMS row, so the unread total the refresh sees is 1.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderUris.SmsUris.CONTENT_URI, unread);
        Intent update = new Intent("com.selnevan.ello.ACTION_UPDATE_NOTIFICATION").putExtra("messageReceived", true);

        // Notifications off in the settings: the unread total is stored as the clear count.
        engine.getSettings().putBooleanFlag("NOTIFICATION_SETTING_STATE", false, true);
        // The clear count starts at 0; with notifications off, the first refresh raises it to the
        // unread total of 1.
        AppLibBridge.appInterface.setClearCount(0);
        work(update);
        assertEquals(1, AppLibBridge.appInterface.getClearCount());

        // Notifications on again: the total reached the clear count, so it shows and the count resets.
        engine.getSettings().putBooleanFlag("NOTIFICATION_SETTING_STATE", true, true);
        work(update);
        assertEquals(0, AppLibBridge.appInterface.getClearCount());
    }

    @Test
    public void phase2IntentStartsPhase2AndSettingsChangesReachTheWorker() throws InterruptedException {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        engine.start();
        work(new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT"));
        assertTrue(engine.isPhase2Started());

        Application app = RuntimeEnvironment.getApplication();
        // Earlier started services are cleared, so the next started service is the one the
        // receiver sends for the settings change.
        shadowOf(app).clearStartedServices();
        new GlobalBroadcastReceiver().onReceive(app, new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE"));
        Intent settingsChange = shadowOf(app).getNextStartedService();
        assertEquals(NgnWorkerService.class.getName(), settingsChange.getComponent().getClassName());
        // The captured intent is run through the worker, and work asserts that the worker finishes
        // that start.
        work(settingsChange);
    }
}
