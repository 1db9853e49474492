/*
 * Turns CallList changes into one of four InCallState values and passes them to the registered
 * listeners. It launches InCallActivity for a new incoming or outgoing call and finishes it once
 * no call is left. setUp must run first: it stores the context that startUi needs and subscribes
 * the presenter to the CallList, whose callbacks then drive onIncomingCall and onCallListChange.
 * InCallActivity reports back through setActivity and onUiShowing, which set the fields that
 * isActivityStarted and isShowingInCallUi read. Speaker, handover, route and video button events
 * go out to their own listener lists.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.Intent;

import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ngn.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the in-call UI in step with the CallList: works out the InCallState, brings up the
 * InCallActivity for an incoming or outgoing call and closes it when no call is left, and tells
 * the registered listeners. It also holds the mute, video and audio route flags the screens share.
 */
public class InCallPresenter implements CallList.CallListListener {

    private static final String TAG = "InCallUI:InCallPresenter";

    /**
     * Lazily created process-wide instance; getInstance is synchronized so two threads asking at
     * once still get the same object.
     */
    private static InCallPresenter sInstance;
    /**
     * Created when the class loads and shared by every caller of getCameraDelegate, so the process
     * has one CameraController through it.
     */
    private static final CameraDelegate cameraDelegate = new CameraDelegate();

    /**
     * Each list holds a listener once, because the add methods check contains first. Notifications
     * loop over a copy, so a listener may register or unregister others from inside its callback
     * without a ConcurrentModificationException.
     */
    private final List<InCallStateListener> inCallStateListeners = new ArrayList<InCallStateListener>();
    private final List<CallStateListener> callStateListeners = new ArrayList<CallStateListener>();
    private final List<VideoStateListener> videoStateListeners = new ArrayList<VideoStateListener>();
    private final List<SpeakerListener> speakerListeners = new ArrayList<SpeakerListener>();
    private final List<HandoverListener> handoverListeners = new ArrayList<HandoverListener>();
    private final List<AudioRouteListener> audioRouteListeners = new ArrayList<AudioRouteListener>();
    private final List<InCallListener> inCallListeners = new ArrayList<InCallListener>();
    private final ProximityHelper helper = new ProximityHelper();

    /**
     * Null until setUp runs; while null, startUi does nothing and onCallListChange never closes
     * the screen.
     */
    private Context context;
    private InCallActivity inCallActivity;
    private boolean showingInCallUi;
    private InCallState inCallState = InCallState.NO_CALLS;

    private boolean muted;
    private boolean mutedForHold;
    private boolean mutedForVideo;
    private boolean mutedForHandover;
    private boolean incomingVideoCall;
    private boolean videoCallConnected;
    private boolean videoUpgradeRequested;
    private boolean videoDowngradeRequested;

    public static synchronized InCallPresenter getInstance() {
        if (sInstance == null) {
            sInstance = new InCallPresenter();
        }
        return sInstance;
    }

    public static CameraDelegate getCameraDelegate() {
        return cameraDelegate;
    }

    /** Starts following the CallList; the context is kept to start the in-call screen. */
    public void setUp(Context context) {
        // The application context is kept in preference to the one passed in, so a caller's
        // activity is not held after it is gone; the passed context is used only when the
        // application context is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CallList.getInstance().addListener(this);
    }

    /** Stops following the CallList and forgets the in-call state. */
    public void tearDown() {
        CallList.getInstance().removeListener(this);
        // Resets the state without telling any listener and without closing an open screen.
        inCallState = InCallState.NO_CALLS;
    }

    public CallList getCallList() {
        return CallList.getInstance();
    }

    public InCallState getInCallState() {
        return inCallState;
    }

    public ProximityHelper getHelper() {
        return helper;
    }

    // CallList.CallListListener

    @Override
    public void onIncomingCall(Call call) {
        InCallState newState = InCallState.INCOMING;
        InCallState oldState = inCallState;
        // The state becomes INCOMING whatever it was before, even with other calls in progress,
        // and listeners receive the call passed in rather than one taken from the list.
        inCallState = newState;
        InCallLogger.getInstance().info(TAG, "onIncomingCall " + call);
        // A screen that is up and not finishing is reused; otherwise a new one is launched without
        // the dialpad and not marked as a new outgoing call.
        if (!isActivityStarted()) {
            startUi(false, false);
        }
        notifyStateChanged(oldState, newState, call);
    }

