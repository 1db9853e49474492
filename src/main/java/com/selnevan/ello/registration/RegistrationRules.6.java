package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.device.compat.DeviceCompat;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.core.sip.SipService;
import com.selnevan.ello.ngn.core.sip.SipStackManager;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;

/**
 * Registration state is held in static fields shared across the whole process.
 */
@SuppressLint("NewApi")
public class RegistrationRules {
    /**
     * Read at class load, so SmartChatEngine must be initialised before this class is first used.
     */
    private static final Preferences config = SmartChatEngine.getInstance().getPreferences();
    public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
    public static boolean hysteresisTimerRunning = false;
    public static boolean socTimerRunning = false;
    public static boolean deregPending = false;
    /**
     * This is the highest of the five levels produced by calculateSignalLevel.
     */
    public static int previousRssiLevel = 4;
    public static int handoutDelayMs = 3000;
    public static int retryIntervalMs = 1000;
    /**
     * Read once at class load. A later change to HANDOUT_NUM_OF_SAMPLES has no effect unless this
     * field is reassigned, and the sample arrays must match it.
     */
    public static int handoutNumOfSamples = RegistrationRules.config.getInt2("HANDOUT_NUM_OF_SAMPLES",
            NgnConfig.HANDOUT_NUM_OF_SAMPLES);
    public static int[] jitterSamples;
    public static int[] packetLossSamples;
    public static int sampleIndex;
    public static int pollCount;
    public static boolean wifiCallingActive;
    private static boolean waitOnRoveOutForTerminate;
    public static String mmiNumber;
    private static boolean activationStarted;
    public static boolean coexActive;
    public static boolean appDeactivated;
    public static boolean imsRegistered;
    public static int retryCount;
    private static NetworkType currentNetworkType;
    public static boolean roveOutPending;
    private static RegistrationListener registrationListener;

    public enum WfcAvailabilityState {
        WFC_AVAILABILITY_STATE_UNKNOWN,
        WFC_AVAILABILITY_STATE_UNAVAILABLE,
        WFC_AVAILABILITY_STATE_AVAILABLE,
        WFC_AVAILABILITY_STATE_WAITING,
        WFC_AVAILABILITY_STATE_ACTIVE
    }

    public enum NetworkType {
        TYPE_WLAN,
        TYPE_MOBILE
    }

    public static class FeatureCaps {
        public boolean chatEnabled = false;
        public boolean wifiCallingEnabled = false;
        public boolean elloCallingEnabled = false;
        public boolean deregistered = false;
    }

    public static class PendingActions {
        public static boolean register;
        public static boolean deregister;
        public static boolean restart;
        public static boolean terminate;
    }

    public static class RoveOutState {
        public static boolean inProgress;
    }

