/*
 * Holds one boolean, first taken from AudioManager and then kept current by a receiver that the
 * constructor registers. Listeners hear only real changes. tearDown unregisters that receiver and
 * drops every listener, ending the instance's use.
 */
package com.ixvolia.ello.audio.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks whether a wired headset is plugged in, from the sticky ACTION_HEADSET_PLUG broadcast,
 * and tells its listeners when that changes.
 */
public class WiredHeadsetManager {

    public interface WiredHeadsetListener {
        void onWiredHeadsetConnection(boolean pluggedIn);
    }

    private final Context context;
    private final List<WiredHeadsetListener> listeners = new ArrayList<WiredHeadsetListener>();
    private boolean headsetConnected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing "state" reads as 0, so a broadcast without it counts as unplugged; only 1
            // counts as plugged in.
            boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
            // The sticky broadcast is delivered again at registration, and repeats are possible;
            // this check keeps them from reaching listeners unless the state really changed.
            if (pluggedIn != headsetConnected) {
                headsetConnected = pluggedIn;
                // Iterates over a copy, so a listener may add or remove listeners from inside its
                // callback without a ConcurrentModificationException.
                for (WiredHeadsetListener listener : new ArrayList<WiredHeadsetListener>(listeners)) {
                    listener.onWiredHeadsetConnection(pluggedIn);
                }
            }
        }
    };

    public WiredHeadsetManager(Context context) {
        this.context = context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds the state before the receiver exists; without an audio service the headset is
        // taken as absent.
        headsetConnected = audioManager != null && audioManager.isWiredHeadsetOn();
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    /**
     * Adding the same listener twice keeps one entry, so it is called once per change.
     */
    public void addWiredHeadsetListener(WiredHeadsetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWiredHeadsetListener(WiredHeadsetListener listener) {
        listeners.remove(listener);
    }

    public void tearDown() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so tearDown belongs once per instance.
        context.unregisterReceiver(receiver);
        listeners.clear();
    }
}
