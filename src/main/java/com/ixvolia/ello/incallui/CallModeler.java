/*
 * Keeps the app's model of Wi-Fi calls in a SparseArray keyed by call id, and routes most changes
 * of call state through handleMessage, which runs on the looper this Handler was built on. Entry
 * points such as createOutgoingCall, createIncomingCall, createConnectedCall and disconnectCall
 * look up or add a Call and then post a numbered message. handleMessage sets the call's state,
 * capabilities and focus, asks CallController for the SIP side, and pushes a fresh call list to
 * the registered CallModelerListener objects. Focus 1 marks the call in front and focus 2 the
 * other call. A disconnected call stays in the map, marked DISCONNECTED, until message 18 deletes
 * it two seconds later. Merging adds an extra parent call whose children are the merged calls, and
 * audio routing goes through an AudioRoutingManager created on demand.
 */
package com.ixvolia.ello.incallui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.audio.routing.AudioRoutingManager;
import com.ixvolia.ello.config2.HandoverConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extending Handler lets posted messages run one at a time, in order, so call updates do not
 * interleave. The implicit no-argument Handler constructor binds to the constructing thread's
 * looper, so an instance must be created on a thread that has one.
 */
public class CallModeler extends Handler {
    /**
     * Notify methods walk this list by index on whatever thread calls them, in the order the
     * listeners were added. addListener keeps duplicates out and removeListener only removes a
     * listener that is present.
     */
    private final ArrayList<CallModelerListener> listeners = new ArrayList<CallModelerListener>();
    /*Listener interface*/
    public interface CallModelerListener {
        void onIncomingCall(Call call);
        void onCallListUpdated(List<Call> callList);
        void onCallDisconnected(Call call);
        void onAudioModeChanged(int audioMode, boolean isMuted);
        void onBluetoothStatusChanged(int status);
        void onHandoverStatusChanged(int status);
        void onSupportedModesChanged(int modes);
    }

    /**
     * The maps start with small capacities of 3 and 5 and grow as needed. Audio mode starts as
     * EARPIECE until a message or a notifyAudioModeChanged call replaces it.
     */
    public CallModeler() {
        Log2.logInfo(TAG, "CallModeler");
        callMap = new SparseArray<Call>(3);
        secondaryCallMap = new SparseArray<Call>(5);
        audioMode = AudioMode.EARPIECE;
    }

