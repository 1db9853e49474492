/*
 * Decides when the answer screen shows and passes the user's choice for the ringing call to
 * CallMuteManager. It listens to InCallPresenter only while a view is bound: bindView registers,
 * each state change shows or hides the screen, and onViewDetached unregisters. The answer, decline
 * and text-reply actions each fetch the current incoming call from CallList and do nothing when
 * there is none.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.lollipopui.LP_AnswerFragment;

import java.util.List;

/**
 * Logic of the answer screen: shows it while a call rings, and answers, declines or declines
 * with a text reply through CallMuteManager.
 */
public class AnswerPresenter extends SpamMessagesAdapter<AnswerPresenter.AnswerView>
        implements InCallPresenter.InCallStateListener {

    private static final String TAG = "InCallUI:AnswerPresenter";

    @Override
    public void bindView(AnswerView view) {
        super.bindView(view);
        InCallPresenter.getInstance().addInCallStateListener(this);
        view.onReady();
        CallList callList = CallList.getInstance();
        // A call that was already ringing when the view was bound is shown now, rather than
        // waiting for the next state change.
        if (callList.getIncomingCall() != null) {
            showAnswerUi(callList.getIncomingCall());
        }
    }

    @Override
    public void onViewDetached(AnswerView view) {
        super.onViewDetached(view);
        InCallPresenter.getInstance().removeInCallStateListener(this);
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                               CallList callList) {
        AnswerView ui = getView();
        if (ui == null) {
            return;
        }
        Call call = callList.getIncomingCall();
        // Any other state, or INCOMING with no ringing call in the list, closes open reply dialogs
        // and hides the screen.
        if (newState == InCallPresenter.InCallState.INCOMING && call != null) {
            showAnswerUi(call);
        } else {
            ui.dismissDialogs();
            ui.setAnswerVisible(false);
        }
    }

    private void showAnswerUi(Call call) {
        AnswerView ui = getView();
        boolean withSms = call.hasCapability(32);
        boolean video = InCallPresenter.getInstance().isIncomingVideoCall();
        if (withSms) {
            List<String> messages = InCallLogger.getInstance().getCannedResponses();
            // LP_AnswerFragment gets one extra last entry for writing a custom message.
            if (ui instanceof LP_AnswerFragment) messages.add(ui.getContext().getString(R.string.respond_via_sms_custom_message));
            ui.showMessages(messages);
        }
        // The target number encodes video and reply options: a video call with replies gives 3,
        // video alone gives 2, replies alone give 1, and a plain voice call gives 0.
        ui.setWidgetTargets(video ? (withSms ? 3 : 2) : (withSms ? 1 : 0));
        ui.setAnswerVisible(true);
    }

    private Call getIncomingCall() {
        Call call = CallList.getInstance().getIncomingCall();
        if (call == null) {
            // Logged here because every caller treats a missing call as a silent no-op.
            InCallLogger.getInstance().error(TAG, "no incoming call");
        }
        return call;
    }

    /** Answers the ringing call; videoState 0 answers with voice only. */
    public void onAnswer(int videoState, Context context) {
        Call call = getIncomingCall();
        if (call == null) {
            return;
        }
        InCallLogger.getInstance().info(TAG, "answer " + call.getId() + " videoState " + videoState);
        // For a video answer the call is first accepted as video and then answered; a voice answer
        // skips that step.
        if (videoState != 0) {
            CallMuteManager.getInstance().acceptVideoCall(call.getId());
        }
        CallMuteManager.getInstance().answerCall(call.getId());
    }

    public void answerCall(int videoState, Context context) {
        onAnswer(videoState, context);
    }

    /** Declines the ringing call without a reply. */
    public void declineCall() {
        Call call = getIncomingCall();
        if (call != null) {
            // false and null mean the call is rejected without a text reply.
            CallMuteManager.getInstance().rejectCall(call, false, null);
        }
    }

    public void reject() {
        declineCall();
    }

    /** The "reply with a text" target: opens the list of replies. */
    public void onText() {
        if (getView() != null) {
            getView().showResponseListDialog();
        }
    }

    /** Declines the ringing call and sends the message; null lets the user write one. */
    public void respondWithMessage(String message) {
        Call call = getIncomingCall();
        if (call != null) {
            CallMuteManager.getInstance().rejectCall(call, true, message);
        }
    }

    public void rejectWithMessage(String message) {
        respondWithMessage(message);
    }

    /** The reply list or message dialog was closed: the answer screen stays. */
    public void cancelResponse() {
        if (getView() != null) {
            getView().setAnswerVisible(true);
        }
    }

    public interface AnswerView extends UiView {
        Context getContext();

        void onReady();

        void setAnswerVisible(boolean visible);

        void setWidgetTargets(int widget);

        void showMessages(List<String> messages);

        void showResponseListDialog();

        void dismissDialogs();
    }

    public interface Ui extends AnswerView {
    }
}