    @Override
    public void onCallListChange(CallList callList) {
        InCallState oldState = inCallState;
        InCallState newState = getPotentialStateFromCallList(callList);
        inCallState = newState;
        InCallLogger.getInstance().info(TAG, "onCallListChange " + oldState + " -> " + newState);
        if (newState == InCallState.NO_CALLS) {
            // Also once the ended call is dropped: the screen that showed it goes.
            if ((oldState != InCallState.NO_CALLS || callList.getCallCount() == 0) && context != null) {
                // Example: INCALL to NO_CALLS closes even while the ended call is still listed;
                // NO_CALLS to NO_CALLS with that call still listed does not close, and closes only
                // once the count reaches 0.
                closeInCallUi(context);
            }
        } else if (!isActivityStarted()
                && (newState == InCallState.INCOMING || newState == InCallState.OUTGOING)) {
            // Only INCOMING and OUTGOING launch the screen; reaching INCALL with no screen up
            // launches nothing. The intent is marked as a new outgoing call only for OUTGOING.
            startUi(false, newState == InCallState.OUTGOING);
        }
        // The model's update answers a hold request: the hold button takes taps again.
        if (InCallActivity.sCallButtonFragment != null && InCallActivity.sCallButtonFragment.getView() != null) {
            InCallActivity.sCallButtonFragment.localHoldButtonRefresh(true);
        }
        // Listeners are told after the screen has been started or closed, and they receive the
        // list's first call, not necessarily the call that changed.
        notifyStateChanged(oldState, newState, callList.getFirstCall());
    }

    @Override
    public void onDisconnect(Call call) {
        InCallLogger.getInstance().info(TAG, "onDisconnect " + call);
    }

    private void notifyStateChanged(InCallState oldState, InCallState newState, Call call) {
        CallList callList = CallList.getInstance();
        // InCallStateListeners are called before CallStateListeners; the first kind gets the whole
        // CallList, the second only the call.
        for (InCallStateListener listener : new ArrayList<InCallStateListener>(inCallStateListeners)) {
            listener.onStateChanged(oldState, newState, callList);
        }
        for (CallStateListener listener : new ArrayList<CallStateListener>(callStateListeners)) {
            listener.onCallStateChanged(oldState, newState, call);
        }
    }

    /**
     * Checks in a fixed order, so incoming wins over outgoing, which wins over active or held.
     * Example: when getIncomingCall and getActiveOrBackgroundCall both return a call, the result
     * is INCOMING; when none of the three returns one, NO_CALLS.
     */
    private static InCallState getPotentialStateFromCallList(CallList callList) {
        if (callList.getIncomingCall() != null) {
            return InCallState.INCOMING;
        } else if (callList.getOutgoingCall() != null) {
            return InCallState.OUTGOING;
        } else if (callList.getActiveOrBackgroundCall() != null) {
            return InCallState.INCALL;
        }
        return InCallState.NO_CALLS;
    }

    // The in-call screen

    private void startUi(boolean showDialpad, boolean newOutgoingCall) {
        if (context == null) {
            return;
        }
        context.startActivity(getInCallIntent(showDialpad, newOutgoingCall));
    }

