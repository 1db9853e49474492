/*
 * Integer route constants for the in-call audio buttons, each equal to the matching AudioMode
 * value, so a route can be passed wherever an AudioMode is expected. Both name methods return the
 * same text, from AudioMode.name.
 */
package com.ixvolia.android.telecom;

import com.ixvolia.android.services.telephony.common.AudioMode;

/**
 * Audio route constants of the in-call buttons; the values are those of AudioMode.
 */
public final class AudioState {
    public static final int ROUTE_EARPIECE = AudioMode.EARPIECE;
    public static final int ROUTE_BLUETOOTH = AudioMode.BLUETOOTH;
    public static final int ROUTE_WIRED_HEADSET = AudioMode.WIRED_HEADSET;
    public static final int ROUTE_SPEAKER = AudioMode.SPEAKER;
    public static final int ROUTE_WIRED_OR_EARPIECE = AudioMode.WIRED_OR_EARPIECE;

    /**
     * No instances: the class only holds constants and static helpers.
     */
    private AudioState() {
    }

    public static String routeToString(int route) {
        return AudioMode.name(route);
    }

    public static String audioRouteToString(int route) {
        return AudioMode.name(route);
    }
}
