package com.selnevan.ello.analytics;

import android.content.Context;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics2.AnalyticsDispatchTask;
import com.selnevan.ello.analytics2.EventLogger;
import com.selnevan.ello.analytics2.FlurryEventLogger;
import com.selnevan.ello.ngn.AppContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Hands analytics events to the event loggers added to it, and gives the day bounds that the
 * daily trackers are counted between.
 */
public class AnalyticsReporter {

    private static final String TAG = "SmartChat:AnalyticsReporter";

    /** The reporter that AnalyticsUtil logs its events through; initialize adds its logger. */
    static final AnalyticsReporter events = new AnalyticsReporter();

    private final List<EventLogger> eventLoggers = new ArrayList<EventLogger>();

    public void addEventLogger(EventLogger eventLogger) {
        eventLoggers.add(eventLogger);
    }

    public void startSession(Context context, boolean isBackground) {
        for (EventLogger eventLogger : eventLoggers) {
            eventLogger.startSession(context, isBackground);
        }
    }

    public void endSession(Context context) {
        for (EventLogger eventLogger : eventLoggers) {
            eventLogger.endSession(context);
        }
    }

    public void logEvent(Long val1, String... strings) {
        for (EventLogger eventLogger : eventLoggers) {
            eventLogger.logEvent(val1, strings);
        }
    }

    /** Sets up the event logger with the application's analytics key. */
    public static void initialize(Context context) {
        Log2.debug(TAG, "initialize");
        if (events.eventLoggers.isEmpty()) {
            events.addEventLogger(new FlurryEventLogger(AppContext.getAnalyticsApiKey()));
        }
    }

    /** Starts the daily dispatch of the trackers. */
    public static void submitSummary() {
        Log2.debug(TAG, "submitSummary");
        new AnalyticsDispatchTask().execute();
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getTodayMidnight() {
        return getStartOfDay();
    }

    public static Calendar getStartOfDay() {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar getEndOfDay() {
        Calendar calendar = getStartOfDay();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }
}
