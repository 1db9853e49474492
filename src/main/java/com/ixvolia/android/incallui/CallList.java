package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The in-call UI's copy of the calls, fed by the call model (through TelephoneService) and read by
 * the presenters and screens. A call that ends stays listed as disconnected until the next update
 * from the model drops it.
 */
public class CallList {

    /** getCallState values: no call, in call, incoming, outgoing. */
    public static final int STATE_NO_CALLS = 0;
    public static final int STATE_IN_CALL = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_OUTGOING = 3;

    private static CallList sInstance = new CallList();

    private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private final List<CallListListener> listeners = new ArrayList<CallListListener>();
    private int callState = STATE_NO_CALLS;

    public static CallList getInstance() {
        return sInstance;
    }

    public void addListener(CallListListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallListListener listener) {
        listeners.remove(listener);
    }

    /** A new incoming call from the model. */
    public void onIncomingCall(Call call) {
        calls.put(call.getId(), call);
        updateCallState();
        for (CallListListener listener : new ArrayList<CallListListener>(listeners)) {
            listener.onIncomingCall(call);
        }
        notifyListChanged();
    }

    /** The model's whole call list: calls it no longer holds are dropped. */
    public void onCallListUpdated(List<Call> callList) {
        calls.clear();
        for (Call call : callList) {
            calls.put(call.getId(), call);
        }
        updateCallState();
        notifyListChanged();
    }

    /** A call that ended; it stays listed, as disconnected, until the next update. */
    public void onDisconnect(Call call) {
        if (call.getState() != Call.State.DISCONNECTED) {
            call.setState(Call.State.DISCONNECTED);
        }
        calls.put(call.getId(), call);
        updateCallState();
        for (CallListListener listener : new ArrayList<CallListListener>(listeners)) {
            listener.onDisconnect(call);
        }
        notifyListChanged();
    }

    /** Drops every call, e.g. when the call model goes away. */
    public void clear() {
        calls.clear();
        updateCallState();
        notifyListChanged();
    }

    private void notifyListChanged() {
        for (CallListListener listener : new ArrayList<CallListListener>(listeners)) {
            listener.onCallListChange(this);
        }
    }

    private void updateCallState() {
        if (getIncomingCall() != null) {
            callState = STATE_INCOMING;
        } else if (getOutgoingCall() != null) {
            callState = STATE_OUTGOING;
        } else if (getActiveOrBackgroundCall() != null) {
            callState = STATE_IN_CALL;
        } else {
            callState = STATE_NO_CALLS;
        }
    }

    public int getCallState() {
        return callState;
    }

    public void updateCallState(int state) {
        callState = state;
    }

    /** The id as the UI passes it around: the call id in decimal. */
    public Call getCallById(String callId) {
        try {
            return calls.get(Integer.parseInt(callId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Call getCallWithState(int state) {
        for (Call call : calls.values()) {
            if (call.getState() == state) {
                return call;
            }
        }
        return null;
    }

    public Call getIncomingCall() {
        Call call = getCallWithState(Call.State.INCOMING);
        if (call == null) {
            call = getCallWithState(Call.State.CALL_WAITING);
        }
        return call;
    }

    public Call getOutgoingCall() {
        Call call = getCallWithState(Call.State.DIALING);
        if (call == null) {
            call = getCallWithState(Call.State.REDIALING);
        }
        return call;
    }

    public Call getActiveCall() {
        return getCallWithState(Call.State.ACTIVE);
    }

    public Call getBackgroundCall() {
        return getCallWithState(Call.State.ONHOLD);
    }

    public Call getDisconnectedCall() {
        Call call = getCallWithState(Call.State.DISCONNECTED);
        if (call == null) {
            call = getCallWithState(Call.State.DISCONNECTING);
        }
        return call;
    }

    public Call getActiveOrBackgroundCall() {
        Call call = getActiveCall();
        if (call == null) {
            call = getBackgroundCall();
        }
        return call;
    }

    /** The first call in the order incoming, outgoing, active, held, disconnected. */
    public Call getFirstCall() {
        Call call = getIncomingCall();
        if (call == null) {
            call = getOutgoingCall();
        }
        if (call == null) {
            call = getActiveOrBackgroundCall();
        }
        if (call == null) {
            call = getDisconnectedCall();
        }
        return call;
    }

    /** The call the screen is about: the first call that is not conferenced into another. */
    public Call getPrimaryCall() {
        return getFirstCall();
    }

    public Call getCallToDisplay() {
        return getFirstCall();
    }

    public Call getSingleCall() {
        return getFirstCall();
    }

    /** Calls that are neither idle nor merged into a conference. */
    public int getCallCount() {
        int count = 0;
        for (Call call : calls.values()) {
            if (call.getState() != Call.State.IDLE && call.getState() != Call.State.CONFERENCED) {
                count++;
            }
        }
        return count;
    }

    public List<Call> getCalls() {
        return new ArrayList<Call>(calls.values());
    }

    public interface CallListListener {
        void onIncomingCall(Call call);

        void onCallListChange(CallList callList);

        void onDisconnect(Call call);
    }
}
