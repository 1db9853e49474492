/*
 * Holds one event name constant whose value equals its own identifier.
 */
package com.selnevan.ello.analytics.event;

public class DeviceInfoEvent {

    public static final String DUAL_SIM_OUTGOING_CALL_INTENT = "DUAL_SIM_OUTGOING_CALL_INTENT";
}