    public static void onDefaultAppChanged() {
        Context context = AppContext.getContext();
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "defaultAppChanged");
        RegistrationStatus regStatus = applyRegistrationRules2();
        // Only the not-activated status leads to the SIM check. A result of -1 terminates the app,
        // and any other result starts the background timer.
        if (regStatus == RegistrationStatus.STATUS_NOT_ACTIVATED) {
            if (PhoneUtils.performSimCheck(PhoneUtils.SimCheck.REGSITRATION_SIM_CHECK, null) == -1) {
                Log2.Logger2.error("SmartChat:RegistrationRulesUtil",
                        "Terminating app in defaultAppChanged as it is an unknown SIM. This is a bad user experience.");
                AppLibBridge.appInterface.terminateApp(context, false);
                return;
            }
            SipService.backgroundTimer = TimerHandler.getInstance().startBackgroundTimer(true);
            return;
        }
        // Any other non-ready status is recorded. A ready status is never recorded here.
        if (regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regStatus);
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "defaultAppChanged. regstatus is " + regStatus);
            return;
        }
        // A ready status triggers registration only when the pull-back service is enabled;
        // otherwise nothing happens.
        if (isPullBackServiceEnabled() && regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "This api will be called when user has made SC has default or not");
            triggerRegistration();
        }
    }

    public static void updateAvgRSSIOnCellularData(int rssi) {

        int mPacketLossThresh = config.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",
                NgnConfig.HANDOUT_PACKET_LOSS_THRESHOLD);
        double mJitterThresh = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD",
                NgnConfig.HANDOUT_JITTER_THRESHOLD);
        int mHOStatus = SmartChatEngine.getInstance().getPreferences().getInt2(
                "configAcs_HANDOUT_STATUS",
                NgnConfig.HANDOUT_STATUS);
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateAvgRSSIOnCellularData");

        // While co-existence or deactivation holds, IPC polling is stopped and the default
        // messaging check below is skipped as well.
        if (coexActive || appDeactivated) {
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil",
                    "VoLTE Co-Existence detected, we are not registering back");
            TimerHandler.getInstance().setIpcPolling(false);
            return;
        }

        if (CallController.hasActiveSession()) {
            long sessionId = AvSession.getActiveSessionId();
            // An id of 0 means no active session, so the held call's session is used instead.
            if (sessionId == 0L) {
                // no active, check for hold
                sessionId = CallController.getHoldCallSessionId();
            }

            final AvSession activeSession = AvSession.findSessionById(sessionId);

            //get packet loss and jitter and update to signalstrength.
            if (activeSession != null && activeSession.isSessionValid()) {
                pollCount++;
                //Execute only once for every 3 rssi polls
                if (pollCount == 3
                        && SipStackManager.sipStack.getState() == NgnSipStack.StackState.STARTED) {
                    activeSession.updateCallStats();
                    int jitter = (int) activeSession.getAvgJitter();
                    // jitterSamples and packetLossSamples are not allocated here. They must
                    // already hold at least handoutNumOfSamples entries. sampleIndex treats them
                    // as a ring buffer that wraps below.
                    jitterSamples[sampleIndex] = jitter;
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Average Jitter" + jitter);
                    // The percentage divides total loss by the packets expected over three polls.
                    // With retryIntervalMs = 1000 the divisor is 3 * (1000 / 20) = 150, so a loss
                    // of 15 gives 1500 / 150 = 10. Integer division truncates, and retryIntervalMs
                    // must stay at or above 20 or the divisor becomes zero and this throws
                    // ArithmeticException.
                    int avgPktLossPercent =
                            (100 * activeSession.getAvgPacketLoss()) / (3
                                    * (retryIntervalMs / 20));
                    packetLossSamples[sampleIndex] = avgPktLossPercent;
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "Average packet loss: " + activeSession.getAvgPacketLoss()
                            + " percentage: "
                            + (avgPktLossPercent));
                    sampleIndex++;

                    // Wrapping after the increment keeps sampleIndex in 0..handoutNumOfSamples-1,
                    // so the oldest sample is overwritten next.
                    if (sampleIndex >= handoutNumOfSamples) {
                        sampleIndex = 0;
                    }
                    int avgPkLossPercentage = getAveragePacketLoss();
                    int avgJitterPercentage = getAverageJitter();
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + rssi
                            + " avgPkLossPercentage : " + avgPkLossPercentage
                            + "avgJitterPercentage :" + avgJitterPercentage
                            + "STATISTICS_SAMPLE_COUNT :" + handoutNumOfSamples);
                    // Either threshold alone triggers a handout. The broadcast is sent only when
                    // the handout status is enabled and the current interface is not already
                    // mobile.
                    if (avgPkLossPercentage > mPacketLossThresh
                            || avgJitterPercentage > mJitterThresh) {
                        Log2.Logger2.warn("SmartChat:RegistrationRulesUtil",
                                "Trigger Handover hoStatus: " + mHOStatus);
                        if (mHOStatus == CallController.handoutStatusEnabled) {
                            if (getIntfType() != NetworkType.TYPE_MOBILE) {
                                Intent handoutIntent =
                                        new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                                AppContext.getContext().sendBroadcast(handoutIntent);
                            }
                        }
                    }
                    pollCount = 0;
                }
            }

            // This maps rssi to a level from 0 to 4. With the initial previousRssiLevel of 4,
            // nothing is sent until the level first drops below the top.
            int iRSSILevel = WifiManager.calculateSignalLevel(rssi, 5/*numLevels*/);
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "updateAvgRSSI: previousRSSILevel" + previousRssiLevel + " currentRSSILevel="
                            + iRSSILevel);
            // activeSession can be null when no session matches the id. The RSSI path does not
            // require isSessionValid, unlike the stats path above.
            if (null != activeSession && previousRssiLevel != iRSSILevel) {

                if (SipStackManager.sipStack.getState() == NgnSipStack.StackState.STARTED) {
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "updateAvgRSSI: rssi=" + rssi + " signalStrenghLevel=" + iRSSILevel);
                    if (activeSession.sendRssiChanged(iRSSILevel)) {
                        // The stored level changes only when the stack accepts it. A rejected
                        // update is retried on the next poll whenever the level still differs.
                        previousRssiLevel = iRSSILevel;
                        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                "RSSI value is update to stack " + previousRssiLevel);
                    } else {
                        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                "RSSI value is not updated to stack,");
                    }
                }
            }
        }
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "update RSSI checking default app status");
        // This check runs on every poll, with or without a call.
        if (PhoneUtils.updateDefaultMessagingApp()) {

            if (PhoneUtils.isDefaultSmsApp2()) {

                handleDefaultMessagingEnabled();
            } else {
                // Update the preference
                SmartChatEngine.getInstance().getPreferences()
                        .putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
                SmartChatEngine.getInstance().getPreferences().commit();

                onDefaultMessagingDisabled(AppContext.getContext());
            }
        }
        return;
    }

    public static void restartRegistration3() {

        startRoveIn2();
    }

    private static int adjustRssiThreshold(int rssi) {
        int networkType = NetworkUtils.classifyNetworkType(
                CellularSignalListener.getNetworkType2());
        // Only network types 1 and 3 shift the value. For example, -70 becomes -62 for type 1 and
        // -76 for type 3; other types return it unchanged.
        if (networkType == 1) {
            rssi += 8;
        } else if (networkType == 3) {
            rssi -= 6;
        }
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "adjustRssiThreshold " + rssi);
        return rssi;
    }

    public static void terminateAppIfReady(Context context) {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "isOKToTerminateApp : waitOnRoveOutForTerminate : "
                + waitOnRoveOutForTerminate);
        // This is a one-shot flag, cleared on the first call. The app terminates only if it is
        // also deactivated; otherwise the pending wait is dropped.
        if (waitOnRoveOutForTerminate) {
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil",
                    "UnRegistration OK received for waitOnRoveOutForTerminate" +
                    " . Terminate the app");

            waitOnRoveOutForTerminate = false;
            // Terminate, registration unregistration already done
            if (appDeactivated) {
                AppLibBridge.appInterface.terminateApp(context, false);
            }
        }
    }

    /**
     * This mutates and returns the same object, and null comes back as null. wifiCallingEnabled is
     * true only with voice over DC on, unless pull-back is enabled, the platform is KitKat or
     * later, the app is not the default SMS app, and the path is over cellular data.
     */
    private static FeatureCaps getFeatureCapsOverCellularData(FeatureCaps mfeatCapsSupp,
            boolean mIsOverCellularData) {
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "getFeatureCapsOverCellularData");
        if (null == mfeatCapsSupp) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "null == mfeatCapsSupp. So returning from here");
            return mfeatCapsSupp;
        }

        if (WifiCallingPrefs.VoiceOverDcPrefs.getVoiceOverDc()) {
            mfeatCapsSupp.wifiCallingEnabled = true;

            if (isPullBackServiceEnabled() && PhoneUtils.isKitKatOrLater()
                    && !PhoneUtils.isDefaultSmsApp2()) {
                if (mIsOverCellularData) {
                    mfeatCapsSupp.wifiCallingEnabled = false;
                }
            }
        } else {
            mfeatCapsSupp.wifiCallingEnabled = false;
        }

        // deregistered ends true only over cellular data with voice over DC on, and only when the
        // KitKat-and-not-default case does not apply. Unlike the flag above, this ignores the
        // pull-back setting.
        if (mIsOverCellularData) {

            mfeatCapsSupp.deregistered = true;

            if (WifiCallingPrefs.VoiceOverDcPrefs.getVoiceOverDc()) {
                if (PhoneUtils.isKitKatOrLater() && !PhoneUtils.isDefaultSmsApp2()) {
                    mfeatCapsSupp.deregistered = false;
                }
            } else {
                mfeatCapsSupp.deregistered = false;
            }
        } else {
            mfeatCapsSupp.deregistered = false;
        }
        return mfeatCapsSupp;
    }

    public static void onDeviceBlacklisted() {

        updateRegistrationStatus2(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);

        ServiceActivationUtil.setBlacklistErrorCode(
                ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_NETSTAT);

        ConfigPullManager.restartActivationWithAccessError();
    }

    public static void onMmiCallStarted(String number) {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMICallProcessingStarted mNumber: " + number);
        mmiNumber = number;
        deregisterMmtell();
    }

    /**
     * The first failing check decides the status, so the order sets priority. Blacklist comes
     * before permissions, permissions before activation, and activation before connectivity.
     */
    private static RegistrationStatus applyRegistrationRules2() {
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter applyRegistrationRules");

        RegistrationStatus status = RegistrationStatus.STATUS_NOT_ACTIVATED;

        int blacklistStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        if (blacklistStatus != AppConfig.appNotBlacklisted) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "applyRegistrationRules() device is blacklisted, reason = " + blacklistStatus);
            status = blacklistStatus(blacklistStatus);
            return status;
        }

        if (!PhoneUtils.areAllPermsGranted()) {
            status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
            return status;
        }

        if (DeviceCompat.getInstance().needsWriteSettingsPermission()) {
            status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
            return status;
        }

        if (!PhoneUtils.isAppInBatteryWhitelist()) {
            status = RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST;
            return status;
        }

        if (!SmartChatEngine.getInstance().isPhase2Done()) {
            status = RegistrationStatus.STATUS_NOT_ACTIVATED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Phase2 not done");
            return status;
        }

        if (!ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            status = RegistrationStatus.STATUS_NOT_ACTIVATED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "Service is not activated.Do not trigger registration");
            return status;
        }

        if (coexActive) {
            status = RegistrationStatus.STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT;
            return status;
        }

        Context context = AppContext.getContext();

        int carrierRulesStatus = applyCarrierRules(context);
        // 0 means the carrier rules pass. -1 maps to WiFi not enabled, and any other non-zero
        // value maps to not registered.
        if (carrierRulesStatus != 0) {

            if (carrierRulesStatus == -1) {
                status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
            } else {
                status = RegistrationStatus.STATUS_NOT_REGISTERED;
            }
            return status;
        }

        String identity;

        //read IDENTITY_IMPI received during activation, if the client uses the IMPI as identity.
        if (AppLibBridge.appInterface.usesImpiIdentity()) {
            final String impi = SmartChatEngine.getInstance().getPreferences().getString(
                    "configAcs_IDENTITY_IMPI",
                    NgnConfig.IDENTITY_IMPI);
            identity = PhoneUtils.getImsiFromImpi(impi);
        } else {
            identity = TelephonyInfo.getInstance(context).getSubscriberId2(0);
        }

        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + identity);

        if (null == identity) {
            status = RegistrationStatus.STATUS_NOT_REGISTERED;
            return status;
        }

        if (!AppLibBridge.appInterface.isValidSim()) {
            status = RegistrationStatus.STATUS_NOT_REGISTERED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Invalid SIM");
            return status;
        }

        // 0: not connected, 1: connected over WiFi
        int connectivityState = ConnectivityState.getConnectivityState();
        if (!ServiceActivationUtil.isAppActivated(context)) {
            status = RegistrationStatus.STATUS_NOT_ACTIVATED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    " App not activated, setting registration status as STATUS_NOT_ACTIVATED");
        } else if (socTimerRunning) {
            status = RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "MessageTimer/MmsDownlaodingTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED");
        } else if (hysteresisTimerRunning && !SipService.registered) {
            if (PhoneUtils.isDefaultSmsApp2() || !isPullBackServiceEnabled()) {
                status = RegistrationStatus.STATUS_CONNECTING;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "HystersisTimer  is running, setting registration status as STATUS_CONNECTING");
            } else {
                status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            }
        } else if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "isWiFiCallingEnabledOverCellular ret true");
            status = RegistrationStatus.STATUS_READY_TO_REGISTER;
        } else if (FeaturesUtil.isIPCallingEnabled()) {
            // Any state other than 0 or 1 is reported as WiFi not enabled.
            if (connectivityState == 0) {
                status = RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "WiFi or LTE not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else if (connectivityState == 1) {
                if (!FeaturesUtil.getCurrentWifiApStatus(context)) {
                    if (!ConfigStore.WifiCalling.WifiRat.isWfcEnabled()) {
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "WFC not enabled on WiFi RAT, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                        status = RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI;
                    } else if (!NetworkUtils.isWifiEnabled()) {
                        status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                    } else if (!PhoneUtils.isDefaultSmsApp2()) {
                        status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                    } else {
                        status = RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                    }
                } else {
                    status = RegistrationStatus.STATUS_READY_TO_REGISTER;
                    Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                            " WiFi is enabled, setting registration status as STATUS_READY_TO_REGISTER");
                }
            } else {
                status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        " WiFi not connected, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            }
        } else if (!NetworkUtils.isWifiEnabled() && connectivityState != 5) {
            status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
        } else if (!NetworkUtils.isNetworkConnected() && connectivityState != 5) {
            status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    " Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
        } else if (config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false)) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "Will not rove-in because token validity timer expired (applyRegRules).");
            status = RegistrationStatus.STATUS_NOT_REGISTERED;
        } else if (!FeaturesUtil.isWiFiCallingEnabled(context)) {
            status = RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
        } else if (!FeaturesUtil.getCurrentWifiApStatus(context) && connectivityState != 5) {
            // Before KitKat, or as the default SMS app, the AP status is reported instead of the
            // default-app status.
            if (PhoneUtils.isKitKatOrLater() && !PhoneUtils.isDefaultSmsApp2()) {
                status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                status = RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
            }
        } else if (isCellularFirstNeeded()) {
            status = RegistrationStatus.STATUS_CELLULAR_FIRST_NEEDED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "Cellular first rule applied, setting registration status as STATUS_CELLULAR_FIRST_NEEDED ");
        } else if (ConnectivityState.isCsCallActive(AppContext.getContext()) && isPullBackServiceEnabled()) {
            status = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
        } else {
            status = RegistrationStatus.STATUS_READY_TO_REGISTER;
        }

        return status;
    }
}
