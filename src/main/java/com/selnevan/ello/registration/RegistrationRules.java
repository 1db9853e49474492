package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.WifiSmsPrefs;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.config.ConfigurationEntry;
import com.selnevan.ello.ngn.services.ConfigurationService;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.impl.SipService;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger;

// Applies the registration rules and keeps track of the current registration status.
@SuppressLint("NewApi")
public class RegistrationRules {

    /**
     * These static flags are global state shared by every caller, with no synchronization here.
     */
    public static class CallFlags {
        public static boolean csPending;
    }

    public static class FeatureTags {
        public static boolean registrationEventPending;
        public static boolean wifiCallingRegistered;
        public static boolean elloRegistered;
        public static boolean smsRegistered;
    }

    public static class FeatureCaps {
        public boolean chatEnabled = false;
        public boolean wifiCallingEnabled = false;
        public boolean elloCallingEnabled = false;
        public boolean deregistered = false;
    }

    public enum NetworkType {
        TYPE_WLAN, TYPE_MOBILE
    }

    /**
     * Static initializers run in textual order, so this must stay above handoutNumOfSamples, which
     * reads from it. The engine must be able to supply its configuration service before this class
     * is first touched.
     */
    private static final ConfigurationService config = SmartChatEngine.getInstance().getConfigurationService();
    public static int nativeClientDelayRegCounter = SmartChatApplication.getInteger(R.integer.config_NativeClientDelayRegCounter);
    public static boolean hysteresisTimerRunning = false;
    public static boolean socTimerRunning = false;
    public static boolean retryPending = false;
    public static int hysteresisSampleCount = 4;
    public static int defaultPollInterval = 3000;
    public static int fastPollInterval = 1000;
    public static int handoutNumOfSamples = config.getInt("HANDOUT_NUM_OF_SAMPLES",
            ConfigurationEntry.DEFAULT_HANDOUT_NUM_OF_SAMPLES);
    private static long registrationStartTime = 0L;
    /**
     * This buffer has a fixed length of five and does not follow handoutNumOfSamples. Every slot
     * starts at the same value as lastRssi.
     */
    public static int[] rssiSamples = {-199, -199, -199, -199, -199};
    public static int lastRssi = -199;
    public static int rssiSampleIndex = 0;
    /**
     * Both buffers are sized once, when the class loads, from handoutNumOfSamples. A later change
     * to HANDOUT_NUM_OF_SAMPLES does not resize them. A value of zero gives empty buffers, and a
     * negative value makes class initialization throw.
     */
    public static int[] wifiRssiSamples = new int[handoutNumOfSamples];
    public static int[] cellularRssiSamples = new int[handoutNumOfSamples];
    public static int wifiSampleIndex = 0;
    public static int cellularSampleIndex = 0;
    private static NotificationManager notificationManager = null;
    private static NotificationCompat.Builder notificationBuilder = null;
    private static boolean notificationVisible = false;
    private static boolean pollingStarted = false;
    public static int pollIntervalFactor = 1;
    public static boolean handoutInProgress = false;
    public static long lastRegTime = 0L;
    private static boolean roveOutPending = false;
    public static String lastRegistrationError = null;
    private static boolean serviceStarted = false;
    private static boolean pendingFlag = false;
    public static boolean appBlocked = false;
    public static boolean appDeactivated = false;
    public static int registrationAttempt = 1;
    public static int retryCount = 0;
    public static boolean wifiCallingActive = false;
    public static boolean lteRegistered = false;
    public static boolean forbiddenReceived = false;
    public static int deregisterReason = 0;
    private static NetworkType currentNetworkType = NetworkType.TYPE_WLAN;
    public static boolean airplaneModeSwitchedOff = false;
    public static RegistrationStatus currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED;
    public static RegistrationCallback registrationCallback = new RegistrationCallback();
    /**
     * The tracker is built from the application context when the class loads.
     */
    private static RegistrationTracker registrationTracker = new RegistrationTracker(AppContext.getContext());
    private static int pendingRegistrationCount = 0;

