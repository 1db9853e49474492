/*
 * Checks that three logger facades in Log2 all reach logcat, captured by Robolectric's ShadowLog,
 * in the formatted "D/tag: message" form and only at or above the set level. The level is global
 * state shared with other tests, so it is switched from debug to release around the calls and
 * restored to debug at the end.
 */
package com.ixvolia.ello.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.selnevan.ello.activation.Log2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void loggerNamesWriteToLogcatThroughTheFormatterAndHonourTheLevel() {
        ShadowLog.clear();
        Log2.setLogLevel(Log2.LEVEL_DEBUG);
        Log2.Logger2.debug("SmartChat:Test", "hello");
        Log2.Logger2.verbose("SmartChat:Test", "hidden at debug level");
        Log2.setLogLevel(Log2.LEVEL_RELEASE);
        Log2.AppLogger.info("SmartChat:Test", "hidden at release level");
        Log2.Logger.error("SmartChat:Test", "boom", new IllegalStateException("x"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmartChat:Test");
        // Only two entries pass: verbose falls below the debug level, and info is suppressed once
        // the level is release, while error still passes.
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertTrue(logs.get(0).msg.contains(" D/SmartChat:Test: hello"));
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.contains("E/SmartChat:Test: boom"));
        // The exception's class name is expected inside the same logged message rather than in a
        // separate entry.
        assertTrue(logs.get(1).msg.contains("IllegalStateException"));
        Log2.setLogLevel(Log2.LEVEL_DEBUG);
    }
}
