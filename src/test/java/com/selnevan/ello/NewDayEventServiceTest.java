/*
 * Starts NewDayEventService with the new-day analytics intent, then waits for the service to stop
 * itself. It then checks that a "NewDay" event was written to the log under the FlurryAgentStandIn
 * tag.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/** The daily analytics service: the new-day alarm logs the day's event, then the service stops. */
@RunWith(RobolectricTestRunner.class)
public class NewDayEventServiceTest {

    @Test
    public void newDayAlarmLogsTheDailyEventAndStops() throws InterruptedException {
        // onStartCommand is called with flags 0 and start id 1, the way Android delivers the
        // alarm's intent.
        NewDayEventService service = Robolectric.buildService(NewDayEventService.class,
                new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // The service stops itself asynchronously, so the test polls up to 100 times at 50 ms,
        // about 5 s, before asserting.
        for (int i = 0; i < 100 && !shadow.isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadow.isStoppedBySelf());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgentStandIn")) {
            // One log line that starts with "event NewDay" is enough, whatever other entries the
            // tag has.
            logged |= item.msg.startsWith("event NewDay");
        }
        assertTrue(logged);
    }
}
