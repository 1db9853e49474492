package com.ixvolia.android.incallui;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app interface of the in-call UI: its logging, display strings and the carrier facts it asks
 * for. The app registers its own subclass with setAppInterface; until then a plain one logs to
 * logcat and answers with the defaults below.
 */
public class InCallLogger {

    private static InCallLogger appInterface;

    protected InCallLogger() {
    }

    public static synchronized InCallLogger getInstance() {
        if (appInterface == null) {
            appInterface = new InCallLogger();
        }
        return appInterface;
    }

    public static InCallLogger getLogger() {
        return getInstance();
    }

    public static synchronized void setAppInterface(InCallLogger inCallLogger) {
        appInterface = inCallLogger;
    }

    // Logging

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public void logWarn(String tag, String message) {
        Log.w(tag, message);
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public void d(String tag, String message) {
        logDebug(tag, message);
    }

    public void log(String tag, String message) {
        logDebug(tag, message);
    }

    public void info(String tag, String message) {
        logInfo(tag, message);
    }

    public void i(String tag, String message) {
        logInfo(tag, message);
    }

    public void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public void warn(String tag, String message) {
        logWarn(tag, message);
    }

    public void warning(String tag, String message) {
        logWarn(tag, message);
    }

    public void w(String tag, String message) {
        logWarn(tag, message);
    }

    public void error(String tag, String message) {
        logError(tag, message);
    }

    public void e(String tag, String message) {
        logError(tag, message);
    }

    // Facts the app supplies

    /** Display text for a code (101 dialing ... 110 on hold); the default has none. */
    public String getDisplayString(int code, Context context) {
        return getDefaultString(code, context);
    }

    protected String getDefaultString(int code, Context context) {
        return "";
    }

    public String getCarrierStringForInCallUI(int code, Context context) {
        return getDisplayString(code, context);
    }

    /** Conference size limit; 5 callers fit the conference manager. */
    public int getMaxConferenceUsers() {
        return 5;
    }

    public int getConferenceUserCount() {
        return getMaxConferenceUsers();
    }

    public int getConferenceUsers() {
        return getMaxConferenceUsers();
    }

    public String getPackageName() {
        return "";
    }

    public String getSimOperatorName() {
        return "";
    }

    public boolean isDualSim() {
        return false;
    }

    public boolean isVideoCallEnabled() {
        return false;
    }

    public boolean isVideoEnabled() {
        return isVideoCallEnabled();
    }

    /** 1 when a handover is possible, -1 when it is not allowed, 0 when unknown. */
    public int getHandoverState() {
        return 0;
    }

    public boolean isHandoutAllowed(Context context) {
        return true;
    }

    public int getActiveSlotId() {
        return 0;
    }

    public void showReminderToMoveMessagingAppIcons(Context context) {
    }

    /** The replies offered to decline a ringing call with a text; the app supplies them. */
    public List<String> getCannedResponses() {
        return new ArrayList<String>();
    }
}
