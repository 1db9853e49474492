package com.ixvolia.custom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a swipe button on the Samsung answer screen. A touch starts the swipe
 * (onStart); lifting the finger after it moved at least the threshold completes it (onRelease,
 * then onComplete); a shorter move only resets; a cancelled gesture reports onCancel. onReset
 * ends every gesture. The listener view is the opposite button, which is kept from taking touches
 * while this swipe runs.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /** Distance, in dp, a finger has to travel for the swipe to count. */
    private static final float SWIPE_THRESHOLD_DP = 80f;

    private final View listenerView;
    private final float threshold;
    private float downX;
    private float downY;

    public SwipeTouchListener(Context context, View listenerView) {
        this.listenerView = listenerView;
        this.threshold = SWIPE_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (listenerView != null) {
                    listenerView.setEnabled(false);
                }
                onStart();
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (Math.sqrt(dx * dx + dy * dy) >= threshold) {
                    onRelease();
                    onComplete();
                }
                finish();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                onCancel();
                finish();
                return true;
            default:
                return true;
        }
    }

    private void finish() {
        if (listenerView != null) {
            listenerView.setEnabled(true);
        }
        onReset();
    }

    public void onStart() {
    }

    public void onRelease() {
    }

    public void onComplete() {
    }

    public void onCancel() {
    }

    public void onReset() {
    }
}
