/*
 * A started service with no binding. onCreate builds the model and wires the in-call singletons,
 * each action intent in onStartCommand turns into one CallModeler call, and the session receiver
 * does the same for SIP invite events. The model sits in a static field, so other classes reach it
 * through getCallModeler; it exists from onCreate until onDestroy clears it. Changes come back
 * through the CallModelerListener methods, which forward them to CallList, AudioModeProvider and
 * InCallPresenter. onDestroy undoes the onCreate wiring, so the two must change together.
 */
package com.ixvolia.ello.incallui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallCardPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.CallMuteManager;
import com.ixvolia.android.incallui.InCallComponent;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceVariant;
import app.handover.callerid.HandoverCallerIdPresenter;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;

import java.util.List;

/**
 * The Wi-Fi call service: it owns the call model (CallModeler) and hands the in-call UI its
 * command path (CallCommandHandler through CallMuteManager). The app's call intents reach it:
 * a placed call, an incoming call, a disconnect, conference and handover updates and the line
 * busy timer; the SIP session events (connected, held, resume failed) it follows by broadcast.
 * Model changes go on to the in-call UI's CallList and audio state.
 */
public class TelephoneService extends Service implements CallModeler.CallModelerListener {

    private static final String TAG = "SmartChat:TelephoneService";
    /**
     * Every action and extra name below is this prefix plus its own name.
     */
    private static final String PREFIX = "com.ixvolia.ello.incallui.TelephoneService.";
    public static final String ACTION_PLACE_MO_CALL = PREFIX + "ACTION_PLACE_MO_CALL";
    public static final String ACTION_MT_CALL = PREFIX + "ACTION_MT_CALL";
    public static final String ACTION_DISCONNECT_CALL = PREFIX + "ACTION_DISCONNECT_CALL";
    public static final String ACTION_DISCONNECT_ALL_CALLS = PREFIX + "ACTION_DISCONNECT_ALL_CALLS";
    public static final String ACTION_CONFERENCE_CALL = PREFIX + "ACTION_CONFERENCE_CALL";
    public static final String ACTION_HANDOVER_STAUS = PREFIX + "ACTION_HANDOVER_STAUS";
    public static final String ACTION_LINE_BUSY = PREFIX + "ACTION_LINE_BUSY";
    public static final String EXTRA_NUMBER = PREFIX + "EXTRA_NUMBER";
    public static final String EXTRA_SESSIONID = PREFIX + "EXTRA_SESSIONID";
    public static final String EXTRA_IS_CALL_WAITING = PREFIX + "EXTRA_IS_CALL_WAITING";
    public static final String EXTRA_CONF_UPDATED = PREFIX + "EXTRA_CONF_UPDATED";
    public static final String EXTRA_HO_STATUS = PREFIX + "EXTRA_HO_STATUS";

    /**
     * Static so getCallModeler can hand it out without the service instance; null before onCreate
     * and after onDestroy, which is why the receiver checks it.
     */
    private static CallModeler callModeler;

