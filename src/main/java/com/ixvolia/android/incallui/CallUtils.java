package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Picks the call the in-call screens show.
 */
public class CallUtils {

    private CallUtils() {
    }

    /**
     * The active call comes first, then (unless skipDisconnected) a disconnected one, then the
     * held call; the call given as ignore is never returned.
     */
    public static Call selectCall(CallList callList, Call ignore, boolean skipDisconnected) {
        Call call = callList.getActiveCall();
        if (call != null && call != ignore) {
            return call;
        }
        if (!skipDisconnected) {
            call = callList.getDisconnectedCall();
            if (call != null && call != ignore) {
                return call;
            }
        }
        call = callList.getBackgroundCall();
        if (call != null && call != ignore) {
            return call;
        }
        return null;
    }
}
