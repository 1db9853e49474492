package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.NativeClientDetection;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.NgnSipService;
import com.selnevan.ello.ngn.services.sip.SipStack;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;
import java.util.ArrayList;

/**
 * Holds registration state in static fields shared by every caller, and decides when to rove in,
 * rove out or deregister.
 */
@SuppressLint("NewApi")
public class RegistrationRules {
    /**
     * Read once when the class initialises, so SmartChatEngine must exist before this class is
     * first used.
     */
    private static final Preferences config = SmartChatEngine.getInstance().getPreferences();

    /**
     * Read from resources when the class initialises.
     */
    public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);

    // Whether the hysteresis and SOC timers are running
    public static boolean hysteresisTimerRunning = false;
    public static boolean socTimerRunning = false;
    private static long registrationStartTime = 0;

    static public int sampleIndex;

    public static boolean activationInProgress = false;

    private static boolean appDefaultChecked = false;

    private static boolean hangingUpCalls = false;

    public static boolean coexActive = false;

    public static boolean blacklistedFlag = false;

    private static NetworkType currentNetworkType;

    public static boolean cellularDataDeselected = false;

    public static RegistrationStatus registrationStatus;

    public static RegistrationListener registrationCallback;

    private static SafetyNetHandler registrationListener = null;

    // Helps to evaluate whether the registration check has to be done or not
    private static int detectionCounter = 0;

    private static void handleAvgRssiRoveIn() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onAvgRSSIRoveIn");
        Context context = AppContext.getContext();

        // A result of 0 or -1 stops here. Any other value counts as a passing SIM check.
        int simCheckResult = PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);

        if (simCheckResult == 0) {
            RegistrationStatus regStatus = getCurrentRegStatus();
            if ((regStatus == RegistrationStatus.STATUS_REGISTERED) || (regStatus == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE)) {
                handleSimRemoved();
            }
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            return;
        }
        
        if(simCheckResult == -1){
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil","Terminating app as it is an unknown SIM. This is a bad user experience.");
            AppLibBridge.mAppInstance.terminateApp(context, false);
            return;
        }

        // The app is terminated when runtime permissions apply and it is not in the battery
        // whitelist.
        if (PhoneUtils.isRuntimePermissionModel() && !PhoneUtils.isAppInBatteryWhitelist()) {
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil","App is not in whitelist.");
            AppLibBridge.mAppInstance.terminateApp(AppContext.getContext(), false);
            return;
        }

        // Ignored while a transport switch is in progress.
        if (SipStack.isTransportSwitchOngoing()) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "transport switch is ongoing so ignoring the onavgrssirovein event");
            return;
        }

        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "SIM Check is OK. Contnuing with registration...");

        // While the SOC timer runs, registration is deferred and the status shows message
        // processing.
        if (socTimerRunning) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "onAvgRSSIRoveIn Skipping registration becasue SOC timer is running.");
            showRegFeatToast(114, context);
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            return;
        }

        PhoneManager phoneMgr = SmartChatEngine.getInstance().getPhoneManager();
        // Rove-in is skipped while activation is in progress, and handleConfigPullEnded retries it
        // afterwards.
        if (!activationInProgress) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "onAvgRSSIRoveIn Attempt as ConfigPull Not Running.");

            if (phoneMgr != null) {
                FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();
                // Skips while deregistration, handover or a registration retry is pending, so two
                // rove-ins cannot overlap.
                if(NgnSipService.deregistering || NgnSipService.handoverEnabled || NgnSipService.regRetryScheduled){
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt, "+NgnSipService.deregistering+" "+ NgnSipService.handoverEnabled+" "+ NgnSipService.regRetryScheduled);//to avoid double RI
                    return;
                }

                showRegFeatToast(101, context);
                // Roves out first and then falls through, so the tag checks below see the state
                // left by handleRoveOut rather than returning.
                if (NgnSipService.registered) {
                    handleRoveOut();
                } else if ((FeatureTags.mmtelRegistered || FeatureTags.smsRegistered) != NgnSipService.registered) {
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "This should not happen, need to see");
                    if (FeatureTags.mmtelRegistered != NgnSipService.registered) {
                        FeatureTags.mmtelRegistered = false;
                    }
                    if (FeatureTags.smsRegistered != NgnSipService.registered) {
                        FeatureTags.smsRegistered = false;
                    }
                }

                if (!FeatureTags.mmtelRegistered
                        && RegistrationRules.isPullBackServiceEnabled()) {
                    if (mSharedFeatureCaps != null) {
                        int result = onPreRegistration(context);
                        if (result != 0) {
                            return;
                        }
                        // Keeps the first attempt's time. Zero means no time has been recorded
                        // yet.
                        if (registrationStartTime == 0) {
                            registrationStartTime = System.currentTimeMillis();
                        }
                        // On the pull-back path, connect is attempted only when the caps are
                        // flagged deregistered.
                        if (mSharedFeatureCaps.deregistered) {
                            if (phoneMgr.connect(NgnSipService.registered, context,
                                    mSharedFeatureCaps) == true) {
                                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                        "register attempt returned TRUE");
                            } else {
                                // A failed connect clears deregistering, so the guard above does
                                // not block the next rove-in.
                                NgnSipService.deregistering = false;
                            }
                        }
                    }
                } else if (!isPullBackServiceEnabled() && ((FeatureTags.mmtelRegistered != (mSharedFeatureCaps != null && mSharedFeatureCaps.wifiCallingEnabled)) || (FeatureTags.smsRegistered != (mSharedFeatureCaps != null && mSharedFeatureCaps.deregistered)))) {
                    if (mSharedFeatureCaps != null) {
                        int result = onPreRegistration(context);
                        if (result != 0) {
                            return;
                        }
                        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                "onAvgRSSIRoveIn registering with either wificalling or wifisms or both");
                        if (registrationStartTime == 0) {
                            registrationStartTime = System.currentTimeMillis();
                        }

                        if (NgnSipService.registered) {
                            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                    "NgnSipService.isAppRegistered == true and configPullRunning == false. roveOut");
                            handleRoveOut();
                        } else if (phoneMgr.connect(NgnSipService.registered, context,
                                mSharedFeatureCaps) == true) {
                            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                    "register attempt returned TRUE");
                        } else {
                            NgnSipService.deregistering = false;
                        }
                    } else if (NgnSipService.registered) {
                        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                "App is registered, and all feature tags are disabled so roving out");
                        handleRoveOut();
                    }
                }
            } else {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onAvgRSSIRoveIn Skipping registration becasue there is no SipService.");
                showRegFeatToast(114, context);
                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            }
        } else {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "onAvgRSSIRoveIn Skipping registration becasue configPull is On");
        }
    }

    public static void handleCallingOverCellularDataDeselected() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "Enter onCallingOverCellularDataDeselected()");

        // Roves out only when the active connection is not Wi-Fi.
        if (ConnectivityState.getConnectivityType() != ConnectivityManager.TYPE_WIFI) {
            if (FeatureTags.mmtelRegistered) {
                RegistrationRules.handleRoveOut();
            } else {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "App is not Registered for calling over Celluar data, so did not rovedout ");
            }
        }
    }

    public static void handleConfigPullEnded() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onConfigPullEnded Rove-In");
        reattemptRegistration2();
    }

    public static void handlePeriodicCheck() {
        // The default-app branch runs only when updateDefaultMessagingApp returns true.
        if (PhoneUtils.updateDefaultMessagingApp()) {
            if (PhoneUtils.isDefaultSmsApp2()) {
                RegistrationRules.handleDefaultMessagingEnabled();
            } else {
                // The preference is committed before the disabled handler runs.
                SmartChatEngine.getInstance().getPreferences().putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
                SmartChatEngine.getInstance().getPreferences().commit();
                RegistrationRules.onDefaultMessagingDisabled(AppContext.getContext());
            }
        }

        if(NativeClientDetection.isNativeImsClientDetectionEnabled()) {
            int detectionPeriod = SmartChatApplication.getIntegerResource(R.integer.config_NativeImsClientDetectionPeriod);
            // Runs the check on the first call and then on every detectionPeriod-th call. With a
            // period of 5, calls 0, 5 and 10 start a thread. The period resource must be positive,
            // because zero makes the modulo throw ArithmeticException.
            if((detectionCounter % detectionPeriod) == 0) {
                new RegistrationCheckThread().start();
            }
            detectionCounter++;
        }
    }

    public static void handleDefaultMessagingEnabled() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "Enter onDefaultMessagingEnabled smsREs: " + FeatureTags.smsRegistered);
        Context context = AppContext.getContext();
        boolean isNotificationReqd = true;
        PhoneUtils.defaultMessagingApp = true;

        if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
            showRegFeatToast(107, context);
        }

        if (appDefaultChecked) {
            appDefaultChecked = false;
        }
        // Registered without SMS goes through the full rove-in, which roves out first. Every other
        // case uses startRoveIn2.
        if ((NgnSipService.registered == true)
                && (FeatureTags.smsRegistered == false)) {
            handleAvgRssiRoveIn();
        } else {
            startRoveIn2();
        }
        // A notification is shown only when the app is in the background, default messaging is
        // ready, and the unread list is either longer than one or holds one row whose thread or
        // number is not visible. An empty list, a null row or a null list gives no notification.
        ArrayList<ContactRow> unreadInfo = null;
        if (!AppLibBridge.mAppInstance.isAppInForeground()){
            if (AppLibBridge.getInstance().isDefaultMessagingReady() == true) {
                unreadInfo = SmartChatEngine.getInstance().getContactManager().getUnreadContacts();
            }
            if (unreadInfo != null) {
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "onDefaultMessagingEnabled unreadInfo.size(): " + unreadInfo.size());
                if (unreadInfo.size() <= 1) {
                    if (unreadInfo.size() == 1) {
                        ContactRow row = unreadInfo.get(0);
                        if (row != null) {
                            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "group Id : "
                                    + row.groupId + " threadId : " + row.threadId
                                    + " contactId: "
                                    + row.contactId + " number: " + row.number
                                    + " snippet: " + row.snippet
                                    + " isGroupMessage: "
                                    + row.isGroupMessage);
                            boolean isVisibleNum = false;
                            // Group rows are checked by thread id. Other rows are checked by
                            // number.
                            if (row.groupId > 0 || row.isGroupMessage == 1) {
                                isVisibleNum = PhoneUtils.isThreadVisibleGcdv(row.threadId);
                            } else if (row.number != null || row.contactId == -1) {
                                isVisibleNum = PhoneUtils.isNumberFromVisibleCdv(row.number);
                            }
                            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                    "isNumberFromActiveCdv_Gcdv : " + isVisibleNum);
                            if (isVisibleNum) {
                                isNotificationReqd = false;
                            }
                        } else {
                            isNotificationReqd = false;
                        }
                    } else {
                        isNotificationReqd = false;
                    }
                }
            } else {
                isNotificationReqd = false;
            }
        }else{
            isNotificationReqd = false;
        }
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "isNotificationReqd : " + isNotificationReqd);
        if(isNotificationReqd) {
            AppLibBridge.mAppInstance.showNotification(AppContext.getContext(), false, false);
        }
    }

    public static void handleHysteresisTimerExpiry() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onHysteresisTimerExpiry");
        // Cleared before rove-in because the timer has fired.
        hysteresisTimerRunning = false;
        Context context = AppContext.getContext();

        if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
            showRegFeatToast(103, context);
        }

        startRoveIn2();
    }

    public static void handleIpSecTunnelEstablished() {
        RegistrationStatus reg_status = computeRegistrationStatus();
        boolean register;
        FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();

        Preferences config = SmartChatEngine.getInstance().getPreferences();
        // The DPD interval is stored in seconds, and the timer takes milliseconds: 30 becomes
        // 30000.
        int configAcs_IDLE_DPD = config.getInt2("configAcs_IDLE_DPD", NgnConfig.CONFIG_ACS_IDLE_DPD_DEFAULT);

        TimerHandler.getInstance().setIpsecDpdTimer(
                true,
                configAcs_IDLE_DPD * 1000);
        // Registers only when the computed status is READY_TO_REGISTER and caps exist. A failed
        // connect schedules a retry, and a successful one marks the status CONNECTING.
        if ((reg_status == RegistrationStatus.STATUS_READY_TO_REGISTER)
                && (mSharedFeatureCaps != null)) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "reg_status: " + reg_status);
            PhoneManager phoneMgr = SmartChatEngine.getInstance().getPhoneManager();
            Context context = AppContext.getContext();
            register = phoneMgr.connect(false, context, mSharedFeatureCaps);
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "register: " + register);
            if (register == false) {
                NgnSipService.regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
            }
            if (register == true) {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "register so update the status in RegistrationRulesUtil");
                setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            }
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onIPSecTunnelEstablished Leave");
        } else {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: "
                    + reg_status);
        }
    }

    public static void handleMmsProcessContinuing() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessContinuing");

    }

    public static void handleMmsProcessingEnded() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessingEnded");
        stopTimerForMmsDownload();
        startRoveIn2();
    }

    public static void startMmsDownloadTimer() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Start MMS Download Timer and De-Register");
        long time_out;
        // Without cellular service, no timer is started and the stack is left alone.
        if (CellularSignalListener.serviceAvailable == false) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Unable to deregister due to cellular network unavailability..");
            showRegFeatToast(121, AppContext.getContext());
            return;
        }

        // The timer and deregistration are skipped entirely while a call session is active.
        if (!CallController.hasActiveSession()) {
            // The seconds value is multiplied as an int before widening to long, so 60 gives 60000
            // ms. Values above about 2,147,483 seconds overflow.
            time_out = SmartChatEngine.getInstance().getPreferences().getInt2("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT) * 1000;
            socTimerRunning = (boolean) TimerHandler.getInstance().setMmsDownloadTimer(
                    true, time_out);
            // The stack is stopped only when mobile data is enabled as well.
            if (CellularSignalListener.serviceAvailable
                    && (PhoneUtils.isMobileDataEnabled() == true)) {
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "De-register from mmtel as we have cellular connectivity");
                SmartChatEngine.getInstance().getPhoneManager().stopStack();
            }
        }
    }

    public static void handleNotifyDeactivated() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onNotifyDeactivated");
        Context context = AppContext.getContext();
        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);

        // With no sessions, deregistration happens here. With sessions, calls are hung up on a
        // worker thread and nothing else is done. hangingUpCalls records which path was taken.
        if (AvSession.getSessionCount()==0) {
            hangingUpCalls = false;
            // not in call, unregister right away
            if (!NgnSipService.handoverEnabled) {

                // Under coexistence, a deregister is sent rather than stopping the stack.
                if(coexActive){
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Volte-Coexistence detected , so sending deregister out");
                    SmartChatEngine.getInstance().getPhoneManager().deregister();
                }else{
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated unregistering");
                    Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Do stack stop");
                    SmartChatEngine.getInstance().getPhoneManager().stopStack();

                }
            }
            // The hysteresis timer is started only when no SOC timer is running, and the flag
            // takes whatever the timer call returns.
            if (!socTimerRunning) {
                hysteresisTimerRunning = (boolean) TimerHandler
                        .getInstance().setHysteresisTimer(true);
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onNotifyDeactivated : Starting the hysteresis timer");

            }
            if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
                showRegFeatToast(110, context);
            }
            // The CS procedure is skipped under coexistence, and csPending is cleared once it has
            // been started.
            if (isPullBackServiceEnabled() && !coexActive) {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onNotifyDeactivated Pull Back Service enabled, trigger for CS Procedure");
                startCsProcedure();
                CallFlags.csPending = false;
            }
            // READY_TO_REGISTER is never stored here. Any other computed status replaces the
            // NOT_REGISTERED set on entry.
            RegistrationStatus reg_status = computeRegistrationStatus();
            if (reg_status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                setCurrentRegStatus(reg_status);
            }
        } else {
            hangingUpCalls = true;
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AvSession.hangupCalls();
                }
            }).start();
        }
    }

    public static void handleNotifyRejected() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyRejected unregistering");
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Do stack stop");

        if (AvSession.getSessionCount()==0) {
            hangingUpCalls = false;
            // Marks that default-app handling must run again. handleDefaultMessagingEnabled clears
            // this flag.
            appDefaultChecked = true;
            //set in shared preferences we r in coexistence
            Preferences smartChatConfig = SmartChatEngine.getInstance().getPreferences();
            // The coexistence flag is persisted and committed before the stack is stopped.
            smartChatConfig.putBool("DEACTIVATE_SC_VOLTE_COEXISTS", true);
            smartChatConfig.commit();

            SmartChatEngine.getInstance().getPhoneManager().stopStack();
        } else {
            hangingUpCalls = true;
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AvSession.hangupCalls();
                }
            }).start();
        }
    }

    public static void handleNotifyShortened() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onNotifyShortened");
        Context context = AppContext.getContext();

        // A triggered handover is left to the handover drop handling.
        if (HandoverUtil.isHandoverTriggered()) {
            Log2.Logger2
                    .debug("SmartChat:RegistrationRulesUtil", "Calling handover drop shortened handling");
            return;
        }

        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "onNotifyShortened Is Registered over MMTEL : "
                        + FeatureTags.mmtelRegistered);

        FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();

        // The registration refresh is pulled back only when Wi-Fi calling is enabled in the caps
        // and MMTEL is registered.
        if ((mSharedFeatureCaps != null && mSharedFeatureCaps.wifiCallingEnabled)
                && FeatureTags.mmtelRegistered) {
            if (SmartChatEngine.getInstance().getPhoneManager() != null) {
                // The debug toast is shown only when no deregistration, handover or retry is
                // pending.
                if(Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG && !NgnSipService.deregistering && !NgnSipService.handoverEnabled && !NgnSipService.regRetryScheduled){
                    showRegFeatToast(109, context);
                }
                NgnSipService.alarmHandler.onRegRefreshPullback();
            }
        }
    }

    public static void handleRpError() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onRPError");
        Context context = AppContext.getContext();
        long time_out;
        // During an active session, only deregistration is done and no SOC timer is started.
        // Without a session, pull-back and cellular service are both required, or nothing happens.
        if (CallController.hasActiveSession()) {

            blacklistedFlag = true;
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onRPError wificall is active");
            SmartChatEngine.getInstance().getPhoneManager().deregister();

        } else if (isPullBackServiceEnabled() && CellularSignalListener.serviceAvailable) {
            Log2.Logger2
                    .debug("SmartChat:RegistrationRulesUtil",
                            "onRPError Pull Back Service enabled. Trigger for CS Procedure and Clean up Stack");
            startCsProcedure();
            // Deregistration and the SOC timer are triggered only when NgnSipService.enabled is
            // false.
            if (!NgnSipService.enabled) {
                Log2.Logger2
                        .debug("SmartChat:RegistrationRulesUtil",
                                "onRPError : App is not De-Registered, trigger for De-Registration");

                if (registrationStartTime == 0) {
                    registrationStartTime = System.currentTimeMillis();
                }

                SmartChatEngine.getInstance().getPhoneManager().deregister();
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onRPError onReceive : Starting the SOC timer");
                // Same seconds-to-milliseconds conversion as the MMS download timer, with the same
                // int overflow limit.
                time_out = SmartChatEngine.getInstance().getPreferences().getInt2("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT) * 1000;
                // The flag takes the timer call's result, and a running SOC timer makes
                // handleAvgRssiRoveIn skip registration.
                socTimerRunning = TimerHandler.getInstance().setSmsSocTimer(
                        true, time_out);
            } else {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onRPError : App is already De-Registered");
            }
            if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
                showRegFeatToast(111, context);
            }
        }
    }

    public static void handleSimRemoved() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onSIMRemoved");
        // Roves out before the toast. The toast is posted to the main looper because Android UI
        // work must run on the main thread.
        handleRoveOut();

        if (AppLibBridge.mAppInstance != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppLibBridge.mAppInstance.showToast(122, AppContext.getContext());
                }
            });
        } else {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "AppLibIntf.mAppInstance == null, cannot display toast");
        }
    }

    /**
     * Registration state of the feature tags
     *
     */
    public static class FeatureTags {
        /**
         * Read and cleared by the rove-in logic to keep them consistent with
         * NgnSipService.registered.
         */
        public static boolean mmtelRegistered;
        public static boolean smsRegistered;
        public static boolean wifiCallingRegistered;
        public static boolean elloRegistered;
    }

    /**
     * This class defines the flags used to indicate the state of calls
     *
     */
    public static class CallFlags {
        /**
         * Cleared after a CS procedure is started on deactivation.
         */
        public static boolean csPending;
    }

    /**
     * wifiCallingEnabled is compared against the MMTEL tag. deregistered gates connect on the
     * pull-back path and is compared against the SMS tag otherwise.
     */
    public static class FeatureCaps {
        public boolean chatEnabled = false;
        public boolean wifiCallingEnabled = false;
        public boolean elloCallingEnabled = false;
        public boolean deregistered = false;
    }

}