    /**
     * Both SMS over data and voice over data must be enabled. Either one alone returns false.
     */
    public static boolean isSmsOverCellularEnabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabled");
        boolean isSmsoverDCAllowed = ConfigStore.Messaging.Sms.isSmsOverDcEnabled();
        boolean callOverLteSupported = com.ixvolia.ello.config2.WifiCallingPrefs.VoiceOverDcPrefs.getVoiceOverDc();

        if (callOverLteSupported && isSmsoverDCAllowed) {
            return true;
        }
        return false;

    }

    /**
     * Returns polling to the default interval, turns off IPC polling and clears the sample
     * buffers. The notification is cancelled only at debug log level.
     */
    public static void stopRssiPollingTimer() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter stopRSSIPollingTimer");
        PhoneUtils.defaultMessagingApp = null;
        TimerHandler.getInstance().updatePollInterval(defaultPollInterval);
        TimerHandler.getInstance().setIpcPolling(false);
        resetSampleBuffers();
        if (Logger.getLogLevel() == Logger.LEVEL_DEBUG) {
            cancelNotification();
        }
    }

    /**
     * Same rule as isSmsOverCellularEnabled, but it reads the roaming voice-over-data setting.
     */
    public static boolean isSmsOverCellularRoamingEnabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabledWhileRoaming");
        boolean isSmsoverDCAllowed = ConfigStore.Messaging.Sms.isSmsOverDcEnabled();
        boolean callOverLteSupported = com.ixvolia.ello.config2.WifiCallingPrefs.VoiceOverDcPrefs.getVoiceOverDcRoaming();

        if (callOverLteSupported && isSmsoverDCAllowed) {
            return true;
        }
        return false;

    }

    public static void stopSocTimer() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter stopSOCTimer");
        socTimerRunning = TimerHandler.getInstance().setSmsSocTimer(false, 0);
        // Rove-in starts only after service activation. Otherwise the SOC timer is just stopped.
        if (!ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Service Activation not done. Do not continue with registration. Return from here");
            return;
        }
        startRoveIn();
    }

    private static boolean hasActiveService() {
        return WifiSmsPrefs.getWifiSmsSettings();
    }

    public static void stopTimerForMmsDownload() {
        Logger.debug("SmartChat:RegistrationRulesUtil", "stopTimerForMMSDownload");
        // This writes the same socTimerRunning flag as the SMS SOC timer. Stopping the MMS timer
        // therefore also affects isSocTimerRunning and the message-processing status.
        socTimerRunning = TimerHandler.getInstance().setMmsDownloadTimer(false, 0);
    }

    public static boolean isSocTimerRunning() {
        return socTimerRunning;
    }

    /**
     * Derives the user-facing registration status from SIP, network and settings state. After the
     * blacklist check, the first matching branch of the chain below wins, so reordering the
     * branches changes which status is shown.
     */
    public static void updateRegistrationStatus() {
        Logger.info("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() enter");
        int nBlacklistStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        // Any app status other than active is mapped through blacklistStatus and ends the method,
        // so none of the later checks or analytics run.
        if (nBlacklistStatus != AppConfig.appStatusActive) {
            Logger.info("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() device is blacklisted");
            RegistrationStatus baseRegStatus = blacklistStatus(nBlacklistStatus);
            RegistrationRules.setCurrentRegStatus(baseRegStatus);
            return;
        }

        String imsi = null;
        Context context = AppContext.getContext();
        int ntwkType = ConnectivityState.getNetworkType();

        // if deactivated, set as deactivated
        if (appDeactivated)
            setCurrentRegStatus(RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);

        if (CarrierRules.instance.useImpiAsImsi()) {
            imsi = PhoneUtils.getImsiFromImpi(SmartChatEngine.getInstance().getConfigurationService()
                    .getString("configAcs_IDENTITY_IMPI", ConfigurationEntry.DEFAULT_IDENTITY_IMPI));
        } else {
            imsi = TelephonyInfo.getInstance(context).getSubscriberId(0);
        }

        Logger.info("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + imsi);
        if (imsi == null) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        }
        if (!CarrierRules.instance.isSimValid()) {
            Logger.info("SmartChat:RegistrationRulesUtil", "Invalid SIM");
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        }

        // A failure event is reported only when not registered, after an attempt was made, and
        // while a retry is scheduled. Exceptions are logged and swallowed so the status update
        // still completes.
        if (!SipService.registered && SipService.registrationAttempted
                && SipService.regRetryScheduled) {
            try {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Calling onRegistrationFailed as Registration is  failed, Tried upto maxtime)");
                AnalyticsUtil.onRegistrationFailed(com.selnevan.ello.analytics.RegistrationModel.RegistrationStatus.FAILURE,
                        CellularSignalListener.isRoaming(), CellularSignalListener.getCellularRssi(), ntwkType, "REG_FAIL");
            } catch (Exception ex) {
                Logger.error("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" + ex);
            }
        }

        boolean isWifiSmsEnabled = hasActiveService();
        // Registered is published only together with a pending registration event. If SIP is
        // registered but no event is pending, the chain continues and may end in the final else,
        // which keeps the current status.
        if (SipService.registered && FeatureTags.registrationEventPending) {
            try {
                long id = AnalyticsUtil.onRegistrationEvent(com.selnevan.ello.analytics.RegistrationModel.RegistrationStatus.RUNNING,
                        CellularSignalListener.isRoaming(), CellularSignalListener.getCellularRssi(), ntwkType);
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Registration is successfull, calling onRegistrationEvent " + lastRegTime);
                // An id of 0 leaves the previous lastRegTime in place.
                if (id != 0) {
                    lastRegTime = id;
                }
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Registration is successfull, calling onRegistrationEvent " + lastRegTime);
            } catch (Exception ex) {
                Logger.error("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" + ex);
            }
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "App is Registered, so settings registrationstatus as STATUS_REGISTERED");
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_REGISTERED);
        } else if (ConnectivityState.isCsCallActive(AppContext.getContext()) && isPullBackServiceEnabled()) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
        } else if (FeaturesUtil.isLteSupported()) {
            if (!FeaturesUtil.isLteConnected() && ntwkType != ConnectivityManager.TYPE_WIFI) {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE);
                Logger.info(
                        "SmartChat:RegistrationRulesUtil",
                        "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE");
            } else if (ntwkType == ConnectivityManager.TYPE_WIFI && !FeaturesUtil.isApEnabled(context)) {
                // The active network is wifi here, yet the wifi-enabled setting is still checked
                // before the default-app check.
                if (!NetworkUtils.isWifiEnabled()) {
                    RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                } else if (PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp()) {
                    setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                } else {
                    RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                }
            } else if (PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp() && isPullBackServiceEnabled()) {
                setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disabled, so setting Registration status as STATUS_NOT_REGISTERED_WIFI_OR_LTE");
            }

        } else if (ntwkType != ConnectivityManager.TYPE_WIFI) {
            if (!NetworkUtils.isWifiEnabled()) {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
            }
        } else if (!FeaturesUtil.isWifiCallingFeatureEnabled(AppContext.getContext())) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
        } else if (!FeaturesUtil.isApEnabled(context)) {
            if (PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp()) {
                setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
            }
        } else if (socTimerRunning) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "socTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED_MSG_PROCESSING");
        } else if (!SipService.registered) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "App deregistered, setting registration status as STATUS_NOT_REGISTERED ");
        } else if (PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp() && isPullBackServiceEnabled() && isWifiSmsEnabled) {
            setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT " + isWifiSmsEnabled);
        } else if (hysteresisTimerRunning) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            Logger.info("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, updating the registration status");
        } else if (SipService.forbidden) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN);
        } else {
            Logger.info("SmartChat:RegistrationRulesUtil", "Don't know why we are called, but it is not registered. so use the current");
            Logger.info("SmartChat:RegistrationRulesUtil", "if Registered, it is registered on WifiSms");
        }
        // A start time recorded by onApDisabled is logged once and then cleared, so the next
        // measurement starts fresh.
        if (registrationStartTime != 0) {
            Logger.debug("SmartChat:RegistrationRulesUtil",
                    "BENCHMARKING: time taken for Registration/Deregistration in milliseconds : "
                            + (System.currentTimeMillis() - registrationStartTime));
            registrationStartTime = 0;
        }
    }

    /**
     * Autoboxes a primitive, so the result is never null.
     */
    public static Boolean getPendingFlag() {
        return pendingFlag;
    }

    /**
     * Polling is stopped before anything else. When registered, pull-back roves out instead of
     * unregistering.
     */
    public static void onApDisabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter onApDisabled. stopping RSSI polling");

        stopRssiPollingTimer();
        registrationCallback.onApStateChanged();

        if (SipService.registered) {
            // if this 'Pull Back' is configured to On
            boolean isPullBackAvailable = isPullBackServiceEnabled();
            if (isPullBackAvailable) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Pull back is enabled , so roving out with both wificalling and wifisms");
                handleRoveOut();
            } else {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Ap is disabled, so setting registration status as WSTATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                // The time is set only when none is pending, so overlapping deregistrations
                // measure from the earliest start.
                if (registrationStartTime == 0) {
                    registrationStartTime = System.currentTimeMillis();
                }
                SmartChatEngine.getInstance().getSipService().unregister();
            }
        }
        if (NetworkUtils.isWifiEnabled() && FeaturesUtil.isWifiCallingFeatureEnabled(AppContext.getContext())) {
            RegistrationStatus status = computeRegistrationStatus();

            // Ready-to-register is never published, and the previous status stays visible instead.
            if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                setCurrentRegStatus(status);
            }

            // A registration still in progress is not covered by the unregister above, so the
            // stack is stopped directly.
            if (SipService.registering) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Ap is disabled,when app is registering,so stack stop is called ");
                SmartChatEngine.getInstance().getSipService().stopStack();
            }

        }
    }

    /**
     * Notifies listeners before restarting registration.
     */
    public static void onApEnabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter onApEnabled");
        registrationCallback.onApStateChanged();
        restartRegistration();
    }

    public static void onActivationCompleted() {
        Logger.info("SmartChat:RegistrationRulesUtil", "onActivationCompleted");
        ConnectivityManager connManager = AppContext.getConnectivityManager();
        NetworkInfo info = connManager.getActiveNetworkInfo();

        // Without an active network, the activation analytics event is not sent either.
        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onActivationCompleted : No Active Network");
            return;
        }
        int ntwk = ConnectivityState.getConnectedNetworkType();

        // Rove-in starts only for this connected network type. onAirplaneModeOff and onAppRestart
        // use the same test.
        if (1 == ntwk) {
            Logger.info("SmartChat:RegistrationRulesUtil", "start polling");
            startRoveIn();
        }
        AnalyticsUtil.onActivationCompleted();
    }

    public static void onAirplaneModeOff() {
        ConnectivityManager connManager = AppContext.getConnectivityManager();
        NetworkInfo info = connManager.getActiveNetworkInfo();
        Logger.info("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff");
        // Listeners are notified even when there is no active network. The flag below is set only
        // when a network exists.
        registrationCallback.onAirplaneModeOff();
        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff : No Active Network");
            return;
        }
        airplaneModeSwitchedOff = true;
        int ntwk = ConnectivityState.getConnectedNetworkType();

        if (1 == ntwk) {
            CarrierRules carrier = CarrierRules.getInstance();
            // Rove-in starts only if this app is the default SMS app or carrier messaging is
            // disabled.
            if (PhoneUtils.isDefaultSmsApp() || !carrier.isMessagingEnabled()) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "device is kitkat and above, our app is default messaging or Messaging is disabled");
                startRoveIn();
            }
        }

    }

    public static void onAppRestart() {
        Logger.info("SmartChat:RegistrationRulesUtil", "onAppReStart calling  startRoveIn()");
        boolean isSocComplete = false;

        // Reset the timers on app restart
        TimerHandler.getInstance().stopAllTimersExceptConfigPull(isSocComplete);

        UiUtils.resetState();
        UiUtils.refreshState();

        NetworkInfo info = ConnectivityState.getActiveNetworkInfo();
        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onAppRestart : No Active Network");
            return;
        }

        // Both the active network's type and the connected type must match before rove-in starts.
        if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
            int ntwk = ConnectivityState.getConnectedNetworkType();
            if (1 == ntwk) {
                startRoveIn();
            }
        }
    }

}
