package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period until stopped (the call duration display).
 */
public class RepeatingTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private long periodMs;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, periodMs);
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every periodMs; a running timer restarts. */
    public void start(long periodMs) {
        stop();
        this.periodMs = periodMs;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