    public Intent getInCallIntent(boolean showDialpad, boolean newOutgoingCall) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a non-activity context;
        // EXCLUDE_FROM_RECENTS keeps the call screen out of the recent tasks list, and
        // NO_USER_ACTION keeps the launch from counting as a user action for the activity it
        // covers.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Falls back to AppContext's context when setUp has not run, so the intent can still be
        // built.
        intent.setClass(context != null ? context : AppContext.getContext(), InCallActivity.class);
        intent.putExtra(InCallActivity.SHOW_DIALPAD_EXTRA, showDialpad);
        intent.putExtra(InCallActivity.NEW_OUTGOING_CALL, newOutgoingCall);
        return intent;
    }

    /** Closes the in-call screen, if one is up. */
    public void closeInCallUi(Context context) {
        InCallLogger.getInstance().info(TAG, "closeInCallUi");
        // Acts on the activity registered through setActivity; with none, or one already
        // finishing, nothing happens.
        if (inCallActivity != null && !inCallActivity.isFinishing()) {
            inCallActivity.finish();
        }
    }

    /** Called by InCallActivity as it is created (activity) and destroyed (null). */
    public void setActivity(InCallActivity activity) {
        inCallActivity = activity;
        // A destroyed activity cannot be showing, so clearing it also clears the showing flag even
        // if onUiShowing(false) never came.
        if (activity == null) {
            showingInCallUi = false;
        }
    }

    /** Called by InCallActivity as it comes to the front and leaves it. */
    public void onUiShowing(boolean showing) {
        // The flag is stored before the listeners run, so a listener that calls isShowingInCallUi
        // sees the new value.
        showingInCallUi = showing;
        // The notification follows whether the screen is up.
        for (InCallStateListener listener : new ArrayList<InCallStateListener>(inCallStateListeners)) {
            // These listeners get onStateUpdate with the current state, not onStateChanged, since
            // the state itself has not moved.
            listener.onStateUpdate(inCallState, CallList.getInstance());
        }
        for (InCallListener listener : new ArrayList<InCallListener>(inCallListeners)) {
            if (showing) {
                listener.onInCallUiShown();
            } else {
                listener.onInCallUiHidden();
            }
        }
    }

    public boolean isShowingInCallUi() {
        return showingInCallUi;
    }

    public boolean isActivityStarted() {
        // A finishing activity counts as not started, so the next incoming or outgoing call
        // launches a fresh one instead of relying on a screen that is going away.
        return inCallActivity != null && !inCallActivity.isFinishing();
    }

    // Events from the call model

    public void onSpeakerChanged(boolean speakerOn) {
        for (SpeakerListener listener : new ArrayList<SpeakerListener>(speakerListeners)) {
            listener.onSpeakerChangeReceive(speakerOn);
        }
    }

    public void onHandoverChanged(boolean handoverTriggered) {
        // True only while a handover is in progress and mute is on. Example: muted true and
        // handoverTriggered true give true; any later call with false clears it, whatever muted
        // is.
        mutedForHandover = handoverTriggered && muted;
        for (HandoverListener listener : new ArrayList<HandoverListener>(handoverListeners)) {
            listener.onHandoverChanged(handoverTriggered);
        }
    }

    public void onAudioRouteChanged(int audioRoute) {
        for (AudioRouteListener listener : new ArrayList<AudioRouteListener>(audioRouteListeners)) {
            // Nothing is stored here, so a route or speaker listener added later hears only the
            // next change, not the current value.
            listener.onAudioRouteChanged2(audioRoute);
        }
    }

    public void onVideoButtonEnabled(boolean enabled) {
        for (VideoStateListener listener : new ArrayList<VideoStateListener>(videoStateListeners)) {
            listener.onVideoButtonEnabled(enabled);
        }
    }

    // Mute and video flags

    /** The user's mute, as AudioModeProvider reads it. */
    public void setUserMuted(boolean userMuted) {
        // Writes a static field of CallButtonFragment rather than a field of this presenter, so
        // every reader of that field sees the change; it is separate from the flag set by
        // setMuted.
        CallButtonFragment.userMuted = userMuted;
    }

    public boolean isUserMuted() {
        return CallButtonFragment.userMuted;
    }

    public void setMuted(boolean muted) {
        // Only records the flag; no audio is changed and no listener is told. onHandoverChanged
        // reads it.
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isMutedForHold() {
        return mutedForHold;
    }

    public boolean isMutedForVideo() {
        return mutedForVideo;
    }

    public boolean isMutedForHandover() {
        return mutedForHandover;
    }

    public boolean isIncomingVideoCall() {
        return incomingVideoCall;
    }

    public void setIncomingVideoCall(boolean incomingVideoCall) {
        this.incomingVideoCall = incomingVideoCall;
    }

    public void setVideoCallConnected(boolean videoCallConnected) {
        this.videoCallConnected = videoCallConnected;
        // Connecting ends the incoming phase, so the incoming video flag is cleared; setting false
        // leaves it as it was.
        if (videoCallConnected) {
            incomingVideoCall = false;
        }
    }

    public boolean isVideoCallConnected() {
        return videoCallConnected;
    }

    public void setVideoUpgradeRequested(boolean requested) {
        videoUpgradeRequested = requested;
    }

    public void setVideoDowngradeRequested(boolean requested) {
        videoDowngradeRequested = requested;
    }

    // Listener registration

    public void addInCallStateListener(InCallStateListener listener) {
        // contains relies on equals, so an equal listener registered twice is kept once and one
        // remove call drops it.
        if (!inCallStateListeners.contains(listener)) inCallStateListeners.add(listener);
    }

    public void removeInCallStateListener(InCallStateListener listener) {
        inCallStateListeners.remove(listener);
    }

    public void addCallStateListener(CallStateListener listener) {
        if (!callStateListeners.contains(listener)) callStateListeners.add(listener);
    }

    public void removeCallStateListener(CallStateListener listener) {
        callStateListeners.remove(listener);
    }

    public void addVideoStateListener(VideoStateListener listener) {
        if (!videoStateListeners.contains(listener)) videoStateListeners.add(listener);
    }

    public void removeVideoStateListener(VideoStateListener listener) {
        videoStateListeners.remove(listener);
    }

    public void addSpeakerListener(SpeakerListener listener) {
        if (!speakerListeners.contains(listener)) speakerListeners.add(listener);
    }

    public void removeSpeakerListener(SpeakerListener listener) {
        speakerListeners.remove(listener);
    }

    public void addHandoverListener(HandoverListener listener) {
        if (!handoverListeners.contains(listener)) handoverListeners.add(listener);
    }

    public void removeHandoverListener(HandoverListener listener) {
        handoverListeners.remove(listener);
    }

    public void addAudioRouteListener(AudioRouteListener listener) {
        if (!audioRouteListeners.contains(listener)) audioRouteListeners.add(listener);
    }

    public void removeAudioRouteListener(AudioRouteListener listener) {
        audioRouteListeners.remove(listener);
    }

    public void addListener(InCallListener listener) {
        if (!inCallListeners.contains(listener)) inCallListeners.add(listener);
    }

    public void removeListener(InCallListener listener) {
        inCallListeners.remove(listener);
    }

    // Types

    public enum InCallState {
        NO_CALLS, INCOMING, OUTGOING, INCALL;

        public boolean isIncoming() {
            return this == INCOMING;
        }

        public boolean isInCall() {
            // Every state except NO_CALLS counts as in a call, so INCOMING already returns true
            // here.
            return this != NO_CALLS;
        }

        public boolean isConnectingOrConnected() {
            return this == INCOMING || this == OUTGOING || this == INCALL;
        }
    }

    public interface InCallStateListener {
        void onStateChanged(InCallState oldState, InCallState newState, CallList callList);

        /** The state alone; listeners that need it override this. */
        default void onStateUpdate(InCallState state, CallList callList) {
        }
    }

    public interface CallStateListener {
        void onCallStateChanged(InCallState oldState, InCallState newState, Call call);
    }

    public interface VideoStateListener {
        void onVideoButtonEnabled(boolean enabled);
    }

    public interface SpeakerListener {
        void onSpeakerChangeReceive(boolean speakerOn);
    }

    public interface HandoverListener {
        void onHandoverChanged(boolean handoverTriggered);
    }

    public interface AudioRouteListener {
        void onAudioRouteChanged2(int audioRoute);
    }

    public interface InCallListener {
        default void onInCallUiShown() {
        }

        default void onInCallUiHidden() {
        }
    }

    /** The proximity sensor switch of the in-call screen. */
    public static class ProximityHelper {
        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** Hands the video screen its camera controller. */
    public static class CameraDelegate {
        /**
         * Created with the delegate, so every getCameraController call returns the same
         * controller.
         */
        private final CameraController cameraController = new CameraController();

        public CameraController getCameraController() {
            return cameraController;
        }
    }
}
