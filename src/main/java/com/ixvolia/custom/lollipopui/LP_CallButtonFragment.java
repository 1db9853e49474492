/*
 * Drives the button bar of an in-call screen: audio route, mute, hold, swap, merge, add call,
 * dialpad, video controls, overflow and end call. onCreateView inflates one of two layouts, chosen
 * by DeviceVariant, and makes this fragment the click listener of each button; onClick turns
 * presses into CallButtonPresenter requests. The presenter answers through the CallButtonView
 * methods (setMute, setHold, showSwap, setAudio and others), which change selection, visibility,
 * enabled state and icon alpha, while updateCallState reshapes the bar from the call count and
 * call state. Shared state ties these together: muteState is re-sent on state changes,
 * mHoldRefresh blocks hold clicks until localHoldButtonRefresh runs, enabled gates the audio
 * button, and mAudioMode holds the last route for accessibility announcements. The audio button
 * acts as a speaker toggle, or as the anchor of a route popup when Bluetooth is a supported route.
 */
package com.ixvolia.custom.lollipopui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.AudioState;
import com.ixvolia.custom.DeviceVariant;

/**
 * Registers itself in InCallActivity.sCallButtonFragment when created, and acts as its own
 * presenter view through getUi.
 */
public class LP_CallButtonFragment extends CallButtonFragment {

    private static final String LOG_TAG = "InCallUI:LP_CallButtonFragment";

    /**
     * Buttons are wired only through setOnClickListener in onCreateView, so this callback does
     * nothing and all state changes arrive through onClick.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    private ImageButton mAudioButton;
    private ImageButton mChangeToVoiceButton;
    private ImageButton mMuteButton;
    private ImageButton mDialpadButton;
    private ImageButton mHoldButton;
    private ImageButton mSwapButton;
    private ImageButton mChangeToVideoButton;
    private ImageButton mSwitchCameraButton;
    private ImageButton mAddCallButton;
    private ImageButton mMergeCallButton;
    private ImageButton mPauseVideoButton;
    private ImageButton mOverflowButton;
    private PopupMenu mOverflowPopup;
    /**
     * Replaced by a new PopupMenu on every showAudioPopup2 call; mAudioModePopupVisible is true
     * from show until onDismiss, which lets dismissPopupMenu rebuild only a popup that is open.
     */
    private PopupMenu mAudioModePopup;
    private boolean mAudioModePopupVisible;
    /**
     * Last value given to setEnabled, false until that first call; updateAudioButtons ANDs it with
     * its own result, so the audio button stays disabled while the whole bar is disabled.
     */
    private boolean enabled;
    /**
     * Route last passed to setAudio; the starting 0 makes setAudio store the first route without
     * an accessibility announcement.
     */
    private int mAudioMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InCallLogger.getInstance().debug(LOG_TAG, "onCreate() start");
        // The static field holds the most recently created instance, so a newer fragment replaces
        // an older one there.
        InCallActivity.sCallButtonFragment = this;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        InCallLogger.getInstance().debug(LOG_TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InCallLogger.getInstance().debug(LOG_TAG, "onCreateView() start");
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        // The lookups below expect every button id in both layouts that getLayoutId can return; an
        // id missing from one layout would make findViewById return null and the
        // setOnClickListener call fail.
        View parent = inflater.inflate(getLayoutId(), container, false);

        mAudioButton = (ImageButton) parent.findViewById(R.id.audioButton);
        mAudioButton.setOnClickListener(this);

        mChangeToVoiceButton = (ImageButton) parent.findViewById(R.id.changeToVoiceButton);
        mChangeToVoiceButton.setOnClickListener(this);

        mMuteButton = (ImageButton) parent.findViewById(R.id.muteButton);
        mMuteButton.setOnClickListener(this);

        mDialpadButton = (ImageButton) parent.findViewById(R.id.dialpadButton);
        mDialpadButton.setOnClickListener(this);

        mHoldButton = (ImageButton) parent.findViewById(R.id.holdButton);
        mHoldButton.setOnClickListener(this);


        mSwapButton = (ImageButton) parent.findViewById(R.id.swapButton);
        mSwapButton.setOnClickListener(this);

        mChangeToVideoButton = (ImageButton) parent.findViewById(R.id.changeToVideoButton);
        mChangeToVideoButton.setOnClickListener(this);

        mSwitchCameraButton = (ImageButton) parent.findViewById(R.id.switchCameraButton);
        mSwitchCameraButton.setOnClickListener(this);

        mAddCallButton = (ImageButton) parent.findViewById(R.id.addButton);
        mAddCallButton.setOnClickListener(this);

        mMergeCallButton = (ImageButton) parent.findViewById(R.id.mergeButton);
        mMergeCallButton.setOnClickListener(this);

        mPauseVideoButton = (ImageButton) parent.findViewById(R.id.pauseVideoButton);
        mPauseVideoButton.setOnClickListener(this);

        mOverflowButton = (ImageButton) parent.findViewById(R.id.overflowButton);
        mOverflowButton.setOnClickListener(this);

        // The end button is not kept in a field; its only role here is to route clicks to
        // disconnectCall.
        parent.findViewById(R.id.endButton).setOnClickListener(this);

        InCallLogger.getInstance().debug(LOG_TAG, "onCreateView() done");
        return parent;
    }

