/*
 * Turns call-control requests from the in-call UI into numbered messages posted to a CallModeler,
 * which handles them later from its own queue. Most methods just log and send one message carrying
 * a call id or a value in arg1. A few do work here first: rejectCall may send an SMS reply before
 * posting, addCall hands the modeler to PhoneUtils.startNewCall, and setSpeaker calls the modeler
 * directly instead of posting.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;
import android.os.RemoteException;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommandService;
import com.selnevan.ello.activation.Log2.Logger2;

class CallCommandHandler implements CallCommandService
{
    /**
     * Target for every command; each request becomes a message built from it with obtainMessage
     * and sent back to it.
     */
    private final CallModeler handler;

    public CallCommandHandler(final Context context, final CallModeler handler)
    {
        this.handler = handler;
    }

    @Override
    public void rejectCall(final Call call, final boolean rejectWithMessage, final String message)
    {

        Logger2.info("SmartChat:CallCommandService", "rejectCall");
        // A null call is logged and dropped, so no message is posted.
        if (call == null)
        {
            Logger2.error("SmartChat:CallCommandService", "rejectCall()  call is null");
            return;
        }

        Logger2.debug("SmartChat:CallCommandService",
                "rejectCall()  callId=" + call.getCallId() + "  rejectWithMessage="
                        + rejectWithMessage + "  message=" + message);

        // The SMS reply is sent only when asked for and the number is non-empty. It goes out
        // before the reject message is posted, and the call is rejected either way.
        if (rejectWithMessage && !call.getNumber().isEmpty())
        {
            SmsResponder.respondViaMessage(call.getNumber(), message);
        }

        handler.sendMessage(handler.obtainMessage(11, call.getCallId(), 0));
    }

    @Override
    public void answerCall(final int callId)
    {
        Logger2.info("SmartChat:CallCommandService", "answerCall");
        // arg1 carries the call id and arg2 is set to 0, as in the other single-id commands.
        handler.sendMessage(handler.obtainMessage(10, callId, 0));
    }

    @Override
    public void swap()
    {
        Logger2.info("SmartChat:CallCommandService", "swap()");
        handler.sendMessage(handler.obtainMessage(24, 0, 0));
    }

    @Override
    public void addCall()
    {
        Logger2.info("SmartChat:CallCommandService", "addCall()");
        PhoneUtils.startNewCall(handler);
    }

    @Override
    public void acceptVideoCall(final int callId)
    {
        Logger2.info("SmartChat:CallCommandService", "acceptVideoCall callid : " + callId);
        handler.sendMessage(handler.obtainMessage(32, callId, 0));
    }

    @Override
    public void setAudioMode(final int mode)
    {
        // The mode is sent in both arg1 and arg2.
        handler.sendMessage(handler.obtainMessage(19, mode, mode));
    }

    @Override
    public void disconnectCall(final int callId)
    {
        Logger2.info("SmartChat:CallCommandService", "disconnectCall");
        handler.sendMessage(handler.obtainMessage(16, callId, 0));
    }

    @Override
    public void merge()
    {
        Logger2.info("SmartChat:CallCommandService", "merge()");
        handler.sendMessage(handler.obtainMessage(25, 0, 0));
    }

    @Override
    public void switchToVideoCall(final int callId)
    {
        Logger2.info("SmartChat:CallCommandService", "switchToVideoCall callid : " + callId);
        handler.sendMessage(handler.obtainMessage(31, callId, 0));
    }

    @Override
    public void rejectVideoCall(final int callId)
    {
        Logger2.info("SmartChat:CallCommandService", "rejectVideoCall callid : " + callId);
        handler.sendMessage(handler.obtainMessage(33, callId, 0));
    }

    @Override
    public void mute(final boolean muteOn)
    {
        Logger2.info("SmartChat:CallCommandService", "mute()");
        final int evt = muteOn ? 14 : 15;
        handler.sendMessage(handler.obtainMessage(evt, 0, 0));
    }

    @Override
    public void hold(final int callId, final boolean holdCall)
    {
        Logger2.info("SmartChat:CallCommandService",
                "hold() callId : " + callId + "  hold : " + holdCall);
        // The hold flag picks the message code, 12 to hold and 13 to release, while arg1 carries
        // the call id.
        final int evt = holdCall ? 12 : 13;
        handler.sendMessage(handler.obtainMessage(evt, callId, 0));
    }

    @Override
    public void playDtmfTone(final char c, final boolean longPress)
    {
        Logger2.info("SmartChat:CallCommandService", "playDtmfTone() : " + c);

        // Maps the key to a tone index: digits to their own value, '*' to 10, '#' to 11, and the
        // letters A to E in either case to 12 through 16. Any other character falls into the digit
        // branch and gets c - '0'. For example, '7' gives 55 - 48 = 7, while 'p' gives 112 - 48 =
        // 64.
        int code = 0;
        switch (c)
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            default:
                code = c - '0';
                break;
            case '*':
                code = 10;
                break;
            case '#':
                code = 11;
                break;
            case 'A':
            case 'a':
                code = 12;
                break;
            case 'B':
            case 'b':
                code = 13;
                break;
            case 'C':
            case 'c':
                code = 14;
                break;
            case 'D':
            case 'd':
                code = 15;
                break;
            case 'E':
            case 'e':
                code = 16;
                break;
        }

        // a long press plays the tone for 300 ms
        handler.sendMessage(handler.obtainMessage(22, code,
                longPress ? 300 : -1));
    }

    @Override
    public void stopDtmfTone()
    {
        Logger2.info("SmartChat:CallCommandService", "stopDtmfTone() : ");
        handler.sendMessage(handler.obtainMessage(23, 0, 0));
    }

    @Override
    public void handoutCall(final int callId) throws RemoteException
    {
        Logger2.info("SmartChat:CallCommandService", "handoutCall() : callId : " + callId);
        handler.sendMessage(handler.obtainMessage(26, callId, 0));
    }

    @Override
    public void setSpeaker(final boolean useSpeaker) throws RemoteException
    {
        // Runs synchronously on the calling thread rather than through the message queue like the
        // other commands.
        handler.setSpeakerOn(useSpeaker);
    }

    @Override
    public void onVolumeKeyPressed(final Boolean isPressed) throws RemoteException
    {
        Logger2.info("SmartChat:CallCommandService", "onVolumeKeyPressed()");
        // A null isPressed throws NullPointerException when unboxed; true is sent as 1 and false
        // as 0.
        handler.sendMessage(handler.obtainMessage(30,
                isPressed ? 1 : 0, 0));
    }

    @Override
    public void onVolumeChange(final boolean volumeDown, final int audioMode)
    {
        Logger2.info("SmartChat:CallCommandService", "onVolumeChange : bVolumeDown : " + volumeDown);
        // true (logged as volume down) selects 36 and false selects 35; audioMode is not forwarded.
        final int evt = volumeDown ? 36 : 35;
        handler.sendMessage(handler.obtainMessage(evt, 0, 0));

    }
}
