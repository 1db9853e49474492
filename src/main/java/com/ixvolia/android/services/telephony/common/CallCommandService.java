package com.ixvolia.android.services.telephony.common;

import android.os.RemoteException;

/**
 * Commands the in-call UI sends to the call model (implemented by CallCommandHandler).
 */
public interface CallCommandService {
    void rejectCall(Call call, boolean rejectWithMessage, String message);

    void answerCall(int callId);

    void swap();

    void addCall();

    void acceptVideoCall(int callId);

    /** Sets the audio mode; CallModeler reads the mode from the second argument. */
    void setAudioMode(int mode);

    void disconnectCall(int callId);

    void merge();

    void switchToVideoCall(int callId);

    void rejectVideoCall(int callId);

    void mute(boolean muteOn);

    void hold(int callId, boolean holdCall);

    void playDtmfTone(char c, boolean longPress);

    void stopDtmfTone();

    void handoutCall(int callId) throws RemoteException;

    void setSpeaker(boolean useSpeaker) throws RemoteException;

    void onVolumeKeyPressed(Boolean isPressed) throws RemoteException;

    void onVolumeChange(boolean volumeDown, int audioMode);
}
