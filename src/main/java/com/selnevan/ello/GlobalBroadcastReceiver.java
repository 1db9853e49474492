/*
 * Receives system broadcasts and the app's own alarm intents and dispatches each one by its action
 * string. onReceive forwards a broadcast only while the engine is started; handleBroadcast then
 * loads the native library if needed and runs the first matching branch. Most alarm actions are
 * pointed at NgnRegistrationService by calling setClass on the same intent, then started through
 * startRegistrationService, which drops them while an app restart is pending. Other actions go to
 * NgnWorkerService or NewDayEventService, and their finish helpers stop the service for a given
 * startId. SIM state changes update shared SipService flags and choose between sending pending
 * SMS, re-registering, roving out or terminating the app.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.HackView;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.SmartChatAppInterface;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.mms.MmsIntentUtils;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

/**
 * Holds no fields; all state it reads or changes lives in SmartChatEngine, SipService,
 * RegistrationRules and the other singletons it calls.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Branches are tested in order by exact string equality, except the mmslib branch, which uses
     * contains, so only the first match runs and an action with no branch is ignored. A branch
     * that starts a service reuses the received intent and only retargets it with setClass, so the
     * service gets the original action and extras and must tell the alarms apart by action.
     */
    private void handleBroadcast(final Intent intent, Context context) {
        String action = intent.getAction();
        // Loads the native library before dispatch so every branch below runs with it in place,
        // whichever broadcast arrives first.
        if (!SmartChatEngine.getInstance().isLibraryLoaded()) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "JNI library not loaded, load the library");
            SmartChatEngine.getInstance().loadLibrary();
        }
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "processBroadcastIntent : android.net.conn.CONNECTIVITY_CHANGE");
            SmartChatEngine.getInstance().getConnectivityMonitor().onConnectivityChanged();
        } else if (action.equals("android.intent.action.PHONE_STATE")) {
            String state = null;
            // Without a state extra, null is passed on to CallController.handlePhoneStateChanged
            // rather than a default string.
            if (intent.hasExtra("state")) {
                state = intent.getStringExtra("state");
            }
            CallController.handlePhoneStateChanged(state);
        } else if (action.equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")) {
            // All the registration alarms below use this same retarget-and-start pair; only the
            // action differs, and the logging before it does not change what is started.
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "hystersis timer triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_STACK_STOP")) {
            // Works as a watchdog for a stop that never completed. If the stack is still STARTING
            // or STOPPING, or its tunnel is closing or ongoing, when this alarm fires, the stack
            // is treated as hung and the app is terminated. Any other state is left alone, and a
            // null stack only gets logged.
            NgnSipStack sipStack = SmartChatEngine.getInstance().getHandoverController().getSipStack();
            if (sipStack != null) {
                NgnSipStack.StackState stackState = sipStack.getState();
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_STACK_STOP  Stack State = " + stackState);
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_STACK_STOP  IPSEC State = " + sipStack.getTunnelState());
                if (stackState == NgnSipStack.StackState.STOPPING || stackState == NgnSipStack.StackState.STARTING ||
                        sipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_CLOSING ||
                        sipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_ONGOING) {
                    Log2.Logger2.error("SmartChat:GlobalBroadcastReceiver", "!-- SIP STACK IS HUNG - KILING THE APP --!");
                    Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "Stack Stop fired");
                    UiUtils.terminateApp(context, true, false);
                }
            } else {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_STACK_STOP  SipStack is stopped");
            }
        } else if (action.equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_QOS_UPDATE_MISSED");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "Robin - GBR, INTENT_ALARM_SOC_TIMER");
            // Feeds the MMS library a connection-ended intent built here, not the received one,
            // and then still passes the original SOC alarm on to the registration service.
            Intent mmsIntent = new Intent("com.ixvolia.mmslib.MMS_CONNECTION_ENDED");
            MmsIntentUtils.receiveMmsIntent(context, mmsIntent);
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "SOC timer triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);

        } else if (action.equals("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "AnalyticsAlarm fired");
            AnalyticsReporter.submitSummary();
        } else if (action.equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "OnNewDayEvent intent");
            // Goes through startNewDayEventService, which has no restart check, so this action is
            // started even while an app restart is pending.
            intent.setClass(context, NewDayEventService.class);
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "AlarmNewDayEventAlarm fired");
            startNewDayEventService(context, intent);
        } else if (action.equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "onReceive: com.kinetolib.ims.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Activtion Version Validity triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_IPSEC_DPD")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "IPSEC DPD trigerred");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Activtion Token Validity triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_CD_EXPIRY_TIMER")) {
            // cdTimerActive decides whether the expiry is still due. With the flag off the alarm
            // is ignored, so a late or repeated alarm does not call onCdTimerExpiry again.
            if (ConfigPullManager.getInstance().cdTimerActive) {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "CD Timer Expiry Alarm triggered");
                ConfigPullManager.getInstance().onCdTimerExpiry();
            } else {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "CD Timer expiry already triggered. Ignoring the intent");
            }
        } else if (action.equals("com.selnevan.ello.CALL_WAITING_TIMER")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "onReceive: com.kinetolib.ims.INTENT_CALL_WAITING_TIMER");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")) {
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        } else if (action.equals("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "processBroadcastIntent: "
                    + "com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
            // Shows the display-text extra with the long toast duration; this action does nothing
            // else.
            Toast.makeText(context, intent.getStringExtra("display-text"),
                    Toast.LENGTH_LONG).show();
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "intent.getStringExtra('ss')= " + intent.getStringExtra("ss"));
            // The result is read as 1 for an OK SIM, 0 for not OK and -1 for an unknown SIM, as
            // the case logs below show; any other value is only logged. simReady is true only for
            // 1, so a result of 0 or -1 clears it before the registration status is read.
            int simCheck = PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
            SipService.simReady = simCheck == 1;
            RegistrationStatus regStatus = RegistrationRules.getCurrentRegStatus();
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "regStatus : " + regStatus + " simCheck : " + simCheck);
            // Both branches handle the same three results. With 1 they set forceRegister and may
            // flush pending SMS; with 0 or -1 they clear it. The follow-up differs: when not
            // registered, 1 also re-attempts registration and 0 clears the Wi-Fi calling
            // notification and roves out on this thread. When registered, 0 hangs up and roves out
            // on a new thread.
            if (regStatus == RegistrationStatus.STATUS_REGISTERED ||
                    regStatus == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Device in Registered state");
                switch (simCheck) {
                    case 1:
                        Log2.Logger2.error("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_OK : return");
                        SipService.forceRegister = true;
                        // Pending SMS are sent only when the operator is valid, no send is already
                        // in progress and the messaging resource flag is on; otherwise nothing is
                        // sent here.
                        if (PendingSmsSender.isOperatorValid(context)) {
                            if (PendingSmsSender.sending == false && SmartChatApplication.getBooleanResource(
                                    R.bool.config_isMessagingSupported_default)) {
                                PendingSmsSender.sendPendingSms();
                            }
                        } else {
                            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", " doesnot have cellular connectivity hence do not send pending SMS ");
                        }
                        break;
                    case 0:
                        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_NOT_OK : hangup and roveout");
                        SipService.forceRegister = false;
                        // Passes the status read above, so the worker thread decides on rove-out
                        // from the value seen here, not from a fresh read.
                        hangUpAndRoveOut(regStatus);
                        break;
                    case -1:
                        Log2.Logger2.error("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_UNKNOWN_SIM : terminate app");
                        SipService.forceRegister = false;
                        // An unknown SIM ends the app in both registration states, passing false
                        // for both flags, unlike the true, false used in the hung-stack case
                        // above.
                        UiUtils.terminateApp(context, false, false);
                        break;
                    default:
                        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "SIM in weird State");
                        break;
                }
            } else {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Device not in Registered state");
                switch (simCheck) {
                    case 1:
                        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_OK : Display WFC Settings screen and reattempt registration");

                        SipService.forceRegister = true;

                        if (PendingSmsSender.isOperatorValid(context)) {
                            if (PendingSmsSender.sending == false && SmartChatApplication.getBooleanResource(
                                    R.bool.config_isMessagingSupported_default)) {
                                PendingSmsSender.sendPendingSms();
                            }
                        } else {
                            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", " doesnot have cellular connectivity hence do not send pending SMS ");
                        }
                        // Runs after the SMS step, so registration is re-attempted even when no
                        // SMS could be sent.
                        RegistrationRules.reattemptRegistration();
                        break;
                    case 0:
                        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_NOT_OK : rove out");
                        SipService.forceRegister = false;
                        SmartChatNotifications.clearWiFiCallingNotification2();
                        RegistrationRules.handleRoveOut();
                        break;
                    case -1:
                        Log2.Logger2.error("SmartChat:GlobalBroadcastReceiver", "SIM_CHECK_UNKNOWN_SIM : terminate app");
                        SipService.forceRegister = false;
                        UiUtils.terminateApp(context, false, false);
                        break;
                    default:
                        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "SIM in weird State");
                        break;
                }
            }
        } else if ((action.equals(IntentActions.updateNotificationAction) &&
                SmartChatApplication.getBooleanResource(R.bool.config_isMessagingSupported_default)) ||
                action.equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
            intent.setClass(context, NgnWorkerService.class);
            startWorkerService(context, intent);

        } else if (action.equals("com.selnevan.ello.ACTION_NOTIFICATION_INTENT")) {
            // A pending recovery confirmation makes this action a no-op: no activity is opened and
            // missed-call notifications are not cleared.
            if (RecoveryOptionUI.isRecoveryPending) {
                Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "Recovery confirmation from " +
                        "user is pending so return from here");
                return;
            }

            // The engine state is checked again here. open_cdv takes precedence, so with both
            // extras true the call detail activity opens, and with both false the conversation
            // list opens. When the engine is not started, missed-call notifications are cleared
            // instead of opening anything.
            if (SmartChatEngine.getInstance().isStarted()) {
                boolean isOpenCDV = intent.getBooleanExtra("open_cdv", false);
                boolean isOpenGCDV = intent.getBooleanExtra("open_gcdv", false);
                Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "isOpenGCDV : " + isOpenGCDV);
                Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "isOpenCDV : " + isOpenCDV);
                if (isOpenCDV) {
                    SmartChatAppInterface.getInstance().startCallDetailActivity(context, intent);
                } else if (isOpenGCDV) {
                    SmartChatAppInterface.getInstance().startGroupCallActivity(context, intent);
                } else {
                    SmartChatAppInterface.getInstance().startConversationListActivity(context);
                }
            } else {
                Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Engine is not started");
                SmartChatNotifications.clearMissedCallNotifications(context);
            }
        } else if (action.contains("com.ixvolia.mmslib")) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "processBroadcastIntent: "
                    + "com.kineto.mmslib intent");
            MmsIntentUtils.receiveMmsIntent(context, intent);
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "INTENT_MY_PACKAGE_REPLACED");
        } else if (action.equals("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "processBroadcastIntent : Dismiss USSD "
                    + "progress bar ");
            // Sends a separate broadcast instead of touching the UI, so that whichever component
            // shows the USSD progress can dismiss it.
            Intent intentUssdTimeout = new Intent("com.selnevan.ello.DISMISS_USSD_PROGRESS");
            context.sendBroadcast(intentUssdTimeout);
        } else if (action.equals("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "INTENT_CALL_ROUTE_EXPIRY_TIMER");
            PhoneUtils.setActive(false);
        } else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
            int enabled;
            // Below Jelly Bean MR1 the airplane-mode flag is read from Settings.System, otherwise
            // from Settings.Global; both return 0 when the setting is unset. Only 0, meaning
            // airplane mode is off, starts the registration service; turning it on is logged and
            // nothing more.
            if (!PhoneUtils.isJellyBeanMr1OrHigher()) {
                enabled = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0);
            } else {
                enabled = Settings.Global.getInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0);
            }
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "Airplane mode changed : " + enabled);
            if (enabled == 0) {
                intent.setClass(context, NgnRegistrationService.class);
                startRegistrationService(context, intent);
            }
        } else if (action.equals("com.selnevan.ello.ALARM_LINE_BUSY_TIMER")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "INTENT_LINE_BUSY_TIMER TRIGGERED");
            Intent lineBusyIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_LINE_BUSY");
            // Built with the application context and an explicit TelephoneService class,
            // independent of the receiver's own context.
            lineBusyIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
            SmartChatApplication.getContext().startService(lineBusyIntent);
        } else if (action.equals("com.selnevan.ello.ALARM_HACK_TIMER")) {
            // The HackView activity starts only when Wi-Fi calling is enabled and the current
            // access point status is true; if either check fails, the code logs and returns.
            if (!FeaturesUtil.isWiFiCallingEnabled(context)) {
                Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "WFC OFF");
                return;
            } else {
                if (FeaturesUtil.isWiFiCallingEnabled(context) && !FeaturesUtil.getCurrentWifiApStatus(context)) {
                    Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "WFC ON, Connected AP is disabled");
                    return;
                }
            }
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_HACK_TIMER_EXPIRY - " +
                    "Attempt to wake system to reset doze timer");
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "start HackViewActivity");
            Intent dummyActIntent = new Intent(context, HackView.class);
            // NEW_TASK is needed because the receiver's context is not an activity and cannot
            // start one into an existing task.
            dummyActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dummyActIntent);

        } else if (action.equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "INTENT_ALARM_DEFAULT_MSG_CHK triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }

    }

    /**
     * Expects an intent already retargeted at NgnRegistrationService. During a pending restart the
     * intent is dropped, not queued or retried, so an alarm that fires in that window does nothing
     * unless it is scheduled again.
     */
    private static void startRegistrationService(Context context,
                                                 final Intent intent) {
        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Enter startRegistrationService");

        // Do not start the registration service while the app is restarting
        if (!UiUtils.isAppRestartPending()) {
            context.startService(intent);
        } else {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "App is restarting,Please wait");
        }
    }

    /**
     * Unlike startRegistrationService, starts the service unconditionally, even while an app
     * restart is pending.
     */
    public static void startWorkerService(Context context,
                                          final Intent intent) {
        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Enter startWorkerService");
        context.startService(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Asks the runtime for a garbage collection on every broadcast, before any filtering; the
        // runtime may ignore the request.
        Runtime.getRuntime().gc();
        final Intent broadcastIntent = intent;
        // Broadcasts that arrive before the engine has started are dropped without a log line, so
        // handleBroadcast is only entered while the engine reports started.
        if (SmartChatEngine.getInstance().isStarted()) {
            Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "onReceive GlobalBroadcastReceiver Action :"
                    + broadcastIntent.getAction());
            handleBroadcast(broadcastIntent, context);
        }
    }


    /**
     * stopSelfResult stops the service only if startId is its most recent start request, so a
     * service that has received newer intents keeps running. The success log appears only when it
     * actually stops.
     */
    public static void finishWorkerService(Service service, int startId) {
        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Enter finishWorkerService");
        if (service.stopSelfResult(startId)) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "finishWorkerService is successful");
        }
    }

    /**
     * Starts the intent as given; the caller has already pointed it at NewDayEventService.
     */
    private static void startNewDayEventService(Context context,
                                                final Intent intent) {
        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Enter startNewDayEventService");
        context.startService(intent);
    }

    /**
     * Uses the same startId rule as finishWorkerService; NewDayEventService calls this from its
     * handler thread after each message.
     */
    public static void finishNewDayEventService(Service service, int startId) {
        Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "Enter finishNewDayEventService");
        if (service.stopSelfResult(startId)) {
            Log2.Logger2.debug("SmartChat:GlobalBroadcastReceiver", "finishNewDayEventService is successful");
        }
    }

    /**
     * Moves hang-up and rove-out off the receiver's thread. Active calls are hung up first, so
     * rove-out happens after them. The status check repeats the caller's registered test, so a
     * call from the registered branch always reaches rove-out.
     */
    private void hangUpAndRoveOut(final RegistrationStatus status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (CallController.hasActiveSession()) {
                    Log2.Logger2.info("SmartChat:GlobalBroadcastReceiver", "Wi-Fi Call is in progress. Hanging up the call");
                    AvSession.hangupCalls();
                }

                if (status == RegistrationStatus.STATUS_REGISTERED ||
                        status == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
                    RegistrationRules.handleRoveOut();
                }
            }
        }).start();
    }
}
