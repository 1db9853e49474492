/*
 * Presenter that keeps the call button view in step with call, audio and handover state, and turns
 * button taps into call requests. bindView registers this presenter with AudioModeProvider and six
 * InCallPresenter listener lists, then runs onStateChanged once; onViewDetached removes the same
 * seven registrations. Every state change picks currentCall and then runs updateCallUi, which
 * enables the view and sets each button from the call's capability bits. Most user actions send
 * currentCall's id through TelecomAdapter or CallMuteManager, and the ones that check currentCall
 * return without doing anything when it is null. The mute fields are shared between
 * refreshMuteState and onMuteChanged.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import app.handover.callerid.PhoneNumberHelper;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.AudioState;

/**
 * Logic for call buttons.
 */
public class CallButtonPresenter
        extends SpamMessagesAdapter<CallButtonPresenter.CallButtonView> implements InCallPresenter.InCallStateListener,
        AudioModeProvider.AudioModeListener, InCallPresenter.CallStateListener, InCallPresenter.VideoStateListener,
        InCallPresenter.SpeakerListener, InCallPresenter.HandoverListener, InCallPresenter.AudioRouteListener {
    /**
     * The call that the button actions act on, chosen by onStateChanged; it is null in every state
     * except OUTGOING and INCALL.
     */
    private Call currentCall;

    /**
     * While true, onMuteChanged leaves the view's mute toggle alone and refreshMuteState may
     * restore previousMuteState; refreshMuteState resets it to false whenever it gets past its
     * view check.
     */
    private boolean automaticallyMuted = false;
    /**
     * The mute state that refreshMuteState restores when it differs from the system microphone
     * mute state.
     */
    private boolean previousMuteState = false;

    @Override
    public void bindView(CallButtonView view) {
        super.bindView(view);
        // super.bindView must run first: addListener immediately replays supported modes, mode and
        // mute to this presenter, and those callbacks need the view already bound.
        AudioModeProvider.getInstance().addListener(view.getContext(), this);
        // Each registration here has a matching removal in onViewDetached, so a listener added
        // here must also be removed there.
        InCallPresenter.getInstance().addInCallStateListener(this);
        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addVideoStateListener(this);
        InCallPresenter.getInstance().addSpeakerListener(this);
        InCallPresenter.getInstance().addHandoverListener(this);
        InCallPresenter.getInstance().addAudioRouteListener(this);
        // A screen opened during a call acts on that call without waiting for its next change.
        onStateChanged(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
    }

    /**
     * The flag drives the merge button's enabled state, not a video control.
     */
    @Override
    public void onVideoButtonEnabled(boolean isEnable) {
        CallButtonView ui = getView();
        if (ui != null) {
            ui.setMergeEnabled(isEnable);
        }
    }

    @Override
    public void onSpeakerChangeReceive(boolean isSpeakerOn) {
        CallButtonView ui = getView();
        if (ui != null) {
            ui.setSpeakerphoneChecked(isSpeakerOn);
        }
    }

    public int getAudioMode() {
        return AudioModeProvider.getInstance().getAudioMode();
    }

    public int getSupportedModes() {
        return AudioModeProvider.getInstance().getSupportedModes();
    }

    /**
     * Calls the view without a null check, so it must only be used while a view is bound.
     */
    public void showAddCallButton() {
        CallButtonView ui = getView();
        ui.setAddCallVisible(true);
    }

    /**
     * currentCall must be non-null here because its id is read. TelecomAdapter.mergeCalls does not
     * pass the id on.
     */
    public void mergeCalls() {
        TelecomAdapter.getInstance().mergeCalls(String.valueOf(currentCall.getId()));
    }

    public void setHelperEnabled(boolean enabled) {
        InCallPresenter.getInstance().getHelper().setEnabled(enabled);
    }

    /**
     * The id is formatted as a string for TelecomAdapter, which ignores it for swaps.
     */
    public void swapCalls() {
        if (currentCall == null) {
            return;
        }
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter", "Swapping the call: " + currentCall);
        TelecomAdapter.getInstance().swapCalls(String.valueOf(currentCall.getId()));
    }

    /**
     * If the ROUTE_BLUETOOTH bit of getSupportedModes() is set, the toggle is refused and the view
     * is re-sent that value. Otherwise the mode alternates: ROUTE_SPEAKER becomes
     * ROUTE_WIRED_OR_EARPIECE, and any other mode becomes ROUTE_SPEAKER.
     */
    public void toggleSpeakerphone() {
        if ((getSupportedModes() & AudioState.ROUTE_BLUETOOTH) != 0) {
            InCallLogger.getInstance().warning("InCallUI:CallButtonPresenter", "toggling speakerphone not allowed when bluetooth supported.");
            getView().setAudioRouteOption(getSupportedModes());
            return;
        }
        setAudioMode(getAudioMode() == AudioState.ROUTE_SPEAKER ? AudioState.ROUTE_WIRED_OR_EARPIECE : AudioState.ROUTE_SPEAKER);
    }

    /**
     * Removing all seven registrations stops the singleton providers from calling back into this
     * presenter after its view is gone.
     */
    @Override
    public void onViewDetached(CallButtonView view) {
        super.onViewDetached(view);
        InCallPresenter.getInstance().removeInCallStateListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeVideoStateListener(this);
        InCallPresenter.getInstance().removeSpeakerListener(this);
        InCallPresenter.getInstance().removeHandoverListener(this);
        InCallPresenter.getInstance().removeAudioRouteListener(this);
    }

    /**
     * Only the request is sent, and TelecomAdapter.getInstance requires the main thread. The view
     * is not updated here; it changes when AudioModeProvider calls onAudioModeChanged.
     */
    public void setAudioMode(int mode) {
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "Sending new Audio Mode: " + AudioState.routeToString(mode));
        TelecomAdapter.getInstance().setAudioMode(mode);
    }

    /**
     * Muting sets both the user flag and the effective mute. Unmuting always clears the user flag
     * but clears the effective mute only when hold, video and handover are all not muting;
     * TelecomAdapter.setMute(on) is sent in both cases. For example, unmuting a held call sends
     * false to TelecomAdapter while InCallPresenter stays muted.
     */
    public void setMute(boolean on) {
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "turning on mute: " + on);
        if (on) {
            InCallPresenter.getInstance().setUserMuted(true);
            InCallPresenter.getInstance().setMuted(true);
        } else {
            boolean mutedForHold = InCallPresenter.getInstance().isMutedForHold();
            boolean mutedForVideo = InCallPresenter.getInstance().isMutedForVideo();
            boolean mutedForHandover = InCallPresenter.getInstance().isMutedForHandover();
            // only unmute when nothing else keeps the call muted
            if (!mutedForHold && !mutedForVideo && !mutedForHandover) {
                InCallPresenter.getInstance().setMuted(false);
            }
            InCallPresenter.getInstance().setUserMuted(false);
        }
        TelecomAdapter.getInstance().setMute(on);
    }

    /**
     * Always animates, and needs a bound view because getView() is not checked.
     */
    public void showDialpad(boolean isShow) {
        InCallLogger.getInstance().verbose("InCallUI:CallButtonPresenter", "Show dialpad " + String.valueOf(isShow));
        getView().displayDialpad(isShow, true);

    }

    /**
     * Goes straight to CallMuteManager with the int id, so the CallList lookup that
     * TelecomAdapter.disconnectCall does is skipped.
     */
    public void disconnectCall() {
        if (currentCall == null) {
            return;
        }
        CallMuteManager.getInstance().disconnectCall(currentCall.getId());
    }

    /**
     * Does nothing unless the current mode is ROUTE_SPEAKER.
     */
    protected void retoggleSpeaker() {
        final int currentAudioMode = getAudioMode();
        if (currentAudioMode == AudioState.ROUTE_SPEAKER) {
            InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "retoggleSpeakerPhoneMode()");
            // switch the route away and back to re-apply the speaker route
            CallMuteManager.getInstance().setAudioMode(AudioState.ROUTE_EARPIECE);
            CallMuteManager.getInstance().setAudioMode(AudioState.ROUTE_SPEAKER);
        }
    }

    /**
     * The call buttons are disabled while a handover is triggered and enabled again when it ends.
     */
    @Override
    public void onHandoverChanged(boolean isHandoverTriggered) {
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "onHandoverCalled isHandoverTriggered : " + isHandoverTriggered);
        if (isHandoverTriggered) {
            getView().setCallButtonsForHandover(false);
        } else {
            getView().setCallButtonsForHandover(true);
        }
    }

    /**
     * true puts currentCall on hold and false takes it off hold; both go through TelecomAdapter,
     * whose holdCall drops ids that CallList does not know.
     */
    public void setCallOnHold(boolean value) {
        if (currentCall == null) {
            return;
        }
        if (value) {
            InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter", "Putting the call on hold: " + currentCall);
            TelecomAdapter.getInstance().holdCall(String.valueOf(currentCall.getId()));
        } else {
            InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter", "Removing the call from hold: " + currentCall);
            TelecomAdapter.getInstance().unholdCall(String.valueOf(currentCall.getId()));
        }
    }

    /**
     * Goes to CallMuteManager directly, not through TelecomAdapter, so the main-thread check is
     * not applied.
     */
    public void setSpeakerphoneOn(boolean on) {
        CallMuteManager.getInstance().setSpeakerphoneOn(on);
    }

    /**
     * First sets fixed defaults, then the buttons that depend on capabilities. The ui is used
     * without a null check, so this relies on updateCallUi having checked the view. It ends with
     * retoggleSpeaker, so every refresh while on speaker applies the speaker route again.
     */
    private void showVoiceCallButtons(Call call) {
        InCallLogger.getInstance().verbose("InCallUI:CallButtonPresenter", "Showing buttons for voice call.");
        final CallButtonView ui = getView();
        ui.setChangeToVoiceVisible(false);
        ui.setSwapVisible(false);
        ui.setPauseVideoVisible(false);
        ui.setMuted(true);
        ui.setAddCallVisible(true);

        // Each flag reads one bit of the call's capability mask; canVideoCall needs both of its
        // bits.
        boolean showMerge = call.hasCapability(4);
        boolean addCall = call.hasCapability(16);
        boolean isGenericConference = call.hasCapability(128);
        boolean showHoldButton = call.hasCapability(1);
        boolean showSwap = call.hasCapability(8);
        boolean supportHold = call.hasCapability(2);
        boolean showMute = call.hasCapability(64);
        boolean canVideoCall = call.hasCapability(256)
                && call.hasCapability(512);

        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "Call Caps Call ID = " + call.getId() + "Enabled Caps "
                + Integer.toHexString(call.getCapabilities()) + " Show add call " + addCall + " Show Merge " + showMerge
                + " Show hold " + showHoldButton + " isGenericConference " + isGenericConference + " Show swap "
                + showSwap + " Show mute " + showMute + " supportHold : " + supportHold + " canVideoCall : " + canVideoCall);

        ui.setVideoCallEnabled(canVideoCall);

        // With the merge bit, the merge control is shown and enabled from canMerge, and
        // setMergeVisible gets false. Without it, showMerge gets false, setMergeVisible gets true
        // and add-call is enabled from canMerge.
        if (showMerge) {
            ui.showMerge(true);
            ui.enableMerge(call.canMerge());
            ui.setMergeVisible(false);
        } else {
            ui.showMerge(false);
            ui.setMergeVisible(true);
            ui.enableAddCall(call.canMerge());
        }

        // The hold bit wins over swap, and swap wins over supportHold. For example, with bits 1
        // and 8 both set, the hold button and dialpad are shown and swap is hidden. The dialpad is
        // hidden only in the supportHold branch and left as it was in the last two branches.
        if (showHoldButton) {
            ui.setHoldButton(true);
            ui.setHold(call.getState() == Call.State.ONHOLD);
            ui.setDialpadVisible(true);
            ui.showSwap(false);
        } else if (showSwap) {
            ui.setHoldButton(false);
            ui.showSwap(true);
        } else if (supportHold) {
            ui.setHoldButton(true);
            ui.setDialpadVisible(false);
            ui.setHold(call.getState() == Call.State.ONHOLD);
            ui.showSwap(false);
        } else {
            ui.setHoldButton(false);
            ui.showSwap(false);
        }
        // This runs after the branches, so the hold state is set even when no branch
        // touched it.
        ui.setHold(call.getState() == Call.State.ONHOLD);
        // updateCallUi sets the mute button from the same bit again right after this method
        // returns.
        ui.setMuteButton(call.hasCapability(64));
        retoggleSpeaker();
    }

    /**
     * Updates the add call button state depending on the state of the current call.
     */

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                               CallList callList) {
        // The call is picked by state: OUTGOING takes the outgoing call. In INCALL, a BUSY
        // incoming call makes selectCall choose; otherwise mute is refreshed and the active or
        // background call is taken. Every path ends in updateCallUi and updateCallState.
        final CallButtonView ui = getView();

        if (newState == InCallPresenter.InCallState.OUTGOING) {
            currentCall = callList.getOutgoingCall();
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            Call incomingCall = callList.getIncomingCall();
            if (incomingCall != null
                    && incomingCall.getDisconnectCause() == Call.DisconnectCause.BUSY) {
                currentCall = CallUtils.selectCall(callList, null, false);
            } else {
                // Runs before currentCall is reassigned and reads the context from the ui, so a
                // view must be bound here.
                refreshMuteState(ui.getContext());
                currentCall = callList.getActiveOrBackgroundCall();
                if (ui != null) {
                    try {
                        TelephonyManager manager = (TelephonyManager) ui.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a call that moved from OUTGOING to INCALL and whose number is
                        // voicemail gets the dialpad shown here.
                        if ((oldState == InCallPresenter.InCallState.OUTGOING) && (currentCall != null) && PhoneNumberHelper.isVoiceMailNumber(
                                currentCall.getNumber(), manager)) {
                            ui.displayDialpad(true, true);
                        }
                    } catch (Exception e) {
                        // Any failure of the voicemail check is only logged, so the state update
                        // below still runs.
                        InCallLogger.getInstance().warning("InCallUI:CallButtonPresenter", "Exception while calling isVoiceMailNumber" +
                                e.getMessage());
                    }
                }

            }
        } else if (newState == InCallPresenter.InCallState.INCOMING) {
            // The dialpad is hidden, and currentCall is cleared so updateCallUi disables the
            // view as well.
            if (ui != null) {
                ui.displayDialpad(false, true);
            }
            currentCall = null;
        } else {
            // States other than OUTGOING, INCALL and INCOMING leave no current call, so
            // updateCallUi disables the view.
            currentCall = null;
        }

        updateCallUi(newState, currentCall);
        // The view gets the raw state and call list after the buttons are updated, and no null
        // check is made here.
        getView().updateCallState(newState, callList);
    }

    /**
     * Forwards the route mask from AudioModeProvider, both on the replay in addListener and on
     * each setSupportedModes.
     */
    @Override
    public void onSupportedAudioMode(int modeMask) {
        if (getView() != null) {
            getView().setAudioRouteOption(modeMask);
        }
    }

    /**
     * Asks for the current call to be upgraded to video; CallMuteManager gets the id as an int
     * through TelecomAdapter.
     */
    public void changeToVideo() {
        if (currentCall == null) {
            return;
        }
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "changeToVideoClicked");
        TelecomAdapter.getInstance().upgradeToVideo(String.valueOf(currentCall.getId()));
    }

    /**
     * Example: with automaticallyMuted true, previousMuteState false and the microphone muted, it
     * calls setMute(false), unmutes the microphone and sets userMuted to false. If there is no
     * view, it returns before the reset, so automaticallyMuted stays set.
     */
    public void refreshMuteState(Context context) {
        // Restore the previous mute state
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean muteState = audioManager.isMicrophoneMute();
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "refreshMuteState : mAutomaticallyMuted : " + automaticallyMuted + " mPreviousMuteState : " + previousMuteState + " muteState : " + muteState);

        if (automaticallyMuted && muteState != previousMuteState) {
            if (getView() == null) {
                return;
            }
            setMute(previousMuteState);

            audioManager.setMicrophoneMute(previousMuteState);
            CallButtonFragment.userMuted = previousMuteState;
        }
        automaticallyMuted = false;
    }

    /**
     * The call argument is not used; the state is handled again against the CallList singleton.
     */
    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, Call call) {
        onStateChanged(oldState, newState, CallList.getInstance());
    }

    /**
     * The value comes from AudioModeProvider.isMicrophoneMuted, which returns
     * CallButtonFragment.userMuted and not the AudioManager state.
     */
    @Override
    public void onMuteChanged(boolean isMute) {
        if (getView() != null) {
            if (!automaticallyMuted) {
                getView().setMute(isMute);
            }
        }
    }

    public void onAddCallClicked(Context context) {
        InCallLogger.getInstance().debug("InCallUI:CallButtonPresenter", "addCallClicked ");
        TelecomAdapter.getInstance().addCall();
    }

    /**
     * The view is enabled only when the state is in a call, is not incoming and there is a call.
     * For example, INCOMING disables it and returns before any button is set.
     */
    private void updateCallUi(InCallPresenter.InCallState state, Call call) {
        InCallLogger.getInstance().info("InCallUI:CallButtonPresenter", "Updating call UI for call : " + call);
        final CallButtonView ui = getView();
        if (ui == null) {
            return;
        }
        boolean isEnabled = state.isInCall() && !state.isIncoming() && call != null;
        ui.setEnabled(isEnabled);
        if (!isEnabled) {
            return;
        }
        updateCallButtons(call, ui.getContext());
        ui.setMuteButton(call.hasCapability(64));
    }

    /**
     * Forwards the mode when AudioModeProvider sees it change, and on the replay when this
     * presenter is added as a listener.
     */
    @Override
    public void onAudioModeChanged(int mode) {
        if (getView() != null) {
            getView().setAudioState(mode);
        }
    }

    private void updateCallButtons(Call call, Context context) {
        showVoiceCallButtons(call);
    }

    /** Turns the video call back into a voice call. */
    public void changeToVoiceClicked() {
        if (currentCall == null) {
            return;
        }
        TelecomAdapter.getInstance().rejectVideoCall(String.valueOf(currentCall.getId()));
    }

    /** The switch-camera button is selected while the back camera is in use. */
    public void switchCameraClicked(boolean useBackCamera) {
        // The front-facing flag is the inverse of the argument: true selects the back camera.
        InCallPresenter.getCameraDelegate().getCameraController().setFrontFacingCamera(!useBackCamera);
    }

    public void pauseVideoClicked(boolean pause) {
        if (currentCall == null) {
            return;
        }
        // The flag is the inverse: pause true sends false for local video enabled.
        TelecomAdapter.getInstance().setVideoState(String.valueOf(currentCall.getId()), !pause);
    }

    public void onDialpadChanged(boolean isVisible) {
    }

    @Override
    public void onAudioRouteChanged(int mAudioRoute) {
        // Receives the route sent by AudioModeProvider.dispatchAudioMode; the view is not
        // null-checked.
        getView().setAudioRoute(mAudioRoute);
    }

    public void onPause() {

    }

    @Override
    public void onAudioRouteChanged2(int audioRoute) {

    }

    /**
     * The contract the presenter drives. getContext is used to reach the audio and telephony
     * system services.
     */
    public interface CallButtonView extends UiView {

        void setAudioRoute(int audioRoute);

        void updateCallState(InCallPresenter.InCallState state, CallList callList);

        void setMuted(boolean isMuted);

        void displayDialpad(boolean value, boolean animate);

        void setMute(boolean value);

        void enableMerge(boolean enabled);

        void setAudioState(int audioMode);

        void setAudioRouteOption(int modeMask);

        void setMuteChecked(boolean b);

        void setDialpadVisible(boolean b);

        void showSwap(boolean visible);

        void setAddCallVisible(boolean visible);

        void setCallButtonsForHandover(boolean enabled);

        void setVideoCallEnabled(boolean canVideoCall);

        void enableAddCall(boolean enabled);

        void setMergeVisible(boolean visible);

        void setSwapVisible(boolean b);

        void setHold(boolean value);

        void setPauseVideoVisible(boolean visible);

        void setSpeakerphoneChecked(boolean b);

        void setHoldButton(boolean enabled);

        void setMuteButton(boolean enabled);

        void setChangeToVoiceVisible(boolean visible);

        void setMergeEnabled(boolean enabled);

        void showMerge(boolean visible);

        Context getContext();

        void setEnabled(boolean isEnable);
    }
}
