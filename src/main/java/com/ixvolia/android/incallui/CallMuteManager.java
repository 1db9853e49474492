/*
 * Forwards in-call UI requests (answer, reject, hang up, merge, swap, hold, mute, audio routing,
 * DTMF and video changes) to a CallCommandService held in one shared field that
 * setCallCommandService fills. Each request first goes through service(), which returns that field
 * and logs an error naming the request when it is null. The caller then issues the command only on
 * a non-null result. Requests made before a service is set, or after it is set back to null, are
 * logged and do nothing, and nothing is kept for later.
 */
package com.ixvolia.android.incallui;

import android.os.RemoteException;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommandService;

/**
 * The in-call UI's way to the call model: each request becomes a command of the
 * CallCommandService that TelephoneService hands over. Without a service the requests are
 * dropped (and logged).
 */
public class CallMuteManager extends InCallComponent {

    private static final String TAG = "InCallUI:CallMuteManager";

    /**
     * Created eagerly, so getInstance returns this one object and the service set on it is shared
     * by every caller.
     */
    private static final CallMuteManager sInstance = new CallMuteManager();

    /**
     * Null until setCallCommandService is called; it can be reset to null, and each request reads
     * it afresh through service().
     */
    private CallCommandService commandService;

    public static CallMuteManager getInstance() {
        return sInstance;
    }

    public void setCallCommandService(CallCommandService service) {
        commandService = service;
    }

    /**
     * The request name is used only in the log text; the return value may be null and every caller
     * checks it before use.
     */
    private CallCommandService service(String request) {
        if (commandService == null) {
            InCallLogger.getInstance().error(TAG, request + ": no call command service");
        }
        return commandService;
    }

    public void answerCall(int callId) {
        CallCommandService service = service("answerCall");
        if (service != null) service.answerCall(callId);
    }

    /** Rejects the incoming call, replying with the message when one is asked for. */
    public void rejectCall(Call call, boolean rejectWithMessage, String message) {
        CallCommandService service = service("rejectCall");
        if (service != null) service.rejectCall(call, rejectWithMessage, message);
    }

    public void disconnectCall(int callId) {
        CallCommandService service = service("disconnectCall");
        if (service != null) service.disconnectCall(callId);
    }

    /** Hangs up every call the UI lists. */
    public void endAllCalls() {
        // getCalls returns a copy, so changes to the list during the loop do not disturb it;
        // disconnected calls that are still listed get a disconnect too, and with no service each
        // call logs its own error.
        for (Call call : CallList.getInstance().getCalls()) {
            disconnectCall(call.getId());
        }
    }

    public void mergeCalls() {
        CallCommandService service = service("merge");
        if (service != null) service.merge();
    }

    /** Swaps the active and the held call. */
    public void swapCalls() {
        CallCommandService service = service("swap");
        if (service != null) service.swap();
    }

    public void setCallOnHold(int callId, boolean hold) {
        CallCommandService service = service("hold");
        if (service != null) service.hold(callId, hold);
    }

    /**
     * Same command as setCallOnHold, logged under the same request name, hold.
     */
    public void hold(int callId, boolean hold) {
        setCallOnHold(callId, hold);
    }

    public void setMute(boolean on) {
        CallCommandService service = service("mute");
        if (service != null) service.mute(on);
    }

    /** A volume key press: the audio route is refreshed. */
    public void onVolumeKeyPressed(Boolean pressed) {
        CallCommandService service = service("onVolumeKeyPressed");
        // The service method declares RemoteException; a failure is logged and swallowed, so the
        // caller never sees it.
        try {
            if (service != null) service.onVolumeKeyPressed(pressed);
        } catch (RemoteException e) {
            InCallLogger.getInstance().error(TAG, "onVolumeKeyPressed " + e);
        }
    }

    public void onVolumeChange(boolean volumeDown, int audioMode) {
        CallCommandService service = service("onVolumeChange");
        if (service != null) service.onVolumeChange(volumeDown, audioMode);
    }

    /** Routes the call audio (AudioMode bits) and tells the UI the new mode. */
    public void setAudioMode(int mode) {
        CallCommandService service = service("setAudioMode");
        if (service != null) service.setAudioMode(mode);
    }

    public void setAudioRoute(int route) {
        // The route value goes through unchanged as the audio mode, so callers pass AudioMode
        // values here.
        setAudioMode(route);
    }

    public void setSpeakerphoneOn(boolean on) {
        CallCommandService service = service("setSpeaker");
        // As with the volume key, a RemoteException from setSpeaker is only logged.
        try {
            if (service != null) service.setSpeaker(on);
        } catch (RemoteException e) {
            InCallLogger.getInstance().error(TAG, "setSpeaker " + e);
        }
    }

    public void addCall() {
        CallCommandService service = service("addCall");
        if (service != null) service.addCall();
    }

    public void sendDtmf(char digit, boolean longPress) {
        CallCommandService service = service("playDtmfTone");
        if (service != null) service.playDtmfTone(digit, longPress);
    }

    public void changeToVideo(int callId) {
        CallCommandService service = service("switchToVideoCall");
        if (service != null) service.switchToVideoCall(callId);
    }

    public void acceptVideoCall(int callId) {
        CallCommandService service = service("acceptVideoCall");
        if (service != null) service.acceptVideoCall(callId);
    }

    public void rejectVideoCall(int callId) {
        CallCommandService service = service("rejectVideoCall");
        if (service != null) service.rejectVideoCall(callId);
    }
}
