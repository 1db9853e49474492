/*
 * Checks DraftMessageResultReceiver's relay from send to the screen's callback. Because the
 * receiver posts to a main-looper Handler, each send is followed by idleMainLooper before delivery
 * is checked.
 */
package com.ixvolia.ello.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The drafts service's reply channel: results reach the callback that the screen set. */
@RunWith(RobolectricTestRunner.class)
public class DraftMessageResultReceiverTest {

    @Test
    public void resultSentToTheReceiverReachesTheScreenCallback() {
        DraftMessageResultReceiver receiver = new DraftMessageResultReceiver(new Handler(Looper.getMainLooper()));
        final List<Bundle> received = new ArrayList<>();
        // A one-element array, so the anonymous callback can store the code it receives.
        final int[] codes = new int[1];

        receiver.send(2, new Bundle()); // no callback yet: dropped
        ShadowLooper.idleMainLooper();
        // Nothing is recorded, and setting the callback later does not replay that earlier send.
        assertEquals(0, received.size());

        receiver.setCallback(new DraftMessageResultReceiver.ResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                codes[0] = resultCode;
                received.add(resultData);
            }
        });
        Bundle draft = new Bundle();
        draft.putString("body", "see you at 8");
        receiver.send(2, draft);
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertEquals(2, codes[0]);
        // assertSame shows the very Bundle object passed to send reaches the callback, not a copy.
        assertSame(draft, received.get(0));
    }
}
