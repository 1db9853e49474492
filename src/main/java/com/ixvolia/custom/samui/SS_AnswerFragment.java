/*
 * Shows the incoming-call controls: two swipeable image buttons that answer or reject through the
 * presenter, plus a sliding drawer of reply messages for rejecting with a text. onCreateView gives
 * each button its own swipe listener. Each listener's onStart disables the opposite button and
 * rings the touched one with an animated circle, and its onReset undoes that. showMessages fills
 * the drawer list and stores the messages, and onResume opens the drawer only while they are
 * stored. hideMessageDrawer clears them after an answer, a reject or a hide.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.SlidingDrawer;
import com.ixvolia.custom.SwipeTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for incoming calls
 */
public class SS_AnswerFragment extends AnswerFragment {

    private ImageView answerBtn;
    private View rootView;
    private ImageView answerArrows;
    private ImageView declineBtn;
    private ImageView declineArrows;
    private ListView messageListView;
    private ArrayAdapter<String> messageAdapter = null;
    /**
     * Copy of the list given to showMessages and also the adapter's backing list. A non-null value
     * means the drawer should open on resume, and hideMessageDrawer sets it back to null.
     */
    private ArrayList<String> messages;
    private SlidingDrawer slidingDrawer;
    /**
     * Both circles are looked up from the activity when a swipe starts, not in onCreateView, so
     * each stays null until its button's first swipe.
     */
    private ImageView answerBtnOuterCircle;
    private ImageView declineBtnOuterCircle;

    /**
     * Runs before the drawer header rejects. With no incoming call in CallList it pushes state 4
     * to CallList and logs an error; with a call present it does nothing.
     */
    private void rejectIfNoCall() {
        final Call call = CallList.getInstance().getIncomingCall();
        if (call == null) {
            CallList.getInstance().updateCallState(4);
        }

        if (call == null) {
            InCallLogger.getInstance().error("InCallUI:SS_AnswerFragment", "sendCustomMessage() " +
                "can't find incoming Call object");
        }
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.ss_answer_fragment;
    }

    private class DeclineTouchListener extends SwipeTouchListener {
        public DeclineTouchListener(Context context, View listenerView) {
            super(context, listenerView);
        }

        @Override
        public void onStart() {
            // Disabling the answer button and hiding its arrows keeps both buttons from being
            // swiped at once.
            answerBtn.setEnabled(false);
            answerArrows.setVisibility(View.INVISIBLE);
            declineBtnOuterCircle = (ImageView) getActivity().findViewById(
                    R.id.declineBtnOuterCircle);
            // The circle is placed over the decline button before it is shown, so the scale
            // animation starts already centred on the button.
            alignViewOver(declineBtnOuterCircle, declineBtn);
            declineBtnOuterCircle.setVisibility(View.VISIBLE);
            Animation scale = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            declineBtnOuterCircle.startAnimation(scale);
        }

        @Override
        public void onRelease() {
            // The drawer is hidden first, so its messages are cleared before the presenter rejects
            // the call.
            hideMessageDrawer();
            getPresenter().reject();
        }

        /**
         * A cancelled swipe leaves the call ringing; onReset restores the buttons.
         */
        @Override
        public void onCancel() {
        }
        
        @Override
        public void onReset() {
            // declineBtnOuterCircle is only assigned in onStart, so this expects a decline swipe
            // to have started.
            answerBtn.setEnabled(true);
            answerArrows.setVisibility(View.VISIBLE);
            declineBtnOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    private class AnswerTouchListener extends SwipeTouchListener {
        public AnswerTouchListener(Context context, View listenerView) {
            super(context, listenerView);
        }

        @Override
        public void onStart() {
            declineBtn.setEnabled(false);
            declineArrows.setVisibility(View.INVISIBLE);
            answerBtnOuterCircle = (ImageView) getActivity().findViewById(
                    R.id.answerBtnOuterCircle);
            alignViewOver(answerBtnOuterCircle, answerBtn);
            answerBtnOuterCircle.setVisibility(View.VISIBLE);
            Animation scale = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ss_scale_answer_touch_ring);
            answerBtnOuterCircle.startAnimation(scale);
        }

        @Override
        public void onComplete() {
            // Same order as the decline path: the drawer is cleared, then the presenter answers
            // with 0 and the activity.
            hideMessageDrawer();
            getPresenter().answerCall(0, getActivity());
        }

        /**
         * A cancelled swipe leaves the call ringing; onReset restores the buttons.
         */
        @Override
        public void onCancel() {
        }
        
        @Override
        public void onReset() {
            declineBtn.setEnabled(true);
            declineArrows.setVisibility(View.VISIBLE);
            answerBtnOuterCircle.setVisibility(View.INVISIBLE);
        }
    }