    @Override
    public void onResume() {
        // Mute state is refreshed from the presenter before super.onResume; the null check covers
        // a presenter that does not exist yet.
        if (getPresenter() != null) {
            getPresenter().refreshMuteState(getContext());
        }
        super.onResume();
    }

    @Override
    public CallButtonPresenter.CallButtonView getUi() {
        return this;
    }

    @Override
    public CallButtonPresenter createPresenter() {
        // Each call builds a new presenter with no state carried over from an earlier one.
        return new CallButtonPresenter();
    }

    @Override
    public void onClick(View view) {
        // Apart from the overflow and unknown-id branches, every branch calls getPresenter()
        // without a null check, so clicks must only arrive once the presenter exists.
        int id = view.getId();
        InCallLogger.getInstance().debug(LOG_TAG, "onClick(View " + view + ", id " + id + ")...");
        if (id == R.id.audioButton) {
            // Either opens the route popup or toggles the speaker, depending on whether Bluetooth
            // is a supported route.
            onAudioButtonClick();
        } else if (id == R.id.addButton) {
            getPresenter().onAddCallClicked(getContext());
        } else if (id == R.id.changeToVoiceButton) {
            getPresenter().changeToVoiceClicked();
        } else if (id == R.id.muteButton) {
            // The new mute state is the inverse of the button's selection. It is kept in
            // muteState so updateCallState can re-send it to the presenter when the call state
            // changes.
            boolean muted = !((ImageButton) view).isSelected();
            getPresenter().setMute(muted);
            muteState = muted;
            InCallLogger.getInstance().debug(LOG_TAG, "After mute click. Mute state : " + muteState);
        } else if (id == R.id.mergeButton) {
            getPresenter().mergeCalls();
        } else if (id == R.id.holdButton) {
            // Ignore hold clicks until the previous hold request has been refreshed
            if (!mHoldRefresh) {
                return;
            }
            InCallLogger.getInstance().debug(LOG_TAG, "mHoldButton clicked");
            // Clearing mHoldRefresh and dimming the icon to alpha 100 marks a request in flight;
            // localHoldButtonRefresh sets the flag again and restores alpha 255. Example: two
            // quick taps send one setCallOnHold request, because the second tap finds the flag
            // false and returns.
            mHoldRefresh = false;
            mHoldButton.setImageAlpha(100);
            ImageButton button = (ImageButton) view;
            // Asks for the opposite of the current selection; the button's selection itself
            // changes only when the presenter calls setHold.
            getPresenter().setCallOnHold(!button.isSelected());
        } else if (id == R.id.swapButton) {
            getPresenter().swapCalls();
        } else if (id == R.id.dialpadButton) {
            // Asks for the opposite of the current selection; displayDialpad later sets the
            // selection to match what was shown.
            getPresenter().showDialpad(!mDialpadButton.isSelected());
        } else if (id == R.id.changeToVideoButton) {
            getPresenter().changeToVideo();
        } else if (id == R.id.switchCameraButton) {
            // Unlike the dialpad and pause-video branches, the current selection is passed as it
            // is, not inverted.
            getPresenter().switchCameraClicked(mSwitchCameraButton.isSelected());
        } else if (id == R.id.pauseVideoButton) {
            getPresenter().pauseVideoClicked(!mPauseVideoButton.isSelected());
        } else if (id == R.id.overflowButton) {
            // Nothing is shown while mOverflowPopup is null.
            if (mOverflowPopup != null) {
                mOverflowPopup.show();
            }
        } else if (id == R.id.endButton) {
            getPresenter().disconnectCall();
        } else {
            InCallLogger.getInstance().error(LOG_TAG, "onClick: unexpected");
        }
    }