    /**
     * Returns the first call, in ascending call id order, that still has session id 0 and is in
     * the given state. Calls that already hold a real session are skipped, whatever their state.
     */
    public Call getDialingCall(int callState) {
        Log2.logInfo(TAG, "getDialingCall size: " + callMap.size());
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            Log2.logDebug(TAG, "call state: " + tempCall.getState());
            if (tempCall.getSessionId() == 0L &&
                    tempCall.getState() == callState) {
                return tempCall;
            }
        }
        return null;
    }

    /**
     * SparseArray iterates in ascending key order, so this returns the lowest-numbered call whose
     * id differs from callId. For example, with ids 1, 2 and 3 in the map and callId 2, it returns
     * call 1. A merged parent call counts as an "other" call too, and null comes back when callId
     * is the only entry.
     */
    public Call getOtherCall(int callId) {
        Log2.logDebug(TAG, "getOtherCall callId: " + callId
                + " mCallMap.size(): " + callMap.size());
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getCallId() != callId) {
                Log2.logDebug(TAG, "getOtherCall tempCall.getCallId(): "
                        + tempCall.getCallId());
                return tempCall;
            }
        }

        return null;
    }

    /**
     * type is a focus value. 1 finds the call shown in front and 2 finds the call set behind it.
     * With several matches, the lowest call id wins, and null is returned when no call has that
     * focus.
     */
    public Call getCurrentForegroundCall(int type) {
        Log2.logInfo(TAG, "getCurrentForeGroundCall");
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getCallFocus() == type) {
                Log2.logDebug(TAG, "getCurrentCall callId: "
                        + tempCall.getCallId() + " callFocusstate: " + type);
                return tempCall;
            }
        }
        return null;
    }

    /**
     * The mute state is read from the foreground call's AV session. The result is false when there
     * is no focus-1 call or its session cannot be found. The log line can call
     * getCurrentForegroundCall(1) safely only because a found session implies that call exists.
     */
    public boolean isMuted() {
        boolean isMuted = false;
        AvSession avSession = getForegroundAvSession();
        if(avSession != null){
            isMuted = avSession.isMuteOn();
            Log2.logDebug(TAG, "getMuteStateForSession ismute: " + isMuted +
                        " avsession : " + avSession + " activeCallId: "
                        + getCurrentForegroundCall(1).getSessionId());
        }
        return isMuted;
    }

    public ArrayList<Call> getCalls() {
        return getCallList();
    }

    /**
     * Checks state rather than focus: it is true as soon as any call in the map is ONHOLD, even
     * one that has focus 1.
     */
    public boolean hasHeldCall() {
        Log2.logInfo(TAG, "hasActiveBgCall");
        return getFirstHeldCall() != null;
    }

    /**
     * Both maps count. A call is live in any state that hasCallInLiveState lists, so DISCONNECTING
     * counts but DISCONNECTED and IDLE do not.
     */
    public boolean hasActiveCalls() {
        return hasCallInLiveState(callMap) || hasCallInLiveState(secondaryCallMap);
    }

    /**
     * The call for sessionId must already be in the map. Video state 3 is set before the presenter
     * flag and the list update, so listeners see the new value in the same update.
     */
    public void showIncomingVideoCall(long sessionId) {
        Log2.logDebug(TAG, "showIncomingVideoCall mAudioMode : " + audioMode);
        Call call = getCallBySessionId(sessionId);
        call.setVideoState(3);
        InCallPresenter.getInstance().setIncomingVideoCall(true);
        ArrayList<Call> calls = getCallList();
        notifyUpdateListeners(calls);
    }

    /**
     * Forwards the status unchanged to each listener. No call state is touched here.
     */
    public void notifyBluetoothStatus(int status) {
        Log2.logInfo(TAG, "notifyOnBluetoothConnnectedStatus");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBluetoothStatusChanged(status);
        }
    }

    /**
     * A plain fan-out of the supported-modes value to each listener, like notifyBluetoothStatus.
     */
    public void notifySupportedModes(int mode) {
        Log2.logInfo(TAG, "notifyOnSupportedModesListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSupportedModesChanged(mode);
        }
    }

    /**
     * The handout status and the supported handover type are read once, before the switch. Every
     * case below that picks capabilities uses these same two values. Messages are posted by this
     * class's own methods, with arg1 carrying a call id in most cases.
     */
    @Override
    public void handleMessage(Message msg) {
        Log2.logInfo(TAG, "handleMessage  msg : " + msg.what);
        int hoStatus = SmartChatEngine.getInstance().getConfig()
                         .getInt("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
        Log2.logInfo(TAG, "hoStatus : " + hoStatus);
        CarrierRules appLib = AppLibBridge.getCarrierRules();
        int handoutType = HandoverConfig.getSupportedHoType();
        switch (msg.what) {
        // New outgoing call, posted by createOutgoingCall after the call was put in the map. The
        // call becomes DIALING and its capabilities depend on whether another call already exists.
        case 1: { // new outgoing call
            int callId = msg.arg1;
            Call call = getCallByCallId(callId);
            call.setState(Call.State.DIALING);
            Call existingCall = getOtherCall(callId);
            // Single-call path. Handout capabilities apply only when handout is manual or
            // automatic and the handover-type check below passes. Every other combination gets the
            // plain value 1.
            if (existingCall == null) {
                Log2.logInfo(TAG, "MSG_NEW_OUTGOING_CALL  single call");
                if (hoStatus == CallController.HANDOUT_MANUAL
                                || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                    // Because && binds tighter than ||, this reads (STN number && type 1) || type
                    // >= 2. For example, handoutType 2 with no STN number still takes the handout
                    // value, while handoutType 1 needs the STN number.
                    if (HandoverUtil.hasStnNumber()
                                && (handoutType == 1)
                                    || (handoutType >= 2)) {
                        Log2.logDebug(
                                        TAG,
                                        "set call capability to call capabilities manual handout.");
                        // 1048577 is the plain value 1 plus 1048576. The same added amount turns
                        // 849 into 1049425 and 81 into 1048657 in the later cases, so the
                        // single-call branches pick between a base value and that base plus
                        // 1048576.
                        call.setCapabilities(1048577);
                    } else {
                        call.setCapabilities(1);
                    }
                } else {
                    call.setCapabilities(1);
                }
                call.setCallFocus(1);
                replaceCallInMap(call);
            } else {
                Log2.logInfo(TAG, "MSG_NEW_OUTGOING_CALL  multiple calls");
                Log2.logInfo(TAG, "newCall.getCallId() : " + call.getCallId()
                                + " existingCall.getCallId() : "
                                + existingCall.getCallId());
                Log2.logInfo(TAG, "newCall.getSessionId() : " + call.getSessionId()
                                + " existingCall.getSessionId() : "
                                + existingCall.getSessionId());
                // If the existing call has no AV session, message 18 is queued with no delay so
                // that call is removed. This pass still goes on to update and store it, and the
                // queued message runs only after this case returns.
                AvSession avSession = AvSession.findSessionById(existingCall.getSessionId());
                if (avSession == null) {
                    this.sendMessageDelayed(obtainMessage(
                                    18, existingCall.getCallId(), 0), 0);
                }

                // The existing call is only put on hold when carrier rules allow holding, and only
                // if it is not already held or disconnecting and has a real session. Its state is
                // set to ONHOLD straight after the hold request, without waiting for the result.
                if (appLib.canHoldActiveCall()) {
                    if (existingCall.getState() != Call.State.ONHOLD
                                    && existingCall.getState() != Call.State.DISCONNECTING
                                    && existingCall.getSessionId() > 0) {
                        CallController.holdCall2(existingCall.getSessionId(), true);
                        existingCall.setState(Call.State.ONHOLD);
                    } else {
                        Log2.logDebug(TAG, "Call is already onHold");
                    }
                }
                // With two calls, the existing call gets 76 and the new dialing call gets 65. The
                // existing call also loses mergeability when no conference URI is configured or no
                // held session exists.
                existingCall.setCapabilities(76);
                String confCallUriForWifi = getWifiCallingConferenceUri();
                if (confCallUriForWifi == null
                                || confCallUriForWifi.isEmpty()
                                || isNotHoldingSession()) {
                    existingCall.setMergeable(false);
                }
                call.setCapabilities(65);
                call.setCallFocus(1);
                // The new call takes focus 1 and the existing call focus 2, so
                // getCurrentForegroundCall(1) now returns the dialing call.
                existingCall.setCallFocus(2);
                replaceCallInMap(existingCall);
                replaceCallInMap(call);
            }
            // The routing manager is created on the first call and reused afterwards. The list
            // update goes out after both calls are stored.
            initAudioRoutingManager();
            notifyUpdateListeners(getCallList());
            break;
        }
        // Outgoing call connected, posted by createConnectedCall. Whether another call exists
        // decides between the two-call capabilities and the single-call ones.
        case 2: { // outgoing call connected
            int callId = msg.arg1;
            Call call = getCallByCallId(callId);
            Call existingCall = getOtherCall(callId);
            if (existingCall != null) {
                Log2.logInfo(TAG, "MSG_MO_CALL_CONNECTED  multiple calls");
                Log2.logInfo(TAG, "newCall.getCallId() : " + call.getCallId()
                                + " existingCall.getCallId() : "
                                + existingCall.getCallId());
                Log2.logInfo(TAG, "newCall.getSessionId() : " + call.getSessionId()
                                + " existingCall.getSessionId() : "
                                + existingCall.getSessionId());
                // The other call is marked ONHOLD here without a hold request from this case. Both
                // calls get 76, and both lose mergeability under the same conference-URI and
                // held-session rule.
                existingCall.setState(Call.State.ONHOLD);
                existingCall.setCapabilities(76);
                call.setCapabilities(76);
                String confCallUriForWifi = getWifiCallingConferenceUri();
                if (confCallUriForWifi == null
                                || confCallUriForWifi.isEmpty()
                                || isNotHoldingSession()) {
                    existingCall.setMergeable(false);
                    call.setMergeable(false);
                }
                call.setCallFocus(1);
                existingCall.setCallFocus(2);
                replaceCallInMap(existingCall);
                replaceCallInMap(call);
            } else {
                // Single call. The capabilities are 849 or its handout variant, chosen like case
                // 1. When the resource flag is set, a local broadcast reports the connection and
                // the current number of calls.
                Log2.logDebug(TAG, "MSG_MO_CALL_CONNECTED  single call");
                if (hoStatus == CallController.HANDOUT_MANUAL || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                    if (HandoverUtil.hasStnNumber() && (handoutType == 1)
                                    || (handoutType >= 2)) {
                        call.setCapabilities(1049425);
                    } else {
                        call.setCapabilities(849);
                    }
                } else {
                    call.setCapabilities(849);
                }
                call.setCallFocus(1);
                SmartChatApplication.getInstance();
                if (SmartChatApplication.getBooleanResource(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                    sendCallNotificationBroadcast(true, callMap.size());
                }
            }
            // Both paths end here, so the connected call is ACTIVE and stored before listeners get
            // the new list.
            call.setState(Call.State.ACTIVE);
            replaceCallInMap(call);
            notifyUpdateListeners(getCallList());
            break;
        }
        // A party left a three-way call. obj carries the removed number and arg1 the parent call
        // id, as posted by updateConferenceCall.
        case 37: { // three-way call updated
            Log2.logInfo(TAG, "MSG_3WC_CALL_UPDATED  called");
            int cId = msg.arg1;
            String numberRemoved = (String)msg.obj;
            Log2.logInfo(TAG, "numberRemoved: " + numberRemoved + " callId: " + cId);
            Call call = getCallByCallId(cId);
            int childId = 0;
            if (call != null) {
                for (Map.Entry<Integer, String> entry : call.getChildCallIds().entrySet()) {
                    Log2.logInfo(TAG, "mChildCallId get key: " + entry.getKey()
                                    + " value Number:  " + entry.getValue());
                    // Matching is exact. If several children share the number the last one
                    // iterated wins, and with no match childId stays 0, so removeChildCall
                    // receives 0.
                    if (entry.getValue().equals(numberRemoved)) {
                        childId = entry.getKey();
                    }
                }
                call.removeChildCall(childId);
                call.setCapabilities(81);
                call.setState(Call.State.ACTIVE);
                call.setCallFocus(1);
                replaceCallInMap(call);
            }
            notifyUpdateListeners(getCallList());
            break;
        }
        // New incoming call, posted by createIncomingCall. Capabilities are 0x200000, with 32 ORed
        // in when an SMS reply is allowed, for example 0x200000 | 32 = 2097184.
        case 3: { // new incoming call
            Call call = getCallByCallId(msg.arg1);
            call.setCapabilities(0x200000 | (SmsResponder.allowRespondViaSmsForCall2(call) ? 32 : 0));
            call.setState(Call.State.INCOMING);
            call.setCallDirection(1);
            call.setCallFocus(1);
            replaceCallInMap(call);
            initAudioRoutingManager();
            // Incoming calls go to onIncomingCall rather than onCallListUpdated, so listeners
            // learn of the ringing call through that callback alone.
            notifyIncomingCallListeners(call);
            break;
        }
        // Answer. A second call that is still present and not DISCONNECTED leads to the two-call
        // path. Otherwise the session is accepted at once.
        case 10: { // answer call
            int callId = msg.arg1;
            Call call = getCallByCallId(callId);
            Call existingCall = getOtherCall(callId);
            if ((existingCall != null) &&
                    (existingCall.getState() != Call.State.DISCONNECTED)) {
                Log2.logInfo(TAG, "MSG_ANSWER_CALL  multiple calls");
                Log2.logInfo(TAG, "newCall.getCallId() : "
                        + call.getCallId()
                        + " existingCall.getCallId() : "
                        + existingCall.getCallId());
                Log2.logInfo(TAG, "newCall.getSessionId() : "
                        + call.getSessionId()
                        + " existingCall.getSessionId() : "
                        + existingCall.getSessionId());
                // If the other call can still be held, it is put on hold and acceptCall2 is not
                // called in this pass. Only when it is already held, disconnecting or without a
                // session does the new session get accepted here.
                if (existingCall.getState() != Call.State.ONHOLD
                                && existingCall.getState() != Call.State.DISCONNECTING
                                && existingCall.getSessionId() > 0) {
                    CallController.holdCall2(existingCall.getSessionId(), true);
                    existingCall.setState(Call.State.ONHOLD);
                }
                else {
                    CallController.acceptCall2(call.getSessionId());
                    if (hoStatus == CallController.HANDOUT_MANUAL
                                    || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                        if (HandoverUtil.hasStnNumber()
                                        && (handoutType == 1)
                                            || (handoutType >= 2)) {
                            call.setCapabilities(1048657);
                        } else {
                            call.setCapabilities(81);
                        }
                    } else {
                        call.setCapabilities(81);
                    }
                    call.setCallFocus(1);
                    SmartChatApplication.getInstance();
                    if (SmartChatApplication.getBooleanResource(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                        sendCallNotificationBroadcast(true, callMap.size());
                    }
                    call.setState(Call.State.ACTIVE);
                }

                // Both calls end with capabilities 76 and the same mergeability rule, overwriting
                // any value set in the accept branch just above. Only the existing call is stored
                // at this point; the new call is stored after the outer if.
                existingCall.setCapabilities(76);
                String confCallUriForWifi = getWifiCallingConferenceUri();
                if (confCallUriForWifi == null
                                || confCallUriForWifi.isEmpty()
                                || isNotHoldingSession()) {
                    existingCall.setMergeable(false);
                }
                existingCall.setCallFocus(2);
                replaceCallInMap(existingCall);
                call.setCapabilities(76);
                if (confCallUriForWifi == null
                                || confCallUriForWifi.isEmpty()
                                || isNotHoldingSession()) {
                    call.setMergeable(false);
                }
                call.setCallFocus(1);
                notifyUpdateListeners(getCallList());
            } else {
                 // Single call: the session is accepted and capabilities are 81 or the handout
                 // variant 1048657, chosen like the other cases.
                 Log2.logInfo(TAG, "MSG_ANSWER_CALL  single call");
                 CallController.acceptCall2(call.getSessionId());
                 if (hoStatus == CallController.HANDOUT_MANUAL || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                     if (HandoverUtil.hasStnNumber()
                                    && (handoutType == 1)
                                    || (handoutType >= 2)) {
                         call.setCapabilities(1048657);
                     } else {
                         call.setCapabilities(81);
                     }
                 } else {
                     call.setCapabilities(81);
                 }
                 call.setCallFocus(1);
                 SmartChatApplication.getInstance();
                 if (SmartChatApplication.getBooleanResource(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                     sendCallNotificationBroadcast(true, callMap.size());
                 }
            } // single call
            // For both paths the answered call is stored and then marked ACTIVE. The stored object
            // is the same Call, so the state change is visible in the list that follows.
            replaceCallInMap(call);
            call.setState(Call.State.ACTIVE);
            notifyUpdateListeners(getCallList());
            break;
        }
        // Decline. updateCallState sets IDLE first and returns the list that is sent at the end.
        // The SIP rejection uses response code 603 with reason "Decline", and the call's focus
        // drops to 0.
        case 11: { // decline incoming call
            int callId = msg.arg1;
            ArrayList<Call> calls = updateCallState(callId, Call.State.IDLE);
            Call call = getCallByCallId(callId);
            if (call != null) {
                call.setCallFocus(0);
                CallController.rejectCall2(603, "Decline", call.getSessionId());
            }
            // The remaining call gets focus 1 and single-call capabilities. setState with its own
            // state leaves the state as it was.
            Call existingCall = getOtherCall(callId);
            if (existingCall != null) {
                Log2.logInfo(TAG, "MSG_IDLE  single call");
                existingCall.setState(existingCall.getState());
                if (hoStatus == CallController.HANDOUT_MANUAL || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                    if (HandoverUtil.hasStnNumber()
                                    && (handoutType == 1)
                                    || (handoutType >= 2)) {
                        existingCall.setCapabilities(1048657);
                    } else {
                        existingCall.setCapabilities(81);
                    }
                } else {
                    existingCall.setCapabilities(81);
                }
                existingCall.setCallFocus(1);
            }
            // replaceCallInMap ignores a null call, so this is harmless when no other call exists.
            replaceCallInMap(existingCall);
            notifyUpdateListeners(calls);
            break;
        }
        // The state is set before the hold request goes out. If the hold later fails,
        // resumeCallOnHoldFailure puts the call back to ACTIVE.
        case 12: { // hold call
            int callId = msg.arg1;
            ArrayList<Call> calls = updateCallState(callId, Call.State.ONHOLD);
            CallController.holdCall2(getCallByCallId(callId).getSessionId(), true);
            notifyUpdateListeners(calls);
            break;
        }
        // Resume mirrors hold: the call is marked ACTIVE first, then holdCall2 is called with
        // false.
        case 13: { // resume call
            int callId = msg.arg1;
            ArrayList<Call> calls = updateCallState(callId, Call.State.ACTIVE);
            CallController.holdCall2(getCallByCallId(callId).getSessionId(), false);
            notifyUpdateListeners(calls);
            break;
        }
        // Disconnect. This marks the call DISCONNECTED and tells listeners, then queues message 18
        // to remove it from the map two seconds later.
        case 17: { // disconnect
            int callId = msg.arg1;
            Call call = getCallByCallId(callId);
            Call existingCall = getOtherCall(callId);
            if (call != null) {
                // Last call ending: UI flags are cleared, the routing manager is dropped so the
                // next call builds a new one, and audio mode goes back to DEFAULT with a
                // notification.
                if (existingCall == null) {
                    CallButtonFragment.callInProgress = false;
                    InCallActivity.videoCallShown = false;
                    // activeNumbers is cleared while holding its own lock, so other code that
                    // locks on it does not see a half-cleared collection.
                    if(AvSession.activeNumbers != null && AvSession.activeNumbers.size() > 0){
                            synchronized(AvSession.activeNumbers){
                                AvSession.activeNumbers.clear();
                            }
                    }
                    audioRoutingManager = null;
                    audioMode = AudioMode.DEFAULT;
                    notifyAudioModeChanged(audioMode, false);
                    SmartChatApplication.getInstance();
                    if (SmartChatApplication.getBooleanResource(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                        sendCallNotificationBroadcast(false, callMap.size());
                    }
                } else {
                    // With another call still present, that call is brought to the front with
                    // focus 1 before the ended call is marked.
                    existingCall.setCallFocus(1);
                    replaceCallInMap(existingCall);
                }
                // The ended call loses focus, becomes DISCONNECTED with cause NORMAL, and
                // listeners get onCallDisconnected for it.
                call.setCallFocus(0);
                call.setState(Call.State.DISCONNECTED);
                call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                replaceCallInMap(call);
                notifyDisconnectListeners(call);
            } else {
                audioRoutingManager = null;
            }
            Log2.logDebug(TAG, "MSG_DISCONNECT: HandOverUtil.isHOTrigger(): "
                                + HandoverUtil.isHandoverTriggered()
                                + " HandOverUtil.isCellularHandover: "
                                + (HandoverUtil.getHandoverType() == 1));
            // When a handover was triggered, handoverStarted is cleared. The triggered flag is
            // reset only when the handover type is not 1, so for type 1 it stays set.
            if (HandoverUtil.isHandoverTriggered()) {
                HandoverUtil.handoverStarted = false;
                if (!(HandoverUtil.getHandoverType() == 1)) {
                    Log2.logDebug(TAG,
                                "MSG_DISCONNECT: setting handout trigger to false");
                    HandoverUtil.setHandoverTriggered(false);
                }
            }
            RegistrationRules.updateRegistrationStatus();
            // The 2000 ms delay keeps the DISCONNECTED call in the map for two seconds. During
            // that time createIncomingCall rejects new incoming calls, because
            // hasDisconnectingCall finds it.
            sendMessageDelayed(obtainMessage(18, callId, 0), 2000);
            break;
        }
        // Hang-up requested by the user. A call id that is not in the map is ignored. Otherwise
        // the next step depends on the call's AV session.
        case 16: { // hang up
            final Call call = getCallByCallId(msg.arg1);
            if(call == null){
                Log2.logDebug(TAG, "MSG_HANGUP call is NULL ");
                return;
            }
            AvSession avSession = AvSession.findSessionById(call.getSessionId());
            // A merged call whose conference is not dialled yet has no AV session, so each child call is hung up.
            if(avSession == null && call.isConferenceCall()){
                Log2.logDebug(TAG, "avSession is NULL and call.isConferenceCall ");
                SortedSet<Integer> children2 = getSortedChildIds(mergedCall.getChildCallIds());
                // The children come from mergedCall. Each child's hang-up runs on its own thread,
                // so CallController work does not block this handler, and the parent is marked
                // DISCONNECTING as each child is found.
                for (Integer childId : children2) {
                             final Call child = getCallByCallId(childId);
                              if(child != null){
                                    Log2.logDebug(TAG, "MSG_HANGUP call is not NULL ");
                                    Runnable hangUpRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            CallController.hangUpCall2(child.getSessionId());
                                        }
                                    };
                                    new Thread(hangUpRunnable).start();
                                    if (call != null) {
                                        call.setState(Call.State.DISCONNECTING);
                                        call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                                    }
                                }
                           }
                   } else if (avSession != null && avSession.isUserBusy()
                                && !avSession.isBusyTonePlayed()) {
                       // The remote side reported busy and the busy tone has not finished. Hanging
                       // up here ends the busy wait at once instead of waiting for the line-busy
                       // alarm.
                       Log2.logDebug(TAG, "Handle HangUp before LineBusy timer expires");
                       handleLineBusyTimerExpire();
                   } else {
                       Log2.logDebug(TAG, "Handle Normal HangUp");
                       Log2.logDebug(TAG, "MSG_HANGUP remote party number:  "
                                           + call.isConferenceCall());
                           // Normal hang-up for a call with a real session. userHangUp is set so
                           // that message 18 later makes a held remaining call ACTIVE. The state
                           // becomes DISCONNECTING while the SIP hang-up runs on another thread.
                           long currentSessionId = call.getSessionId();
                           if (currentSessionId != 0L) {
                               final long sessionId = currentSessionId;
                               Runnable hangUpRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                            CallController.hangUpCall2(sessionId);
                                    }
                                };
                                new Thread(hangUpRunnable).start();
                                userHangUp = true;
                                if (call != null) {
                                    call.setState(Call.State.DISCONNECTING);
                                    call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                                }
                                notifyUpdateListeners(getCallList());
                                RegistrationRules.updateRegistrationStatus();
                    } else {
                        // No session exists, so there is nothing to hang up. After 100 ms on the
                        // main looper, handleNormalDisconnect runs the usual cleanup for the call.
                        Log2.logDebug(
                                              TAG,
                                              "Received MSG_HANGUP, but no AV session, cleaning up UI");
                        Handler handler = new Handler(
                                    Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log2.logInfo(TAG,
                                                "handleNormalDisconnect in 100 ms");
                                        handleNormalDisconnect(
                                                call.getNumber(), call);
                                    }
                                }, 100L);
                        }
                    }
            break;
        }
        // Unmute goes through the routing manager for the foreground session. Without a foreground
        // call or a routing manager nothing changes, and both routes reach the same break.
        case 15: { // unmute
            Call call = getCurrentForegroundCall(1);
            if(call != null){
                long sessionId = call.getSessionId();
                if (audioRoutingManager != null) {
                    audioRoutingManager.setMute(sessionId, false);
                } else {
                    Log2.logDebug(TAG, "MSG_UNMUTE call is NULL ");
                    break;
                }
            }
            break;
        }
        // Mute works like unmute with true. It looks up the foreground call twice, once to test it
        // and once to read its session id.
        case 14: // mute
            if (getCurrentForegroundCall(1) != null) {
                long sessionId = getCurrentForegroundCall(1)
                                    .getSessionId();
                if (audioRoutingManager != null) {
                    audioRoutingManager.setMute(sessionId, true);
                } else {
                    Log2.logDebug(TAG, "MSG_MUTE call is NULL ");
                    break;
                }
            }
            break;
        // Swap the front and back calls. The focus-1 call goes on hold and the focus-2 call
        // becomes active.
        case 24: { // swap calls
            Call call = getCurrentForegroundCall(1);
            Call existingCall = getCurrentForegroundCall(2);

            // While a previous swap is running on a carrier that can hold calls, this request is
            // dropped and only a toast is shown.
            if (AvSession.isSwapRunning() && appLib.canHoldActiveCall()) {
                Log2.logDebug(TAG, "Previous swap request is running");
                Toast.makeText(
                                    SmartChatApplication.getContext(),
                                    SmartChatApplication.getContext().getString(
                                                    com.ixvolia.ello.R.string.toast_swap_running),
                                    Toast.LENGTH_LONG).show();
                break;
            }
            if ((call != null) && (existingCall != null)) {
                long newSessionId = call.getSessionId();
                long currentSessionId = existingCall.getSessionId();
                // States flip before the SIP requests complete, so listeners see the swap at once.
                call.setState(Call.State.ONHOLD);
                existingCall.setState(Call.State.ACTIVE);
                // When holding is allowed, only the front session gets a hold request and is
                // marked HOLD_INPROGRESS. The other session is only flagged renegotiating, so
                // nothing here resumes it.
                if (appLib.canHoldActiveCall()) {
                    AvSession currentSession = AvSession
                                        .findSessionById(newSessionId);
                    AvSession currentSession2 = AvSession
                                        .findSessionById(currentSessionId);

                    if (currentSession != null) {
                        currentSession
                                        .setState(NgnInviteSession.CallState.HOLD_INPROGRESS);
                        CallController.holdCall2(newSessionId, true);
                    }
                    if (currentSession2 != null) {
                        currentSession2.renegotiating = true;
                    }
                } else {
                    // Otherwise both requests go out here, one hold and one resume.
                    CallController.holdCall2(newSessionId, true);
                    CallController.holdCall2(currentSessionId, false);
                }
                call.setCallFocus(2);
                existingCall.setCallFocus(1);
                replaceCallInMap(call);
                replaceCallInMap(existingCall);
            }
            notifyUpdateListeners(getCallList());
            break;
        }
        // Idle. Removes a call from the map, usually two seconds after message 17, then brings any
        // remaining call to the front.
        case 18: { // call idle
            int callIdForIdle = msg.arg1;
            Log2.logDebug(TAG, "MSG_IDLE case  callIdForIdle: "
                                + callIdForIdle);
            updateCallState(callIdForIdle, Call.State.IDLE);
            // The call is deleted before the count is published and before getOtherCall runs, so
            // the count and the remaining-call lookup no longer include it.
            callMap.delete(callIdForIdle);
            CallController.callCount = callMap.size();
            Log2.logDebug(TAG, "MSG_IDLE count: "
                    + CallController.callCount);
            Call existingCall = getOtherCall(callIdForIdle);
            if (existingCall != null) {
                Log2.logInfo(
                                    TAG,
                                    "MSG_IDLE  single call sessionId: "
                                                        + existingCall.getSessionId() +
                                                        " user hangup status: "
                                                        + userHangUp);
                // A held call left after the user's own hang-up is marked ACTIVE again; any other
                // state is kept as it was.
                if (userHangUp && existingCall.getState() == Call.State.ONHOLD) {
                    existingCall.setState(Call.State.ACTIVE);
                } else {
                    existingCall.setState(existingCall.getState());
                }
                if (hoStatus == CallController.HANDOUT_MANUAL || hoStatus == CallController.HANDOUT_AUTOMATIC) {
                    if (HandoverUtil.hasStnNumber()
                                    && (handoutType == 1)
                                    || (handoutType >= 2)) {
                        existingCall.setCapabilities(1048657);
                    } else {
                        existingCall.setCapabilities(81);
                    }
                } else {
                    existingCall.setCapabilities(81);
                }
                existingCall.setCallFocus(1);
            }
            // userHangUp is reset even when no other call remains, so its effect covers only one
            // idle step.
            userHangUp = false;
            replaceCallInMap(existingCall);
            notifyUpdateListeners(getCallList());
            // With the map empty, the Wi-Fi call end is reported, a pending config pull may retry,
            // and the disconnected broadcast goes out if the resource flag asks for it.
            if (callMap.size() == 0) {
                Log2.logInfo(TAG, "No Calls active..");
                RegistrationRules.onWifiCallEnd();
                ConfigPullManager.getInstance().retryConfigPullIfFlagged();
                SmartChatApplication.getInstance();
                if (SmartChatApplication.getBooleanResource(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                    sendCallNotificationBroadcast(false, callMap.size());
                }
            }
            Call activeCall = getCurrentForegroundCall(1);
            Log2.logDebug(TAG, "NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
            // If the only call left is a conference parent with no conference running, its
            // children are checked. Once none is present and live, a disconnect is queued for the
            // parent.
            if ((callMap.size() == 1) && (activeCall != null) && activeCall.isConferenceCall()
                    && !AvSession.isConferenceCallRunning()) {
                Log2.logDebug(TAG, "activeCall.getState(): " + activeCall.getState());
                SortedSet<Integer> children = getSortedChildIds(activeCall.getChildCallIds());
                Log2.logDebug(TAG, "children.size(): " + children.size());
                for (Integer childId : children) {
                        Call childCall = getCallByCallId(childId);
                        if (childCall != null && (!(childCall.getState() == Call.State.DISCONNECTED))) {
                            Log2.logDebug(TAG, "c.getState() not DISCONNECTED then RETURN "
                                         );
                            // This return leaves handleMessage entirely, so the disconnect for the
                            // parent is not queued while any child is still live.
                            return;
                        }
                }
            // The disconnect is queued with no delay and runs after this case finishes.
            sendMessageDelayed(obtainMessage(17, activeCall.getCallId(), 0), 0);
            }
            break;
        }
        // The audio mode comes from arg2, not arg1. The routing manager is created first when it
        // does not yet exist.
        case 19: // set audio mode
            audioMode = msg.arg2;
            if (audioRoutingManager != null) {
                audioRoutingManager.setAudioMode(audioMode);
            } else {
                initAudioRoutingManager();
                audioRoutingManager.setAudioMode(audioMode);
            }
            break;
        // Asks CallController to upgrade the call's session to video. The call must be in the map,
        // because its session id is read directly.
        case 31: { // switch to video call
            long sessionId = getCallByCallId(msg.arg1).getSessionId();
            Log2.logInfo(TAG, "MSG_SWITCH_TO_VIDEO_CALL : mAudioMode : " + audioMode);
            CallController.switchToVideoCall(sessionId);
            break;
        }
        // Accepting a video upgrade sets media type 2. startVideoFragment then opens the video
        // screen only when CallList reports an in-call state.
        case 32: { // accept video call
            Call call = getCallByCallId(msg.arg1);
            long sessionId = call.getSessionId();
            CallController.acceptVideoCall(sessionId);
            Log2.logInfo(TAG, "MSG_ACCEPT_VIDEO_CALL : mAudioMode : " + audioMode);
            call.setMediaType(2);
            startVideoFragment(sessionId, call);
            break;
        }
        // After rejecting a video request, audio is moved from the speaker back to the earpiece.
        // That only happens if the speaker was in use, and then the video stream is also muted.
        case 33: { // reject video call
            long sessionId = getCallByCallId(msg.arg1).getSessionId();
            CallController.rejectVideoCall(sessionId);
            Log2.logInfo(TAG, "MSG_REJECT_VIDEO_CALL : mAudioMode : " + audioMode);
            if(audioMode == AudioMode.SPEAKER) {
                CallController.setVideoMute2(sessionId, true);
                audioMode = AudioMode.EARPIECE;
                if(audioRoutingManager != null) {
                    audioRoutingManager.setAudioMode(audioMode);
                }else {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                }
            }
            break;
        }
        // Handover is started only when none is pending, and the pending flag is set before
        // handoverCall runs. A second request while one is pending only shows a toast.
        case 26: // hand over call
            if (!CallController.isHandoverPending) {
                CallController.isHandoverPending = true;
                handoverCall(msg.arg1);
            } else {
                Toast.makeText(
                                    SmartChatApplication.getContext(),
                                    SmartChatApplication.getContext().getString(
                                                    com.ixvolia.ello.R.string.toast_ho_waiting),
                                    Toast.LENGTH_LONG).show();
            }
            break;
        // Audio is moved to the earpiece and video muted before CallController switches the
        // session to audio.
        case 34: { // switch video call to audio
            long sessionId = getCallByCallId(msg.arg1).getSessionId();
            Log2.logInfo(TAG, "MSG_SWITCH_VIDEO_TO_AUDIO_CALL : mAudioMode : " + audioMode);
            audioMode = AudioMode.EARPIECE;
            CallController.setVideoMute2(sessionId, true);
            if (audioRoutingManager != null) {
                audioRoutingManager.setAudioMode(audioMode);
            } else {
                initAudioRoutingManager();
                audioRoutingManager.setAudioMode(audioMode);
            }
            CallController.switchVideoToAudioCall(sessionId);
            break;
        }
        // Refreshes the audio route, then passes false and the current audio mode to the
        // foreground session's volume handling. Case 36 is the same but passes true.
        case 35: {
            AvSession.refreshAudioRoute();
            AvSession avSession = getForegroundAvSession();
                if (avSession != null) {
                    avSession.handleVolumeChange(false, AudioModeProvider.getInstance().getAudioMode());
                }
            break;
        }
        case 36: {
                AvSession.refreshAudioRoute();
                AvSession avSession = getForegroundAvSession();
                if (avSession != null) {
                    avSession.handleVolumeChange(true, AudioModeProvider.getInstance().getAudioMode());
                }
            break;
        }
        // Merge needs exactly two entries in the map. Any other count returns without change,
        // since a merged parent call itself adds a third entry.
        case 25: // merge calls
            if (callMap.size() != 2) {
                Log2.logDebug(TAG, "Call count is less than 2");
                return;
            }
            mergeCalls();
            break;
        // Conference created, posted by createConferenceCall. The parent becomes ACTIVE in front
        // with capabilities 81, and its children are disconnected in ascending id order.
        case 27: { // conference call created
            Call call = getCallByCallId(msg.arg1);
            if (call != null) {
                call.setCapabilities(81);
                call.setState(Call.State.ACTIVE);
                call.setCallFocus(1);
                replaceCallInMap(call);
                disconnectHeldCalls(getSortedChildIds(call.getChildCallIds()).toArray(new Integer[0]));
            }
            notifyUpdateListeners(getCallList());
            break;
        }
        // A conference child ended. The child is removed from the map, and a lone remaining
        // conference parent gets capabilities 81. No list update is sent here.
        case 28: { // child call of a conference ended
            int childCallId = msg.arg1;
            Log2.logDebug(TAG, "Child call ended for a conference: " + childCallId);
            updateCallState(childCallId, Call.State.IDLE);
            callMap.delete(childCallId);
            userHangUp = false;
            Call call = getCurrentForegroundCall(1);
            Log2.logDebug(TAG, "mCallMap.size() " + callMap.size());
            if (callMap.size() == 1 && call != null && call.isConferenceCall()) {
                Log2.logDebug(TAG, "Single conf call running");
                call.setCapabilities(81);
            }
            break;
        }
        // obj is the Call stored by disconnectCall and may be null. A null call still starts the
        // line-busy alarm.
        case 29: // line busy
            handleLineBusyDisconnect((Call) msg.obj);
            break;
        // Only refreshes the audio route. No call state changes.
        case 30:
            AvSession.refreshAudioRoute();
            break;
        // Plays a local tone file through AudioPlayer, whose playback mediaListener starts on
        // reset. The DTMF digit from arg1 is sent only when the foreground call has an AV session.
        case 22: { // DTMF tone
            int dtmfTone = msg.arg1;
            Log2.logInfo(TAG, "dtmfTone : "+dtmfTone);
            AudioPlayer.getInstance().play(null, mediaListener, "hz_tone.wav");
            Call activeCall1 = getCurrentForegroundCall(1);
            if(activeCall1 != null){
                AvSession avSession = AvSession.findSessionById(activeCall1.getSessionId());
                if(avSession != null){
                    Log2.logInfo(TAG, "sending DTMF");
                    avSession.sendDtmf(dtmfTone);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Entry point for a session that ended on the SIP side. It finds the matching Call and either
     * starts the line-busy sequence or runs a normal disconnect and releases the session.
     */
    public void disconnectCall(String number, long sessionId) {
        Log2.logInfo(TAG, "disconnectCall : number : " + number + " sessionId : " + sessionId);
        Call call = getCallBySessionId(sessionId);
        // Fallback when no call carries this session id: with exactly one call in the map, it is
        // used only if both numbers are non-null and equal. Otherwise call stays null.
        if((call == null) && (callMap.size() == 1)) {
            Log2.logInfo(TAG, "disconnectCall : call obj was null");
            call = callMap.get(callMap.keyAt(0));
            if(!(call.getNumber() != null && number != null
                    && call.getNumber().equals(number))) {
                call = null;
            }else {
                Log2.logInfo(TAG, "disconnectCall : call id : " + call.getCallId());
            }
        }
        AvSession avSession = AvSession.findSessionById(sessionId);
        // A busy session whose busy tone has not finished stops any ringback and starts the busy
        // tone. Message 29 then marks the call busy and arms the five-second alarm.
        if (avSession != null && avSession.isUserBusy() && !avSession.isBusyTonePlayed()) {
            Log2.logDebug(TAG, "Handles LineBusy disconnect State for 486 User Busy");
            if(AvSession.hasCallRingingOrEarlyMediaSession()) {
              SmartChatEngine.getInstance().getSoundManager().stopRingbackTone();
            }
            SmartChatEngine.getInstance().getSoundManager().startBusyTone();
            Message msg = obtainMessage(29);
            msg.obj = call;
            sendMessage(msg);
            // These three fields hold the busy call until handleLineBusyTimerExpire completes it.
            // A second busy disconnect before then overwrites them.
            lineBusyCall = call;
            lineBusyNumber = number;
            lineBusySession = avSession;
        } else {
            Log2.logDebug(TAG, "Handles Normal Disconnect State ");
            // The number and call are passed on together. With a null call, handleNormalDisconnect
            // closes the in-call UI only when the map is empty.
            handleNormalDisconnect(number, call);
            CarrierRules rules = AppLibBridge.getCarrierRules();
            // An alternative-service answer for a non-emergency number offers a cellular call, but
            // only while cellular service is available. Any Wi-Fi calling registration is dropped
            // first.
            if (avSession != null && avSession.isAlternativeService()
                                && !android.telephony.PhoneNumberUtils.isEmergencyNumber(number)) {
                if (CellularSignalListener.serviceAvailable) {
                    if (RegistrationRules.isWifiCallingOrElloRegistered()) {
                        RegistrationRules.deregisterOnCsCall();
                    }
                    UiUtils.showCellularCallAlert(number, true);
                } else {
                    Log2.logDebug(TAG, "380 Response received,no cellular "
                                        + "Service so not placed call over cellular");
                }
            } else {
                Log2.logDebug(TAG, "Number is present in ECC list or 380 alternate service is not received");
            }
            // The session is released only on the normal path. On the busy path it is released
            // later by handleLineBusyTimerExpire.
            AvSession.releaseSession(avSession);
        }
    }

    /**
     * Marks the call busy and then starts a 5000 ms alarm. On Marshmallow or later,
     * setExactAndAllowWhileIdle lets it fire on time even when the device is idle.
     */
    private void handleLineBusyDisconnect(Call call) {
        Log2.logDebug(TAG, "Inside handleLineBusyDisconnect >> ");
        if (call != null) {
            call.setState(Call.State.DISCONNECTED);
            call.setCallFocus(0);
            call.setDisconnectCause(Call.DisconnectCause.BUSY);
            replaceCallInMap(call);
            notifyUpdateListeners(getCallList());
        }
        AlarmManager alarmManager = (AlarmManager)
                            AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one pending line-busy alarm, since the same
        // PendingIntent is used to both cancel and set.
        alarmManager.cancel(lineBusyTimerPendingIntent);
        int lineBusyTime = 5000;
        if (PhoneUtils.isMarshmallowOrHigher()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + lineBusyTime, lineBusyTimerPendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + lineBusyTime, lineBusyTimerPendingIntent);
        }

    }

    /**
     * Ends the busy wait: cancels the alarm, stops the busy tone, disconnects the stored call,
     * releases the stored session and clears the fields. Both case 16 and the alarm path reach
     * this method.
     */
    public void handleLineBusyTimerExpire() {
        Log2.logDebug(TAG, "handleLineBusyTimerExpire >>");
        AlarmManager alarmManager = (AlarmManager)
                            AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(lineBusyTimerPendingIntent);
        SmartChatEngine.getInstance().getSoundManager().stopBusyTone();
        handleNormalDisconnect(lineBusyNumber, lineBusyCall);
        AvSession.releaseSession(lineBusySession);
        lineBusyCall = null;
        lineBusyNumber = null;
        lineBusySession = null;
    }

    /**
     * Puts the call back to ACTIVE and shows a hold-failed toast. The session id must belong to a
     * call in the map, because its call id is read directly.
     */
    public void resumeCallOnHoldFailure(long sessionId) {
        Log2.logInfo(TAG,"Enter resumeCallOnHoldFailure: " + sessionId);
        int callId = getCallBySessionId(sessionId).getCallId();
        Log2.logDebug(TAG, "Enter resumeCallOnHoldFailure: callId: " + callId);
        notifyUpdateListeners(updateCallState(callId, Call.State.ACTIVE));
        Toast.makeText(SmartChatApplication.getContext(),
                    SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.toast_hold_failed),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Hands over the first ACTIVE or ONHOLD call, taking the lowest id. status is not used by the
     * code here.
     */
    public void handoverCall(int status) {
        Log2.logInfo(TAG, "handoverCall");
        Call call = getFirstCall();
        if (call == null) {
            Log2.logInfo(TAG, "Call is not in connected state");
            return;
        }
        String destNum = call.getNumber();
        Log2.logInfo(TAG, "handoverCall remoteParty: " + destNum);

        String callId = HandoverUtil.prepareHandoverCall();
        // The preparation call runs first. When a PS-to-PS handover is ongoing, nothing else
        // happens. A null id from the preparation reports handover status 0 to listeners.
        if (SipStack2.psToPsHandoverOngoing()) {
            Log2.logInfo(TAG, "Triggered PS-PS HO");
            return;
        }else if (callId != null) {
            HandoverUtil.startHandout(destNum, callId);
        } else {
            notifyHandoverStatus(0);
        }
    }

    /**
     * Runs after 3000 ms on a Handler bound to the calling thread's looper. It mutes video, moves
     * audio to the earpiece and refreshes listeners.
     */
    public void demoteVideoCallToAudio(final long sessionId) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log2.logDebug(TAG, "demoteVideoCallReqAcceptEarpice mAudioMode : "
                                            + audioMode);
                    CallController.setVideoMute2(sessionId, true);
                    audioMode = AudioMode.EARPIECE;
                    if(audioRoutingManager != null){
                        audioRoutingManager.setAudioMode(audioMode);
                    }else {
                        initAudioRoutingManager();
                        audioRoutingManager.setAudioMode(audioMode);
                    }
                    notifyUpdateListeners(getCallList());
                    }
                }, 3000);
    }

    /**
     * Sets the state only when the call exists, but always returns a fresh snapshot of the map, so
     * callers can notify listeners either way.
     */
    private ArrayList<Call> updateCallState(int callId, int newState) {
        Log2.logInfo(TAG, "updateCallState");
        Call call = getCallByCallId(callId);
        if (call != null) {
            call.setState(newState);
        }
        return getCallList();
    }

    /**
     * Null listeners fail the assertion, and a listener already in the list is not added twice.
     */
    public void addListener(CallModelerListener listener) {
        Log2.logInfo(TAG, "addListener");
        common.check.Assert.notNull(listener);
        common.check.Assert.notNull(listeners);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeListener(CallModelerListener listener) {
        Log2.logInfo(TAG, "removeListener");
        common.check.Assert.notNull(listener);
        common.check.Assert.notNull(listeners);
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Has effect only while a routing manager exists. Before the first call, or after the last one
     * ends, the request is only logged.
     */
    public void setSpeakerOn(boolean on) {
        if (audioRoutingManager != null) {
            audioRoutingManager.setOverridePreviousMode(on);
        } else {
            Log2.logInfo(TAG, "mAudioRoutingManager is null");
        }
    }

    private void notifyIncomingCallListeners(Call call) {
        Log2.logInfo(TAG, "notifyIncomingCallListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onIncomingCall(call);
        }
    }

    /**
     * Merges the two calls into a conference. Its path depends on whether a conference is already
     * running.
     */
    private void mergeCalls() {
            Log2.logInfo(TAG, "mergeCalls NgnAVSession.isConferenceCallRunning(): "
                                            + AvSession.isConferenceCallRunning());
        // Existing conference: the new participant is referred into the conference session. The
        // existing merged call becomes ACTIVE in front with capabilities 81.
        if (AvSession.isConferenceCallRunning()) {
            CallController.addingToConference = true;
            Log2.logDebug(TAG, "Adding user to existing conference bridge.Send a SIP REFER for new user");
            NgnCallSession session = AvSession.getConferenceSession();
            if (session != null) {
                AvSession.referConferenceParticipants(session.getSessionId());
            }
            mergedCall.setCapabilities(81);
            mergedCall.setState(Call.State.ACTIVE);
            mergedCall.setCallFocus(1);
            for (int i = 0; i < callMap.size(); i++) {
                Call call = callMap.get(callMap.keyAt(i));
                Log2.logInfo(TAG, "call.isConferenceCall(): " + call.isConferenceCall());
                // Conference parents are skipped, so only plain calls are added as children of the
                // merged call.
                if (!call.isConferenceCall()) {
                    mergedCall.addChildCall(call.getCallId(), call.getNumber());
                }
            }
            notifyUpdateListeners(getCallList());
        } else {
            // No conference yet: the foreground call must be held before a merged parent is
            // created.
            CallController.addingToConference = false;
            Call call = getCurrentForegroundCall(1);
            // Short-circuiting means holdCall2 runs only for a call that is not disconnecting and
            // has a session id above 0. A call with session 0 skips the hold and the merge goes
            // on; only a failed hold stops it.
            if (call.getState() != Call.State.DISCONNECTING
                            && call.getSessionId() > 0
                            && !CallController.holdCall2(call.getSessionId(), true)) {
                Log2.logDebug(TAG, "hold fail");
                return;
            }
            // mergeInProgress tells placeCallOnHold to dial the conference factory once the hold
            // is confirmed.
            mergedCall = allocateCall();
            CallController.mergeInProgress = true;
            mergedCall.setState(Call.State.ACTIVE);
            mergedCall.setCallFocus(1);
            // Each existing call becomes CONFERENCED and is added as a child by id and number.
            for (int i = 0; i < callMap.size(); i++) {
                Call tempCall = callMap.get(callMap.keyAt(i));
                tempCall.setState(Call.State.CONFERENCED);
                Log2.logInfo(TAG, "call.getNumber(): " + tempCall.getNumber());
                mergedCall.addChildCall(tempCall.getCallId(), tempCall.getNumber());
            }
            // A session id of 0 leaves the merged call with no AV session of its own until the
            // hold succeeds and placeCallOnHold dials the conference. Case 16 relies on this to
            // hang up each child instead.
            mergedCall.setSessionId(0L);
            // The parent is appended only after the child loop, so it never becomes its own child.
            // The published count then includes it.
            callMap.append(mergedCall.getCallId(), mergedCall);
            CallController.callCount = callMap.size();
            Log2.logInfo(TAG, "mergeCalls count: " + CallController.callCount);
            notifyUpdateListeners(getCallList());
        }
        // The Wi-Fi-over-cellular flag is copied onto the merged call on both paths.
        if(mergedCall != null) {
            Log2.logDebug(TAG, "FeaturesUtil.isWiFiCallingEnabledOverCellular(): "
                    + FeaturesUtil.isWiFiCallingEnabledOverCellular());
            if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                mergedCall.setWifiOverCellular(true);
            } else {
                mergedCall.setWifiOverCellular(false);
            }
        }
    }

    /**
     * Sends the whole call list again so listeners can re-read the mute state.
     */
    public void notifyMuteStatus(){
        Log2.logDebug(TAG, "notifyMuteStatusToInCallUI");
        ArrayList<Call> calls = getCallList();
        notifyUpdateListeners(calls);
    }

    /**
     * The mode is stored before listeners are told, so reads made from a callback see the new
     * value.
     */
    public void notifyAudioModeChanged(int audioMode, boolean isBluetoothConnected) {
        Log2.logInfo(TAG, "notifyAudioModeListeners : audioMode : " + audioMode);
        this.audioMode = audioMode;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAudioModeChanged(audioMode, isBluetoothConnected);
        }
    }

    /**
     * After notifying, a matching handover status with PS-to-PS success moves the foreground call
     * to the new session id, unless that id is -1.
     */
    public void notifyHandoverStatus(int hoStatus) {
        Log2.logInfo(TAG, "notifyOnHandoverStatus hoStatus: " + hoStatus);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onHandoverStatusChanged(hoStatus);
        }

        if (hoStatus == HandoverUtil.wifiHandoutType
                        && SipStack2.psToPsHandoverSuccess) {
            Call tempCall = getCurrentForegroundCall(1);
            long lSessionId = SipStack2.getPsHandoverSessionId();
            if (lSessionId != -1) {
                tempCall.setSessionId(lSessionId);
                Log2.logInfo(TAG,
                                    "notifyOnHandoverStatus modified session id as " +
                                    lSessionId + "of call id = " + tempCall.getCallId());

            }
        }
    }

    /**
     * onCallDisconnected goes to each listener in list order.
     */
    private void notifyDisconnectListeners(Call call) {
        Log2.logInfo(TAG, "notifyDisconnectCallListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCallDisconnected(call);
        }
    }

    /**
     * Null lists are never delivered; an empty one tells the listeners that no call is left.
     */
    private void notifyUpdateListeners(List<Call> callList) {
        Log2.logInfo(TAG, "notifyUpdateListeners");
        if (callList == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCallListUpdated(callList);
        }
    }

    /**
     * method to stop video fragment
     *
     */
    public void stopVideoFragment(long sessionId) {

        // Ends video on a call: video state 0, a broadcast removes the video view, and the
        // session's video flag is cleared. The call is demoted to audio after 3 s, and
        // InCallActivity is started again.
        Log2.logDebug(TAG, "stopVideoFragment");
        InCallActivity.videoCallShown = false;
        Call currentCall = getCallBySessionId(sessionId);
        currentCall.setVideoState(0);
        ArrayList<Call> calls = getCallList();
        notifyUpdateListeners(calls);

        Intent removeVideoView = new Intent("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        SmartChatApplication.getContext().sendBroadcast(removeVideoView);

        // The session must still exist here, since its videoCall field is written directly.
        AvSession avSession = AvSession.findSessionById(sessionId);
        avSession.videoCall = false;
        demoteVideoCallToAudio(sessionId);
        Intent in = new Intent(Intent.ACTION_MAIN, null);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        in.setClass(SmartChatApplication.getContext(), InCallActivity.class);
        SmartChatApplication.getContext().startActivity(in);
    }

    /**
     * Method to start the video fragment
     *
     */
    public void startVideoFragment(long sessionId, Call currentCall) {
        // Only opens video when CallList is in the in-call state. The intent carries the session
        // id, connect time, number and media type, and the call's video state becomes 4.
        int state = CallList.getInstance().getCallState();
        if (state == CallList.STATE_IN_CALL) {

            Log2.logDebug(TAG, "startVideoFragment");
            InCallActivity.videoCallShown = true;
            Intent in = new Intent(Intent.ACTION_MAIN, null);
            in.putExtra("sessionId", sessionId);
            in.putExtra("callConnectTime", currentCall.getConnectTime());
            in.putExtra("number", currentCall.getNumber());
            in.putExtra("callMediaType",
                        currentCall.getCallMediaType());
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            in.setClass(SmartChatApplication.getContext(), InCallUiVideoFragment.class);
            SmartChatApplication.getContext().startActivity(in);
            currentCall.setVideoState(4);
            ArrayList<Call> calls = getCallList();
            notifyUpdateListeners(calls);
        }
    }

    /**
     * For a referred session it rebinds a call to the new session and returns false. Otherwise it
     * returns true. With no held call the first active call takes the session. With a held call, a
     * referrer that equals the focus-2 call's number (case ignored) picks that call instead.
     */
    public boolean updateMtConfDetail(long sessionId) {
        Log2.logInfo(TAG, "updateMtConfDetail");
        Call activeCall = getFirstActiveCall();
        AvSession avSession = AvSession.findSessionById(sessionId);
        if (avSession != null && avSession.referredCall) {
            if (!hasHeldCall()) {
                Log2.logInfo(TAG, "Only one call");
                activeCall.setSessionId(sessionId);
            } else {
                Call bgCall = getCurrentForegroundCall(2);
                Log2.logInfo(TAG, "bgCall number =>" + bgCall.getNumber());
                Log2.logInfo(TAG, "referredByUri =>" + avSession.referredByUri);
                // The referred session belongs to the held call when it was referred by that call's party.
                if (avSession.referredByUri.equalsIgnoreCase(bgCall.getNumber())) {
                    bgCall.setSessionId(sessionId);
                } else {
                    activeCall.setSessionId(sessionId);
                }
            }
            return false;
        }
        return true;
    }

    public void placeCallOnHold(long sessionId) {
        Log2.logInfo(TAG, "Enter placeCallOnHold");
        // A merge waits for its hold: then the conference factory is dialled for the merged call.
        if (CallController.mergeInProgress && mergedCall != null) {
            CallController.mergeInProgress = false;
            mergedCall.setSessionId(CallController.makeCall2(CallController.getConferenceFactoryUri(), MediaType.Audio, 2, false));
        }
        // Marks the held session's call ONHOLD only if it was ACTIVE. With more than one call, it
        // also gets 76 and the mergeability rule used elsewhere.
        Call existingCall = getCallBySessionId(sessionId);
        ArrayList<Call> callList = getCallList();
        if (existingCall != null) {
            Log2.logInfo(TAG, "existingCall.getState " + existingCall.getState());
        }
        Log2.logInfo(TAG, "callList.size()" + callList.size());
        if (existingCall != null && existingCall.getState() == Call.State.ACTIVE) {
            Log2.logInfo(TAG, " existingCall.getCallId() : " + existingCall.getCallId()
                    + " existingCall.getSessionId() : " + existingCall.getSessionId());
            existingCall.setState(Call.State.ONHOLD);
            if (callList.size() > 1) {
                existingCall.setCapabilities(76);
                String confCallUriForWifi = getWifiCallingConferenceUri();
                if (confCallUriForWifi == null
                                || confCallUriForWifi.isEmpty()
                                || isNotHoldingSession()) {
                    existingCall.setMergeable(false);
                }
            }
            replaceCallInMap(existingCall);
            notifyUpdateListeners(getCallList());
        }
    }

    /**
     * Looks up the AV session of the focus-1 call. The result is null when there is no such call
     * or no such session.
     */
    private AvSession getForegroundAvSession() {
        Call call = getCurrentForegroundCall(1);
        AvSession avSession;
        if (call != null) {
            long sessionId = call.getSessionId();
            avSession = AvSession.findSessionById(sessionId);
            Log2.logDebug(TAG, "getNgnAvSession sessionId: " + sessionId + " avsession : " + avSession);
        } else {
            avSession = null;
        }
        return avSession;
    }

    /**
     * Builds the routing manager once and reuses it until case 17 drops it after the last call.
     */
    private void initAudioRoutingManager() {
        Log2.logDebug(TAG, "initAudioRoutingManager called...");
        if (audioRoutingManager == null) {
            audioRoutingManager = new AudioRoutingManager(AppContext.getContext(), this);
        }
    }

    /**
     * Falls back to an empty string, which the callers treat the same as null, so the calls are
     * not mergeable.
     */
    public String getWifiCallingConferenceUri() {
        return SmartChatEngine.getInstance().getConfig().getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", "");
    }

    /**
     * Hands out ids from 1 upward with a compare-and-set loop, so concurrent callers get distinct
     * ids. The value before the step is used, and at Integer.MAX_VALUE the counter wraps to 1
     * instead of going negative.
     */
    private Call allocateCall() {
        Log2.logInfo(TAG, "createNewCall");
        int callId, nextCallId;
        do {
            callId = callIdGenerator.get();
            nextCallId = callId == Integer.MAX_VALUE ? 1 : callId + 1;
        } while (!callIdGenerator.compareAndSet(callId, nextCallId));
        return new Call(callId);
    }

    /**
     * Only calls already in the map are replaced; an unknown or null call is ignored. Since
     * SparseArray keeps keys sorted, remove-then-append keeps iteration order by call id.
     */
    private void replaceCallInMap(Call call) {
        if (null != call && callMap.get(call.getCallId()) != null) {
            callMap.remove(call.getCallId());
            callMap.append(call.getCallId(), call);
        }
    }

    /**
     * Builds a new list in ascending call id order each time, so callers can keep it while the map
     * changes.
     */
    private ArrayList<Call> getCallList() {
        Log2.logInfo(TAG, "getCallList");
        ArrayList<Call> callList = new ArrayList<Call>(callMap.size());
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            callList.add(tempCall);
        }

        Log2.logInfo(TAG, "callList.size() : " + callList.size());
        return callList;
    }

    /**
     * Returns the lowest-id ACTIVE call, or null when there is none.
     */
    private Call getFirstActiveCall() {
        Log2.logInfo(TAG, "getFirstActiveCall");
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getState() == Call.State.ACTIVE) {
                return tempCall;
            }
        }
        return null;
    }

    /**
     * Returns the lowest-id ONHOLD call, or null when there is none.
     */
    private Call getFirstHeldCall() {
        Log2.logInfo(TAG, "getFirstHeldCall");

        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getState() == Call.State.ONHOLD) {
                return tempCall;
            }
        }
        return null;
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this app's process
     * get it.
     */
    private void sendCallNotificationBroadcast(boolean isCallConnected, int noOfCalls) {
        Intent callNotificationIntent = new Intent("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT");
        callNotificationIntent.putExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", isCallConnected);
        callNotificationIntent.putExtra("com.ixvolia.ello.NUMBER_OF_CALLS", noOfCalls);
        LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).sendBroadcast(callNotificationIntent);
    }

    /**
     * Returns the lowest-id call that is ONHOLD or ACTIVE. Dialing and incoming calls are skipped.
     */
    private Call getFirstCall() {
        Log2.logInfo(TAG, "getFirstCall");

        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getState() == Call.State.ONHOLD ||
                            tempCall.getState() == Call.State.ACTIVE) {
                return tempCall;
            }
        }
        return null;
    }

    /**
     * Adds an incoming call to the map and posts message 3 for it, unless any call in the map is
     * still DISCONNECTED or DISCONNECTING.
     */
    public void createIncomingCall(String number, long sessionId, boolean isconnectedCall) {
        Log2.logInfo(TAG, "createIncomingCall number: " + number);
        // The new session is rejected and no Call is created. For example, a call that ended one
        // second ago is still in the map, so incoming calls are refused until message 18 removes
        // it.
        if (hasDisconnectingCall()) {
            CallController.rejectIncomingCall(sessionId);
            return;
        }
        Call call = allocateCall();

        call.setNumber(number);
        call.setSessionId(sessionId);
        Log2.logDebug(TAG, "privateNumberString: " + AppLibBridge
                  .settings.getPrivateNumber());
        // A number equal to the configured private-number string (case ignored) is marked
        // PRESENTATION_RESTRICTED.
        if (number.equalsIgnoreCase(AppLibBridge
                      .settings.getPrivateNumber())) {
            Log2.logDebug(TAG, "setting NumberPresentation as PRESENTATION_RESTRICTED");
            call.setNumberPresentation(Call.PRESENTATION_RESTRICTED);
        } else {
            Log2.logDebug(TAG, "setting NumberPresentation as PRESENTATION_ALLOWED");
            call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
        }
        call.setState(Call.State.INCOMING);
        if (FeaturesUtil.isHdVoiceSupported()) {
            Log2.logDebug(TAG, "FeaturesUtil is " + FeaturesUtil.isHdVoiceSupported());
             call.setHdStatus(1);
         } else {
             Log2.logDebug(TAG, "FeaturesUtil is " + FeaturesUtil.isHdVoiceSupported());
             call.setHdStatus(0);
         }
        Log2.logDebug(TAG, "FeaturesUtil.isWiFiCallingEnabledOverCellular(): "
            + FeaturesUtil.isWiFiCallingEnabledOverCellular());
        int hoStatus = SmartChatEngine.getInstance().getConfig()
                .getInt("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
        AppLibBridge.getCarrierRules();
        // Wi-Fi over cellular is true only for the HANDOUT_OVER_CELLULAR status.
        if (hoStatus != CallController.HANDOUT_OVER_CELLULAR) {
            call.setWifiOverCellular(false);
        } else {
            call.setWifiOverCellular(true);
        }
        // The call enters the map and the published count before message 3 is queued, so the
        // handler finds it by id.
        callMap.append(call.getCallId(), call);
        CallController.callCount = callMap.size();
        if (HandoverUtil.isHandoverTriggered()) {
            HandoverUtil.setHandoverTriggered(false);
        }
        // Capabilities, focus and the incoming-call notification are applied when message 3 runs
        // on the handler.
        sendMessage(obtainMessage(3, call.getCallId(), 0));
    }

    /**
     * Any state in this list counts as live, including DISCONNECTING. An empty map gives false.
     */
    private boolean hasCallInLiveState(SparseArray<Call> callList) {
        int state;
        for (int count = 0; count < callList.size(); count++) {
            state = callList.get(callList.keyAt(count)).getState();
                if (state == Call.State.ACTIVE ||
                        state == Call.State.CALL_WAITING ||
                        state == Call.State.CONFERENCED ||
                        state == Call.State.DIALING ||
                        state == Call.State.REDIALING ||
                        state == Call.State.INCOMING ||
                        state == Call.State.ONHOLD ||
                        state == Call.State.DISCONNECTING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a snapshot of the map and returns true at the first DISCONNECTED or DISCONNECTING
     * call.
     */
    private boolean hasDisconnectingCall() {
        ArrayList<Call> existingCallList = getCallList();
        Call tempCall = null;
        for (int count = 0, size = existingCallList.size(); count < size; count++) {
            tempCall = existingCallList.get(count);
            if (tempCall != null) {
                Log2.logDebug(TAG, "callInDisconnectStateExists: call.getState(): "
                    + tempCall.getState());
                if (tempCall.getState() == Call.State.DISCONNECTED
                    || tempCall.getState() == Call.State.DISCONNECTING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to create the Avs call and add to the Hashmap
     *
     * @param number
     * @param sessionId
     */
    public void createOutgoingCall(String number, long sessionId) {
        // Mirrors createIncomingCall for a dialed call: presentation is always allowed, the state
        // starts as DIALING, and there is no check for disconnecting calls.
        Log2.logInfo(TAG, "createOutgoingCall : number : " + number + " sessionId : "
            + sessionId);
        Call call = allocateCall();
        call.setNumber(number);
        call.setSessionId(sessionId);
        call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
        call.setState(Call.State.DIALING);
        if (FeaturesUtil.isHdVoiceSupported()) {
            Log2.logDebug(TAG, "FeaturesUtil is "
                        + FeaturesUtil.isHdVoiceSupported());
            call.setHdStatus(1);
        } else {
            Log2.logDebug(TAG, "FeaturesUtil is "
                        + FeaturesUtil.isHdVoiceSupported());
            call.setHdStatus(0);
        }

        int hoStatus = SmartChatEngine.getInstance().getConfig()
                                .getInt("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
        Log2.logDebug(TAG, "FeaturesUtil.isWiFiCallingEnabledOverCellular(): "
                                + FeaturesUtil.isWiFiCallingEnabledOverCellular());
        AppLibBridge.getCarrierRules();
        if (hoStatus == CallController.HANDOUT_OVER_CELLULAR) {
            call.setWifiOverCellular(true);
        } else {
            call.setWifiOverCellular(false);
        }
        // The call is in the map before message 1 is queued, and any triggered handover flag is
        // cleared first.
        callMap.append(call.getCallId(), call);
        CallController.callCount = callMap.size();
        Log2.logInfo(TAG, "call.getCallId() : " + call.getCallId());
        if (HandoverUtil.isHandoverTriggered()) {
            HandoverUtil.setHandoverTriggered(false);
        }
        sendMessage(obtainMessage(1, call.getCallId(), 0));
    }

    /**
     * Method to get the call by session Id
     *
     * @param sessionId
     * @return
     */
    public Call getCallBySessionId(long sessionId) {
        // Matches on session id in ascending call id order, so session id 0 matches the first call
        // that still has none, such as a merged parent before its conference is dialed.
        Log2.logInfo(TAG, "getCallBySessionId : sessionId : " + sessionId);
        Call tempCall = null;
        for (int count = 0; count < callMap.size(); count++) {
            tempCall = callMap.get(callMap.keyAt(count));
            if (tempCall.getSessionId() == sessionId) {
                return tempCall;
            }
        }
        return null;
    }

    /**
     * Looks the id up directly in the map. The result is null for ids that were never allocated or
     * have already been deleted by message 18 or 28.
     */
    public Call getCallByCallId(int id) {
        Log2.logInfo(TAG, "getCallByCallId : callId : " + id);
        return callMap.get(id);
    }

    /**
     * Method to mark the session to connected
     *
     * @param number
     * @param sessionId
     */
    public void createConnectedCall(String number, long sessionId) {
        // Does nothing when the session has no AV session, even if a call matches. Otherwise it
        // stamps the connect time and queues message 2.
        Log2.logInfo(TAG, "createConnectedCall");
        Call call = getCallBySessionId(sessionId);

        AvSession avSession = AvSession.findSessionById(sessionId);
        if (avSession == null) {
            Log2.logInfo(TAG, "createConnectedCall failed as av session is null for sessionId = "
                            + sessionId);
            return;
        }

        if (call != null) {
            int callId = call.getCallId();
            call.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(2, callId, 0), 0);
        }
    }

    /**
     * Stamps the conference call's connect time and queues message 27 for it. A session with no
     * call is only logged.
     */
    public void createConferenceCall(long sessionId) {
        Log2.logInfo(TAG, " createConferenceCall");
        Call call = getCallBySessionId(sessionId);
        if (call != null) {
            int callId = call.getCallId();
            call.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(27, callId, 0), 0);
        } else {
            Log2.logInfo(TAG, "Didnt find the conference call");
        }
    }

    /**
     * Queues message 37 with the removed number as obj.
     */
    public void updateConferenceCall(long sessionId, String numberRemoved) {
        Log2.logInfo(TAG, " updateConferenceCall sessionId: " + sessionId + " numRemoved: "
                + numberRemoved);
        Call call = getCallBySessionId(sessionId);
        if (call != null) {
            int callId = call.getCallId();
            sendMessageDelayed(obtainMessage(37, callId, 0, numberRemoved), 0);
        } else {
            Log2.logInfo(TAG, "Didnt find the conference call");
        }
    }

    /**
     * Message 17 is sent whatever the call's state. InCallActivity is relaunched only for a call
     * in state 2, 7, 10 or 3, with no cellular call and no text reply pending. A session with no
     * call (e.g. a merged call already gone into its conference) closes the UI only when no call is left.
     */
    private void handleNormalDisconnect(String number, Call call) {
        // A non-zero cellular call state from TelephonyInfo blocks relaunching the in-call screen.
        Log2.logInfo(TAG, "Inside handleNormalDisconnect >> ");
        boolean showIncallUi = false;
        boolean isCellularcall = false;

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppContext.getContext());
        isCellularcall = (telephonyInfo
                      .getCallState(0) == 0) ? false
                      : true;

        if (call != null) {
            Log2.logDebug(TAG, "disconnectCall : call.getState() : "
                + call.getState());
            if (call.getState() == Call.State.ACTIVE ||
                            call.getState() == Call.State.ONHOLD ||
                            call.getState() == Call.State.CONFERENCED ||
                            call.getState() == Call.State.INCOMING) {
                showIncallUi = true;
            }
            // The disconnect is queued for the call whatever its state; the state check above only
            // decides showIncallUi.
            sendMessageDelayed(obtainMessage(17, call.getCallId(), 0), 0);
        } else if (callMap.size() == 0) {
            InCallPresenter.getInstance().closeInCallUi(AppContext.getContext());
        }

        Log2.logInfo(TAG, "isCellularcall : " + isCellularcall +
                      "   RejectWithTextMessageManager.rejectWithCustomMessage :" +
                      SmsResponder.customRejectPending + " showIncallUI: " + showIncallUi);
        // System dialogs are closed before InCallActivity is started again with the number as an
        // extra.
        if (showIncallUi && !isCellularcall && !SmsResponder.customRejectPending) {
            Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            SmartChatApplication.getContext().sendBroadcast(closeDialogs);
            Intent in = new Intent(Intent.ACTION_MAIN, null);
            in.putExtra("number", number);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            in.setClass(SmartChatApplication.getContext(), InCallActivity.class);
            SmartChatApplication.getContext().startActivity(in);
        }
    }

    /**
     * Each child found is marked DISCONNECTED with cause NORMAL, listeners are told, and message
     * 28 is queued to delete it. Ids that are not in the map are skipped.
     */
    private void disconnectHeldCalls(Integer[] childCallIds) {
        Call tempCall = null;
        for (int count = 0; count < childCallIds.length; count++) {
            Log2.logInfo(TAG, "disconnectCall : + callId : " + childCallIds[count]);
            tempCall = getCallByCallId(childCallIds[count].intValue());
            if (tempCall != null) {
                Log2.logDebug(TAG, "disconnectHeldCall : childNumber : "
                                    + tempCall.getNumber());
                tempCall.setCallFocus(0);
                tempCall.setState(Call.State.DISCONNECTED);
                tempCall.setDisconnectCause(Call.DisconnectCause.NORMAL);
                replaceCallInMap(tempCall);
                notifyDisconnectListeners(tempCall);
                sendMessage(obtainMessage(28, childCallIds[count].intValue(), 0));
            }
        }
    }

    /**
     * Collects the child ids into a TreeSet, so callers see them in ascending order. The returned
     * view is read-only.
     */
    private SortedSet<Integer> getSortedChildIds(HashMap<Integer, String> mChildCall) {
        SortedSet<Integer> children = new TreeSet<Integer>();
        for (Map.Entry<Integer, String> entry : mChildCall.entrySet()) {
            Log2.logInfo(TAG, "mChildCallId get key: " + entry.getKey() +
                                " value Number: " + entry.getValue());
            children.add(entry.getKey());
        }
        children = Collections.unmodifiableSortedSet(children);
        return children;
    }

    /**
     * True when no hold session is running.
     */
    private boolean isNotHoldingSession() {
        return !(AvSession.hasHeldSession());
    }

    /**
     * One broadcast intent and one PendingIntent are built once per class load. Setting and
     * cancelling the line-busy alarm both use this same PendingIntent, so cancel matches whatever
     * was set.
     */
    private static Intent lineBusyTimerIntent = new Intent("com.selnevan.ello.ALARM_LINE_BUSY_TIMER");
    private static final PendingIntent lineBusyTimerPendingIntent = PendingIntent.getBroadcast(
                    AppContext.getContext(), 0, lineBusyTimerIntent, 0);

    private static final String TAG = "SmartChat:CallModeler";
    /**
     * Busy call, number and session waiting for handleLineBusyTimerExpire. They are null outside a
     * busy wait.
     */
    private Call lineBusyCall = null;
    private String lineBusyNumber = null;
    private AvSession lineBusySession = null;
    /**
     * Set by a normal hang-up in case 16 and cleared by the next message 18 or 28.
     */
    private boolean userHangUp = false;
    private SparseArray<Call> callMap;
    private SparseArray<Call> secondaryCallMap;
    private Call mergedCall;
    private int audioMode;
    private AudioRoutingManager audioRoutingManager;
    /**
     * Next call id to hand out, starting at 1; allocateCall advances it.
     */
    private final AtomicInteger callIdGenerator = new AtomicInteger(1);

    /**
     * Callback for the DTMF feedback tone: onReset starts playback, and the other two callbacks
     * only log.
     */
    private com.ixvolia.ello.incallui.Callback mediaListener = new com.ixvolia.ello.incallui.Callback(){
        @Override
        public void onStart() {
            Log2.logDebug(TAG, "onMediaCompleted called");

        }

        @Override
        public void onStop() {
            Log2.logDebug(TAG, "onMediaError called");
        }

        @Override
        public void onReset() {
            Log2.logDebug(TAG, "onMediaReady called");
            AudioPlayer.getInstance().start();
        }
    };
}