    private class MessageListAdapter extends ArrayAdapter<String> {
        public MessageListAdapter(Context context, int resource, int textViewResourceId,
                List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.ss_decline_with_message_drawer_list_item, parent, false);
            }
            TextView text = (TextView) view.findViewById(R.id.message_text);
            text.setText(getItem(position));
            ImageView button = (ImageView) view.findViewById(R.id.message_icon);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getPresenter().rejectWithMessage(messages.get(position));
                    hideMessageDrawer();
                }
            });
            return view;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "Creating view for answer fragment : " + this);
        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "Created from activity : " + getActivity());
        answerBtn = (ImageView) rootView.findViewById(R.id.answerBtn);
        answerArrows = (ImageView) rootView.findViewById(R.id.answerArrows);
        declineBtn = (ImageView) rootView.findViewById(R.id.delineBtn);
        declineArrows = (ImageView) rootView.findViewById(R.id.declineArrows);
        // Each listener is handed the opposite button as its view argument: the answer listener
        // gets declineBtn, and the decline listener gets answerBtn.
        answerBtn.setOnTouchListener(new AnswerTouchListener(getActivity(), declineBtn));
        declineBtn.setOnTouchListener(new DeclineTouchListener(getActivity(), answerBtn));
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer belongs to the activity layout, not this fragment's view, so it is looked up
        // from the activity on every resume.
        slidingDrawer = (SlidingDrawer) getActivity().findViewById(R.id.slidingDrawer);

        // Messages stored by an earlier showMessages call make the drawer visible again, and
        // toggle flips its open state.
        if (messages != null) {
            slidingDrawer.setVisibility(View.VISIBLE);
            slidingDrawer.toggle();
        }
        messageListView = (ListView) slidingDrawer.findViewById(R.id.slidingDrawer_content);
    }

    private void hideMessageDrawer() {
        if (slidingDrawer != null) {
            slidingDrawer.setVisibility(View.GONE);
        }
        // Clearing the list stops the next onResume from reopening the drawer.
        messages = null;
    }

    @Override
    public void onReady() {
    }


    @Override
    public void setAnswerVisible(boolean visible) {
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);

        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "Show answer UI : "+visible);
        // Hiding the answer UI also hides and clears the reply drawer.
        if (!visible) hideMessageDrawer();
    }

    @Override
    public AnswerPresenter.AnswerView getAnswerView() {
        return this;
    }

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public void showMessages(List<String> messageList) {

        // The list is found through the activity because the drawer lives outside this fragment's
        // view.
        messageListView = (ListView) getActivity().findViewById(R.id.slidingDrawer_content);
        View headerView = getActivity().getLayoutInflater().inflate(
                R.layout.ss_decline_with_message_drawer_list_header, messageListView, false);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectIfNoCall();
                // The header row rejects with a null message instead of one of the listed replies.
                getPresenter().rejectWithMessage((String) null);
            }
        });

        InCallLogger.getInstance()
            .debug("InCallUI:SS_AnswerFragment", "mDeclineWithMesgListView : " + messageListView.getHeaderViewsCount());
        // ListView keeps its headers across setAdapter, so this check stops repeated showMessages
        // calls from stacking headers.
        if (messageListView.getHeaderViewsCount() == 0) {
            messageListView.addHeaderView(headerView);
        }
        // A copy is taken so later changes to the caller's list do not change the rows or the
        // message a click sends.
        messages = new ArrayList<String>(messageList);
        messageAdapter = new MessageListAdapter(getActivity(), R.layout.ss_decline_with_message_drawer_list_item,
                R.id.message_text, messages);
        messageListView.setAdapter(messageAdapter);
 
        messageListView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back toggles the drawer, and returning false lets the key event go on to other
                // handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && slidingDrawer != null) {
                    slidingDrawer.toggle();
                }
                return false;
            }
        });
    }

    /**
     * Sets toMove's FrameLayout margins to the offset between the two views' on-screen centres,
     * with top-left gravity. For example, a stayer at (100,500) that is 80 by 80 has its centre at
     * (140,540). A 120 by 120 toMove at (0,0) has its centre at (60,60). The offset is (80,480),
     * so leftMargin becomes 80 and topMargin 480.
     */
    private void alignViewOver(View toMove, View stayerView) {
        // get stayerView absolute position
        int[] xy = new int[2];
        stayerView.getLocationOnScreen(xy);
        // getWidth() / 2 is integer division, so odd sizes round down: a width of 81 adds 40.
        float stayerCenterX = xy[0] + stayerView.getWidth() / 2;
        float stayerCenterY = xy[1] + stayerView.getHeight() / 2;

        // get toMove center position
        int[] xy2 = new int[2];
        toMove.getLocationOnScreen(xy2);
        float toMoveCenterX = xy2[0] + toMove.getWidth() / 2;
        float toMoveCenterY = xy2[1] + toMove.getHeight() / 2;

        // calculate distance between their centers
        float xTranslation = stayerCenterX - toMoveCenterX;
        float yTranslation = stayerCenterY - toMoveCenterY;

        // sanity check
        if (Math.abs(xTranslation) > 1f && Math.abs(yTranslation) > 1f) {
            FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpa.gravity = Gravity.TOP | Gravity.LEFT;
            lpa.leftMargin = (int) xTranslation;
            lpa.topMargin = (int) yTranslation;
            // A negative right margin of half the view's width lets it reach past the parent's
            // right edge by that much.
            lpa.rightMargin = (toMove.getWidth() / 2) * -1;
            toMove.setLayoutParams(lpa);
        }
    }
}
