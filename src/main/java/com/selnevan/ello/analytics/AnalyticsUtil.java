/*
 * Every event method funnels into report, which flattens the event name and values into strings,
 * logs them at debug, sends them to AnalyticsReporter.events and returns a running number. Only
 * onRegistrationEvent and onCallStarted hand that number back to their callers; the rest drop it.
 * The shared counter is the only state, guarded by report being static synchronized.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.model.RegistrationResult;

/**
 * The app's analytics events. Each is logged through AnalyticsReporter's event loggers with its
 * name first and its values after.
 */
public class AnalyticsUtil extends CallEvent {

    private static final String TAG = "SmartChat:AnalyticsUtil";

    /**
     * Running count of reported events in this process; starts at 0 and changes only inside
     * report.
     */
    private static long lastEventId = 0L;

    /**
     * Synchronized on the class, so concurrent events get distinct, increasing numbers. Example:
     * report("CallHold", 42L, true) sends ["CallHold", "42", "true"] and returns the counter plus
     * one.
     */
    private static synchronized long report(String eventId, Object... values) {
        String[] strings = new String[values.length + 1];
        strings[0] = eventId;
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns null into "null" and an enum into its toString, so every slot
            // is non-null.
            strings[i + 1] = String.valueOf(values[i]);
        }
        Log2.debug(TAG, "event " + java.util.Arrays.toString(strings));
        AnalyticsReporter.events.logEvent(null, strings);
        // Pre-increment: the first event in a process returns 1.
        return ++lastEventId;
    }

    /**
     * The failure type is sent through its toString.
     */
    public static void sendDeviceInfo(FailureInfo.FailureType failureType, String details) {
        report("DeviceInfo", failureType, details);
    }

    public static void logDeviceInfoEvent(String event, String details) {
        report("DeviceInfo", event, details);
    }

    /**
     * Only the model's handout state is sent.
     */
    public static void logHandoverEvent(HandoverModel model) {
        report("Handover", model.handoutState);
    }

    public static void onWifiCallEnd(long callId) throws ConnectionException {
        report("WifiCallEnd", callId);
    }

    public static long onRegistrationEvent(RegistrationModel.RegistrationStatus status, boolean roaming,
            int cellularRssi, int networkType) {
        // Returns report's running number, e.g. 1 when this is the first event reported.
        return report("Registration", status, roaming, cellularRssi, networkType);
    }

    public static void onRegistrationFailed(RegistrationModel.RegistrationStatus status, boolean roaming,
            int cellularRssi, int networkType, String reason) throws ServiceException {
        report("RegistrationFailed", status, roaming, cellularRssi, networkType, reason);
    }

    public static void onDeRegistration(long lastRegTime, RegistrationResult result, int rssi, String reason) {
        report("DeRegistration", lastRegTime, result, rssi, reason);
    }

    public static void onActivationCompleted() {
        report("ActivationCompleted");
    }

    public static void onNetworkDisconnected(int rssi) {
        report("NetworkDisconnected", rssi);
    }

    public static void reportNativeClientUnavailable() {
        report("NativeClientUnavailable");
    }

    public static void uploadWifiUsage() {
        report("WifiUsage");
    }

    public static void uploadMobileDataUsage() {
        report("MobileDataUsage");
    }

    public static void countCellularMmsReceived(CallDirection direction) {
        report("CellularMms", direction);
    }

    public static void countMmsReceived(CallDirection direction, int networkType) {
        report("WifiMms", direction, networkType);
    }

    public static void countSmsSent(CallDirection direction, int networkType) {
        report("WifiSms", direction, networkType);
    }

    public static void sendEvent(CallDirection direction, int networkType) {
        report("Message", direction, networkType);
    }

    public static long onCallStarted(CallLogType type, boolean roaming, int networkType, int rssi) {
        // Returns report's running number for this call-start event.
        return report("CallStarted", type, roaming, networkType, rssi);
    }

    public static void onCallEnd2(long callId, String reason, int packetLoss, int jitter, CallDirection direction,
            int networkType) throws ConnectionException {
        report("CallEnd", callId, reason, packetLoss, jitter, direction, networkType);
    }

    /**
     * The number is sent as given, as one of the event's string values.
     */
    public static void onCallFailed(String number, int subId, CallLogType type) {
        report("CallFailed", number, subId, type);
    }

    public static void onCallHoldStatus(long callId, boolean held) throws ConnectionException {
        report("CallHold", callId, held);
    }

    public static void logConfCallEvent(CallLogType type, long callId, long sessionTime, String confId,
            String callerName, boolean roaming, int networkType, int rssi) {
        report("ConfCall", type, callId, sessionTime, confId, callerName, roaming, networkType, rssi);
    }

    public static void logConferenceCall(String reason, String removedNumber, int removedCount, int totalCount,
            int status) throws ConnectionException {
        report("ConfCallChange", reason, removedNumber, removedCount, totalCount, status);
    }

    public static void onConfCallEnd(String reason, String callId, int packetLoss, int jitter, int networkType)
            throws ConnectionException {
        report("ConfCallEnd", reason, callId, packetLoss, jitter, networkType);
    }

    public static void onStartUp(int networkType) {
        report("StartUp", networkType);
    }

    public static void setConnectionInfo(int networkType) {
        report("ConnectionInfo", networkType);
    }

    public static void setConnectionType(int networkType) {
        report("ConnectionType", networkType);
    }

    public static void onTerminateApp(String restart, ErrorReport.ErrorCode errorCode) {
        // restart and errorCode are sent as strings; a null errorCode becomes "null".
        report("TerminateApp", restart, errorCode);
    }

    public static void onNewDay() {
        report("NewDay");
    }
}
