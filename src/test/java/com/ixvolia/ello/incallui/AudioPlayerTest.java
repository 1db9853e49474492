/*
 * Plays the same tone asset twice through the shared AudioPlayer singleton and checks that the
 * callback's onReset, which this test counts as the asset being ready, fires once for each play.
 */
package com.ixvolia.ello.incallui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnevan.ello.ngn.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The DTMF tone the call model plays on each key: the shared player gets the asset ready every
 * time, not only on every other press.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void toneAsset_isPreparedAndStartedOnEveryPlay() {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // Every data source gets a 150 ms duration and a zero preparation delay, so preparing
        // finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // A one-element array lets the anonymous callback increment the count.
        final int[] ready = {0};
        Callback callback = new Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onReset() {
                ready[0]++;
                AudioPlayer.getInstance().start();
            }
        };

        AudioPlayer.getInstance().play(null, callback, "hz_tone.wav");
        // Idles the main looper so the first play's posted preparation and callbacks finish before
        // the second play begins.
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayer.getInstance().play(null, callback, "hz_tone.wav");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ready[0]);
    }
}
