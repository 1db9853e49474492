/*
 * Drives the daily analytics summary from end to end. A tracker dated today is stored through the
 * provider, the engine is started, and the summary broadcast is handed straight to
 * GlobalBroadcastReceiver. The test then polls the log until a session end appears, and checks for
 * a session start, the tracker's event with its label, and the end.
 */
package com.selnevan.ello.analytics2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.ngn.model.Tracker;
import com.selnevan.ello.provider.ProviderUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class AnalyticsDispatchTaskTest {

    /**
     * Returns true as soon as any message logged under the FlurryAgentStandIn tag contains the
     * given text.
     */
    private static boolean flurryLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgentStandIn")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        // Stops the engine singleton the test started, so the next test begins with a stopped
        // engine.
        SmartChatEngine.getInstance().stop();
    }

    /** The daily alarm posts an active day's trackers to the analytics agent inside one session. */
    @Test
    public void dailySummaryReachesTheAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tracker visits = new Tracker("totals", "session", "visits");
        visits.value1 = 1;
        // One second past the start of today, so the tracker falls inside the active day the
        // summary reports.
        visits.startTm = AnalyticsReporter.getStartOfDay().getTimeInMillis() + 1000;
        visits.endTm = visits.startTm;
        visits.lastUpdateTm = visits.startTm;
        ProviderUtil.insertTracker2(app, visits);

        SmartChatEngine.getInstance().start();
        new GlobalBroadcastReceiver().onReceive(app,
                new Intent("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT"));
        // The dispatch does not finish on the test thread. The loop polls up to 100 times, 50 ms
        // apart (about 5 s), idling the main looper each time so posted work runs, until the
        // session end is logged.
        for (int i = 0; i < 100 && !flurryLogged("session ended"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(flurryLogged("session started"));
        assertTrue(flurryLogged("event totals{") && flurryLogged("label=visits"));
        assertTrue(flurryLogged("session ended"));
    }
}