    @Override
    public void setMuted(boolean on) {
        // Controls the audio-route button's visibility; the mute button's selection is handled
        // separately by setMute.
        mAudioButton.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChangeToVoiceVisible(final boolean value) {
        mChangeToVoiceButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setVideoCallEnabled(final boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG,
                "showChangeToVideoButton isVideoEnabled() ==>" + InCallLogger.getInstance().isVideoEnabled()
                        + "showChangeToVideoButton(+" + value + ")");
        // Visibility follows InCallLogger's isVideoEnabled flag; the value argument appears only
        // in the log line above.
        if (InCallLogger.getInstance().isVideoEnabled()) {
            mChangeToVideoButton.setVisibility(View.VISIBLE);
        } else {
            mChangeToVideoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        InCallLogger.getInstance().debug(LOG_TAG, "onViewCreated()");
    }

    @Override
    public void showMerge(boolean visible) {
        InCallLogger.getInstance().debug(LOG_TAG, "showMerge(+" + (visible ? View.VISIBLE : View.GONE) + ")");
        mMergeCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateCallState(InCallPresenter.InCallState callState, CallList callList) {
        InCallLogger.getInstance().debug(LOG_TAG, "setCallState(): inCallState : " + callState);

        // The button layout is chosen first by call count: zero calls, one call handled by its
        // state, or two or more calls handled by which calls exist.
        int numberOfCalls = callList.getCallCount();

        InCallLogger.getInstance().debug(LOG_TAG,
                "numberOfCalls : " + numberOfCalls + " muteState : " + muteState);
        Call call;

        // With no calls, muteState is reset so a later call starts unmuted, and no button is
        // changed.
        if (numberOfCalls == 0) {
            InCallLogger.getInstance().error(LOG_TAG,
                    "setCallState(): Illegal state, number of calls in CallList = 0");
            muteState = false;
            return;
        }

        if (numberOfCalls == 1) {

            // A null call to display leaves both the buttons and muteState untouched.
            call = callList.getCallToDisplay();
            if (call == null) {
                InCallLogger.getInstance().error(LOG_TAG,
                        "setCallState(): can't find call to display");
                return;
            }

            int state = call.getState();
            InCallLogger.getInstance().debug(LOG_TAG, "state : " + state);

            switch (state) {
                case Call.State.ONHOLD: {
                    InCallLogger.getInstance().debug(LOG_TAG, "Call state is Call.State.ONHOLD");
                    break;
                }
                case Call.State.ACTIVE: {
                    InCallLogger.getInstance().debug(LOG_TAG, "Active state" + " isIncomingVideoCall is"
                            + InCallPresenter.getInstance().isIncomingVideoCall());
                    // An incoming video call that is now active disables the audio, hold, mute and
                    // add-call buttons and marks the video call connected; setMergeEnabled(false)
                    // is the path that enables those four buttons again.
                    if (InCallPresenter.getInstance().isIncomingVideoCall()) {
                        mAudioButton.setEnabled(false);
                        mHoldButton.setEnabled(false);
                        mMuteButton.setEnabled(false);
                        mAddCallButton.setEnabled(false);
                        InCallPresenter.getInstance().setVideoCallConnected(true);
                    }

                    // Hold and add-call are shown for any single active call, and the stored
                    // muteState is pushed both to the presenter and to the mute button, so a mute
                    // chosen earlier survives the state change.
                    mHoldButton.setVisibility(View.VISIBLE);
                    mAddCallButton.setVisibility(View.VISIBLE);
                    if (call != null) {
                        InCallLogger.getInstance().debug(LOG_TAG, "state : " + call.getState());
                        InCallLogger.getInstance().debug(LOG_TAG,
                                "muteState : " + muteState);
                        getPresenter().setMute(muteState);
                    }
                    setMute(muteState);
                    break;
                }
                case Call.State.DISCONNECTING: {
                    InCallLogger.getInstance().debug(LOG_TAG,
                            "Call state is Disconnecting and number of call is 1 so reseting mute state");
                    // A single call ending resets muteState to false and clears the presenter's
                    // video upgrade, downgrade and incoming-video flags.
                    muteState = false;
                    setMute(muteState);
                    InCallPresenter.getInstance().setVideoUpgradeRequested(false);
                    InCallPresenter.getInstance().setVideoDowngradeRequested(false);
                    InCallPresenter.getInstance()
                            .setIncomingVideoCall(false);
                    InCallPresenter.getInstance().setVideoUpgradeRequested(false);
                    break;
                }
                case Call.State.DIALING: {
                    // While dialing, hold and add-call are hidden and the mute button is disabled;
                    // setMuteButton changes its enabled state, not its visibility.
                    mHoldButton.setVisibility(View.GONE);
                    mAddCallButton.setVisibility(View.GONE);
                    setMuteButton(false);

                    break;
                }
                case Call.State.DISCONNECTED: {
                    // Only a BUSY disconnect changes the buttons and video flags; any other cause
                    // leaves them as they are.
                    if (call.getDisconnectCause() == Call.DisconnectCause.BUSY) {
                        mHoldButton.setVisibility(View.GONE);
                        mAddCallButton.setVisibility(View.GONE);
                        mAudioButton.setEnabled(false);
                        mDialpadButton.setEnabled(false);
                        setMuteButton(false);
                        InCallPresenter.getInstance().setVideoUpgradeRequested(false);
                        InCallPresenter.getInstance().setVideoDowngradeRequested(false);
                        InCallPresenter.getInstance()
                                .setIncomingVideoCall(false);
                        InCallPresenter.getInstance().setVideoUpgradeRequested(false);

                    }
                    break;
                }
                case Call.State.INCOMING: {
                    // An incoming single call clears the video flags, hides hold, shows add-call
                    // and shows the stored mute state on the mute button without sending it to the
                    // presenter.
                    InCallPresenter.getInstance().setVideoUpgradeRequested(false);
                    InCallPresenter.getInstance().setVideoDowngradeRequested(false);
                    InCallPresenter.getInstance()
                            .setIncomingVideoCall(false);
                    InCallPresenter.getInstance().setVideoUpgradeRequested(false);
                    mHoldButton.setVisibility(View.GONE);
                    mAddCallButton.setVisibility(View.VISIBLE);
                    setMute(muteState);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {

            // With two or more calls, a background call hides hold and add-call and disables the
            // mute button; without one, an active call hides the same two buttons but leaves mute
            // enabled.
            Call holdCall = callList.getBackgroundCall();
            if (holdCall != null) {
                mHoldButton.setVisibility(View.GONE);

                mAddCallButton.setVisibility(View.GONE);
                AudioManager audMgr = (AudioManager) getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                setMuteButton(false);
                setMute(muteState);
            } else {
                Call activeCall = callList.getActiveCall();
                if (activeCall != null) {
                    mHoldButton.setVisibility(View.GONE);

                    mAddCallButton.setVisibility(View.GONE);
                    setMute(muteState);
                } else {
                    // With neither a background nor an active call, no button is touched;
                    // muteState is re-sent to the presenter only if the first call is ACTIVE.
                    call = callList.getFirstCall();
                    if (call != null) {
                        InCallLogger.getInstance().debug(LOG_TAG,
                                "state : " + call.getState() + " and muteState : " + muteState);
                        int state = call.getState();
                        if (Call.State.ACTIVE == state) {
                            getPresenter().setMute(muteState);
                        }
                    }
                }
            }
        }
    }

    private void onAudioButtonClick() {
        InCallLogger.getInstance().debug(LOG_TAG, "onAudioButtonClicked: "
                + AudioState.audioRouteToString(getPresenter().getSupportedModes()));

        // Example: with a supported-route mask holding speaker and Bluetooth bits, the popup
        // opens; with speaker alone, a tap only toggles the speakerphone.
        if (isAudioRouteSet(AudioState.ROUTE_BLUETOOTH)) {
            showAudioPopup2();
        } else {
            getPresenter().toggleSpeakerphone();
        }
    }

    @Override
    public void setMute(boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG,
                "setMute : value : " + value
                        + " mMuteButton.isSelected() : " + mMuteButton.isSelected());
        // Acts only on a real change, so one accessibility announcement is made per change and
        // repeated calls with the same value do nothing. The presenter is not told here; onClick
        // and updateCallState do that.
        if (mMuteButton.isSelected() != value) {
            mMuteButton.setSelected(value);
            announceForAccessibility(mMuteButton,
                    value ? R.string.accessibility_call_muted
                            : R.string.accessibility_call_unmuted);
        }
    }

    @Override
    public boolean isDialpadVisible() {
        // instanceof is false for null as well, so false is returned whenever the fragment is not
        // attached to an InCallActivity.
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            return ((InCallActivity) getActivity())
                    .isDialpadVisible();
        } else {
            return false;
        }
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null while the fragment is detached; onResume,
        // onClick and updateCallState pass this value on.
        return getActivity();
    }

    @Override
    protected int getLayoutId() {
        // DeviceVariant picks between the two layouts, and both must carry the same button ids for
        // onCreateView.
        if (DeviceVariant.useAlternateLayout()) {
            return R.layout.lp_call_button_micromax_fragment;
        } else {
            return R.layout.lp_call_button_fragment;
        }
    }

    @Override
    protected boolean isAudio(int mAudioMode) {
        // Compares by equality with the presenter's current audio mode, not by bit test, so it is
        // true only when that mode is exactly the given route.
        return (mAudioMode == getPresenter().getAudioMode());
    }

    @Override
    public void setSupportedAudio(int mAudioMode) {
        // Redraws the audio button, then rebuilds the route popup if it is open so its items match
        // the new routes.
        updateAudioButtons(mAudioMode);
        dismissPopupMenu();
    }

    @Override
    public void setAddCallVisible(boolean visible) {
        // Drives the dialpad button's visibility.
        mDialpadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMuteButton(boolean visible) {
        // Changes only the mute button's enabled state; the button stays visible.
        mMuteButton.setEnabled(visible);
    }

    @Override
    public void setMergeVisible(boolean visible) {
        InCallLogger.getInstance().debug(LOG_TAG, "show Add call button: " + visible);
        // Drives the add-call button's visibility.
        mAddCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSwitchCameraVisible(boolean visible) {
        mSwitchCameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        InCallLogger.getInstance().debug(LOG_TAG, "onInflate()");
    }

    /**
     * Needs an attached activity, since the context from getActivity is used without a null check.
     * The TYPE_ANNOUNCEMENT event carrying the string is built and sent only while accessibility
     * is enabled, so nothing is announced otherwise.
     */
    private void announceForAccessibility(View view, int resId) {
        Context context = getActivity();
        AccessibilityManager am =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null && am.isEnabled()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setSource(view);
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(LP_CallButtonFragment.class.getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(context.getResources().getString(resId));
            am.sendAccessibilityEvent(event);
        }
    }

    private void showAudioPopup2() {
        InCallLogger.getInstance().debug(LOG_TAG, "showAudioPopup()...");

        // The popup is themed with InCallPopupMenuStyle through a ContextThemeWrapper and anchored
        // to the audio button, and this fragment receives its item clicks and dismissal.
        final Context contextWrapper = new ContextThemeWrapper(getActivity(),
                R.style.InCallPopupMenuStyle);
        mAudioModePopup = new PopupMenu(contextWrapper, mAudioButton);
        MenuInflater inflater = mAudioModePopup.getMenuInflater();
        inflater.inflate(R.menu.lpincallui_incall_audio_mode_menu,
                mAudioModePopup.getMenu());
        mAudioModePopup.setOnMenuItemClickListener(this);
        mAudioModePopup.setOnDismissListener(this);

        final Menu menu = mAudioModePopup.getMenu();

        final MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
        speakerItem.setEnabled(isAudioRouteSet(AudioState.ROUTE_SPEAKER));

        final MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);
        // Earpiece and wired headset exclude each other: when the wired-headset route is supported
        // only the headset item is visible and enabled, otherwise only the earpiece item. Example:
        // a mask with speaker and Bluetooth bits gives speaker enabled, earpiece shown, headset
        // hidden and Bluetooth enabled.
        final boolean usingHeadset = isAudioRouteSet(AudioState.ROUTE_WIRED_HEADSET);
        earpieceItem.setVisible(!usingHeadset);
        earpieceItem.setEnabled(!usingHeadset);
        wiredHeadsetItem.setVisible(usingHeadset);
        wiredHeadsetItem.setEnabled(usingHeadset);

        final MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);

        bluetoothItem.setEnabled(isAudioRouteSet(AudioState.ROUTE_BLUETOOTH));

        mAudioModePopup.show();

        // Set after show so dismissPopupMenu knows to rebuild this popup when the routes change.
        mAudioModePopupVisible = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        InCallLogger.getInstance().debug(LOG_TAG, "- onMenuItemClick: " + item);
        InCallLogger.getInstance().debug(LOG_TAG, "  id: " + item.getItemId());
        InCallLogger.getInstance().debug(LOG_TAG, "  title: '" + item.getTitle() + "'");

        // Earpiece, wired headset and any unrecognised item all map to ROUTE_WIRED_OR_EARPIECE;
        // returning true marks the click as handled.
        int mode = AudioState.ROUTE_WIRED_OR_EARPIECE;
        if (item.getItemId() == R.id.audio_mode_speaker) {
            mode = AudioState.ROUTE_SPEAKER;
        } else if (item.getItemId() == R.id.audio_mode_earpiece || item.getItemId() == R.id.audio_mode_wired_headset) {
            mode = AudioState.ROUTE_WIRED_OR_EARPIECE;
        } else if (item.getItemId() == R.id.audio_mode_bluetooth) {
            mode = AudioState.ROUTE_BLUETOOTH;
        } else {
            InCallLogger.getInstance().warn(LOG_TAG, "onMenuItemClick:  unexpected View ID "
                    + item.getItemId()
                    + " (MenuItem = '" + item + "')");
            mode = AudioState.ROUTE_WIRED_OR_EARPIECE;
        }

        getPresenter().setAudioMode(mode);

        return true;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        InCallLogger.getInstance().debug(LOG_TAG, "- onDismiss: " + popupMenu);
        // Clearing the flag keeps dismissPopupMenu from reopening a popup the user has closed.
        mAudioModePopupVisible = false;
    }

    @Override
    protected void updateAudioButtons(int mode) {
        // Three modes come from the supported routes: Bluetooth gives popup mode, speaker without
        // Bluetooth gives a speaker toggle, and neither gives a disabled button. Bluetooth takes
        // priority even when the speaker is supported too.
        boolean bluetoothSupported = isAudioRouteSet(AudioState.ROUTE_BLUETOOTH);
        boolean speakerSupported = isAudioRouteSet(AudioState.ROUTE_SPEAKER);

        boolean audioButtonChecked;
        boolean showMoreIndicator;
        boolean showBluetoothIcon = false;
        boolean showSpeakerphoneIcon = false;
        boolean showHandsetIcon = false;
        boolean audioButtonEnabled = true;
        // The compound background layer is only shown outside popup menu mode
        int audioButtonVisibility = View.INVISIBLE;

        if (bluetoothSupported) {
            InCallLogger.getInstance().debug(LOG_TAG, "updateAudioButtons - popup menu mode");

            // In popup mode the button is never shown as selected; the more indicator marks that a
            // tap opens a menu, and the icon shows the current route.
            audioButtonChecked = false;
            showMoreIndicator = true;

            // Update the audio button icon:
            // - If bluetooth is in use, show the bluetooth icon
            // - Or if the speaker is in use, show the "speaker phone" icon
            // - Otherwise, show the "hands-free" icon.
            if (isAudio(AudioState.ROUTE_BLUETOOTH)) {
                showBluetoothIcon = true;
            } else if (isAudio(AudioState.ROUTE_SPEAKER)) {
                showSpeakerphoneIcon = true;
            } else {
                showHandsetIcon = true;
            }
        } else if (speakerSupported) {
            InCallLogger.getInstance().debug(LOG_TAG, "updateAudioButtons - speaker toggle mode");
            audioButtonVisibility = View.VISIBLE;

            // In toggle mode the button's selection mirrors whether the speaker is the current
            // route, and the speakerphone icon is always shown.
            boolean speakerOn = isAudio(AudioState.ROUTE_SPEAKER);

            audioButtonChecked = speakerOn;
            showMoreIndicator = false;
            showSpeakerphoneIcon = true;
        } else {
            InCallLogger.getInstance().debug(LOG_TAG, "updateAudioButtons - disabled...");
            audioButtonVisibility = View.VISIBLE;

            showSpeakerphoneIcon = true;
            audioButtonEnabled = false;
            audioButtonChecked = false;
            showMoreIndicator = false;
        }

        InCallLogger.getInstance().verbose(LOG_TAG, "audioButtonEnabled : " + audioButtonEnabled);
        InCallLogger.getInstance().verbose(LOG_TAG, "audioButtonChecked : " + audioButtonChecked);
        InCallLogger.getInstance().verbose(LOG_TAG, "showMoreIndicator : " + showMoreIndicator);
        InCallLogger.getInstance().verbose(LOG_TAG, "showBluetoothIcon : " + showBluetoothIcon);
        InCallLogger.getInstance().verbose(LOG_TAG, "showSpeakerphoneIcon : " + showSpeakerphoneIcon);
        InCallLogger.getInstance().verbose(LOG_TAG, "showHandsetIcon : " + showHandsetIcon);

        // The button is enabled only when both the route check and the last setEnabled value allow
        // it.
        mAudioButton.setEnabled(audioButtonEnabled && enabled);
        mAudioButton.setSelected(audioButtonChecked);

        // Update desired layers:
        LayerDrawable layers = (LayerDrawable) mAudioButton.getBackground();
        InCallLogger.getInstance().debug(LOG_TAG, "'layers' drawable: " + layers);

        layers.findDrawableByLayerId(R.id.compoundBackgroundItem).setAlpha(
                audioButtonVisibility == View.VISIBLE ? 255 : 0);
        layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(
                showMoreIndicator ? 255 : 0);
        layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(
                showBluetoothIcon ? 255 : 0);
        layers.findDrawableByLayerId(R.id.handsetItem).setAlpha(
                showHandsetIcon ? 255 : 0);
        layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(
                showSpeakerphoneIcon ? 255 : 0);
    }

    @Override
    public void setPauseVideoVisible(boolean visibility) {
        mPauseVideoButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void localHoldButtonRefresh(boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG, "mHoldButton localHoldButtonRefresh()");
        // Allows hold clicks again and restores full icon alpha; a false value also disables the
        // hold button through setDialpadVisible(false), while true leaves its enabled state
        // unchanged.
        mHoldRefresh = true;
        if (!value) {
            setDialpadVisible(value);
        }
        mHoldButton.setImageAlpha(255);
    }

    @Override
    public void setEnabled(boolean callButtonEnable) {
        InCallLogger.getInstance().debug(LOG_TAG, "setEnabled() =>" + callButtonEnable);
        // Stored first so that later updateAudioButtons calls keep the audio button in line with
        // this value.
        enabled = callButtonEnable;
        // getView is null before onCreateView has run, so this method must only be called once the
        // view exists.
        View view = getView();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        // The hold button is left out here; its enabled state comes from setDialpadVisible,
        // setMergeEnabled, updateCallState and setCallButtonsForHandover.
        mAudioButton.setEnabled(callButtonEnable);
        mChangeToVoiceButton.setEnabled(callButtonEnable);
        mMuteButton.setEnabled(callButtonEnable);
        mDialpadButton.setEnabled(callButtonEnable);
        mSwapButton.setEnabled(callButtonEnable);
        mSwitchCameraButton.setEnabled(callButtonEnable);
        mAddCallButton.setEnabled(callButtonEnable);
        // The merge button stays disabled and dimmed while the conference user count is below
        // conferenceUserLimit, whatever the argument.
        if (InCallLogger.getInstance().getConferenceUserCount() < conferenceUserLimit) {
            InCallLogger.getInstance().error(LOG_TAG, "confUsers: " + InCallLogger.getInstance().getConferenceUserCount());
            mMergeCallButton.setEnabled(false);
            mMergeCallButton.setImageAlpha(100);
        } else {
            mMergeCallButton.setEnabled(callButtonEnable);
            mMergeCallButton.setImageAlpha(255);
        }
        mPauseVideoButton.setEnabled(callButtonEnable);
        mOverflowButton.setEnabled(callButtonEnable);
    }

    @Override
    public void showHold(boolean visible) {
        InCallLogger.getInstance().debug(LOG_TAG, "showHold " + visible);
        mHoldButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHold(boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG, "mHoldButton setHold" + value);
        // Same change-only pattern as setMute, announcing put on hold or removed from hold.
        if (mHoldButton.isSelected() != value) {
            mHoldButton.setSelected(value);
            announceForAccessibility(mHoldButton,
                    value ? R.string.accessibility_call_put_on_hold
                            : R.string.accessibility_call_removed_from_hold);
        }

    }

    /**
     * Enables the merge button without the conference-count check that setEnabled and
     * setCallButtonsForHandover apply.
     */
    @Override
    public void enableMerge(boolean enabled) {
        InCallLogger.getInstance().debug(LOG_TAG, "enableMergeCall(+" + enabled + ")");
        mMergeCallButton.setEnabled(enabled);
    }

    @Override
    public void setMergeEnabled(boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG, "enableVideoCallingIcon() =>" + value);
        InCallLogger.getInstance().debug(LOG_TAG,
                "isIncomingVideoCall is " + InCallPresenter.getInstance().isIncomingVideoCall());
        // A visible swap button or a selected hold button forces value to true. True only disables
        // and dims the change-to-video button; false clears the incoming-video flag and re-enables
        // the audio, mute, add-call, hold and change-to-video buttons at full alpha.
        boolean videoCallStatus = (mSwapButton.getVisibility() == View.VISIBLE || mHoldButton
                .isSelected());
        if (videoCallStatus) {
            value = true;
        }
        if (value) {
            mChangeToVideoButton.setEnabled(!value);
            mChangeToVideoButton.setImageAlpha(100);
        } else {
            InCallPresenter.getInstance().setIncomingVideoCall(false);
            mAudioButton.setEnabled(!value);
            mAudioButton.setImageAlpha(255);
            mMuteButton.setEnabled(!value);
            mMuteButton.setImageAlpha(255);
            mAddCallButton.setEnabled(!value);
            mAddCallButton.setImageAlpha(255);
            mHoldButton.setEnabled(!value);
            mHoldButton.setImageAlpha(255);
            mChangeToVideoButton.setEnabled(!value);
            mChangeToVideoButton.setImageAlpha(255);
        }
    }

    @Override
    public void setDialpadVisible(boolean value) {
        InCallLogger.getInstance().debug(LOG_TAG, "mHoldButton enableHold ==> " + value + " mHoldRefresh =>" + mHoldRefresh);
        // Sets the hold button's enabled state; localHoldButtonRefresh calls this with false.
        mHoldButton.setEnabled(value);
    }

    @Override
    public void displayDialpad(boolean value, boolean b) {
        // The selection mirrors what was requested, so the next dialpad click asks for the
        // opposite; the activity is told only when it is an InCallActivity.
        mDialpadButton.setSelected(value);
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).showDialpad(
                    value, b);
        }
    }

    @Override
    public void showSwap(boolean visible) {
        // When swap was visible before, setMergeEnabled(false) runs after the new visibility is
        // set. Example: hiding swap with hold not selected reaches the re-enable path, while
        // keeping swap visible forces value to true and dims the change-to-video button.
        if (mSwapButton.getVisibility() == View.VISIBLE) {
            mSwapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            setMergeEnabled(false);
        } else {
            mSwapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAudio(int supportedAudio) {
        // The button is redrawn from the presenter's supported routes, not from the argument, and
        // an open popup is rebuilt before the announcement.
        updateAudioButtons(getPresenter().getSupportedModes());
        dismissPopupMenu();
        int previousAudio = mAudioMode;
        // Example: mAudioMode at ROUTE_SPEAKER and an argument of ROUTE_BLUETOOTH announce the
        // Bluetooth headset and store ROUTE_BLUETOOTH. With mAudioMode at 0, or an argument that
        // matches no case, nothing is announced, but the new value is still stored.
        if (previousAudio != supportedAudio) {
            if (previousAudio != 0) {
                // Announce the change for accessibility.
                int resId = 0;
                switch (supportedAudio) {
                    case AudioState.ROUTE_EARPIECE:
                        resId = R.string.accessibility_earpiece_selected;
                        break;
                    case AudioState.ROUTE_BLUETOOTH:
                        resId = R.string.accessibility_bluetooth_headset_selected;
                        break;
                    case AudioState.ROUTE_SPEAKER:
                        resId = R.string.accessibility_speakerphone_selected;
                        break;
                    case AudioState.ROUTE_WIRED_HEADSET:
                        resId = R.string.accessibility_wired_headset_selected;
                        break;
                }
                if (resId != 0) {
                    announceForAccessibility(mAudioButton, resId);
                }
            }

            mAudioMode = supportedAudio;
        }
    }

    @Override
    public void dismissPopupMenu() {
        // Does nothing unless a popup has been built and not dismissed since.
        if (mAudioModePopup != null && mAudioModePopupVisible) {
            // Dismiss the PopupMenu and show it again with the updated audio routes.
            mAudioModePopup.dismiss();
            showAudioPopup2();
        }
    }

    private boolean isAudioRouteSet(int audioRoute) {
        // Bit test: true only when all bits of audioRoute are in the presenter's supported mask.
        // Example: a mask with speaker and Bluetooth bits gives true for ROUTE_BLUETOOTH, since
        // the AND returns that bit, and false for ROUTE_WIRED_HEADSET, since the AND returns 0.
        return audioRoute == (getPresenter()
                .getSupportedModes() & audioRoute);
    }


    @Override
    public void setCallButtonsForHandover(boolean buttonsEnabled) {
        InCallLogger.getInstance().debug(LOG_TAG, "setCallButtonsforHandover isEnabled: " + buttonsEnabled);
        // Unlike setEnabled, this includes the hold button, leaves change-to-voice, switch camera,
        // pause video and overflow alone, and does not update the enabled field; the merge button
        // follows the same conference-count rule.
        mMuteButton.setEnabled(buttonsEnabled);
        mAudioButton.setEnabled(buttonsEnabled);
        mHoldButton.setEnabled(buttonsEnabled);
        mDialpadButton.setEnabled(buttonsEnabled);
        if (InCallLogger.getInstance().getConferenceUserCount() < conferenceUserLimit) {
            InCallLogger.getInstance().error(LOG_TAG, "confUsers: " + InCallLogger.getInstance().getConferenceUserCount());
            mMergeCallButton.setEnabled(false);
            mMergeCallButton.setImageAlpha(100);
        } else {
            mMergeCallButton.setEnabled(buttonsEnabled);
            mMergeCallButton.setImageAlpha(255);
        }
        mAddCallButton.setEnabled(buttonsEnabled);
        mSwapButton.setEnabled(buttonsEnabled);
    }

    @Override
    public void enableAddCall(boolean enabledAdd) {
        InCallLogger.getInstance().debug(LOG_TAG, "enableAddCall(+" + enabledAdd + ")");
        // Sets add-call's enabled state directly, without checking the enabled field.
        mAddCallButton.setEnabled(enabledAdd);
    }
}
