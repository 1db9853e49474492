package com.selnevan.ello.analytics;

/**
 * The kinds and directions of the calls and messages the analytics count. AnalyticsUtil extends
 * it, so AnalyticsUtil.CallLogType and AnalyticsUtil.CallDirection name the same types.
 */
public class CallEvent {

    public enum CallLogType {
        MO, MT, USSD, THREE_WC
    }

    public enum CallDirection {
        MO, MT
    }
}
