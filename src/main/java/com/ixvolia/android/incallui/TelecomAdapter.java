/*
 * Main-thread singleton that turns string call ids into ints and forwards call requests to
 * CallMuteManager. getInstance asserts that it is on the main thread and creates the instance on
 * first use. disconnectCall and holdCall first look the id up in CallList and return silently for
 * an unknown id; the other methods parse or ignore the id without a lookup.
 */
package com.ixvolia.android.incallui;

import android.os.Looper;

import common.check.Assert;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.PhoneAccountHandle;

final class TelecomAdapter extends InCallComponent {

    private static TelecomAdapter sInstance;

    private TelecomAdapter() {
    }

    /**
     * The lazy creation is not synchronized and relies on the main-thread assertion above it.
     */
    static TelecomAdapter getInstance() {
        Assert.isTrue(Looper.getMainLooper().getThread() == Thread.currentThread());
        if (sInstance == null) {
            sInstance = new TelecomAdapter();
        }
        return sInstance;
    }

    /**
     * videoState is not passed on. A non-numeric callId makes Integer.parseInt throw
     * NumberFormatException.
     */
    void answerCall(String callId, int videoState) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "onAnswer " + callId);
        CallMuteManager.getInstance().answerCall(Integer.parseInt(callId));
    }

    /**
     * The id is parsed only after CallList knows it, so an unknown id never reaches
     * CallMuteManager.
     */
    void disconnectCall(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call == null) {
            return;
        }
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "diconnect: " + callId);
        CallMuteManager.getInstance().disconnectCall(Integer.parseInt(callId));
    }

    /**
     * The id is not passed on; the merge applies to no particular call. endAllCalls and
     * swapCalls treat their id the same way.
     */
    void mergeCalls(String callId) {
        CallMuteManager.getInstance().mergeCalls();
    }

    void rejectVideoCall(String callId) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "rejectVideoCall ");
        CallMuteManager.getInstance().rejectVideoCall(Integer.parseInt(callId));
    }

    void endAllCalls(String callId) {
        CallMuteManager.getInstance().endAllCalls();
    }

    void swapCalls(String callId) {
        CallMuteManager.getInstance().swapCalls();
    }

    void holdCall(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call == null) {
            return;
        }
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "holding: " + callId);
        CallMuteManager.getInstance().setCallOnHold(Integer.parseInt(callId), true);
    }

    /**
     * Unlike holdCall there is no CallList lookup, so any numeric id is passed on to
     * CallMuteManager.
     */
    void unholdCall(String callId) {
        CallMuteManager.getInstance().setCallOnHold(Integer.parseInt(callId), false);
    }

    void registerAccount(String accountId, PhoneAccountHandle uid) {
    }

    /**
     * The Call object is passed as looked up, which can be null when CallList does not know the
     * id.
     */
    void rejectCall(String callId, boolean rejectWithMessage, String message) {
        Call call = CallList.getInstance().getCallById(callId);
        CallMuteManager.getInstance().rejectCall(call, rejectWithMessage, message);
    }

    void setMute(boolean on) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "turning on mute: " + on);
        CallMuteManager.getInstance().setMute(on);
    }

    void upgradeToVideo(String callId) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "changeToVideoClicked ");
        CallMuteManager.getInstance().changeToVideo(Integer.parseInt(callId));
    }

    void acceptVideoCall(String callId) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "acceptVideoCall ");
        CallMuteManager.getInstance().acceptVideoCall(Integer.parseInt(callId));
    }

    void onVolumeChange(boolean bVolumeDown) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "onVolumeChange : " + "bVolumeDown : " + bVolumeDown);
        // The current mode from AudioModeProvider is sent with the key direction.
        CallMuteManager.getInstance().onVolumeChange(bVolumeDown, AudioModeProvider.getInstance().getAudioMode());
    }

    void setAudioMode(int mode) {
        InCallLogger.getInstance().info("InCallUI:TelecomAdapter", "Sending new Audio Mode: " + mode);
        CallMuteManager.getInstance().setAudioMode(mode);
    }

    void addCall() {
        CallMuteManager.getInstance().addCall();
    }

    void sendDtmf(char digit, boolean longPress) {
        CallMuteManager.getInstance().sendDtmf(digit, longPress);
    }

    void setVideoState(String callId, boolean isLocalVideoEnable) {

    }

    void onVolumeKeyPressed(Boolean pressed) {
        CallMuteManager.getInstance().onVolumeKeyPressed(pressed);
    }

}