    private CallCommandHandler commandHandler;
    /**
     * Either the Samsung or the Lollipop notifier, chosen in onCreate; it is also registered as an
     * in-call state listener and is removed and torn down in onDestroy.
     */
    private InCallComponent statusBarNotifier;

    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            // Events without embedded invite arguments, or arriving while the service has no
            // model, are dropped.
            if (args == null || callModeler == null) {
                return;
            }
            long sessionId = args.getSessionId();
            switch (args.getEventType()) {
                case CONNECTED:
                    Call call = callModeler.getCallBySessionId(sessionId);
                    if (call != null && call.getCallDirection() == 1) {
                        // The model connects an incoming call as it is answered (its connect message is
                        // an outgoing call's): only the connect time is stamped, for the call timer.
                        call.setConnectTime(System.currentTimeMillis());
                        callModeler.notifyMuteStatus();
                    } else {
                        // Any other connected session goes to the model to build a connected call,
                        // including one the model does not know, in which case the number passed
                        // is null.
                        callModeler.createConnectedCall(call != null ? call.getNumber() : null, sessionId);
                    }
                    break;
                // Hold confirmations and failed resumes are matched to calls by session id; other
                // invite event types are ignored.
                case LOCAL_HOLD_OK:
                    callModeler.placeCallOnHold(sessionId);
                    break;
                case LOCAL_RESUME_NOK:
                    callModeler.resumeCallOnHoldFailure(sessionId);
                    break;
                default:
                    break;
            }
        }
    };

    /** The running call model, or null while the service is not up. */
    public static CallModeler getCallModeler() {
        return callModeler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppContext must be initialised first: DeviceVariant.getVariant below reads its resources
        // through AppContext.getContext.
        AppContext.initialize(this);
        callModeler = new CallModeler();
        // The handler wraps this same model, and CallMuteManager passes it to the in-call UI as
        // its CallCommandService, so UI commands act on this model.
        commandHandler = new CallCommandHandler(this, callModeler);
        CallMuteManager.getInstance().setCallCommandService(commandHandler);
        // The service listens to its own model; the listener methods at the end of the class
        // forward each change to the UI.
        callModeler.addListener(this);
        InCallPresenter.getInstance().setUp(this);
        CallList.getInstance().addListener(HandoverCallerIdPresenter.getInstance(this));
        CallCardPresenter contactInfo = CallCardPresenter.getInstance(this);
        // Only SAMSUNG devices get the Samsung notifier; both the LOLLIPOP and BRANDED variants
        // get the Lollipop one.
        if (DeviceVariant.getVariant() == DeviceVariant.SAMSUNG) {
            statusBarNotifier = new com.ixvolia.custom.samui.StatusBarNotifier(this, contactInfo);
        } else {
            statusBarNotifier = new com.ixvolia.custom.lollipopui.StatusBarNotifier(this, contactInfo);
        }
        // The field is typed InCallComponent, so the cast needs both notifier classes to implement
        // InCallStateListener or it throws ClassCastException.
        InCallPresenter.getInstance().addInCallStateListener((InCallPresenter.InCallStateListener) statusBarNotifier);
        IntentFilter filter = new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        // From API 33 a runtime receiver must say whether it is exported, and NOT_EXPORTED limits
        // it to the app's own broadcasts; older releases instead require senders to hold the app's
        // broadcast permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sessionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionReceiver, filter, IntentActions.broadcastPermission, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action carries nothing to do; START_NOT_STICKY keeps the system from
        // recreating a killed service just to deliver a null intent.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        String number = intent.getStringExtra(EXTRA_NUMBER);
        // A missing session id reads as 0, and a missing number as null.
        long sessionId = intent.getLongExtra(EXTRA_SESSIONID, 0L);
        Log2.logInfo(TAG, "onStartCommand " + action + " number=" + number + " sessionId=" + sessionId);
        if (ACTION_PLACE_MO_CALL.equals(action)) {
            callModeler.createOutgoingCall(number, sessionId);
        } else if (ACTION_MT_CALL.equals(action)) {
            callModeler.createIncomingCall(number, sessionId,
                    intent.getBooleanExtra(EXTRA_IS_CALL_WAITING, false));
        } else if (ACTION_DISCONNECT_CALL.equals(action)) {
            callModeler.disconnectCall(number, sessionId);
        } else if (ACTION_DISCONNECT_ALL_CALLS.equals(action)) {
            // Each call is ended through the command handler by call id, the same path the in-call
            // UI's disconnect takes, rather than straight through the model.
            for (Call call : callModeler.getCalls()) {
                commandHandler.disconnectCall(call.getCallId());
            }
        } else if (ACTION_CONFERENCE_CALL.equals(action)) {
            // The update flag defaults to false: true updates the session's conference with the
            // number, false creates a conference for the session.
            if (intent.getBooleanExtra(EXTRA_CONF_UPDATED, false)) {
                callModeler.updateConferenceCall(sessionId, number);
            } else {
                callModeler.createConferenceCall(sessionId);
            }
        } else if (ACTION_HANDOVER_STAUS.equals(action)) {
            // A missing handover status is passed on as 0.
            callModeler.notifyHandoverStatus(intent.getIntExtra(EXTRA_HO_STATUS, 0));
        } else if (ACTION_LINE_BUSY.equals(action)) {
            callModeler.handleLineBusyTimerExpire();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops session events before the model is cleared at the end; each
        // later step undoes one registration made in onCreate.
        unregisterReceiver(sessionReceiver);
        callModeler.removeListener(this);
        InCallPresenter.getInstance().removeInCallStateListener((InCallPresenter.InCallStateListener) statusBarNotifier);
        statusBarNotifier.teardown(this);
        CallMuteManager.getInstance().setCallCommandService(null);
        InCallPresenter.getInstance().tearDown();
        CallList.getInstance().removeListener(HandoverCallerIdPresenter.getInstance(this));
        // Cleared last, after every listener is gone; getCallModeler returns null from here on.
        callModeler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: clients reach it only by starting it with the action intents.
        return null;
    }

    // CallModeler.CallModelerListener: the model's changes go to the in-call UI.

    @Override
    public void onIncomingCall(Call call) {
        CallList.getInstance().onIncomingCall(call);
    }

    @Override
    public void onCallListUpdated(List<Call> callList) {
        CallList.getInstance().onCallListUpdated(callList);
    }

    @Override
    public void onCallDisconnected(Call call) {
        CallList.getInstance().onDisconnect(call);
    }

    @Override
    public void onAudioModeChanged(int audioMode, boolean isMuted) {
        AudioModeProvider.getInstance().onAudioModeChange(this, audioMode, false);
        // The speaker flag is derived: true only for AudioMode.SPEAKER, so a switch to any other
        // route turns it off.
        InCallPresenter.getInstance().onSpeakerChanged(audioMode == AudioMode.SPEAKER);
        InCallPresenter.getInstance().onAudioRouteChanged(audioMode);
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        // Bluetooth status is only logged, and the UI is not told.
        Log2.logInfo(TAG, "onBluetoothStatusChanged " + status);
    }

    @Override
    public void onHandoverStatusChanged(int status) {
        // Any non-zero status counts as handover active; 0 counts as inactive.
        InCallPresenter.getInstance().onHandoverChanged(status != 0);
    }

    @Override
    public void onSupportedModesChanged(int modes) {
        AudioModeProvider.getInstance().setSupportedModes(modes);
    }
}
