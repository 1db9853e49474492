/*
 * Sends fixed-name analytics events and keeps call-log sync state: each tracking method passes one
 * event name to the shared AnalyticsReporter.events, several names shared by more than one method,
 * and the sync state lives in a private SharedPreferences file.
 */
package com.selnevan.ello.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.ngn.AppContext;

/**
 * Counters of the app's own use (calls, messages, registrations, settings), each logged as an
 * analytics event; the call-log sync state is kept in preferences.
 */
public class Analytics {

    /**
     * Private preferences file holding calls_number and last_sync_time.
     */
    private static final String PREFS = "sc_analytics";

    private static void event(String eventId) {
        // No numeric value is attached; the event name is the only string sent.
        AnalyticsReporter.events.logEvent(null, eventId);
    }

    public static void trackCall() { event("Call"); }
    public static void logCall() { event("Call"); }
    public static void onCallStarted() { event("Call"); }
    public static void onIncomingCall() { event("IncomingCall"); }
    public static void recordWifiCallAttempt() { event("WifiCallAttempt"); }
    public static void recordEcallAttempt() { event("EmergencyCallAttempt"); }
    public static void recordSmsSent() { event("SmsSent"); }
    public static void trackSmsSent() { event("SmsSent"); }
    public static void trackMms() { event("MmsSent"); }
    public static void logMmsSent() { event("MmsSent"); }
    public static void trackVowifiRegistration() { event("VowifiRegistration"); }
    public static void trackVolteRegistration() { event("VolteRegistration"); }
    public static void logWifiCallingEnabled() { event("WifiCallingEnabled"); }
    public static void updateWifiCallingState() { event("WifiCallingState"); }
    public static void updateSmartWifiState() { event("SmartWifiState"); }

    public static void flushEvents() {
        // Ends the session on every logger of the shared reporter, using the application context.
        AnalyticsReporter.events.endSession(AppContext.getContext());
    }

    public static void saveSyncState(int callsNumber, long lastSyncTime) {
        // Both values go through one editor; apply writes them asynchronously.
        prefs().edit().putInt("calls_number", callsNumber).putLong("last_sync_time", lastSyncTime).apply();
    }

    public static long getLastSyncTime() {
        // 0 until saveSyncState has stored a time.
        return prefs().getLong("last_sync_time", 0L);
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
