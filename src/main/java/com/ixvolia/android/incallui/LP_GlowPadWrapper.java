/*
 * Builds a row of buttons from a typed array of drawables, under a handle image, and turns a tap
 * into the AnswerListener call chosen by the tapped drawable's resource id. Changing the target
 * array or the descriptions array rebuilds the row. pause and resume gate every tap, and the text
 * target pauses the pad itself, so resume must be called before the pad reacts again.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The target pad of the Lollipop answer screen: one button per target of the target array
 * (answer, answer with video, decline, reply with a text), in the order the array gives, under
 * the handle. A touched target reports to the AnswerListener; a paused pad ignores touches.
 */
public class LP_GlowPadWrapper extends LinearLayout {

    private AnswerListener answerListener;
    private int targetResourceId;
    private int targetDescriptionsResourceId;
    /**
     * Stored only; no code here reads it.
     */
    private int directionDescriptionsResourceId;
    private boolean paused;
    private final ImageView handle;
    private final LinearLayout targets;

    public LP_GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        handle = new ImageView(context);
        addView(handle);
        targets = new LinearLayout(context);
        targets.setOrientation(HORIZONTAL);
        targets.setGravity(Gravity.CENTER);
        addView(targets);
        // The constructor builds the row twice, first without descriptions and then with them;
        // buildTargets clears the row each time, so no buttons are duplicated.
        setTargetResources(R.array.incoming_call_widget_audio_without_sms_targets);
        setTargetDescriptionsResourceId(R.array.incoming_call_widget_audio_without_sms_target_descriptions);
        setHandleDrawable(R.drawable.ic_incall_audio_handle);
    }

    public void setAnswerListener(AnswerListener listener) {
        answerListener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public int getTargetResourceId() {
        return targetResourceId;
    }

    public void setTargetResources(int resourceId) {
        targetResourceId = resourceId;
        buildTargets();
    }

    public void setTargetDescriptionsResourceId(int resourceId) {
        targetDescriptionsResourceId = resourceId;
        buildTargets();
    }

    public void setDirectionDescriptionsResourceId(int resourceId) {
        directionDescriptionsResourceId = resourceId;
    }

    public void setHandleDrawable(int resourceId) {
        handle.setImageResource(resourceId);
    }

    public void setHandleAnimated(boolean animated) {
        handle.setActivated(animated);
    }

    private void buildTargets() {
        targets.removeAllViews();
        TypedArray drawables = getResources().obtainTypedArray(targetResourceId);
        String[] descriptions = targetDescriptionsResourceId != 0
                ? getResources().getStringArray(targetDescriptionsResourceId) : new String[0];
        for (int i = 0; i < drawables.length(); i++) {
            final int drawableId = drawables.getResourceId(i, 0);
            if (drawableId == 0) {
                // An empty array entry gives no button, but descriptions stay matched by array
                // position: with entries [answer, 0, decline], decline still takes description 2.
                continue;
            }
            ImageButton target = new WordButton(getContext(), null);
            target.setImageResource(drawableId);
            target.setTag(drawableId);
            if (i < descriptions.length) {
                target.setContentDescription(descriptions[i]);
            }
            target.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrigger(drawableId);
                }
            });
            targets.addView(target);
        }
        // The TypedArray is recycled once the ids are read, as Android requires; it must not be
        // used after this.
        drawables.recycle();
    }

    private void onTrigger(int drawableId) {
        if (paused || answerListener == null) {
            return;
        }
        // The target is known by its drawable, so a button whose drawable is none of these four
        // does nothing. Voice answers pass video state 0 and the video target passes 3.
        if (drawableId == R.drawable.ic_lockscreen_answer) {
            answerListener.onAnswer(0, getContext());
        } else if (drawableId == R.drawable.ic_videocam) {
            answerListener.onAnswer(3, getContext());
        } else if (drawableId == R.drawable.ic_lockscreen_decline) {
            answerListener.declineCall();
        } else if (drawableId == R.drawable.ic_lockscreen_text) {
            // Pausing first means further taps are ignored while the text reply is chosen, until
            // resume is called.
            pause();
            answerListener.onText();
        }
    }

    /** What the answer screen does for each target. */
    public interface AnswerListener {
        /** Answers; videoState 0 is a voice answer. */
        void onAnswer(int videoState, Context context);

        void declineCall();

        /** Reply with a text. */
        void onText();
    }
}
