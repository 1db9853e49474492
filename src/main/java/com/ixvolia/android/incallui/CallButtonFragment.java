/*
 * Inflates a variant's button layout and routes taps on the mute, audio, hold, dialpad and end
 * buttons to CallButtonPresenter. It also reflects the presenter's updates back onto those buttons
 * through the CallButtonView methods. Button state lives in each view's selected flag, so a tap
 * reads the current flag to decide the new value. The static fields are shared by every instance
 * and outlive a single call. Many view methods are empty hooks that variants override to draw
 * extra controls.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.ixvolia.android.services.telephony.common.AudioMode;

/**
 * The in-call buttons. Variants give the layout (getLayoutId) and their own handling; this base
 * wires the mute, speaker, hold, dialpad and end buttons when the layout has them, and keeps the
 * state the variants share.
 */
public abstract class CallButtonFragment
        extends PresenterFragment<CallButtonPresenter, CallButtonPresenter.CallButtonView>
        implements CallButtonPresenter.CallButtonView, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener,
        PopupMenu.OnDismissListener {

    /** Mute as the user last asked for it. */
    public static boolean userMuted = false;
    /** Mute as the buttons last showed it; reset when no call is left. */
    public static boolean muteState = false;
    /** True while a call is up; cleared when the last call disconnects. */
    public static boolean callInProgress = false;

    /** False while a hold request is on its way; the hold button ignores clicks then. */
    protected boolean mHoldRefresh = true;
    /** Merging needs a conference of at least this many parties. */
    protected int conferenceUserLimit = 3;

    /**
     * Any of these stays null when the variant's layout lacks the button, and every method that
     * touches one checks for null first.
     */
    private View muteButton;
    private View audioButton;
    private View holdButton;
    private View dialpadButton;

    protected abstract int getLayoutId();

    @Override
    public CallButtonPresenter createPresenter() {
        return new CallButtonPresenter();
    }

    @Override
    public CallButtonPresenter.CallButtonView getUi() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        muteButton = bind(view, R.id.muteButton);
        audioButton = bind(view, R.id.audioButton);
        holdButton = bind(view, R.id.holdButton);
        dialpadButton = bind(view, R.id.dialpadButton);
        // The end button gets no field because nothing here updates it after it is wired.
        bind(view, R.id.endButton);
        return view;
    }

    /**
     * Registers this fragment as the click listener so onClick handles every button, and returns
     * the button, or null when the layout lacks it.
     */
    private View bind(View parent, int id) {
        View button = parent.findViewById(id);
        if (button != null) {
            button.setOnClickListener(this);
        }
        return button;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.muteButton) {
            // The new mute value is the opposite of what the button shows; it is stored in the
            // shared muteState before the presenter is told and the button is redrawn.
            muteState = !view.isSelected();
            getPresenter().setMute(muteState);
            view.setSelected(muteState);
        } else if (id == R.id.audioButton) {
            getPresenter().toggleSpeakerphone();
        } else if (id == R.id.holdButton) {
            // A second tap while a hold request is pending is dropped; localHoldButtonRefresh
            // re-arms the flag when the request is answered.
            if (mHoldRefresh) {
                mHoldRefresh = false;
                // Asks for the opposite of the button's selected state but leaves the button
                // unchanged; setHoldChecked updates it when the presenter reports the result.
                getPresenter().setCallOnHold(!view.isSelected());
            }
        } else if (id == R.id.dialpadButton) {
            // Unlike hold, the dialpad button flips at once, without waiting for a reply.
            boolean showDialpad = !view.isSelected();
            getPresenter().showDialpad(showDialpad);
            view.setSelected(showDialpad);
        } else if (id == R.id.endButton) {
            getPresenter().disconnectCall();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    /** True when the host's dialpad is showing. */
    public boolean isDialpadVisible() {
        // False when the fragment is not attached to an InCallActivity, including when getActivity
        // returns null.
        return getActivity() instanceof InCallActivity && ((InCallActivity) getActivity()).isDialpadVisible();
    }

    public void notifyActivity(boolean value) {
    }

    protected void refreshMuteState() {
        getPresenter().refreshMuteState(getContext());
    }

    protected void onSupportedAudioMode(int modeMask) {
    }

    protected void updateAudioButtons(int mode) {
    }

    /** True when the call audio currently goes to the given route. */
    protected boolean isAudioRouteActive(int route) {
        // Treats the mode as a bit mask, and every bit of the route must be set: a mode of 6 with
        // route 2 gives 6 & 2 = 2, which is active, while route 1 gives 0, which is not.
        return (getPresenter().getAudioMode() & route) == route;
    }

    protected boolean isAudio(int audioMode) {
        // Unlike isAudioRouteActive, this needs the whole mode to be equal, not just the route's
        // bits.
        return audioMode == getPresenter().getAudioMode();
    }

    public void setSupportedAudio(int audioMode) {
    }

    public void setAudio(int supportedAudio) {
    }

    public void dismissPopupMenu() {
    }

    public void hideAudioPopup() {
    }

    /** A hold request was answered: the hold button takes clicks again. */
    public void localHoldButtonRefresh(boolean value) {
        // Called when a hold request completes, so that onClick accepts the next hold tap.
        mHoldRefresh = true;
    }

    public void showHold(boolean visible) {
        // Hiding uses GONE, so the layout closes the gap the button leaves.
        setVisible(holdButton, visible);
    }

    public void setSwitchCameraVisible(boolean visible) {
    }

    public void setHoldChecked(boolean value) {
        if (holdButton != null) holdButton.setSelected(value);
    }

    public void setAddCallEnabled(boolean enabled) {
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // CallButtonPresenter.CallButtonView

    @Override
    public void setAudioRoute(int audioRoute) {
        setAudioState(audioRoute);
    }

    @Override
    public void updateCallState(InCallPresenter.InCallState state, CallList callList) {
        // muteState is static and shared, so it is cleared here when the last call goes rather
        // than when this fragment is destroyed.
        if (callList.getCallCount() == 0) {
            muteState = false;
        }
    }

    @Override
    public void setMuted(boolean isMuted) {
        if (muteButton != null) muteButton.setSelected(isMuted);
    }

    @Override
    public void displayDialpad(boolean value, boolean animate) {
        if (getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).showDialpad(value, animate);
        }
    }

    @Override
    public void setMute(boolean value) {
    }

    @Override
    public void enableMerge(boolean enabled) {
    }

    @Override
    public void setAudioState(int audioMode) {
        // The audio button shows as selected only when audio is on the speaker; the full mode is
        // then handed to the variant through setAudio.
        if (audioButton != null) audioButton.setSelected(audioMode == AudioMode.SPEAKER);
        setAudio(audioMode);
    }

    /** The supported-route mask changed: the variant rebuilds its audio button and popup. */
    @Override
    public void setAudioRouteOption(int modeMask) {
        setSupportedAudio(modeMask);
    }

    @Override
    public void setMuteChecked(boolean checked) {
        setMuted(checked);
    }

    @Override
    public void setDialpadVisible(boolean visible) {
        setVisible(dialpadButton, visible);
    }

    @Override
    public void showSwap(boolean visible) {
    }

    @Override
    public void setAddCallVisible(boolean visible) {
    }

    @Override
    public void setCallButtonsForHandover(boolean enabled) {
    }

    @Override
    public void setVideoCallEnabled(boolean canVideoCall) {
    }

    @Override
    public void enableAddCall(boolean enabled) {
    }

    @Override
    public void setMergeVisible(boolean enabled) {
    }

    @Override
    public void setSwapVisible(boolean visible) {
    }

    @Override
    public void setHold(boolean value) {
    }

    @Override
    public void setPauseVideoVisible(boolean visible) {
    }

    @Override
    public void setSpeakerphoneChecked(boolean checked) {
        if (audioButton != null) audioButton.setSelected(checked);
    }

    @Override
    public void setHoldButton(boolean enabled) {
        if (holdButton != null) holdButton.setEnabled(enabled);
    }

    @Override
    public void setMuteButton(boolean enabled) {
        if (muteButton != null) muteButton.setEnabled(enabled);
    }

    @Override
    public void setChangeToVoiceVisible(boolean visible) {
    }

    @Override
    public void setMergeEnabled(boolean enabled) {
    }

    @Override
    public void showMerge(boolean visible) {
    }

    @Override
    public void setEnabled(boolean isEnable) {
        // Only the root view's enabled flag changes; Android's View.setEnabled does not pass it on
        // to the buttons inside.
        if (getView() != null) getView().setEnabled(isEnable);
    }
}
