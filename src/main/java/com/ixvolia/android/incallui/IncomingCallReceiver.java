/*
 * Handles the actions fired from the in-call notifications: it reads the intent's action, picks
 * the call it applies to from CallList, and hands the request to CallMuteManager. Mute and speaker
 * act on the current audio state rather than on a call. An action with no call to act on, an
 * unknown action or a null action does nothing.
 */
package com.ixvolia.android.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * Carries out the actions of the in-call notifications (registered by the status bar notifiers):
 * answer (voice or video), decline, hang up, mute, speaker and unhold.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * onReceive compares the incoming action with these strings exactly; any other action falls
     * through every branch.
     */
    public static final String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    public static final String ACTION_ANSWER_VIDEO_INCOMING_CALL = "com.incallui.ACTION_ANSWER_VIDEO_INCOMING_CALL";
    public static final String ACTION_DECLINE_INCOMING_CALL = "com.incallui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_HANG_UP_ONGOING_CALL = "com.incallui.ACTION_HANG_UP_ONGOING_CALL";
    public static final String ACTION_MUTE_ONGOING_CALL = "com.incallui.ACTION_MUTE_ONGOING_CALL";
    public static final String ACTION_SPEAKER_ONGOING_CALL = "com.incallui.ACTION_SPEAKER_ONGOING_CALL";
    public static final String ACTION_UNHOLD_ONGOING_CALL = "com.incallui.ACTION_UNHOLD_ONGOING_CALL";

    private static final String TAG = "InCallUI:IncomingCallReceiver";

    public IncomingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        InCallLogger.getInstance().info(TAG, "onReceive " + action);
        CallList callList = CallList.getInstance();
        CallMuteManager manager = CallMuteManager.getInstance();
        if (ACTION_ANSWER_VOICE_INCOMING_CALL.equals(action) || ACTION_ANSWER_VIDEO_INCOMING_CALL.equals(action)) {
            Call call = callList.getIncomingCall();
            if (call != null) {
                if (ACTION_ANSWER_VIDEO_INCOMING_CALL.equals(action)) {
                    // A video answer calls acceptVideoCall first and then the same answerCall a
                    // voice answer uses.
                    manager.acceptVideoCall(call.getId());
                }
                manager.answerCall(call.getId());
            }
        } else if (ACTION_DECLINE_INCOMING_CALL.equals(action)) {
            Call call = callList.getIncomingCall();
            if (call != null) {
                manager.rejectCall(call, false, null);
            }
        } else if (ACTION_HANG_UP_ONGOING_CALL.equals(action)) {
            // Hang-up prefers an outgoing call over an active or held one.
            Call call = callList.getOutgoingCall();
            if (call == null) {
                call = callList.getActiveOrBackgroundCall();
            }
            if (call != null) {
                manager.disconnectCall(call.getId());
            }
        } else if (ACTION_MUTE_ONGOING_CALL.equals(action)) {
            // Toggles from CallButtonFragment's stored mute, not from the audio system. The new
            // value goes to both static fields, the presenter's flags and then the manager.
            boolean mute = !CallButtonFragment.userMuted;
            CallButtonFragment.userMuted = mute;
            CallButtonFragment.muteState = mute;
            InCallPresenter.getInstance().setUserMuted(mute);
            InCallPresenter.getInstance().setMuted(mute);
            manager.setMute(mute);
        } else if (ACTION_SPEAKER_ONGOING_CALL.equals(action)) {
            // Only exactly SPEAKER switches to EARPIECE; any other route, such as BLUETOOTH (2) or
            // WIRED_HEADSET (4), switches to SPEAKER.
            boolean speakerOn = AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER;
            manager.setAudioMode(speakerOn ? AudioMode.EARPIECE : AudioMode.SPEAKER);
        } else if (ACTION_UNHOLD_ONGOING_CALL.equals(action)) {
            Call call = callList.getBackgroundCall();
            if (call != null) {
                // false asks the manager to take the held call off hold.
                manager.hold(call.getId(), false);
            }
        }
    }
}
