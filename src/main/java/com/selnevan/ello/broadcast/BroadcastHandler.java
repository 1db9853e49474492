/*
 * Turns the automatic-handout broadcast into at most one handout at a time through a static latch.
 * onReceive claims the latch with trigger, finds the active call, asks HandoverUtil for a number
 * and starts the handout. Any path that stops after claiming the latch releases it again.
 */
package com.selnevan.ello.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.registration.HandoverUtil;

/**
 * Receives com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC, which the call-quality checks send on every
 * poll below the thresholds, and hands the active Wi-Fi call out to cellular once. Further
 * triggers are ignored until HandoverUtil.setHandoverTriggered(false) calls reset.
 */
public class BroadcastHandler extends BroadcastReceiver {
    private static final String TAG = "SmartChat:BroadcastHandler";
    /**
     * Static, so the latch is shared by every receiver instance.
     */
    private static boolean handoutTriggered;

    public static synchronized void reset() {
        handoutTriggered = false;
    }

    /**
     * Atomic test-and-set under the class lock: only one caller wins until reset.
     */
    private static synchronized boolean trigger() {
        if (handoutTriggered) {
            return false;
        }
        handoutTriggered = true;
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action first keeps other intents from claiming the latch.
        if (!"com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC".equals(intent.getAction()) || !trigger()) {
            return;
        }
        long sessionId = AvSession.getActiveSessionId();
        // An id of 0 means no active session, so the lookup is skipped.
        AvSession session = sessionId != 0L ? AvSession.findSessionById(sessionId) : null;
        if (session == null) {
            Log2.Logger2.info(TAG, "Automatic handout: no active call");
            reset();
            return;
        }
        String stnNumber = HandoverUtil.prepareHandoverCall();
        if (stnNumber != null) {
            HandoverUtil.startHandout(GeolocationUtils.extractPhoneNumber(session.getRemotePartyUri()), stnNumber);
        } else {
            Log2.Logger2.info(TAG, "Automatic handout not allowed now");
            reset();
        }
    }
}
