/*
 * Routes call audio between earpiece, speaker, wired headset and Bluetooth, and keeps the call
 * modeler informed of the current mode and the set of modes the devices allow. The constructor
 * builds the Bluetooth and wired headset managers, registers an SCO state receiver and subscribes
 * this object to both managers and the call modeler. Device events and explicit requests all go
 * through setAudioMode or straight to updateAudioModeTo, which recomputes the supported-mode bit
 * mask and notifies the modeler only when the mask, the mode or the mute state changed. When the
 * last call disconnects, cleanup unsubscribes everything and clears the manager fields.
 */
package com.ixvolia.ello.audio.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.CallModeler;
import com.ixvolia.ello.incallui.CallModeler.CallModelerListener;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.CallController;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioRoutingManager which manages the audio streaming of the call to the
 * different device such as headset.
 */
public class AudioRoutingManager implements BluetoothHeadsetManager.BluetoothIndicatorListener,
        WiredHeadsetManager.WiredHeadsetListener, CallModelerListener {
    private static String TAG = "SmartChat:AudioRoutingManager";

    /**
     * Created in the constructor and set to null by cleanup; several methods read it without a
     * null check.
     */
    private BluetoothHeadsetManager mBluetoothManager;

    /**
     * Current audio mode as an AudioMode value; 0 means no mode has been chosen yet, which
     * onIndicationChanged tests for.
     */
    private int mAudioMode = 0;

    /**
     * Mode held before the last actual mode change, kept so that leaving the speaker can return to
     * Bluetooth.
     */
    private int mPreviousAudioMode = 0;

    private CallModeler mCallManager;

    /**
     * Bit mask of AudioMode values, replaced on each updateAudioModeTo and compared with the fresh
     * mask to decide whether listeners need a notification.
     */
    private int mSupportedModes = AudioMode.EARPIECE;

    /**
     * When true, leaving the speaker does not return to Bluetooth, and onDismissRequested sends no
     * status.
     */
    private boolean mOverridePreviousMode = false;

    private WiredHeadsetManager mWiredHeadsetManager;

    private Context mContext;

    private AudioManager mAudioManager;

    /**
     * Registered in the constructor and unregistered in cleanup, so it is live only while this
     * manager is in use.
     */
    private final BroadcastReceiver mScoReceiver = new ScoStateReceiver();

    public AudioRoutingManager(Context context, CallModeler mgr) {
        mContext = context;
        mBluetoothManager = new BluetoothHeadsetManager(context, mgr);
        IntentFilter intentFilter = new IntentFilter(
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The receiver is registered before the listeners in initialize, so SCO updates can arrive
        // as soon as construction ends.
        context.registerReceiver(mScoReceiver, intentFilter);
        mWiredHeadsetManager = new WiredHeadsetManager(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCallManager = mgr;
        // initialize reads mCallManager, so it must run after the field assignment above.
        initialize();
    }

    /**
     * Only the combined WIRED_OR_EARPIECE request is changed; any other mode is returned as asked.
     */
    private int selectWiredOrEarpiece(int askedMode) {
        Logger2.log(TAG, "selectWiredOrEarpiece: " + askedMode);
        int returnedMode = askedMode;
        final int ret = AudioMode.WIRED_OR_EARPIECE;
        if (askedMode == ret) {
            // Keeps the bits of the last computed supported mask that fall inside the combined
            // mode, so whichever of wired headset or earpiece calculateSupportedModes added is
            // chosen.
            returnedMode = mSupportedModes & ret;
            // The last mask shares no bit with the combined mode, so earpiece is used as a
            // fallback.
            if (returnedMode == 0) {
                Logger2.log(TAG, "One of wired headset or earpiece should always be valid.");
                returnedMode = AudioMode.EARPIECE;
            }
        }
        Logger2.log(TAG, "WiredOrEarpiece: " + returnedMode);
        return returnedMode;
    }

    private boolean hasActiveCall() {
        Logger2.log(TAG, "hasActiveCall called");
        if (mCallManager == null)
            return false;

        // Treats only a foreground call in state 2 as active; the same test is repeated in
        // onWiredHeadsetConnection.
        Call call = mCallManager.getCurrentForegroundCall(1);
        if ((call != null) && (call.getState() == 2)) {
            Logger2.log(TAG, "has active call.");
            return true;
        } else {
            return false;
        }
    }

    private void initialize() {
        Logger2.log(TAG, "AudioroutingManager initcalled.");
        mBluetoothManager.addBluetoothIndicatorListener(this);
        mWiredHeadsetManager.addWiredHeadsetListener(this);
        mCallManager.addListener(this);
    }

    private boolean isInMultiCallSession() {
        if (mCallManager == null)
            return false;
        // More than one call means disconnecting one of them must not tear down routing for the
        // others.
        ArrayList<Call> calls = mCallManager.getCalls();
        if ((calls != null) && (calls.size() > 1)) {
            Logger2.log(TAG, "is in multiCall Session.");
            return true;
        } else {
            return false;
        }
    }

    private void notifyListeners() {
        Logger2.log(TAG, "notifyListeners AudioMode: "
                + AudioMode.name(mAudioMode));
        Logger2.log(TAG, "notifyListeners Supported AudioMode: "
                + AudioMode.name(mSupportedModes));
        // The mute state is read from the call modeler at notification time, so it reflects the
        // latest setMute result.
        boolean isMuted = mCallManager.isMuted();
        Logger2.log(TAG, "notifyListeners mute state: " + isMuted);

        // Supported modes are sent before the mode change so receivers can check the new mode
        // against the new mask.
        mCallManager.notifySupportedModes(mSupportedModes);
        mCallManager.notifyAudioModeChanged(mAudioMode, isMuted);
    }

    @Override
    public void onWiredHeadsetConnection(boolean pluggedIn) {
        Logger2.log(TAG, "onWireHeadsetConnection " + pluggedIn);
        boolean isOffhook = false;
        Call call = mCallManager.getCurrentForegroundCall(1);
        if ((call != null) && (call.getState() == 2)) {
            isOffhook = true;
        }

        int newMode = mAudioMode;
        Logger2.log(TAG, "onWiredHeadsetConnection newMode: " + newMode);
        long sessionId = getSessionId();

        // While Bluetooth is indicated and its headset audio is on, the mode is left as it is, but
        // updateAudioModeTo still runs below to refresh the supported modes.
        if (!(mBluetoothManager.getShowBluetoothIndication() && mBluetoothManager
                .isHeadsetAudioOn())) {

            Logger2.log(TAG, "onWiredHeadsetConnection sessionId: " + sessionId);
            Logger2.log(TAG, "onWiredHeadsetConnection isOffhook: " + isOffhook);

            if (isOffhook) {
                Logger2.log(TAG, "onWiredHeadsetConnection pluggedIn: " + pluggedIn);
                if (pluggedIn == false) {
                    // we want to switch to earpiece or speaker phone as we were before
                    if (sessionId != -1) {
                        // The speaker state stored for the session decides whether unplugging
                        // returns to speaker or earpiece.
                        boolean isSpeakerOn = CallController.isSpeakerOn2(sessionId);
                        Logger2.log(TAG, "onWiredHeadsetConnection isSpeakerOn: " + isSpeakerOn);
                        turnOnOffSpeaker(isSpeakerOn, sessionId);
                        newMode = isSpeakerOn ? AudioMode.SPEAKER : AudioMode.EARPIECE;
                    } else {
                        Logger2.log(TAG,
                                "onWiredHeadsetConnection invalid sessionId while setting mode to earpiece/speaker. "
                                        + "Something is wrong here. " + sessionId);
                    }
                } else {
                    // we want to switch to wired headset from earpiece or speaker phone
                    if (sessionId != -1) {
                        turnOnOffSpeaker(false, sessionId);
                        newMode = AudioMode.WIRED_HEADSET;
                    } else {
                        Logger2.log(TAG,
                                "onWiredHeadsetConnection invalid sessionId while "
                                        + "setting mode to wiredheadset. " + "Something is wrong here. "
                                        + sessionId);
                    }
                }
            } else {
                // Without an active call, the mode is rebuilt from the devices, so a plugged-in
                // headset yields WIRED_HEADSET unless Bluetooth indication or the speaker takes
                // priority.
                newMode = calculateModeFromCurrentState();
                Logger2.log(TAG, "onWiredHeadsetConnection not of the hook newMode: " + newMode);
            }
        }
        updateAudioModeTo(newMode, false);
    }

    /**
     * Set by callers to stop the automatic return to Bluetooth when the speaker is left.
     */
    public void setOverridePreviousMode(boolean mode) {
        mOverridePreviousMode = mode;
    }

    /**
     * Switches the call audio to the asked mode.
     * 
     * @param askedAudioMode the audio mode to set.
     */
    public void setAudioMode(int askedAudioMode) {
        Logger2.log(TAG, "setAudioMode, AudioMode: " + AudioMode.name(askedAudioMode)
                + " mAudioMode: " + AudioMode.name(mAudioMode));

        // The session id may be -1 when there is no foreground call; it is passed to the speaker
        // calls as is.
        long sessionId = getSessionId();
        Logger2.log(TAG, "sessionId: " + sessionId);

        // Asking for the current mode does no routing; it only reports a change in the
        // device-driven supported modes, which is how onIndicationChanged refreshes the mask.
        if (askedAudioMode == mAudioMode) {
            Logger2.log(TAG, "setAudioMode, no change in audiomode");
            // may be the supported modes have changed
            int suppModes = calculateSupportedModes();
            if (suppModes != mSupportedModes) {
                Logger2.log(TAG, "setAudioMode, change in supported modes");
                updateAudioModeTo(mAudioMode, false);
            }
            return;
        }

        int newAudioMode = selectWiredOrEarpiece(askedAudioMode);
        int suppModes = calculateSupportedModes();
        // A mode with no bit in the fresh mask is dropped without any change or notification, for
        // example BLUETOOTH while no Bluetooth headset is connected.
        if ((suppModes & newAudioMode) == 0) {
            Logger2.log(TAG, "setAudioMode, Asking to set to a mode that is unsupported: "
                    + newAudioMode);
            return;
        }
        // let's start with audio modes
        if (AudioMode.SPEAKER == newAudioMode) {
            // The argument is always false on this branch, so choosing the speaker turns Bluetooth
            // SCO off first.
            turnOnOffBluetooth(!(newAudioMode == AudioMode.SPEAKER));
            turnOnOffSpeaker(true, sessionId);
            newAudioMode = AudioMode.SPEAKER;
        } else if (AudioMode.BLUETOOTH == newAudioMode) {
            // check for bluetooth status here.
            boolean isOn = mBluetoothManager.isBluetoothOn();
            Logger2.log(TAG, "setAudioMode, isBluetoothTurnedOn: " + isOn);
            if (!isOn) {
                Logger2.log(
                        TAG,
                        "setAudioMode, bluetooth is not turned on. supportedModes: "
                                + AudioMode.name(calculateSupportedModes()));
                // Bluetooth being off and the headset not being connected are reported with
                // separate status codes, 1001 and 1002, and the mode stays unchanged.
                mCallManager.notifyBluetoothStatus(1001);
                return;
            }
            boolean isHeadSetConnected = mBluetoothManager.isHeadsetConnected();
            Logger2.log(TAG, "setAudioMode, isBluetoothHeadSetConnected: " + isHeadSetConnected);
            if (!isHeadSetConnected) {
                Logger2.log(
                        TAG,
                        "setAudioMode, bluetooth headset is not connected.supportedModes: "
                                + AudioMode.name(calculateSupportedModes()));
                mCallManager.notifyBluetoothStatus(1002);
                return;
            }
            turnOnOffSpeaker(false, sessionId);
            // A false result only occurs when no headset is connected, which the check above has
            // already ruled out; the mode is set to BLUETOOTH either way.
            if (!turnOnOffBluetooth(true)) {
                Logger2.log(TAG, "setAudioMode, could not turnon Bluetooth.");
            }
        } else if (AudioMode.EARPIECE == newAudioMode
                || AudioMode.WIRED_HEADSET == newAudioMode) {
            // let's handle earpiece and wiredhead
            turnOnOffSpeaker(false, sessionId);
            Logger2.log(TAG, "setAudioMode, mOverridePreviousMode: " + mOverridePreviousMode
                    + " mPreviousMode: " + mPreviousAudioMode + " mAudioMode: " + mAudioMode);
            // when the speaker was selected while on bluetooth, leaving the speaker goes back
            // to bluetooth unless that is overridden
            if (mPreviousAudioMode == AudioMode.BLUETOOTH && mAudioMode == AudioMode.SPEAKER
                    && !mOverridePreviousMode) {
                // revert back to bluetooth if possible
                boolean isHeadSetConnected = mBluetoothManager.isHeadsetConnected();
                Logger2.log(TAG, "setAudioMode, isBluetoothHeadSetConnected: " + isHeadSetConnected);
                // If the headset is gone, the mode becomes the asked earpiece or wired headset and
                // turnOnOffBluetooth is not called.
                if (isHeadSetConnected) {
                    turnOnOffBluetooth(true);
                    newAudioMode = AudioMode.BLUETOOTH;
                }
            } else {
                Logger2.log(TAG, "setAudioMode, turnoff bluetooth");
                turnOnOffBluetooth(false);
            }
        } else {
            Logger2.log(TAG, "setAudioMode, Error mode is unsupported: " + newAudioMode);
        }
        // Every branch that does not return ends here, including the unknown-mode branch, which
        // stores the asked value unchanged.
        updateAudioModeTo(newAudioMode, false);
    }

    /**
     * The mask always holds SPEAKER, exactly one of WIRED_HEADSET or EARPIECE depending on the
     * wired headset, and BLUETOOTH only while a Bluetooth headset is connected.
     */
    private int calculateSupportedModes() {
        Logger2.log(TAG, "calculateSupportedModes called.. ");
        int retMode = 0;
        retMode |= AudioMode.SPEAKER;
        retMode |= (mWiredHeadsetManager.isHeadsetConnected() ? AudioMode.WIRED_HEADSET
                : AudioMode.EARPIECE);
        if (mBluetoothManager.isHeadsetConnected()) {
            retMode |= AudioMode.BLUETOOTH;
        }
        Logger2.log(TAG, "Supported Modes: " + retMode);
        return retMode;
    }

    public void setMute(long sessionId, boolean muteMe) {
        Logger2.log(TAG, "mute: " + muteMe + " sessionId: " + sessionId);
        boolean isSuccess = CallController.setMicrophoneMute2(sessionId, muteMe);
        Logger2.log(TAG, "mute/unmute isSuccess: " + isSuccess);
        // The mode is unchanged, so the true flag is what forces a notification carrying the new
        // mute state.
        if (isSuccess) {
            updateAudioModeTo(mAudioMode, true);
        }
    }

    /**
     * Returns -1 both after cleanup and when there is no foreground call; onWiredHeadsetConnection
     * checks for this value before touching the speaker.
     */
    private long getSessionId() {
        if (mCallManager == null)
            return -1L;
        Call call = mCallManager.getCurrentForegroundCall(1);
        return (call != null ? call.getSessionId() : -1);
    }

    @Override
    public void onIndicationChanged(boolean forcePush) {
        Logger2.log(TAG, "onBluetoothIndicationChange "
                + " hasActiveCall: " + hasActiveCall() + " forceUpdateBluetoothStatus: " + forcePush
                + " mAudioMode: " + mAudioMode);
        // With no active call and no mode chosen yet, or on a forced push, the mode is rebuilt
        // from the devices; otherwise the current mode is passed again, which only refreshes the
        // supported modes.
        if ((!hasActiveCall() && mAudioMode == 0) || forcePush) {
            // no active call and no mode yet, or a forced update: take the mode from the
            // current device state
            setAudioMode(calculateModeFromCurrentState());
        } else {
            setAudioMode(mAudioMode);
        }
    }
    
    private void turnOnOffSpeaker(boolean on, long sessionId) {
        Logger2.log(TAG, "turnOnOffSpeaker " + on + " sessionId: " + sessionId);
        CallController.setSpeakerPhoneOn2(on, sessionId);
    }
    
    @Override
    public void onCallDisconnected(Call call) {
        Logger2.log(TAG, "onDisconnect called.");
        // Cleanup only runs when at most one call remains; mBluetoothManager is null after a
        // previous cleanup, so the check also stops cleanup running twice.
        if ((mBluetoothManager != null) && !isInMultiCallSession()) {
            cleanup();
        }
    }
    
    @Override
    public void onHandoverStatusChanged(int status) {
    }
    
    @Override
    public void onCallListUpdated(List<Call> callList) {
        Logger2.log(TAG, "onUpdate called. mAudioMode: " + mAudioMode);
    }
    
    @Override
    public void onIncomingCall(Call call) {
        Logger2.log(TAG, "onIncoming called.");
        // An incoming call hides the Bluetooth indication, which calculateModeFromCurrentState
        // gives top priority.
        mBluetoothManager.updateBluetoothIndication(false);
    }
    
    @Override
    public void onBluetoothStatusChanged(int status) {
    }
    
    @Override
    public void onDismissRequested() {
        // The 1003 status is sent only while the return to Bluetooth is not overridden.
        if (!mOverridePreviousMode) {
            mCallManager.notifyBluetoothStatus(1003);
        }
    }
    
    @Override
    public void onAudioModeChanged(int mode, boolean isMuted) {
    }
    
    @Override
    public void onSupportedModesChanged(int modes) {
    }
    
    /**
     * Priority order: Bluetooth indication first, then an enabled speaker on the foreground call,
     * then a connected wired headset, with earpiece as the default.
     */
    private int calculateModeFromCurrentState() {
        Logger2.log(TAG, "calculateModeFromCurrentState called..");
        int retMode = AudioMode.EARPIECE;
        Call call = mCallManager.getCurrentForegroundCall(1);
        if (mBluetoothManager.getShowBluetoothIndication()) {
            retMode = AudioMode.BLUETOOTH;
        } else if ((call != null) && CallController.isSpeakerOn2(call.getSessionId()) == true) {
            retMode = AudioMode.SPEAKER;
        } else if (mWiredHeadsetManager.isHeadsetConnected()) {
            retMode = AudioMode.WIRED_HEADSET;
        }
        Logger2.log(TAG, "mode from current state: " + AudioMode.name(retMode));
        return retMode;
    }
    
    
    /**
     * A mode outside the fresh mask is only logged and still stored, so callers must check support
     * themselves as setAudioMode does.
     */
    private void updateAudioModeTo(int newMode, boolean isMuteChanged) {
        Logger2.log(TAG, "updateAudioModeTo called.. ");
        boolean doNotify = false;
        int oldSupportedModes = mSupportedModes;
        mSupportedModes = calculateSupportedModes();
        Logger2.log(TAG, "oldSupportedModes: " + oldSupportedModes + " mSupportedModes: "
                + mSupportedModes);
        if ((mSupportedModes & newMode) == 0) {
            Logger2.log(TAG, "Setting audio mode to an unsupported mode: "
                    + AudioMode.name(newMode) + ", supported ("
                    + AudioMode.name(mSupportedModes) + ")");
        }
        // check for supported modes
        if (oldSupportedModes != mSupportedModes) {
            doNotify = true;
        }
        Logger2.log(TAG, "SupportedModes, doNotify: " + doNotify);
        // check for audio mode change
        Logger2.log(TAG, "mAudioMode: " + mAudioMode + " mode: " + newMode
                + " muteStateChanged: " + isMuteChanged);
        if (mAudioMode != newMode || isMuteChanged) {
            Logger2.log(TAG, "change in audio mode or mute state.");
            doNotify = true;
        }
        // Only a change of mode moves the current mode to the previous one, so an update with an
        // unchanged mode or only a mute change keeps a remembered BLUETOOTH for the revert in
        // setAudioMode.
        if (mAudioMode != newMode) {
            mPreviousAudioMode = mAudioMode;
        }
        // Stored before notifyListeners so the notification reports the new mode.
        mAudioMode = newMode;
        // update modes.
        if (doNotify) {
            Logger2.log(TAG, "Audio mode changing to " + AudioMode.name(newMode));
            Logger2.log(TAG, "notifying Listeners for mode change");
            notifyListeners();
        }
    }
    
    /**
     * Returns false only when asked to turn on with no headset connected; a request to turn off
     * without a headset does nothing and returns true.
     */
    private boolean turnOnOffBluetooth(boolean on) {
        Logger2.log(TAG, "turnOnOffBluetooth: " + on);
        if (mBluetoothManager.isHeadsetConnected()) {
            boolean isBluetoothAudioConnected = mBluetoothManager.isAudioConnected();
            Logger2.log(TAG, "isBluetoothAudioConnected: " + isBluetoothAudioConnected);
            if (on) {
                Logger2.log(TAG, "turningBluetooth " + on);
                if (!isBluetoothAudioConnected) {
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                } else {
                    // When SCO audio is already connected it is stopped and started again, so the
                    // link is set up anew rather than left as it was.
                    mAudioManager.stopBluetoothSco();
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                }
            } else {
                Logger2.log(TAG, "turningBluetooth " + on);
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        } else {
            if (on) {
                Logger2.log(TAG, "Asking to turn on bluetooth, but there is no bluetooth available.");
                return false;
            }
        }
        return true;
    }
    
    private void cleanup() {
        Logger2.log(TAG, "AudioRoutingManager cleanup called.");
        // Listeners are removed before the fields are set to null below.
        mCallManager.removeListener(this);
        turnOnOffBluetooth(false);
        mBluetoothManager.tearDown();
        mBluetoothManager.removeBluetoothIndicatorListener(this);
        mBluetoothManager.unregisterReceiver();
        mWiredHeadsetManager.removeWiredHeadsetListener(this);
        mWiredHeadsetManager.tearDown();
        // Unregisters the SCO receiver registered in the constructor; it is registered only once,
        // so this must not run twice.
        mContext.unregisterReceiver(mScoReceiver);
        mWiredHeadsetManager = null;
        mBluetoothManager = null;
        mCallManager = null;
    }
    
    private class ScoStateReceiver extends BroadcastReceiver {
        
        /**
         * The state from the previous broadcast, needed to tell a failed connect attempt from an
         * ordinary disconnect.
         */
        private int mPreviousScoState = 0;

        private int mScoAudioState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger2.log("SmartChat:ScoAudioStateReceiver", "mReceiver, action: " + action);
            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Logger2.log("SmartChat:ScoAudioStateReceiver", "ACTION_SCO_AUDIO_STATE_UPDATED");
                // A broadcast without the extra reads as 0.
                mScoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                Logger2.log("SmartChat:ScoAudioStateReceiver", "new sco audio state: "
                        + mScoAudioState + " previous sco audio state: " + mPreviousScoState);
                // A connect attempt that ends in DISCONNECTED or ERROR while the call is still on
                // bluetooth resets SCO and starts it again. A disconnect after the user left
                // bluetooth is no failure.
                if (mAudioMode == AudioMode.BLUETOOTH
                        && mPreviousScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING
                        && (mScoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                        || mScoAudioState == AudioManager.SCO_AUDIO_STATE_ERROR)) {
                    // SCO is fully stopped before turnOnOffBluetooth tries again, which restarts
                    // it only if a headset is still connected.
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                    turnOnOffBluetooth(true);
                }
                // Updated on every SCO broadcast, so the retry fires only right after a CONNECTING
                // state.
                mPreviousScoState = mScoAudioState;
                Logger2.log("SmartChat:ScoAudioStateReceiver", "previous sco audio state after update: "
                        + mPreviousScoState);
            }
        }
    }
}
