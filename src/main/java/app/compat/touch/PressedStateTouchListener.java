/*
 * Rebuilds a view's press, click and long-press handling from raw touch events, and moves a
 * HotspotDrawable's hotspot to follow the finger. onTouch runs a small state machine in the fields
 * tapDeferred, tapPending and longPressed. It schedules four reusable runnables on the view's
 * message queue: a delayed press, a long press, a click and an unpress. The cancel helpers remove
 * queued runnables when the finger leaves the slop area, the gesture is cancelled or the finger
 * lifts. Each runnable is created the first time it is needed and keeps the view it was created
 * with, so one listener serves one view.
 */
package app.compat.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class PressedStateTouchListener implements View.OnTouchListener {
    /**
     * Gets hotspot updates on every press and on every move event.
     */
    HotspotDrawable background;
    PerformClickRunnable performClickRunnable;
    LongPressRunnable longPressRunnable;
    TapDownRunnable tapDownRunnable;
    UnpressRunnable unpressRunnable;

    int touchSlop;
    /**
     * When true, ACTION_DOWN shows the press only after the tap timeout, through TapDownRunnable.
     */
    boolean tapDeferred;
    /**
     * Set once a delayed press was scheduled. ACTION_UP then shows the press itself and keeps it
     * visible for the pressed-state duration.
     */
    boolean tapPending;
    /**
     * Set when the long click was handled, which makes ACTION_UP skip the click.
     */
    boolean longPressed;

    public PressedStateTouchListener() {
        this(null);
    }

    public PressedStateTouchListener(HotspotDrawable d) {
        background = d;
        // resolved lazily from the view's context on the first move event
        touchSlop = -1;
    }

    /**
     * timeSoFar is the time already spent waiting, so the long press still fires one long-press
     * timeout after the finger went down. For example, with a 500 ms long-press timeout and a 100
     * ms tap timeout, the delayed path passes 100 and the runnable runs 400 ms later. A view that
     * is not long-clickable gets nothing scheduled.
     */
    private void postLongPress(View view, int timeSoFar) {
        if (view.isLongClickable()) {
            longPressed = false;
            if (longPressRunnable == null) {
                longPressRunnable = new LongPressRunnable(view);
            }
            view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout() - timeSoFar);
        }
    }

    void setPressedAt(View view, boolean pressed, float x, float y) {
        view.setPressed(pressed);
        background.setHotspot(x, y);
    }

    /**
     * Returns true for a clickable or long-clickable view, so the rest of the gesture keeps
     * arriving. Any other view gets false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        if ((v.isClickable()) || (v.isLongClickable())) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressed = false;
                    if (tapDeferred) {
                        tapPending = true;
                        if (tapDownRunnable == null)
                            tapDownRunnable = new TapDownRunnable(v);
                        // The shared runnable keeps only the latest down point.
                        tapDownRunnable.downX = e.getX();
                        tapDownRunnable.downY = e.getY();
                        v.postDelayed(tapDownRunnable, ViewConfiguration.getTapTimeout());
                    } else {
                        setPressedAt(v, true, x, y);
                        postLongPress(v, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Acts only if this gesture pressed the view or still has a delayed press
                    // pending. A press that was cancelled by moving out of the slop area ends
                    // without a click.
                    if ((tapPending) || (v.isPressed())) {
                        boolean b = false;

                        // A view that is focusable in touch mode and not yet focused takes focus
                        // on this tap. If requestFocus succeeds, the click is skipped, so the
                        // first tap only gives focus.
                        if ((v.isFocusable()) && (v.isFocusableInTouchMode()) && (!v.isFocused())) {
                            b = v.requestFocus();
                        }
                        // A delayed press that never became visible is shown now, so the tap still
                        // gives feedback.
                        if (tapPending)
                            setPressedAt(v, true, x, y);
                        if (!longPressed) {
                            cancelLongPress(v);
                            if (!b) {
                                if (performClickRunnable == null)
                                    performClickRunnable = new PerformClickRunnable(v);
                                // The click is posted to run after this event. If posting fails,
                                // it runs at once.
                                if (!v.post(performClickRunnable)) {
                                    v.performClick();
                                }
                            }
                        }
                        if (unpressRunnable == null)
                            unpressRunnable = new UnpressRunnable(v);

                        // After a delayed press the view stays pressed for the pressed-state
                        // duration. Otherwise it unpresses on the next queue turn, or at once if
                        // posting fails.
                        if (tapPending)
                            v.postDelayed(unpressRunnable, ViewConfiguration.getPressedStateDuration());
                        else if (!v.post(unpressRunnable)) {
                            unpressRunnable.run();
                        }

                        // Drops any queued delayed press, so it cannot press the view after the
                        // finger has lifted.
                        cancelTapDown(v);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    background.setHotspot(x, y);
                    if (touchSlop == -1) {
                        touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    }
                    // Leaving the slop area cancels a pending press. A visible press also loses
                    // its long press and its pressed state.
                    if (!isWithinSlop(v, x, y, touchSlop)) {
                        cancelTapDown(v);
                        if (v.isPressed()) {
                            cancelLongPress(v);
                            v.setPressed(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    cancelTapDown(v);
                    cancelLongPress(v);
                    break;
            }
            return true;
        }
        return false;
    }

    void cancelTapDown(View view) {
        if (tapDownRunnable != null) {
            view.removeCallbacks(tapDownRunnable);
        }
    }

    /**
     * x and y are relative to the view, and the view's box is widened by slop on each side. With a
     * width of 100 and a slop of 8, x from -8 up to, but not including, 108 counts as inside.
     */
    public boolean isWithinSlop(View view, float x, float y, float slop) {
        float nslop = -slop;

        return (x >= nslop) &&
                (y >= nslop) &&
                (x < view.getRight() - view.getLeft() + slop) &&
                (y < view.getBottom() - view.getTop() + slop);
    }

    void cancelLongPress(View view) {
        if (longPressRunnable != null) {
            view.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Runs after the tap timeout to show the delayed press at the stored down point. It also
     * starts the long press for the rest of the timeout.
     */
    final class TapDownRunnable implements Runnable {
        float downX;
        float downY;

        View view;

        TapDownRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            tapPending = true;
            setPressedAt(view, true, downX, downY);
            postLongPress(view, ViewConfiguration.getTapTimeout());
        }
    }

    /**
     * Holds the view only weakly, so a queued click does nothing if the view has been collected.
     */
    private static final class PerformClickRunnable implements Runnable {
        WeakReference<View> viewRef;

        private PerformClickRunnable(View view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            if (viewRef.get() != null)
                viewRef.get().performClick();
        }
    }

    /**
     * Fires only while the view is still pressed and attached to a parent.
     */
    private final class LongPressRunnable implements Runnable {
        View view;

        private LongPressRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            if ((view.isPressed()) && (view.getParent() != null) &&
                    (view.performLongClick()))
                longPressed = true;
        }
    }

    private final class UnpressRunnable implements Runnable {
        View view;

        private UnpressRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setPressed(false);
        }
    }
}
