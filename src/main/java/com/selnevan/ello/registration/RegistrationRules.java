package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore.Activation.AppStatus;
import com.ixvolia.ello.config2.CellularPrefs;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.HandoverConfig;
import com.ixvolia.ello.config2.ConfigStore.AppSettings.NativeClientDetection;
import com.ixvolia.ello.config2.WifiCallingPrefs.VoiceOverDcPrefs;
import com.ixvolia.ello.config2.ConfigStore.CallSettings.WifiCallingMenu;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.config2.WifiSmsPrefs;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.ixvolia.ello.ui.UiUtils;
import com.rbbn.wfc.R;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.model.RegistrationResult;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import android.telephony.ServiceState;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;

import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import org.fenvavia.tinyWRAP.SipMessage;

// Applies the registration rules and keeps track of the current registration status.
@SuppressLint("NewApi")
public class RegistrationRules {

    /**
     * This class defines the flags used to indicate the state of calls
     *
     */
    public static class CallFlags {
        /**
         * When true, the next updateRegResFeatureTags call clears csProcedureDone so
         * startCsProcedure can force the location update again; the rove-out paths here set it
         * back to false right after calling startCsProcedure.
         */
        public static boolean csPending;
    }

    /**
     * Registration state of the feature tags
     *
     */
    public static class FeatureTags {
        /**
         * Checked by isConnectedWithDataCaps, which reports no data-caps connection while this is
         * true.
         */
        public static boolean registrationEventPending;
        /**
         * Set or cleared by updateRegResFeatureTags from the MMTEL icsi-ref in the Contact header;
         * updateRegistrationStatus publishes STATUS_REGISTERED only while this and
         * SipService.registered are both true, and handleRoveOut deregisters only when it is set.
         */
        public static boolean mmtelRegistered;
        /**
         * Set from the +g.3gpp.smsip Contact parameter; handleAvgRssiRoveIn clears it when SIP is
         * not registered so the flag cannot outlive the registration.
         */
        public static boolean wifiSmsRegistered;
        /**
         * Set only when the icsi-ref value contains the quoted list of the three CPM URNs in
         * exactly that order.
         */
        public static boolean chatRegistered;
        /**
         * Set from the +g.gsma.rcs.ipcall Contact parameter; isWifiCallingOrElloRegistered treats
         * it like the MMTEL flag.
         */
        public static boolean ipCallRegistered;
        public static boolean deregistered;
        public static boolean mmsDownloadTimerEnabled;
    }

    /**
     * Feature-tag selection handed to PhoneManager.connect. getFeatureCaps and
     * getCellularRcsFeatureTags return null instead of an instance with no flag set, so callers
     * test for null before registering. The deregistered field is filled from the Wi-Fi SMS and
     * SMS-over-data checks, not from any registration state.
     */
    public static class FeatureCaps implements com.selnevan.ello.app.registration.RegistrationHelper.Listener {
        public boolean chatEnabled = false;
        public boolean wifiCallingEnabled = false;
        public boolean elloCallingEnabled = false;
        public boolean deregistered = false;
    }

    /**
     * Interface chosen for registration, stored through setIntfType; while it is TYPE_MOBILE the
     * automatic handout broadcasts in onRssiChanged and updateAvgRSSIOnCellularData are not sent.
     */
    public static enum NetworkType {
        TYPE_WLAN,
        TYPE_MOBILE;
    }
    /**
     * Read once when the class loads, so SmartChatEngine must already be initialised; it must also
     * stay above handoutNumOfSamples, because static fields initialise in textual order and that
     * field reads this one.
     */
    private static final Preferences config = SmartChatEngine.getInstance().getPreferences();
    public static int nativeClientDelayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);

    // Whether the hysteresis and SOC timers are running
    public static boolean hysteresisTimerRunning = false;
    /**
     * Shared by the SMS SOC timer and the MMS download timer: their start and stop paths all write
     * the value their TimerHandler call returns. While true, rove-in is refused and the status
     * becomes STATUS_NOT_REGISTERED_MSG_PROCESSING.
     */
    public static boolean socTimerRunning = false;
    public static boolean retryPending = false;
    public static int hysteresisSampleCount = 4;
    /**
     * Poll interval restored by stopRssiPollingTimer; handleRoveOut and onWifiCallEnd switch to
     * deregisterDelay instead.
     */
    public static int defaultPollInterval = 3000;
    public static int fastPollInterval = 1000;
	/**
	 * Read once at class load to size the RSSI, jitter and packet-loss buffers; the averaging
	 * loops use it as their bound and divisor, so it must stay positive and must not be reassigned
	 * after the arrays exist, or the loops and the array lengths disagree.
	 */
	public static int handoutNumOfSamples = config.getInt("HANDOUT_NUM_OF_SAMPLES",NgnConfig.handoutNumSamples);
    /**
     * Benchmark start in milliseconds; set only when zero, so the first of overlapping register or
     * deregister attempts wins, and updateRegistrationStatus logs the elapsed time and resets it
     * to zero.
     */
    private static long registrationStartTime = 0L;
	/**
	 * Five-slot ring of Wi-Fi RSSI readings averaged by getAverageRssi; -199 is the filler
	 * resetRssiSamples writes back, so after a reset the average starts at -199 and rises only as
	 * real samples replace the filler.
	 */
	public static int[] rssiSamples = {-199, -199, -199, -199, -199};
    /**
     * Floor applied in onRssiChanged: a reading below this value is stored as this value, so while
     * it is -199 no stored sample drops below -199.
     */
    public static int lastRssi = -199;
    /**
     * Next slot to write in rssiSamples; onRssiChanged wraps it from 4 back to 0.
     */
    public static int rssiSampleIndex = 0;
    public static int[] wifiRssiSamples = new int[handoutNumOfSamples];
    public static int[] cellularRssiSamples = new int[handoutNumOfSamples];
    public static int wifiSampleIndex = 0;
    public static int cellularSampleIndex = 0;
    /**
     * Only onRssiChanged posts the debug RSSI notification (id 1111), and only when both this
     * field and notificationBuilder are non-null; cancelNotification reassigns this field from the
     * system service.
     */
    private static NotificationManager notificationManager = null;
    private static android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    private static boolean notificationVisible = false;
    private static boolean pollingStarted = false;
    public static int pollIntervalFactor = 1;
    public static boolean handoutInProgress = false;
    /**
     * Id returned by AnalyticsUtil.onRegistrationEvent for the current registration; it keeps its
     * old value when that call returns 0 and is passed back in the deregistration reports.
     */
    public static long lastRegTime = 0L;
    public static boolean roveOutPending;
    public static String lastRegistrationError = null;
    private static boolean serviceStarted = false;
    private static boolean pendingFlag = false;
    public static boolean appBlocked = false;
    /**
     * When true, updateRegistrationStatus reports STATUS_DEACTIVATED_UNTIL_REINSTALL, rove-in
     * preconditions fail, RSSI updates stop polling, and terminateAppIfReady may terminate the
     * app.
     */
    public static boolean appDeactivated = false;
    public static int registrationAttempt = 1;
    public static int retryCount = 0;
    public static boolean wifiCallingActive = false;
    public static boolean lteRegistered = false;
    public static boolean forbiddenReceived = false;
    public static int deregisterReason = 0;
    /**
     * Static interface type, changed only through setIntfType; startRoveIn declares a local int
     * with the same name that holds ConnectivityState's network type instead.
     */
    private static NetworkType currentNetworkType = NetworkType.TYPE_WLAN;
    /**
     * Set by onAirplaneModeOff once an active network exists; nothing in this class clears it.
     */
    public static boolean airplaneModeSwitchedOff = false;
    /**
     * Published status; written by updateRegistrationStatus, which setCurrentRegStatus calls only
     * when the value changes and no call is active.
     */
    public static RegistrationStatus currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED;
    /**
     * Created at class load, so its constructor snapshots Wi-Fi, airplane and WFC state at that
     * moment; the update methods keep it current afterwards.
     */
    public static RegistrationListener registrationCallback = new RegistrationListener();
    private static RegistrationTracker registrationTracker = new RegistrationTracker(AppContext.getContext());
    private static int pendingRegistrationCount = 0;

    /**
     * True only when SMS over data is enabled in ConfigStore and voice over data is on in
     * VoiceOverDcPrefs; getWifiOrCellularDataCaps passes the result as the over-cellular flag for
     * the non-roaming data caps.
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
     * Stops RSSI polling, returns the interval to defaultPollInterval and refills rssiSamples with
     * -199. Because the average then starts at -199, the next rove-in needs several strong polls:
     * one reading of -60 among four fillers averages (-60 + 4 * -199) / 5 = -171. It also sets
     * PhoneUtils.defaultMessagingApp to null, and cancels the debug notification only at debug log
     * level.
     */
    public static void stopRssiPollingTimer() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter stopRSSIPollingTimer");
        PhoneUtils.defaultMessagingApp = null;
        TimerHandler.getInstance().updatePollInterval(defaultPollInterval);
        TimerHandler.getInstance().manageIPCPolling(false);
        resetRssiSamples();
        if (Logger.getLogLevel() == Logger.LEVEL_DEBUG) {
            cancelNotification();
        }
    }

    /**
     * Roaming counterpart of isSmsOverCellularEnabled: needs SMS over data plus the roaming
     * voice-over-data preference; its result becomes the SMS flag for applyRoamingFeatureCaps.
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

    /**
     * Stops the SMS SOC timer and stores the returned value in socTimerRunning before starting
     * rove-in, because areAllRoveInPreconditionsMet refuses rove-in while that flag is true.
     * Rove-in is skipped until service activation is complete.
     */
    public static void stopSocTimer() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter stopSOCTimer");
        socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(false, 0);
        if (!ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Service Activation not done. Do not continue with registration. Return from here");
            return;
        }
        startRoveIn();
    }

    /**
     * Returns the Wi-Fi SMS setting from WifiSmsPrefs; callers use it as the Wi-Fi SMS switch when
     * deciding not-default-app statuses and the Wi-Fi caps.
     */
    private static boolean hasActiveService() {
        return WifiSmsPrefs.getWifiSmsSettings();
    }

    /**
     * Writes socTimerRunning from the MMS download timer's result, so stopping this timer also
     * decides whether rove-in stays blocked.
     */
    public static void stopTimerForMmsDownload() {
        Logger.debug("SmartChat:RegistrationRulesUtil", "stopTimerForMMSDownload");
        socTimerRunning = TimerHandler.getInstance().manageMmsDownloadTimer(false, 0);
    }

    public static boolean isSocTimerRunning() {
        return socTimerRunning;
    }

    /**
     * Re-derives the displayed status from live SIP flags and network state, whereas
     * computeRegistrationStatus decides whether to register. The first matching branch wins, so
     * order matters: a blacklist code, deactivation, a missing IMSI or an invalid SIM return
     * early; a registration carrying the MMTEL tag is STATUS_REGISTERED; network, default-app,
     * timer and forbidden checks follow. A registration benchmark in progress is closed at the
     * end.
     */
    public static void updateRegistrationStatus() {
        Logger.info("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() enter");
        int nBlacklistStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        // A code that differs from AppConfig.appBlacklisted takes this branch; getBlacklistStatus
        // maps the attestation and SafetyNet codes to their own statuses and any other code to
        // STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED.
        if (nBlacklistStatus != AppConfig.appBlacklisted) {
            Logger.info("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() device is blacklisted");
            RegistrationStatus baseRegStatus = getBlacklistStatus(nBlacklistStatus);
            RegistrationRules.setCurrentRegStatus(baseRegStatus);
            return;
        }

        String imsi = null;
        Context context = AppContext.getContext();
        int ntwkType = ConnectivityState.getNetworkType();

        // if deactivated, set as deactivated
        if (appDeactivated) {
            setCurrentRegStatus(RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
            return;
        }

        // The IMSI comes either from the IMPI stored at activation or from getSubscriberId2(0),
        // depending on the carrier interface; a null result stops here with STATUS_NOT_REGISTERED.
        if (AppLibBridge.appInterface.usesImpiForImsi()) {
            imsi = PhoneUtils.getIMSIFromIMPI(SmartChatEngine.getInstance().getConfigurationService()
                    .getString("configAcs_IDENTITY_IMPI", NgnConfig.IDENTITY_IMPI));
        } else {
            imsi = TelephonyInfo.getInstance(context).getSubscriberId2(0);
        }

        Logger.info("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + imsi);
        if (imsi == null) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            return;
        }
        if (!AppLibBridge.appInterface.isValidSim()) {
            Logger.info("SmartChat:RegistrationRulesUtil", "Invalid SIM");
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            return;
        }

        // Reports a registration failure to analytics when SIP is unregistered, a registration was
        // attempted and a retry is already scheduled; an analytics exception is logged and the
        // status update continues.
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
        // Registered is published only for a registration with the MMTEL tag. If SIP is
        // registered without it, the chain continues and may end in the final else, which keeps
        // the current status.
        if (SipService.registered && FeatureTags.mmtelRegistered) {
            // Logs a RUNNING registration event; a non-zero id replaces lastRegTime, which the
            // deregistration reports send later. An exception is only logged and the status is
            // still set to registered.
            try {
                long id = AnalyticsUtil.onRegistrationEvent(com.selnevan.ello.analytics.RegistrationModel.RegistrationStatus.RUNNING,
                        CellularSignalListener.isRoaming(), CellularSignalListener.getCellularRssi(), ntwkType);
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Registration is successfull, calling onRegistrationEvent " + lastRegTime);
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
            // Checked before the network branches, so an active cellular call under pull-back
            // reports CS_CALL_ACTIVE even when Wi-Fi is down.
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
        } else if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
            // With Wi-Fi calling over cellular, every path below sets a status: no Wi-Fi and no
            // packet data on a supported RAT; Wi-Fi with the access point not enabled, split by
            // Wi-Fi off, not default app, or AP; not default app under pull-back; otherwise
            // STATUS_NOT_REGISTERED_WIFI_OR_LTE.
            if (!FeaturesUtil.isPSConnectedOnSupportedRAT(NetworkUtils.getNetworkSubtype()) && ntwkType != ConnectivityManager.TYPE_WIFI) {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE);
                Logger.info(
                        "SmartChat:RegistrationRulesUtil",
                        "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE");
            } else if (ntwkType == ConnectivityManager.TYPE_WIFI && !FeaturesUtil.getCurrentWifiApStatus(context)) {
                if (!NetworkUtils.isWifiEnabled()) {
                    RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                } else if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                    setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                } else {
                    RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                }
            } else if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() && isPullBackServiceEnabled()) {
                setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disabled, so setting Registration status as STATUS_NOT_REGISTERED_WIFI_OR_LTE");
            }

        } else if (ntwkType != ConnectivityManager.TYPE_WIFI) {
            // Reached only without Wi-Fi calling over cellular: away from Wi-Fi, the Wi-Fi radio
            // state decides between not enabled and not connected.
            if (!NetworkUtils.isWifiEnabled()) {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
            }
        } else if (!FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
        } else if (!FeaturesUtil.getCurrentWifiApStatus(context)) {
            if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
            } else {
                RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                Logger.info("SmartChat:RegistrationRulesUtil",
                        " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
            }
        } else if (socTimerRunning) {
            // A running SOC or MMS download timer shows as message processing, ahead of the plain
            // not-registered case.
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "socTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED_MSG_PROCESSING");
        } else if (!SipService.registered) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "App deregistered, setting registration status as STATUS_NOT_REGISTERED ");
        } else if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() && isPullBackServiceEnabled() && isWifiSmsEnabled) {
            // Only reached with SIP registered but without the MMTEL tag; the not-default status
            // then also needs pull-back and the Wi-Fi SMS setting.
            setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT " + isWifiSmsEnabled);
        } else if (hysteresisTimerRunning) {
            RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            Logger.info("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, updating the registration status");
        } else if (SipService.forbidden) {
            // Checked last, so the forbidden status shows only when SIP is registered without
            // MMTEL and no earlier check matched.
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN);
        } else {
            Logger.info("SmartChat:RegistrationRulesUtil", "Don't know why we are called, but it is not registered. so use the current");
            Logger.info("SmartChat:RegistrationRulesUtil", "if Registered, it is registered on WifiSms");
        }
        // Closes a benchmark started by a register or deregister call: the elapsed milliseconds
        // are logged once and the start time is reset so the next attempt can set it.
        if (registrationStartTime != 0) {
            Logger.debug("SmartChat:RegistrationRulesUtil",
                    "BENCHMARKING: time taken for Registration/Deregistration in milliseconds : "
                            + (System.currentTimeMillis() - registrationStartTime));
            registrationStartTime = 0;
        }
    }

    public static Boolean getPendingFlag() {
        return pendingFlag;
    }

    /**
     * Handles the current access point becoming unusable: stops RSSI polling, refreshes the
     * listener's network-available flag, then, if registered, roves out under pull-back or plainly
     * unregisters. While Wi-Fi and the Wi-Fi calling feature are still on, the computed status is
     * published unless it is READY, and a registration still in progress is ended by stopping the
     * stack.
     */
    public static void onApDisabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter onApDisabled. stopping RSSI polling");

        stopRssiPollingTimer();
        registrationCallback.updateWifiNetworkAvailable();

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
                // Starts the benchmark only when no other attempt has set it.
                if (registrationStartTime == 0) {
                    registrationStartTime = System.currentTimeMillis();
                }
                SmartChatEngine.getInstance().getSipService().unregister();
            }
        }
        if (NetworkUtils.isWifiEnabled() && FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())) {
            RegistrationStatus status = computeRegistrationStatus();

            if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                setCurrentRegStatus(status);
            }

            if (SipService.registering) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Ap is disabled,when app is registering,so stack stop is called ");
                SmartChatEngine.getInstance().getSipService().stopStack();
            }

        }
    }

    /**
     * Refreshes the listener's network-available flag first, so its WFC update broadcast reflects
     * the new access point state, then restarts registration from cleared timers.
     */
    public static void onApEnabled() {
        Logger.info("SmartChat:RegistrationRulesUtil", "Enter onApEnabled");
        registrationCallback.updateWifiNetworkAvailable();
        restartRegistration();
    }

    /**
     * Rove-in starts only when an active network exists and ConnectivityState reports connected
     * type 1; the analytics completion event is sent for any connected type but not when there is
     * no active network.
     */
    public static void onActivationCompleted() {
        Logger.info("SmartChat:RegistrationRulesUtil", "onActivationCompleted");
        ConnectivityManager connManager = AppContext.getConnectivityManager();
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onActivationCompleted : No Active Network");
            return;
        }
        int ntwk = ConnectivityState.getConnectedNetworkType();

        if (1 == ntwk) {
            Logger.info("SmartChat:RegistrationRulesUtil", "start polling");
            startRoveIn();
        }
        AnalyticsUtil.onActivationCompleted();
    }

    /**
     * Updates the listener's airplane flag before the network check, so the WFC broadcast happens
     * even without a network. Rove-in follows only on connected type 1, and only when the app is
     * the default SMS app or no SIM is present.
     */
    public static void onAirplaneModeOff() {
        ConnectivityManager connManager = AppContext.getConnectivityManager();
        NetworkInfo info = connManager.getActiveNetworkInfo();
        Logger.info("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff");
        registrationCallback.updateAirportModeStatus();
        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff : No Active Network");
            return;
        }
        airplaneModeSwitchedOff = true;
        int ntwk = ConnectivityState.getConnectedNetworkType();

        if (1 == ntwk) {
            CarrierRules carrier = AppLibBridge.getAppLib();
            if (PhoneUtils.isDefaultSmsApp() || !carrier.isSimPresent()) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "device is kitkat and above, our app is default messaging or Messaging is disabled");
                startRoveIn();
            }
        }

    }

    /**
     * Clears stale timers except config pull, restores the exit and activation-token timers, then
     * roves in only when the active network is connected Wi-Fi and ConnectivityState also reports
     * type 1.
     */
    public static void onAppRestart() {
        Logger.info("SmartChat:RegistrationRulesUtil", "onAppReStart calling  startRoveIn()");
        boolean isSocComplete = false;

        // Reset the timers on app restart
        TimerHandler.getInstance().stopAllTimersExceptConfigPull(isSocComplete);

        UiUtils.stopSystemExitTimer();
        UiUtils.restoreActivationTokenTimer();

        NetworkInfo info = ConnectivityState.getActiveNetworkInfo();
        if (info == null) {
            Logger.info("SmartChat:RegistrationRulesUtil", "onAppRestart : No Active Network");
            return;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
            int ntwk = ConnectivityState.getConnectedNetworkType();
            if (1 == ntwk) {
                startRoveIn();
            }
        }
    }

    /**
     * Countdown of strong-RSSI polls before an unregistered client attempts registration in
     * onRssiChanged; refilled from config_NativeClientDelayRegCounter after each attempt and
     * whenever RegistrationListener sees the WFC path lost or a deregistration. With a resource
     * value of 3 the attempt happens on the third strong poll.
     */
    public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);

    /**
     * Next slot in jitterSamples and packetLossSamples, shared by onRssiChanged and
     * updateAvgRSSIOnCellularData; it wraps at handoutNumOfSamples and resetStatsIndices sets it
     * back to 0.
     */
    static public int sampleIndex;

    /**
     * While true, handleAvgRssiRoveIn and reattemptRegistration do not register.
     */
    public static boolean activationInProgress = false;

    private static boolean appDefaultChecked = false;

    /**
     * Set when a deactivation or rejection found live sessions and handed the hang-up to a
     * background thread; cleared when one of those handlers runs again with no sessions.
     */
    private static boolean hangingUpCalls = false;

    /**
     * When true, computeRegistrationStatus returns STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT, RSSI
     * updates stop polling, deactivation sends a deregister instead of stopping the stack, and
     * status updates clear the missed-call and Wi-Fi calling notifications; onWiFiLost clears it.
     */
    public static boolean coexActive = false;

    /**
     * Set by handleRpError when an RP error arrives during a Wi-Fi call; onWifiCallEnd consumes it
     * to run the deferred deregistration and SOC timer, and onWiFiLost clears it.
     */
    public static boolean blacklistedFlag = false;

    public static boolean cellularDataDeselected = false;

    /**
     * SafetyNetHandler created by startRoveIn the first time a post-activation check is due, then
     * reused.
     */
    private static SafetyNetHandler registrationListener = null;

    // Helps to evaluate whether the registration check has to be done or not
    private static int detectionCounter = 0;

    /**
     * Core registration step reached when the averaged RSSI, a feature change or a default-app
     * change asks for re-evaluation. It checks the SIM, whitelist, transport switch, SOC timer and
     * activation, then compares the registered feature tags with the wanted FeatureCaps: under
     * pull-back it registers when MMTEL is not registered; otherwise it registers or roves out
     * when the wanted Wi-Fi calling or deregistered flag differs from what is registered.
     */
    private static void handleAvgRssiRoveIn() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onAvgRSSIRoveIn");
        Context context = AppContext.getContext();

        // Result 1 marks the SIM ready, 0 ends with STATUS_NOT_REGISTERED after roving out if
        // registered, -1 terminates the app; any other value continues like 1 but leaves simReady
        // false.
        int simCheckResult = PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
        SipService.simReady = simCheckResult == 1;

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
            AppLibBridge.appInterface.terminateApp(context, false);
            return;
        }

        // On Marshmallow or later, as PhoneUtils reports it, a missing whitelist entry terminates
        // the app before any registration.
        if (PhoneUtils.isMarshmallowOrHigher() && !PhoneUtils.isAppInWhiteList()) {
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil","App is not in whitelist.");
            AppLibBridge.appInterface.terminateApp(AppContext.getContext(), false);
            return;
        }

        if (SipStack2.isTransportSwitchOngoing()) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "transport switch is ongoing so ignoring the onavgrssirovein event");
            return;
        }

        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "SIM Check is OK. Contnuing with registration...");

        // A running SOC timer blocks registration and shows as message processing; toast 114 is
        // the same one other skipped registrations use.
        if (socTimerRunning) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "onAvgRSSIRoveIn Skipping registration becasue SOC timer is running.");
            showRegFeatToast(114, context);
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            return;
        }

        PhoneManager phoneMgr = SmartChatEngine.getInstance().getPhoneManager();
        if (!activationInProgress) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "onAvgRSSIRoveIn Attempt as ConfigPull Not Running.");

            if (phoneMgr != null) {
                FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();
                // Any of these flags means a deregistration, handover or registration retry is
                // already under way, so no second attempt starts here.
                if(SipService.deregistering || SipService.handoverEnabled || SipService.regRetryScheduled){
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt, "+SipService.deregistering+" "+ SipService.handoverEnabled+" "+ SipService.regRetryScheduled);//to avoid double RI
                    return;
                }

                showRegFeatToast(101, context);
                // A registered client is roved out first, and the checks below still run in the
                // same call.
                if (SipService.registered) {
                    handleRoveOut();
                } else if ((FeatureTags.mmtelRegistered || FeatureTags.wifiSmsRegistered) != SipService.registered) {
                    // Only reached when SIP is not registered, so the test holds exactly when a
                    // tag flag is still set; each set flag is cleared so the tag state cannot
                    // claim a registration that does not exist.
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "This should not happen, need to see");
                    if (FeatureTags.mmtelRegistered != SipService.registered) {
                        FeatureTags.mmtelRegistered = false;
                    }
                    if (FeatureTags.wifiSmsRegistered != SipService.registered) {
                        FeatureTags.wifiSmsRegistered = false;
                    }
                }

                // Pull-back path: with MMTEL not registered, a registration is attempted only when
                // the wanted caps include the deregistered flag; a failed connect clears
                // SipService.deregistering.
                if (!FeatureTags.mmtelRegistered
                        && RegistrationRules.isPullBackServiceEnabled()) {
                    if (mSharedFeatureCaps != null) {
                        // onPreRegistration returns the carrier retry count; any non-zero value,
                        // positive or negative, ends this attempt, and only a negative one also
                        // sets STATUS_NOT_REGISTERED.
                        int result = onPreRegistration(context);
                        if (result != 0) {
                            return;
                        }
                        if (registrationStartTime == 0) {
                            registrationStartTime = System.currentTimeMillis();
                        }
                        if (mSharedFeatureCaps.deregistered) {
                            if (phoneMgr.connect(SipService.registered, context,
                                    mSharedFeatureCaps) == true) {
                                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                        "register attempt returned TRUE");
                            } else {
                                SipService.deregistering = false;
                            }
                        }
                    }
                } else if (!isPullBackServiceEnabled() && ((FeatureTags.mmtelRegistered != (mSharedFeatureCaps != null && mSharedFeatureCaps.wifiCallingEnabled)) || (FeatureTags.wifiSmsRegistered != (mSharedFeatureCaps != null && mSharedFeatureCaps.deregistered)))) {
                    // Without pull-back, registration changes only when a registered tag differs
                    // from the wanted one. Example: MMTEL registered while the caps no longer want
                    // Wi-Fi calling gives true != false, so the client roves out if registered or
                    // connects otherwise; with null caps a registered client roves out.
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

                        if (SipService.registered) {
                            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                    "SipService.isAppRegistered == true and configPullRunning == false. roveOut");
                            handleRoveOut();
                        } else if (phoneMgr.connect(SipService.registered, context,
                                mSharedFeatureCaps) == true) {
                            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                                    "register attempt returned TRUE");
                        } else {
                            SipService.deregistering = false;
                        }
                    } else if (SipService.registered) {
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

    /**
     * Roves out only when the connectivity type is not Wi-Fi and MMTEL is registered, so a
     * registration over Wi-Fi is left alone.
     */
    public static void handleCallingOverCellularDataDeselected() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "Enter onCallingOverCellularDataDeselected()");

        if (ConnectivityState.getConnectivityType() != ConnectivityManager.TYPE_WIFI) {
            if (FeatureTags.mmtelRegistered) {
                RegistrationRules.handleRoveOut();
            } else {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "App is not Registered for calling over Celluar data, so did not rovedout ");
            }
        }
    }

    /**
     * Delegates to reattemptRegistration, which does nothing while registered, while
     * activationInProgress is set or before activation completes.
     */
    public static void handleConfigPullEnded() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onConfigPullEnded Rove-In");
        reattemptRegistration();
    }

    /**
     * Called from onRssiChanged when no call is active. A change of default SMS app becomes an
     * enable or disable event, and the disable path first records
     * USER_CONF_DEFAULT_SMS_SETTING_PREFS. Native IMS client detection runs on a new thread every
     * detectionPeriod calls: with a period of 10 it runs at counter values 0, 10, 20 and so on; a
     * period of 0 would make the modulo throw.
     */
    public static void handlePeriodicCheck() {
        if (PhoneUtils.hasDefaultMessagingAppChanged()) {
            if (PhoneUtils.isDefaultSmsApp()) {
                RegistrationRules.handleDefaultMessagingEnabled();
            } else {
                SmartChatEngine.getInstance().getPreferences().putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
                SmartChatEngine.getInstance().getPreferences().commit();
                RegistrationRules.onDefaultMessagingDisabled(AppContext.getContext());
            }
        }

        if(NativeClientDetection.isNativeImsClientDetectionEnabled()) {
            int detectionPeriod = SmartChatApplication.getIntegerResource(R.integer.config_NativeImsClientDetectionPeriod);
            if((detectionCounter % detectionPeriod) == 0) {
                new NativeClientCheckThread().start();
            }
            detectionCounter++;
        }
    }

    /**
     * Re-registers after becoming the default SMS app: if SIP is registered without Wi-Fi SMS the
     * tags are re-evaluated through handleAvgRssiRoveIn, otherwise a full rove-in starts. Then,
     * only when the app is in the background, it decides whether to post a notification for unread
     * messages.
     */
    public static void handleDefaultMessagingEnabled() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "Enter onDefaultMessagingEnabled smsREs: " + FeatureTags.wifiSmsRegistered);
        Context context = AppContext.getContext();
        boolean isNotificationReqd = true;
        PhoneUtils.defaultMessagingApp = true;

        if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
            showRegFeatToast(107, context);
        }

        if (appDefaultChecked) {
            appDefaultChecked = false;
        }
        if ((SipService.registered == true)
                && (FeatureTags.wifiSmsRegistered == false)) {
            handleAvgRssiRoveIn();
        } else {
            triggerRoveIn();
        }
        ArrayList<ContactRow> unreadInfo = null;
        // The notification is posted only when the app is in the background, ready, and has either
        // more than one unread event or exactly one whose conversation is not currently visible;
        // zero events, a null row, a visible conversation or a not-ready app suppress it.
        if (!AppLibBridge.appInterface.isAppInForeground()){
            if (AppLibBridge.appInterface.isReady() == true) {
                unreadInfo = SmartChatEngine.getInstance().getMessagingService().getUnreadEvents();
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
                            // Group rows, with groupId above 0 or isGroupMessage equal to 1, are
                            // matched by thread id; other rows are matched by number.
                            if (row.groupId > 0 || row.isGroupMessage == 1) {
                                isVisibleNum = PhoneUtils.isThreadIdFromVisibleGCdv(row.threadId);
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
            AppLibBridge.appInterface.showNotification(AppContext.getContext(), false, false);
        }
    }

    /**
     * Clears the hysteresis flag before rove-in, because computeRegistrationStatus reports
     * CONNECTING or not-default, never READY, while that flag is set and SIP is unregistered.
     */
    public static void handleHysteresisTimerExpiry() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onHysteresisTimerExpiry");
        hysteresisTimerRunning = false;
        Context context = AppContext.getContext();

        if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
            showRegFeatToast(103, context);
        }

        triggerRoveIn();
    }

    /**
     * Starts the IPsec dead-peer-detection timer from configAcs_IDLE_DPD seconds, so 30 becomes
     * 30000 ms, then registers with the current caps if the rules report READY. A refused connect
     * schedules the registration retry timer; an accepted one shows CONNECTING.
     */
    public static void handleIpSecTunnelEstablished() {
        RegistrationStatus reg_status = computeRegistrationStatus();
        boolean register;
        FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();

        Preferences config = SmartChatEngine.getInstance().getPreferences();
        int configAcs_IDLE_DPD = config.getInt2("configAcs_IDLE_DPD", NgnConfig.DEFAULT_IDLE_DPD);

        TimerHandler.getInstance().manageIpsecDPDTimer(
                true,
                configAcs_IDLE_DPD * 1000);
        if ((reg_status == RegistrationStatus.STATUS_READY_TO_REGISTER)
                && (mSharedFeatureCaps != null)) {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "reg_status: " + reg_status);
            PhoneManager phoneMgr = SmartChatEngine.getInstance().getPhoneManager();
            Context context = AppContext.getContext();
            register = phoneMgr.connect(false, context, mSharedFeatureCaps);
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "register: " + register);
            if (register == false) {
                SipService.regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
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

    /**
     * Only logs the event; no timer or registration state changes here.
     */
    public static void handleMmsProcessContinuing() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessContinuing");

    }

    /**
     * Stops the MMS download timer, which rewrites socTimerRunning, then roves in.
     */
    public static void handleMmsProcessingEnded() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessingEnded");
        stopTimerForMmsDownload();
        triggerRoveIn();
    }

    /**
     * Starts the MMS download timer for NETWORK_SOC_TIMER seconds, 20 becoming 20000 ms, and
     * stores its state in socTimerRunning, which blocks rove-in meanwhile; the SIP stack is then
     * stopped if mobile data is enabled. Nothing happens without cellular service or while a call
     * is active.
     */
    public static void startMmsDownloadTimer() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Start MMS Download Timer and De-Register");
        long time_out;
        if (CellularSignalListener.serviceAvailable == false) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Unable to deregister due to cellular network unavailability..");
            showRegFeatToast(121, AppContext.getContext());
            return;
        }

        if (!CallController.hasActiveSession()) {
            time_out = SmartChatEngine.getInstance().getPreferences().getInt2("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT) * 1000;
            socTimerRunning = (boolean) TimerHandler.getInstance().manageMmsDownloadTimer(
                    true, time_out);
            if (CellularSignalListener.serviceAvailable
                    && (PhoneUtils.isMobileDataEnabled() == true)) {
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "De-register from mmtel as we have cellular connectivity");
                SmartChatEngine.getInstance().getPhoneManager().stopStack();
            }
        }
    }

    /** A deactivation waits while the calls it hung up are still being released. */
    public static boolean isDeactivatePending() {
        return hangingUpCalls;
    }

    /**
     * With no call sessions it deregisters under VoLTE coexistence or stops the stack otherwise,
     * unless a handover is enabled, starts the hysteresis timer unless the SOC timer runs,
     * triggers the CS procedure under pull-back without coexistence, and publishes a non-READY
     * computed status. With sessions it only marks hangingUpCalls and hangs them up on a worker
     * thread.
     */
    public static void handleNotifyDeactivated() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onNotifyDeactivated");
        Context context = AppContext.getContext();
        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);

        if (AvSession.getSessionCount()==0) {
            hangingUpCalls = false;
            // not in call, unregister right away
            if (!SipService.handoverEnabled) {

                if(coexActive){
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Volte-Coexistence detected , so sending deregister out");
                    SmartChatEngine.getInstance().getPhoneManager().deregister();
                }else{
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated unregistering");
                    Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Do stack stop");
                    SmartChatEngine.getInstance().getPhoneManager().stopStack();

                }
            }
            if (!socTimerRunning) {
                hysteresisTimerRunning = (boolean) TimerHandler
                        .getInstance().manageHysteresisTimer(true);
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onNotifyDeactivated : Starting the hysteresis timer");

            }
            if (Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG) {
                showRegFeatToast(110, context);
            }
            if (isPullBackServiceEnabled() && !coexActive) {
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onNotifyDeactivated Pull Back Service enabled, trigger for CS Procedure");
                startCsProcedure();
                CallFlags.csPending = false;
            }
            RegistrationStatus reg_status = computeRegistrationStatus();
            if (reg_status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                setCurrentRegStatus(reg_status);
            }
        } else {
            hangingUpCalls = true;
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
            // The hang-up runs off the calling thread; hangingUpCalls stays true until a later
            // deactivation or rejection finds no sessions.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AvSession.hangupCalls();
                }
            }).start();
        }
    }

    /**
     * With no sessions it records DEACTIVATE_SC_VOLTE_COEXISTS in preferences, sets
     * appDefaultChecked and stops the stack, without touching status or timers; with sessions it
     * hangs them up in the background like handleNotifyDeactivated.
     */
    public static void handleNotifyRejected() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onNotifyRejected unregistering");
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Do stack stop");

        if (AvSession.getSessionCount()==0) {
            hangingUpCalls = false;
            appDefaultChecked = true;
            //set in shared preferences we r in coexistence
            Preferences smartChatConfig = SmartChatEngine.getInstance().getPreferences();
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

    /**
     * Ignored during a triggered handover. Otherwise, when the wanted caps include Wi-Fi calling
     * and MMTEL is registered, the SIP alarm handler refreshes the registration; the debug toast
     * is skipped while a deregistration, handover or retry is pending.
     */
    public static void handleNotifyShortened() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onNotifyShortened");
        Context context = AppContext.getContext();

        if (HandoverUtil.isHandoverTriggered()) {
            Log2.Logger2
                    .debug("SmartChat:RegistrationRulesUtil", "Calling handover drop shortened handling");
            return;
        }

        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                "onNotifyShortened Is Registered over MMTEL : "
                        + FeatureTags.mmtelRegistered);

        FeatureCaps mSharedFeatureCaps = RegistrationRules.getFeatureCaps();

        if ((mSharedFeatureCaps != null && mSharedFeatureCaps.wifiCallingEnabled)
                && FeatureTags.mmtelRegistered) {
            if (SmartChatEngine.getInstance().getPhoneManager() != null) {
                if(Log2.Logger2.getLevel() == Log2.Logger2.LEVEL_DEBUG && !SipService.deregistering && !SipService.handoverEnabled && !SipService.regRetryScheduled){
                    showRegFeatToast(109, context);
                }
                SipService.AlarmHandler.handleRegRefreshPullback();
            }
        }
    }

    /**
     * During a call it sets blacklistedFlag and deregisters, leaving the SOC timer to
     * onWifiCallEnd. Without a call, under pull-back and with cellular service, it triggers the CS
     * procedure and, when SipService.enabled is false, deregisters and starts the SOC timer for
     * NETWORK_SOC_TIMER seconds. Otherwise nothing happens.
     */
    public static void handleRpError() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onRPError");
        Context context = AppContext.getContext();
        long time_out;
        if (CallController.hasActiveSession()) {

            blacklistedFlag = true;
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onRPError wificall is active");
            SmartChatEngine.getInstance().getPhoneManager().deregister();

        } else if (isPullBackServiceEnabled() && CellularSignalListener.serviceAvailable) {
            Log2.Logger2
                    .debug("SmartChat:RegistrationRulesUtil",
                            "onRPError Pull Back Service enabled. Trigger for CS Procedure and Clean up Stack");
            startCsProcedure();
            // Deregistration and the SOC timer are triggered only when SipService.enabled is
            // false.
            if (!SipService.enabled) {
                Log2.Logger2
                        .debug("SmartChat:RegistrationRulesUtil",
                                "onRPError : App is not De-Registered, trigger for De-Registration");

                if (registrationStartTime == 0) {
                    registrationStartTime = System.currentTimeMillis();
                }

                SmartChatEngine.getInstance().getPhoneManager().deregister();
                Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                        "onRPError onReceive : Starting the SOC timer");
                time_out = SmartChatEngine.getInstance().getPreferences().getInt2("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT) * 1000;
                socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(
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

    /**
     * Roves out, then posts toast 122 to the main looper so it is shown from the main thread
     * whatever thread delivered the event.
     */
    public static void handleSimRemoved() {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onSIMRemoved");
        handleRoveOut();

        if (AppLibBridge.appInterface != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppLibBridge.appInterface.showToast(122, AppContext.getContext());
                }
            });
        } else {
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "AppLibBridge.appInterface == null, cannot display toast");
        }
    }
	/**
	 * Roaming state captured by onMmiCallStarted; deregisterMmtell routes the MMI call over
	 * cellular only when this is true and pull-back is off. resetCellularRoaming clears it.
	 */
	private static boolean cellularRoaming = false;
	public static boolean eventPending = false;
	/**
	 * Poll interval applied during rove-out and at Wi-Fi call end in place of defaultPollInterval.
	 */
	public static int deregisterDelay = 3000;
	/** Sized once, when the class loads, from handoutNumOfSamples, like the RSSI buffers. */
	public static int[] jitterSamples = new int[handoutNumOfSamples];
	public static int[] packetLossSamples = new int[handoutNumOfSamples];
	/**
	 * Counts RSSI polls during an active call; call statistics are sampled when it reaches 3, and
	 * it is then reset to 0.
	 */
	public static int pollCount;
	private static boolean rssiSamplesReset;
	/**
	 * Sent with the deregistration and network-disconnect analytics; this class only reads it.
	 */
	public static int currentRssi;
	public static String statusMessage;
	public static boolean activationFlag;
	private static ServiceState serviceState;

	/**
	 * WfcAvailabilityState enum contents.
	 */
	public enum WfcAvailabilityState {
		/**
		 * States computed by RegistrationListener.determineWfcAvailabilityState; UNKNOWN is only
		 * that method's starting value and is always replaced before it returns.
		 */
		WFC_AVAILABILITY_STATE_UNKNOWN,
		WFC_AVAILABILITY_STATE_UNAVAILABLE,
		WFC_AVAILABILITY_STATE_AVAILABLE,
		WFC_AVAILABILITY_STATE_WAITING,
		WFC_AVAILABILITY_STATE_ACTIVE
	}

	/**
	 * Registers once the SIP stack has started, if the client is ready to register.
	 */
	public static void onSipStackStarted()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onSipStackStarted Enter");

		RegistrationStatus regStatus   = computeRegistrationStatus();
		FeatureCaps        featureCaps = getFeatureCaps();

		if(regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER && featureCaps != null)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","reg_status: "+regStatus);
			boolean isRegistered = 
					SmartChatEngine.getInstance().getSipManager().register(false, AppContext.getContext(), featureCaps);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","register: "+isRegistered);
			// A refused register schedules the retry timer and records its state in
			// SipService.regRetryScheduled, which also closes isRoveInGateOpen until the retry
			// runs.
			if(!isRegistered)
				SipService.regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
			else {
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil","register so update the status in RegistrationRulesUtil");
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
			}
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onSipStackStarted Leave");
		}
		else
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","unable to register.  reg_status: "+regStatus);
	} 

	/**
	 * Runs the registration work deferred during a Wi-Fi call, in order: a pending RP error
	 * (blacklistedFlag) deregisters and starts the SOC timer under pull-back; a rove-out requested
	 * during the call deregisters unless the rules report READY; VoLTE coexistence deregisters;
	 * otherwise the stack stops if no connections remain. Nothing happens while a second call is
	 * active.
	 */
	public static void onWifiCallEnd()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil","Enter regDregOnWiFiCallEnd");
		Context context = AppContext.getContext();

		if(CallController.hasActiveSession())
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","Second call is active so Did not try for deregister");
			return;
		}

		// Polling switches to deregisterDelay before any deregistration, as handleRoveOut also
		// does.
		updateRSSIPollInterval(deregisterDelay);
		activationFlag = false;

		if(blacklistedFlag)
		{
			blacklistedFlag = false;
			if(SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT))
			{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
					startCsProcedure();
					if(!SipService.enabled)
					{
						if(registrationStartTime == 0)
							registrationStartTime = System.currentTimeMillis();
						SmartChatEngine.getInstance().getSipManager().deregister();

										    Log2.Logger2.info("SmartChat:RegistrationRulesUtil","on wifi call end ,SMSRO is true, so starting soctimer. ");
											// NETWORK_SOC_TIMER is read in seconds, so 15 gives a
											// 15000 ms timer.
											long delay = SmartChatEngine.getInstance().getPreferences().getInt("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT)*1000;
											socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(true, delay);
					}
					else
						Log2.Logger2.info("SmartChat:RegistrationRulesUtil","App is already De-Registered");
			}
			if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			{
				if(!SipService.deregistering && !SipService.handoverEnabled && !SipService.regRetryScheduled)
					showRegFeatToast(106, context);
			}
		}
		else if(ConnectivityState.roveOutOnCallEnd)
		{
			ConnectivityState.roveOutOnCallEnd = false;

			RegistrationStatus regStatus = computeRegistrationStatus();
			if(regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER && SipService.registered)
			{
				// Without pull-back, an app-not-default result leaves the registration in place.
				if(!isPullBackServiceEnabled() && regStatus == RegistrationStatus.STATUS_APP_NOT_DEFAULT)
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil",  "Pull back is disabled, it may registered on wificalling , so did not roveout");
					return;
				}
				setCurrentRegStatus(regStatus);
				SmartChatEngine.getInstance().getSipManager().deregister();
			}
		}
		else if(coexActive)
		{
			if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			{
				if(!SipService.deregistering && !SipService.handoverEnabled && !SipService.regRetryScheduled)
					showRegFeatToast(105, context);
			}
			SmartChatEngine.getInstance().getSipManager().deregister();
		}
		else if(!SipService.areConnectionsUp())
		{
			SmartChatEngine.getInstance().getSipManager().stopStack();
		}
	}

	/**
	 * Reads the carrier library's retry count, treating a missing library as 0. A negative count
	 * shows toast 114 and sets STATUS_NOT_REGISTERED; the count is returned as is, and callers
	 * proceed only on exactly 0.
	 */
	private static int onPreRegistration(Context context){

		CarrierRules carrierRules = AppLibBridge.getAppLib();
		int retCode;
		if(carrierRules != null){
			retCode = carrierRules.getRetryCount();
		} else {
			retCode = 0;
		}
		if(retCode < 0){
			showRegFeatToast(114, context);	
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onPreRegistration Skipping registration because Carrier rules returned "+retCode);
		}
		else
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Yippppeeee! onPreRegistration returned OK_TO_REGISTER");
		}
		return retCode;
	}

	/**
	 * This method will be called on Wi-Fi disconnect event
	 */
	public static void onWiFiDisconnected(){		
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onWiFiDisconnected");
		// Refreshes enabled before connected; each update compares path availability before and
		// after its own change, so at most one broadcast results per flag that flips the path.
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	/**
	 * Returns -1 when airplane mode is on and not ignored, else 0.
	 */
	private static int applyCarrierRegistrationRules(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter applyCarrierRegistrationRules()");

		boolean airplaneMode;
		try
		{
				// An unreadable airplane setting is treated as off, so it does not block
				// registration.
				airplaneMode = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		}
		catch (Settings.SettingNotFoundException e) 
		{
			Log2.Logger2.error("SmartChat:RegistrationRulesUtil", "applyCarrierRegistrationRules SettingNotFoundException " + e);
			airplaneMode = false;
		}

		if (airplaneMode) 
		{
			// With airplane mode on, configuration can still allow registration by ignoring the
			// mode, giving 0.
			if(!ConfigStore.Network2.isAirplaneModeIgnored())
			{
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Returning error as airplane mode is on.");
			return -1;
			}
			return 0;
		}
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Returning OK as airplane mode is off.");
		return 0;
	}

	/**
	 * This method will be called when network type is disconnected
	 */
	public static void onWiFiLost()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWiFiLost");

		// Coexistence is cleared on Wi-Fi loss, which is what
		// STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT waits for.
		coexActive = false;
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Wi-Fi Disconnected so Stopping RSSI Polling");
		stopRssiPollingTimer();
		// Using below API to update the registration status and change the text
		setCurrentRegStatus(computeRegistrationStatus());
		AnalyticsUtil.onNetworkDisconnected(currentRssi);
		Context context = AppContext.getContext();

		boolean wifiCallingSettingsMenuPrefs = 
				SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.WIFI_CALLING_SETTINGS_PREFS_DEFAULT);
		boolean wifiCallingEngMenuPrefs = 
				SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.WIFI_CALLING_ENGMENU_PREFS_DEFAULT);

		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onWiFiLost Is Registered over MMTEL : "+
				FeatureTags.mmtelRegistered+"wifiCallingSettingsMenuPrefs"+wifiCallingSettingsMenuPrefs+"wifiCallingEngMenuPrefs"+wifiCallingEngMenuPrefs);

		// Clears the deferred RP-error, activation and handover flags so a later call end or
		// rove-in does not act on them after Wi-Fi is gone.
		blacklistedFlag = false;
		activationFlag = false;
		SipService.handoverEnabled = false;

		// A pending rove-in wins; otherwise an MMTEL registration starts the hysteresis timer,
		// after the CS procedure when pull-back is configured.
		if(ConnectivityState.isRoveInPending())
		{
			triggerRoveIn();
		} 
		else if(FeatureTags.mmtelRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Wi-Fi Calling is Registered and Enabled");

			if(SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT)){
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Pull Back Service enabled, trigger for CS Procedure");
				
					startCsProcedure();
					CallFlags.csPending = false;
							
			} 

			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Starting the hysteresis timer");
			hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
		}

		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
		{
			showRegFeatToast(113, context);
			cancelNotification();
		}
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	/**
	 * This method will be called when default messaging option is disabled
	 */
	public static void onDefaultMessagingDisabled(Context context)
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingDisabled");
		// Without pull-back the user is told the app is not default; with pull-back the app roves
		// out instead, but only when MMTEL is registered and the Wi-Fi SMS setting is on.
		if(!isPullBackServiceEnabled())
		{
		 AppLibBridge.appInterface.notifyNotDefaultApp(context);
		}
		PhoneUtils.defaultMessagingApp = false;
		Context appContext = AppContext.getContext();
		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			showRegFeatToast(108, appContext);
		boolean activeSession = hasActiveService();
		if(isPullBackServiceEnabled()){
			if(!FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App not registered for mmtel. Terminate App");
				return;
			} 
			if(activeSession){
				setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
				appDefaultChecked = true;
				handleRoveOut();
			}
		} else if(FeatureTags.wifiSmsRegistered)
		{
			// Without pull-back a Wi-Fi SMS registration is re-evaluated through
			// handleAvgRssiRoveIn so it can continue with the remaining caps; appDefaultChecked is
			// set first when MMTEL is not registered.
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onDefaultMessagingDisabled ,reregister on other featurecaps supported");
			if(!FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL but registered for wifi messaging. Waiting for Rove Out before Terminate");
				appDefaultChecked = true;
			}

			handleAvgRssiRoveIn();
		}else if(!FeaturesUtil.isWiFiCallingEnabled(appContext))
		{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL. Terminate");
		}
	}

	/**
	 * This method will be called when user enables Wi-Fi Calling feature.
	 */
	public static void onWifiCallingSelected(){
		// Marks WFC enabled in the listener, which broadcasts if the path availability flips,
		// starts RSSI polling and restarts registration from cleared timers.
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingSelected()");
		registrationCallback.setWfcEnabled(true);
		TimerHandler.getInstance().manageIPCPolling(true);
		restartRegistration();
	}

	/**
	 * Maps a blacklist reason code to the matching registration status.
	 */
	private static RegistrationStatus getBlacklistStatus(int reason) {
		if(reason == ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ATTESTESTION.getCode()) {
			return RegistrationStatus.STATUS_ATTESTATION_SECURITY_FAILURE;
		}
		if(reason == ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode()) {
			return RegistrationStatus.STATUS_SAFETYNET_SECURITY_FAILURE;
		}
		return RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED;
	}

	/**
	 * Skipped when already registered, while activationInProgress is set, or until service
	 * activation is complete; otherwise rove-in starts.
	 */
	public static void reattemptRegistration(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter reattemptRegistration()");
		if(SipService.registered){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "No reattemptRegistration - App is already registered");
			return;
		}
		Boolean activated = ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext());
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Service activations Status " + activated);
		if(!activationInProgress && activated){
			startRoveIn();
		} else {
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Do Not Reattempt Registration, ConfigPull / Activation is in process");
		}
	}

	/**
	 * Registration is reattempted first, and the listener's Wi-Fi flags are refreshed afterwards;
	 * the debug toast is skipped during a deregistration or handover.
	 */
	public static void onWiFiEstablish(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWiFiEstablish");
		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG && !SipService.deregistering
				&& !SipService.handoverEnabled)
		{
			showRegFeatToast(112, context);
		}
		reattemptRegistration();
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	/**
	 * True when either the MMTEL or the IP call tag was present in the last parsed registration
	 * response.
	 */
	public static boolean isWifiCallingOrElloRegistered(){
		return FeatureTags.ipCallRegistered || FeatureTags.mmtelRegistered;
	}

	/**
	 * Stops RSSI polling, then with MMTEL registered: pull-back roves out completely, while
	 * otherwise the status becomes WIFI_CALLING_NOT_ENABLED and handleAvgRssiRoveIn re-registers
	 * without the Wi-Fi calling tag. Without MMTEL only the status is set, and the stack stops if
	 * a deregistration is in progress. The listener's WFC flag is cleared last.
	 */
	public static void onWifiCallingDeselected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingDeselected()");
		TimerHandler.getInstance().manageIPCPolling(false);
		if(FeatureTags.mmtelRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Wificalling");
			if(isPullBackServiceEnabled())
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
				boolean activeSession = hasActiveService();
				if(PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() && activeSession)
					appDefaultChecked = true;
				else
					appDefaultChecked = false;
				handleRoveOut();
			}
			else
			{
				boolean activeSession = hasActiveService();
				if(PhoneUtils.isKitKatOrHigher())
				{
					if(!PhoneUtils.isDefaultSmsApp() && activeSession)
					{
						Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Kit-Kat device and Non default APP");
						appDefaultChecked = true;
					}
				}
				else
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Wi-Fi Calling is disabled in  Non-kitkat device. Trigger for Terminate");
					appDefaultChecked = false;
				}
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Pull back is disabled so roving out only for wificalling");
				setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
				handleAvgRssiRoveIn();
			}
		}
		else
		{
			computeRegistrationStatus();
			setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, No need to  take any action");
			boolean activeSession = hasActiveService();
			if(PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() && activeSession)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Non Default messaging app. Terminate App");
			}
			else
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, For Non-kitkat device No need to Terminate APP");
				if(SipService.deregistering)
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "wificalling is disabled, when app is registering, so stack stop is called");
					SmartChatEngine.getInstance().getSipManager().stopStack();
				}
			}
		}
		registrationCallback.setWfcEnabled(false);
	}

	/**
	 * Refills all five RSSI slots with the -199 filler and rewinds the write index, so
	 * getAverageRssi returns -199 until new samples arrive.
	 */
	private static void resetRssiSamples(){
		for(int i = 0; i < 5; i++){
			rssiSamples[i] = -199;
		}
		rssiSampleIndex = 0;
		rssiSamplesReset = true;
	}

	/**
	 * Only a registration carrying the Wi-Fi SMS tag needs action: handleAvgRssiRoveIn
	 * re-registers without it. Before KitKat with no MMTEL tag, appDefaultChecked is set first.
	 */
	public static void onWifiSMSDeselected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSDeselected");
		if(FeatureTags.wifiSmsRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Sms");
			if(!PhoneUtils.isKitKatOrHigher() && !FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with mmtel wait for De-Register and Terminate");
				appDefaultChecked = true;
			}
			handleAvgRssiRoveIn();
		}
		else
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Sms, No need to roveout for wifi sms");
			if(!PhoneUtils.isKitKatOrHigher() && !FeaturesUtil.isWiFiCallingEnabled(context))
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Kit Kat and not registered for MMTEL. Terminate APP");
			}
		}
	}

	public static void resetCellularRoaming(){
		cellularRoaming = false;
	}

	/**
	 * On KitKat or later Wi-Fi SMS needs the default SMS app: if the app is default a rove-in
	 * starts, otherwise the not-default path runs. Earlier versions re-evaluate the tags directly.
	 */
	public static void onWifiSMSSelected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSSelected()");
		if(PhoneUtils.isKitKatOrHigher())
		{
			if(PhoneUtils.isDefaultSmsApp())
			{
				triggerRoveIn();
			}
			else
			{
				onDefaultMessagingDisabled(context);
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", " Not default app");
			}
		}
		else
		{
			handleAvgRssiRoveIn();
		}
	}

	/**
	 * Clears the MMTEL, IP call and Wi-Fi SMS flags, triggering the CS procedure first if MMTEL
	 * was registered under pull-back; chatRegistered is left as it is.
	 */
	public static void resetFeatureTags() {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "resetRegResFeatureTags");
		if(FeatureTags.mmtelRegistered){
			if(isPullBackServiceEnabled()){
			startCsProcedure();
			}
		FeatureTags.mmtelRegistered = false;
	}
	FeatureTags.ipCallRegistered = false;
	FeatureTags.mmtelRegistered = false;
	FeatureTags.wifiSmsRegistered =false;
	}

	/**
	 * Roves out only while the token-expired flag is set; handleRoveOut then returns right after a
	 * successful deregister because of the same flag, so no hysteresis timer starts.
	 */
	public static void deregisterAppOnTokenExpiry(){
		if(config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false)){
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter deregisterAppOnTokenExpiry. App will dereg");
			handleRoveOut();
		}
	}

	/**
	 * Zeroes every jitter and packet-loss slot and both counters, so later handout averages
	 * include no older samples.
	 */
	public static void resetStatsIndices(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "resetStatsIndices");
		for(int i = 0; i < handoutNumOfSamples; i++){
			jitterSamples[i] = 0; packetLossSamples[i] = 0;
		}
		sampleIndex = 0; pollCount = 0;
	}

	/**
	 * Roves out on a cellular call under pull-back, or without pull-back when
	 * DeRegOnCsCallInScfMode is set; the condition reduces to pull-back or that setting.
	 */
	public static void deregisterOnCsCall() {
		CarrierRules carrierRules = AppLibBridge.getAppLib();
		if(isPullBackServiceEnabled() || (!isPullBackServiceEnabled() && ConfigStore.CallSettings.isDeRegOnCsCallInScfMode())){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Received cellular call, Deregistering, so setting as registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE");
			handleRoveOut();
		} else{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Device not deregistering as mode is SCF and IsDeRegOnCsCallInScfMode is false");
		}	
	}

	/**
	 * Stops polling, hysteresis and retry timers before a fresh rove-in, which also empties the
	 * RSSI average. The SOC timer is not stopped, so if it still runs the status becomes message
	 * processing and rove-in is skipped.
	 */
	public static void restartRegistration(){

		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter restartRegistration(), stopping timers and starting again");
		stopAllTimers();

		if(socTimerRunning){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "restartRegistration(), MWI timer is running, not starting rssi polling");
			showRegFeatToast(114, AppContext.getContext());
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
			return;
		}

		startRoveIn();
	}

	/**
	 * Does nothing during a Wi-Fi call. Under pull-back it runs the CS procedure, deregisters when
	 * SipService.enabled is false, and stops all timers; without pull-back it routes the stored
	 * MMI number over cellular when roaming was captured.
	 */
	public static void deregisterMmtell() {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter deregisterMmtell");

		// Do not deregister while a Wi-Fi call is active
		if(CallController.hasActiveSession())
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "wificall is active so deregisterMmtell on call end");
			return;
		}

		if(isPullBackServiceEnabled() ){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "deregisterMmtell Pull Back Service enabled. Trigger for CS Procedure and Send deregister");
			startCsProcedure();
			if(!SipService.enabled)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App is not De-Registered, trigger for De-Registration");
				if(registrationStartTime == 0)
					registrationStartTime = System.currentTimeMillis();
				
				SmartChatEngine.getInstance().getSipManager().deregister();
			}
			else
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
			
			stopAllTimers();
		} else{
			if(cellularRoaming){
				routeCallOverCellular();
			}
		}	
	}
	private static boolean deregistered;

    /**
     * Number stored by the MMI handlers and consumed by routeCallOverCellular, which clears it
     * after routing so each number is routed once.
     */
    public static String mmiNumber = null;

    /**
     * Result of the last forced location update; startCsProcedure runs it again only while this is
     * false, and updateRegResFeatureTags clears it when CallFlags.csPending is true.
     */
    public static boolean csProcedureDone = false;
	
	/**
	 * On dual-SIM devices the number goes through DeviceManager.sendMessage and a route expiry
	 * timer starts with the route state set to 0; otherwise the carrier interface routes the MMI
	 * call. A null number only logs.
	 */
	public static void routeCallOverCellular() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter routeCallOverCellular");
		if(mmiNumber != null) {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular call AppLibBridge.appInterface.routeCallOverCellular mmiNumber :" +mmiNumber);
			if(PhoneUtils.isDualSim()) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular is called for dual SIM");
				DeviceManager.getInstance(AppContext.getContext()).sendMessage(AppContext.getContext(), mmiNumber, 0);
				PhoneUtils.startCallRouteExpiryTimer(AppContext.getContext());
				PhoneUtils.setRouteState(0);
			} else
				AppLibBridge.appInterface.routeMmiCall(mmiNumber, true);
			mmiNumber = null;
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Not able to route the call over cellular because mmiNumber is " + mmiNumber);
		}
	}
	/**
	 * Integer mean of every jitterSamples slot, including slots not filled since the last reset,
	 * which still hold 0: with 4 slots holding 10, 20, 30 and 0 the result is 15.
	 * handoutNumOfSamples must be positive or the division throws.
	 */
	public static int getAverageJitter() {
		int jitterIndexLoop = 0;
		int avgJitter;
		int resultAvgJitter = 0;
		for (jitterIndexLoop = 0; jitterIndexLoop < RegistrationRules.handoutNumOfSamples; jitterIndexLoop++) {
			Logger2.info("SmartChat:RegistrationRulesUtil",
					"jitterIndexLoop : "
							+ jitterIndexLoop
							+ " AverageJitter[jitterIndexLoop] :"
							+ jitterSamples[jitterIndexLoop]);
			resultAvgJitter = resultAvgJitter + jitterSamples[jitterIndexLoop];
		}
		avgJitter = (int) (resultAvgJitter / RegistrationRules.handoutNumOfSamples);
		Logger2.info("SmartChat:RegistrationRulesUtil","avgJitter : " + avgJitter);
		return avgJitter;
	}
	/**
	 * Closed while a registration, deregistration or registration retry is pending; onRssiChanged
	 * checks it before both rove-in and rove-out, so signal changes during those operations take
	 * no action.
	 */
	private static boolean isRoveInGateOpen() {

		if (SipService.registering || SipService.deregistering
				|| SipService.regRetryScheduled) {
			Logger2
					.debug("SmartChat:RegistrationRulesUtil",
							"roveInRoveOutGate is not opened isRegistering= "
									+ SipService.registering
									+ "isDeRegistering= "
									+ SipService.deregistering
									+ "bRegRetryAlarmRunning= "
									+ SipService.regRetryScheduled);
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Integer mean of the packet-loss percentages; unfilled slots count as 0, so 3 slots holding
	 * 12, 6 and 0 give 6.
	 */
	public static int getAveragePacketLoss() {
		int pkLossIndexLoop = 0;
		int avgPkLoss;

		int resultAvgPkLoss = 0;
		for (pkLossIndexLoop = 0; pkLossIndexLoop < RegistrationRules.handoutNumOfSamples; pkLossIndexLoop++) {
			Logger2.info("SmartChat:RegistrationRulesUtil",
					"PkLossIndexLoop : "
							+ pkLossIndexLoop
							+ " AveragePkLoss[PkLossIndexLoop] : "
							+ packetLossSamples[pkLossIndexLoop]);

			resultAvgPkLoss = resultAvgPkLoss
					+ packetLossSamples[pkLossIndexLoop];
		}
		avgPkLoss = (int) (resultAvgPkLoss / RegistrationRules.handoutNumOfSamples);
		Logger2.info("SmartChat:RegistrationRulesUtil","avgpkLoss : " + avgPkLoss);
		return avgPkLoss;
	}

	public static void  onRoveInWithoutSmsoIp() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "roveInWhenSMSoIPNotEnabled");
		triggerRoveIn();
	}


    /**
     * Integer mean of the five slots, truncated toward zero: -60, -62, -61, -199 and -199 sum to
     * -581 and give -116. Filler slots pull the average down, which delays rove-in after a reset.
     */
    public static int getAverageRssi() {
        int rssiIndexLoop = 0;
        int avgRSSI;
        int resultAvgRSSI = 0;
        for (rssiIndexLoop = 0; rssiIndexLoop < 5; rssiIndexLoop++) {
            Logger2.info("SmartChat:RegistrationRulesUtil","rssiIndexLoop : " + rssiIndexLoop + " rssiReading[rssiIndexLoop] : " + rssiSamples[rssiIndexLoop]);
            resultAvgRSSI = resultAvgRSSI + rssiSamples[rssiIndexLoop];
        }
        avgRSSI = (int) (resultAvgRSSI / 5);
        Logger2.info("SmartChat:RegistrationRulesUtil","avgRSSI : " + avgRSSI);
        return avgRSSI;
    }

	/**
	 * Acts only when registered and not already deregistering. With MMTEL registered it either
	 * re-registers for the RCS chat or IP call caps alone, after the carrier pre-check, or
	 * deregisters; it then starts the hysteresis timer and triggers the CS procedure under
	 * pull-back. Without MMTEL nothing is deregistered. Finally a non-READY computed status is
	 * published.
	 */
	public static void handleRoveOut() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter roveOut");
		Context context = AppContext.getContext();

		Logger2.info("SmartChat:RegistrationRulesUtil","roveOut Is Registered over MMTEL : " + FeatureTags.mmtelRegistered);
		Logger2.info("SmartChat:RegistrationRulesUtil","roveOut Is Registered over wifiSMS : "+ FeatureTags.wifiSmsRegistered);

		if(SipService.registered && !SipService.deregistering) {
			// The RSSI poll interval switches to deregisterDelay for the rove-out.
			updateRSSIPollInterval(deregisterDelay);
			if (FeatureTags.mmtelRegistered) {
				Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut we were Registered with mmtel");
				FeatureCaps featureca = getCellularRcsFeatureTags();
				if(featureca!=null && (featureca.chatEnabled || featureca.elloCallingEnabled))
				{
					Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut RCS Services are enabled. Trigger Registration for RCS/IPCall Services");
					//trigger RCS registration here
					PhoneManager mPhoneMgr = SmartChatEngine.getInstance().getPhoneManager();
					if(mPhoneMgr!=null)
					{
						if(Logger2.getLogLevel() == Logger2.LEVEL_VERBOSE)
						{
							if(!SipService.registering && !SipService.deregistering && !SipService.regRetryScheduled) {
								showRegFeatToast(
										102,
										context);
							}

						}

						Logger2.info("SmartChat:RegistrationRulesUtil","Registration for RCS/IPCall Services only");
						// A non-zero pre-check result abandons the rove-out here, so no hysteresis
						// timer, CS procedure or status update follows.
						if(onPreRegistration(context)!=0)
						{
							return;
						}
						else
						{
							if(registrationStartTime == 0)
								registrationStartTime = System.currentTimeMillis();
							mPhoneMgr.connect(SipService.registered,context,featureca);
						}
					}
				}
				else
				{
					Logger2.info("SmartChat:RegistrationRulesUtil","roveOut  RCS/IPCall Services are not enabled.");
					if (SipService.registered){
						Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut Trigger for De-Registration");

						if(Logger2.getLogLevel() == Logger2.LEVEL_VERBOSE)
						{
							if(!SipService.registering &&
									!SipService.deregistering && !SipService.regRetryScheduled) {
								showRegFeatToast(102,context);
							}

						}
						Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut  RCS/IPCall Services are not enabled. deregistering");
						if(registrationStartTime == 0)
							registrationStartTime = System.currentTimeMillis();
						PhoneManager phonemgr = SmartChatEngine.getInstance().getPhoneManager();
						// A refused deregister returns early without the hysteresis timer; with
						// the token-expired flag set the method also returns here, after the
						// deregister was sent.
						if (!phonemgr.deregister()){
							Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut  deregister returned false");
							return;
						}
						else {
							if(config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false)==true)
							{
								Logger2.debug("SmartChat:RegistrationRulesUtil","Returning after deregister since token validity flag expired");
								return;
							}
						}
					}
					else{
						Logger2.debug("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. App is already deregistered");
					}
				}
				Logger2.info("SmartChat:RegistrationRulesUtil","roveOut : Starting the hysteresis timer");
				hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);

				if( isPullBackServiceEnabled()) {
					Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut Pull Back Service enabled, trigger for CS Procedure");
					startCsProcedure();
					CallFlags.csPending=false;
				}
			} else { /// Deregistration need not be performed in this case.
				Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut : Not registered for MMTEL or Not registered for wifisms Ignoring roveout");
			}
			// A READY result leaves the current status in place.
			RegistrationStatus regstatus = computeRegistrationStatus();

			if (regstatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
				setCurrentRegStatus(regstatus);
			}
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil","Ignore roveout as we are deregistered");
		}
	}

	public static RegistrationStatus getCurrentRegStatus() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "getCurrentRegStatus enter");
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Current registration status returned "+currentRegStatus);
		return currentRegStatus;
	}

	//Decides whether to initiate Registration.
	public static void handleRoveInOnCellularData() {

		Logger2.debug("SmartChat:RegistrationRulesUtil", "roveinOnCellularData ");

		// Registration over data needs the voice-over-data rules and non-null caps;
		// onMobileDataConnectionEstablished then sets TYPE_MOBILE and roves in unless wlanActive
		// is set.
		if (isAllowedRegisterOverCellularData()) {
			FeatureCaps featCapsSupp = getFeatureCaps();
			if (featCapsSupp != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil",
						"roveinOnCellularData : Registering as HSPA/LTE/3G");
				onMobileDataConnectionEstablished(AppContext
						.getContext());
			}

			else {
				Logger2.debug("SmartChat:RegistrationRulesUtil",
						"roveinOnCellularData : featureCapsSupp is null");
			}
		}

	}

	/**
	 * Chooses which tags to request. The full Wi-Fi or data caps apply when the network type is 5,
	 * Wi-Fi calling over cellular is on, or on type 1 when the average RSSI reaches the rove-in
	 * threshold and cellular-first does not apply; an average of -70 against a threshold of -75
	 * qualifies. Otherwise only the RCS caps are used. Null means no tag is wanted and callers
	 * skip registration.
	 */
	public static FeatureCaps getFeatureCaps() {
		Logger2
				.debug("SmartChat:RegistrationRulesUtil","getFeatureCapsSupportedStatus");

		int newAvgRssi = RegistrationRules.getAverageRssi();
		Logger2.info("SmartChat:RegistrationRulesUtil","newAvgRssi : " + newAvgRssi);
		FeatureCaps featureCapsSupp = null;
		int networkType = ConnectivityState.getNetworkType();

		if (networkType == 5
				|| FeaturesUtil.isWiFiCallingEnabledOverCellular()
				|| (networkType == 1
						&& newAvgRssi >= SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
								NgnConfig.roveInThresholdConfig)
						&& !isCellularFirstNeeded())) {

			featureCapsSupp = new FeatureCaps();
			getWifiOrCellularDataCaps(featureCapsSupp);
			if (!(featureCapsSupp.wifiCallingEnabled
					|| featureCapsSupp.deregistered
					|| featureCapsSupp.elloCallingEnabled
					|| featureCapsSupp.chatEnabled)) {
				Logger2.info(
						"SmartChat:RegistrationRulesUtil",
						"After calling getWifiOrCelluarDataCaps(),No feature tags, Skipped Registration");
				featureCapsSupp = null;

			} else {

				Logger2.info(
						"SmartChat:RegistrationRulesUtil",
						" After calling getWifiOrCelluarDataCaps()"
								+ "featCapsSupp.isWiFiCallingFeatureEnabled : "
								+ featureCapsSupp.wifiCallingEnabled
								+ " featCapsSupp.isElloCallingFeatureEnabled : "
								+ featureCapsSupp.elloCallingEnabled
								+ " featCapsSupp.isWiFiSMSEnabled : "
								+ featureCapsSupp.deregistered
								+ " featCapsSupp.isChatFeatureEnabled : "
								+ featureCapsSupp.chatEnabled);

			}
		}

		else {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"Not registering for wifi related caps either because isCellularFirstNeeded = "+isCellularFirstNeeded() +" or connection is = "+
									ConnectivityState.getNetworkType() + "avgRSSI= "+newAvgRssi);
			featureCapsSupp = getCellularRcsFeatureTags();
		}
		return featureCapsSupp;

	}
	

	public static void runDefaultMessagingCheckTimer() {
		Logger2.info("SmartChat:RegistrationRulesUtil", "Enter runDefaultMessagingCheckTimer");

		TimerHandler.getInstance().manageDefaultMessagingCheckTimer(true);
	}

	public static NetworkType getIntfType() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "getIntfType = " + currentNetworkType);
		return currentNetworkType;
	}
	/**
	 * Enables IPC polling on TimerHandler; stopRssiPollingTimer is the matching stop.
	 */
	public static void runRssiTimer() {
		Logger2.info("SmartChat:RegistrationRulesUtil","Enter runRSSITimer");

		TimerHandler.getInstance().manageIPCPolling(true);

	}

	public static boolean isDeregistered() {
		return deregistered;
	}

	/**
	 * Picks the analytics reason: DEREG_USER when the Wi-Fi calling setting is off, else
	 * DEREG_LOSS without connectivity, else DEREG_ROVE; every report is sent as SUCCESS with
	 * lastRegTime and currentRssi.
	 */
	public static void reportDeregReason() {
        if(!SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS",NgnConfig.DEFAULT_WIFI_CALLING_SETTINGS_PREFS)) {
            //WIFI_CALLING_PREFS = false, so user has disabled WIFI Calling
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                    RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_USER");
        }

        else {
            if(!ConnectivityState.isConnected()) {//user has lost connection
                AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                        RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_LOSS");
            }
            else {  //case of rove out while still connected
                AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                        RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_ROVE");
            }

        }
	}

	/**
	 * Builds caps for the RCS services alone: the Wi-Fi calling and deregistered flags are always
	 * false, and the result is null unless chat or ello calling is enabled. handleRoveOut uses it
	 * to keep RCS registered while dropping MMTEL, and startRoveIn for the first registration on
	 * Wi-Fi.
	 */
	public static FeatureCaps getCellularRcsFeatureTags() {

		Logger2
				.debug("SmartChat:RegistrationRulesUtil","getRegReqCellularRCSFeatureTags");
		Context context =AppContext.getContext();
		FeatureCaps featCapsSupp = new FeatureCaps();
		featCapsSupp.wifiCallingEnabled = false;
		featCapsSupp.wifiCallingEnabled = false;
		featCapsSupp.deregistered = false;

		if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
			featCapsSupp.elloCallingEnabled = true;
		} else {
			featCapsSupp.elloCallingEnabled = false;
		}

		if (FeaturesUtil.isChatFeatureEnabled(context)) {
			featCapsSupp.chatEnabled = true;
		} else {
			featCapsSupp.chatEnabled = false;
		}


		if (!(featCapsSupp.chatEnabled
				|| featCapsSupp.elloCallingEnabled)) {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"getRegReqCellularRCSFeatureTags(),No feature tags, Skipped Registration");
			featCapsSupp = null;

		} else {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"getRegReqCellularRCSFeatureTags()"
									+ "featCapsSupp.isWiFiCallingFeatureEnabled : "
									+ featCapsSupp.wifiCallingEnabled
									+ " featCapsSupp.isElloCallingFeatureEnabled : "
									+ featCapsSupp.elloCallingEnabled
									+ " featCapsSupp.isWiFiSMSEnabled : "
									+ featCapsSupp.deregistered
									+ " featCapsSupp.isChatFeatureEnabled : "
									+ featCapsSupp.chatEnabled);
		}

		return featCapsSupp;
	}

	/**
	 * Reports DEREG_COEX while coexistence is active and DEREG_LOSS otherwise.
	 */
	public static void reportDeregistration() {
        if(coexActive)
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime, RegistrationResult.SUCCESS,
                RegistrationRules.currentRssi,"DEREG_COEX");
        else
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime, RegistrationResult.SUCCESS,
                RegistrationRules.currentRssi,"DEREG_LOSS");
	}

	/**
	 * Adds HO_SENSITIVITY_LEVEL to the configured rove-out threshold: -85 plus 5 gives -80, and an
	 * average RSSI below that counts as weak in onRssiChanged.
	 */
	public static int getRoveOutThreshold() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "get roveOutThreshold ");
		int roveOutConfig = (SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS",
				NgnConfig.roveOutThresholdConfig))+(SmartChatEngine.getInstance().getPreferences().getInt("HO_SENSITIVITY_LEVEL",NgnConfig.DEFAULT_HO_SENSITIVITY_LEVEL));

		Logger2.info("SmartChat:RegistrationRulesUtil", "roveOutThreshold = " + roveOutConfig);
		return roveOutConfig;

	}



	/**
	 * The flag must be cleared before triggerRoveIn, since both the preconditions and
	 * computeRegistrationStatus refuse rove-in while it is true.
	 */
	public static void onSocTimerExpiry() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter socTimerExpiry");

		socTimerRunning = false;

		triggerRoveIn();
	}

	/**
	 * Allows data registration when voice over data is on at home, or is also enabled for roaming
	 * while roaming, and the engineering-menu switch for the current type is on. Since && binds
	 * tighter than ||, the type test reads (2 and 3G) or (3 and LTE) or (4 and HSPA); any other
	 * type is refused.
	 */
	public static boolean isAllowedRegisterOverCellularData() {
		boolean isRegAllowed = false;
		int networkType = ConnectivityState.getNetworkType();

		Preferences pref = SmartChatEngine.getInstance().getPreferences();
		boolean Engmenu3G =pref.getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs);
				boolean EngmenuLTE = pref.getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",NgnConfig.DEFAULT_WIFI_CALLING_LTE_ENGMENU_PREFS);
		boolean EngmenuHSPA = pref.getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",NgnConfig.wifiCallingHspaEngmenuPref);
		boolean isVoDC =pref.getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC);
		boolean isVoDCRoaming = pref.getBoolean("VOICE_OVER_DC_ROAMING",NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING);

		Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData isVoDC and isVoDCRoaming "+isVoDC+isVoDCRoaming);

		// network types: 2 = 3G, 3 = LTE, 4 = HSPA
		if (((isVoDC && !CellularSignalListener.isRoaming()) || (isVoDC && isVoDCRoaming && CellularSignalListener.isRoaming()))
				&& (networkType == 2
						&& Engmenu3G || networkType == 3
						&& EngmenuLTE || networkType == 4
						&& EngmenuHSPA))

		{
			isRegAllowed = true;
			Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData is true");
		} else {
			isRegAllowed = false;
			Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData is false");
		}

		return isRegAllowed;
	}

	/**
	 * Forces a cellular location update at most once until csProcedureDone is cleared; a failed
	 * update leaves the flag false so the next call tries again.
	 */
	public static void startCsProcedure()
	{
		Logger2.debug("SmartChat:RegistrationRulesUtil","startCSProcedure()");
		if(!csProcedureDone)
		{
			Logger2.debug("SmartChat:RegistrationRulesUtil","Trigger CS Procedure");
			csProcedureDone = SmsSender.forceLocationUpdate();
		}
		else
			Logger2.debug("SmartChat:RegistrationRulesUtil","CS Procedure already done");
	}

	public static boolean handoutEnabled = false;
	/**
	 * Returns true only when the control is on, the phone is not roaming, and the cellular RSSI
	 * is at least the threshold. An RSSI equal to the threshold counts as strong enough.
	 */
	public static boolean isCellularFirstNeeded() {
		boolean isCellularPrefCheckEnabled = CellularPrefs.getCellularPreferredControl();
		if(!isCellularPrefCheckEnabled)
			return false;
		int rssi;
		if(CellularSignalListener.isRoaming()) {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "isCellularFirstNeeded: Advising not to go on cellular because phone is roaming");
			return false;
		}

		rssi  = CellularSignalListener.getCellularRssi();
		int threshold = SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU",
						NgnConfig.roveInThresholdCellularEngmenu);
		if(rssi < threshold) {
			return false;
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Advising to go cellular first because current Cellular RSSI = "+rssi+" threshhold is = "+threshold);

		}

		return true;

	}
	/**
	 * Treats the phone as attached when the CDMA or GSM cell location is non-null and then tries
	 * data registration; otherwise, including unknown phone types, it schedules the registration
	 * retry timer. The interface becomes TYPE_MOBILE before the check either way.
	 */
	private static void startCellularData() {

		Logger2.debug("SmartChat:RegistrationRulesUtil","startCellularData");
		Boolean isRegister=false;

		setIntfType(NetworkType.TYPE_MOBILE);

		TelephonyInfo telphonyInfo = TelephonyInfo
				.getInstance(AppContext.getContext());
		int phoneType = telphonyInfo.getPhoneType();

		Logger2.info("SmartChat:RegistrationRulesUtil","phonetype : " + phoneType);

		switch (phoneType) {

		case TelephonyManager.PHONE_TYPE_CDMA:

			CdmaCellLocation location1 = (CdmaCellLocation) telphonyInfo
					.getCellLocation();

			if (location1 != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "CDMA Regsitered");
				isRegister = true;
			}

			break;
		case TelephonyManager.PHONE_TYPE_GSM:

			GsmCellLocation location = (GsmCellLocation) telphonyInfo
					.getCellLocation();
			if (location != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "GSM Regsitered");
				isRegister = true;
			}

			break;
		default:
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Network Not Available or Unknown");
		}

		if(isRegister)
			handleRoveInOnCellularData();

		else {
			Logger2.error("SmartChat:RegistrationRulesUtil","Failed to get Cell Info, Retry after next retry timer expiry");
			SipService.regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
		}

	}
    /**
     * Latch for automatic handout in onRssiChanged: set on the first low-RSSI poll during a call
     * so the handout broadcast goes out once per dip, and cleared when RSSI recovers or no call is
     * active.
     */
    private static boolean apEnabled = false;

    /**
     * Compared with the handover type in startHandover: a match requires the SIP service to be
     * ready, any other type requires it to be registered.
     */
    public static int handoutHoldCount = 0;

	/**
	 * Becomes 1 once checkManualHOButton's conditions hold and 0 when they do not; the handover
	 * status is reported only on a change from 0 to 1.
	 */
	public static int lastHandoutState;

	/**
	 * Prefers cellular only when the control is on, the cellular threshold is non-zero, airplane
	 * mode is off (an unreadable setting counts as off), roaming is allowed by the roaming
	 * preference, no Wi-Fi registration was requested, and the listener last judged the cell
	 * signal strong. onRssiChanged uses it to hold back Wi-Fi registration.
	 */
	public static boolean isCellularPreferred()
	{
		if (!CellularPrefs.getCellularPreferredControl())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled in CCQ");
			return false;
		}
		else if (SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfig.roveInThresholdCellularEngmenu) == 0)
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled rssiThreshold zero");
			return false;
		}

		boolean isAirplaneModeOn;
		try
		{
			isAirplaneModeOn = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		}
		catch (Settings.SettingNotFoundException E)
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Exception " + E);
			isAirplaneModeOn = false;
		}

		if (isAirplaneModeOn)
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Airplane mode On");
			return false;
		}
		else if (CellularSignalListener.isRoaming() && !CellularPrefs.getCellularPreferredRoaming())
		{
			// Roaming without cellular preferred roaming support
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Roaming state On");
			return false;
		}
		else if (registrationCallback.isWfcRequested())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Request to register over Wi-Fi");
			return false;
		}

		if (registrationCallback.isCellSignalStrong())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi above threshold");
			return true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi below threshold");
			return false;
		}
	}

	/**
	 * Starts the rove-in process by registering with the IMS core once all preconditions are met.
	 */
	private static synchronized void startRoveIn()
	{
		// The method holds the class lock, so rove-in requests from triggerRoveIn and the event
		// handlers run one after another.
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter startRoveIn isRegistered = " + SipService.registered);

		// Rove in only if all precondition are met.
		if (!areAllRoveInPreconditionsMet())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn: Rove-in preconditions NOT met. Not roveing-in. Stopping RSSI polling");
			stopRssiPollingTimer();
			return;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn: All rove-in preconditions met.");
		}

		Context context = AppContext.getContext();
		int currentNetworkType = ConnectivityState.getNetworkType();
		if (SafetyNetHandler.needsPostActivationCheck(context))
		{
			if (registrationListener == null)
			{
				registrationListener = new SafetyNetHandler(context);
			}
			registrationListener.checkSafetyNet();
		}

		// Wi-Fi path unless voice-over-data-only mode is on: RSSI polling starts and an
		// unregistered client registers first for the RCS caps; the Wi-Fi calling tags come later
		// through handleAvgRssiRoveIn, once onRssiChanged sees the average above the rove-in
		// threshold.
		if ((currentNetworkType == ConnectivityManager.TYPE_WIFI) && !FeaturesUtil.isVoDCOnlyMode())
		{
			runRssiTimer();

			if (!SipService.registered)
			{
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
				Logger.debug("SmartChat:RegistrationRulesUtil", "Setting registration status as STATUS_CONNECTING");

				// Rechecked after CONNECTING is published; a failure here may replace CONNECTING
				// with the status the check sets.
				if (areAllRoveInPreconditionsMet())
				{
					PhoneManager pm = SmartChatEngine.getInstance().getPhoneManager();
					if (pm != null)
					{
						FeatureCaps caps = RegistrationRules.getCellularRcsFeatureTags();
						Logger.info("SmartChat:RegistrationRulesUtil", "onHysteresisTimerExpiry cellular first registering from Cellular ");

						if (caps != null)
						{
							if (registrationStartTime == 0)
							{
								registrationStartTime = System.currentTimeMillis();
							}
							pm.connect(SipService.registered, context, caps);
						}
						else
						{
							Logger.debug("SmartChat:RegistrationRulesUtil", "Unable to register for RCS , no feature tags");
						}
					}
				}
			}
			else
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn. Connected to Wifi and registered");
				if (SipService.cellularRegistered)
				{
					runRssiTimer();
				}
			}

		}
		else if (FeaturesUtil.isWiFiCallingEnabledOverCellular() && (!SipService.registered || ConnectivityState.isCellularConnected()))
		{
			// Data path, taken for Wi-Fi calling over cellular when not registered or cellular is
			// connected; handleAvgRssiRoveIn runs unless SIP is already registered over cellular.
			Logger.debug("SmartChat:RegistrationRulesUtil", "Trying to Register on cellular Data");
			RegistrationRules.setIntfType(NetworkType.TYPE_MOBILE);

			if (!SipService.registered)
			{
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
				if (!FeaturesUtil.isVoDCOnlyMode())
				{
					runRssiTimer();
				}
			}

			if (!SipService.cellularRegistered)
			{
				handleAvgRssiRoveIn();
			}
		}
	}

	/**
	 * Reads configAcs_PULL_BACK_SERVICE on every call, so a configuration change applies at the
	 * next decision.
	 */
	public static boolean isPullBackServiceEnabled()
	{
		boolean enableNativeClientServices = SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT);

		if (enableNativeClientServices)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Stops the alarm responsible for the hysteresis timer.
	 */
	private static void stopAlarmForHysteresisTimer()
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter stopAlarmForHysteresisTimer");
		hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(false);
	}

	public static boolean isWifiSmsEnabled()
	{
		return RegistrationRules.FeatureTags.wifiSmsRegistered;
	}

	/**
	 * Stops the RSSI polling, hysteresis and registration retry timers.
	 */
	private static void stopAllTimers()
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter stopAllTimers()");
		stopRssiPollingTimer();
		stopAlarmForHysteresisTimer();
		SipService.AlarmHandler.stopRegRetryTimer();
	}

	// Sets the network interface type used for registration.
	public static void setIntfType(NetworkType networkType)
	{
		RegistrationRules.currentNetworkType = networkType;
		Logger.debug("SmartChat:RegistrationRulesUtil", "setIntfType as " + currentNetworkType);
	}

	/**
	 * Applies the carrier registration rules; a value below zero means registration is skipped.
	 *
	 * @return the result of the carrier registration rules
	 */
	private static int applyCarrierRules(final Context context)
	{
		int carrierRulesValue = applyCarrierRegistrationRules();

		if (carrierRulesValue < 0)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "applyCarrierRules Skipping registration because Carrier rules returned " + carrierRulesValue);
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Yippppeeee! applyCarrierRegistrationRules returned OK_TO_REGISTER");
		}
		return carrierRulesValue;
	}

	/**
	 * Checks whether all preconditions for rove-in are met, updating the registration status when they are not.
	 *
	 * @return true if rove-in may proceed
	 */
	private static boolean areAllRoveInPreconditionsMet()
	{
		Logger.info("SmartChat:RegistrationRulesUtil", "in areAllRoveInPreconditionsMet()");

		// check if blacklisted
		int appBlacklisted = AppStatus.getAppBlacklistStatus();
		// Same blacklist test as computeRegistrationStatus, done first so a blacklisted device
		// never reaches the termination checks below.
		if (appBlacklisted != AppConfig.appBlacklisted)
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Device is blacklisted");
			setCurrentRegStatus(getBlacklistStatus(appBlacklisted));
			return false;
		}

		if (PhoneUtils.isMarshmallowOrHigher() && !PhoneUtils.isAppInWhiteList())
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): App is not in whitelist.");
			AppLibBridge.appInterface.terminate(AppContext.getContext(), false);
			return false;
		}

		Context context = AppContext.getContext();

		if (appDeactivated)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  app is deactivated, not registering");
			return false;
		}

		RegistrationStatus currentRegStatus = computeRegistrationStatus();
		// Not activated: an unknown SIM terminates the app; otherwise the registration retry timer
		// is scheduled to try again later.
		if (currentRegStatus == RegistrationStatus.STATUS_NOT_ACTIVATED)
		{
			// perform SIM check - terminate app if it is an unknown SIM
			if (PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null) == -1)
			{
				Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Terminating app as it is an unknown SIM. This is a bad user experience.");
				AppLibBridge.appInterface.terminate(context, false);
				return false;
			}

			SipService.regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
			return false;
		}

		// A pending deactivation runs now and rove-in continues; an expired client version stops
		// rove-in; otherwise pending state in the carrier interface is cleared.
		if (AppLibBridge.appInterface.isAppDeactivationPending())
		{
			AppLibBridge.appInterface.deactivateApp();
		}
		else if (AppLibBridge.appInterface.isClientVersionExpired())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Client version expired. Not roving-in");
			AppLibBridge.appInterface.handleClientVersionExpired();
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED);
			return false;
		}
		else
		{
			AppLibBridge.appInterface.clearPendingState();
		}

		// With a SIM present, pull-back and a READY result, a non-default SMS app blocks rove-in
		// with STATUS_APP_NOT_DEFAULT.
		if (!PhoneUtils.isDefaultSmsApp())
		{
			if (AppLibBridge.getAppLib().isSimPresent() && isPullBackServiceEnabled())
			{
				if (currentRegStatus == RegistrationStatus.STATUS_READY_TO_REGISTER)
				{
					Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): APP is not default hence return");
					setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
					return false;
				}
			}
		}

		// A non-READY status is published; below API 26 it also stops rove-in, while from 26 on
		// the remaining checks still decide.
		if (currentRegStatus != RegistrationStatus.STATUS_READY_TO_REGISTER)
		{
			setCurrentRegStatus(currentRegStatus);
			if (Build.VERSION.SDK_INT < 26)
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not roving-in. regstatus is " + currentRegStatus);
				return false;
			}
		}

		int networkType = ConnectivityState.getNetworkType();

		if (!ServiceActivationUtil.isServiceActivationComplete(context))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Service Activation not done. Not roving-in");
			return false;
		}

		if (socTimerRunning)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isSocTimerRunning true. Do not rove-in");
			RegistrationRules.showRegFeatToast(114, context);
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
			return false;
		}

		if (config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Token validity timer expired. Do not rove-in");
			return false;
		}

		// Unregistered with the Wi-Fi calling feature off: location must be on, then a status
		// describing the Wi-Fi state is set, and rove-in is refused in every case.
		if (!SipService.registered)
		{
			if (!FeaturesUtil.isWiFiCallingFeatureEnabled(context))
			{
				if (!UiUtils.isLocationEnabled(AppContext.getContext()))
				{
					setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED);
					Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isLocationServiceEnabled is not enabled, " + "setting registration status as " + "STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED");
					return false;
				}

				if (networkType == ConnectivityManager.TYPE_WIFI)
				{
					if (!FeaturesUtil.isWiFiCallingEnabled(context))
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isWiFiCallingFeatureEnabled is not enabled, " + "setting registration status as " + "STATUS_WIFI_CALLING_NOT_ENABLED");
					}
					else if (!FeaturesUtil.getCurrentWifiApStatus(context))
					{
						if (!PhoneUtils.isDefaultSmsApp())
						{
							setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
							Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not Default APP, " + "setting registration status as " + "STATUS_APP_NOT_DEFAULT ");
						}
						else if (!WifiCallingMenu.isWifiCallingWifiEngMenuEnabled())
						{
							Logger.debug("SmartChat:RegistrationRulesUtil", "WFC not enabled on WiFi RAT, " + "setting registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI);
						}
						else
						{
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
							Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): AP is not enabled, " + "setting registration status as " + "STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
						}
					}
				}
				else
				{
					if (!NetworkUtils.isWifiEnabled())
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): wifi is disabled, so setting " + "Registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
					}
					else
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  wifi is disconnected, " + "so setting " + "Registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
					}
				}
				Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  OK to rove-in");
				return false;
			}
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Wificalling is enabled. Ok to rove-in.");
		}

		return true;
	}

	/**
	 * Triggers the rove-in process.
	 */
	public static void triggerRoveIn()
	{
		startRoveIn();
	}

	/**
	 * Handles the end of a cellular call. If the call ended as part of a handover the hysteresis timer is started,
	 * otherwise rove-in is triggered.
	 */
	public static void onCellularCallEnd(String newState)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate = " + newState);
		ConnectivityState.cellularCallActive = false;

		// Only an idle state during a triggered handover takes the hysteresis path; a null or
		// other state, or no handover, roves in at once.
		if (newState != null && TelephonyManager.EXTRA_STATE_IDLE.equals(newState) && HandoverUtil.isHandoverTriggered())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate.HandOverUtil.isWifiHandover: " + HandoverUtil.handoverStarted);
			SmartChatEngine.getInstance().getPhoneManager().onCellularCallEnd();
			Logger.debug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd: Starting the hysteresis timer");
			hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
			return;
		}

		startRoveIn();
	}

	/**
	 * Updates the manual handover button state from the cellular RSSI and the handout settings.
	 */
	public static void checkManualHOButton(int cellRssiValue)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "checkManualHOButtonNeedsUpdate" + apEnabled);
		int handoutStatus = SmartChatEngine.getInstance().getPreferences().getInt("configAcs_HANDOUT_STATUS", NgnConfig.HANDOUT_STATUS_DEFAULT);
		// Qualifies when the handover type is at least 2, the interface is mobile, the Wi-Fi RSSI
		// reaches the rove-in threshold and the handout status test passes.
		if (HandoverConfig.getSupportedHoType() >= 2 && RegistrationRules.getIntfType() == NetworkType.TYPE_MOBILE && handoutStatus != CallController.pendingCallCount && cellRssiValue >= SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfig.roveInThresholdConfig))
		{
			if (AppLibBridge.appInterface != null)
			{
				// The status is reported only on the first qualifying poll after a non-qualifying
				// one and only with mobile data available; lastHandoutState becomes 1 even without
				// the report, but only while the carrier interface exists.
				if (lastHandoutState == 0 && ConnectivityState.hasMobileDataAvailable())
				{
					AppLibBridge.appInterface.reportHandoverStatus(HandoverUtil.statusCellLost);
				}
				lastHandoutState = 1;
			}
		}
		else
		{
			lastHandoutState = 0;
		}
	}

	/**
	 * Starts handover of established calls to an alternate network type if possible.
	 *
	 * @return true if the handover has been triggered
	 */
	public static boolean startHandover(int HoType)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover enter");

		boolean handoverEnabled = false;

		if (ConnectivityState.hasActiveConnection())
		{
			if (SmartChatEngine.getInstance().getConnectionManager().getConnections() != null)
			{

				// With fewer than two connections the manager is told a network connected, and
				// handover is possible only if that raises the count to two or more.
				if (SmartChatEngine.getInstance().getConnectionManager().getConnections().getConnectionList().size() < 2)
				{
					Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover: calling handleNetworkConnectedEvent");
					SmartChatEngine.getInstance().getConnectionManager().handleNetworkConnected();

					if (SmartChatEngine.getInstance().getConnectionManager().getConnections() != null && (SmartChatEngine.getInstance().getConnectionManager().getConnections().getConnectionList().size() >= 2))
					{
						handoverEnabled = true;
					}
					else
					{
						handoverEnabled = false;
					}
				}
				else
				{
					handoverEnabled = true;
				}
			}
			else
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover getConnections is null. ignored");
			}

			// Once possible, a registered client also needs the SIP service ready (type equal to
			// handoutHoldCount) or registered (any other type); an unregistered client returns the
			// connection result alone.
			if (handoverEnabled && SipService.registered)
			{
				if (HoType == handoutHoldCount)
				{
					handoverEnabled = SmartChatEngine.getInstance().getSipService().isReady();
				}
				else
				{
					handoverEnabled = SmartChatEngine.getInstance().getSipService().isRegistered();
				}
			}
		}
		return handoverEnabled;
	}

	/**
	 * Updates the feature tag flags from the Contact header of a registration response.
	 */
	public static void updateRegResFeatureTags(SipMessage message)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "updateRegResFeatureTags");

		if (message == null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Contact Header is null. Returning from here");
			return;
		}
		else
		{
			// A pending CS flag reopens startCsProcedure for the next rove-out.
			if (CallFlags.csPending)
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "Resetting CS procedure done flag");
				csProcedureDone = false;
			}
		}

		// Every flag is recomputed from this response, so a tag missing here clears its flag even
		// if an earlier response set it. MMTEL matches when the icsi-ref value contains the MMTEL
		// service URN.
		if ((message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref") != null) && message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref").contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel"))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with MMTEL Feature Tag");
			FeatureTags.mmtelRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without MMTEL Feature Tag");
			FeatureTags.mmtelRegistered = false;
		}

		if (message.getSipHeaderParamValue("Contact", "+g.gsma.rcs.ipcall") != null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with IPCALL Feature Tag");
			FeatureTags.ipCallRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without IPCALL Feature Tag");
			FeatureTags.ipCallRegistered = false;
		}

		// Added check for feature-tag Chat
		if ((message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref") != null) && message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref").contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred"))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with Chat Feature Tag");
			FeatureTags.chatRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without Chat Feature Tag");
			FeatureTags.chatRegistered = false;
		}

		// Check for the +g.3gpp.smsip feature tag
		if (message.getSipHeaderParamValue("Contact", "+g.3gpp.smsip") != null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with WIFI SMS Feature Tag");
			FeatureTags.wifiSmsRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without WIFI SMS Feature Tag");
			FeatureTags.wifiSmsRegistered = false;
		}
	}

	public static void updateRSSIPollInterval(int interval)
	{
		Logger.info("SmartChat:RegistrationRulesUtil", "Enter updateRSSIPollInterval");

		TimerHandler.getInstance().updatePollInterval(interval);
	}
    public static boolean deregPending = false;
    /**
     * Last signal level, 0 to 4 from calculateSignalLevel with 5 levels, that the call session
     * accepted; a new level is sent only when it differs, and a refused send keeps the old value
     * so the next poll sends again.
     */
    public static int previousRssiLevel = 4;
    public static int handoutDelayMs = 3000;
    /**
     * Also the sampling period in the packet-loss percentage: 1000 / 20 gives 50 expected packets
     * per sample and 150 over three polls; a value below 20 would make that divisor zero.
     */
    public static int retryIntervalMs = 1000;
    private static boolean waitOnRoveOutForTerminate;
    private static boolean activationStarted;
    public static boolean imsRegistered;

    public static class PendingActions {
        public static boolean register;
        public static boolean deregister;
        public static boolean restart;
        public static boolean terminate;
    }

    public static class RoveOutState {
        public static boolean inProgress;
    }

    /**
     * Not activated leads to an unknown-SIM check and, if it passes, the default-messaging check
     * timer; any other non-READY status is published; READY roves in only under pull-back.
     */
    public static void onDefaultAppChanged() {
        Context context = AppContext.getContext();
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "defaultAppChanged");
        RegistrationStatus regStatus = computeRegistrationStatus();
        if (regStatus == RegistrationStatus.STATUS_NOT_ACTIVATED) {
            if (PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null) == -1) {
                Log2.Logger2.error("SmartChat:RegistrationRulesUtil",
                        "Terminating app in defaultAppChanged as it is an unknown SIM. This is a bad user experience.");
                AppLibBridge.appInterface.terminateApp(context, false);
                return;
            }
            SipService.backgroundTimer = TimerHandler.getInstance().manageDefaultMessagingCheckTimer(true);
            return;
        }
        if (regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regStatus);
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "defaultAppChanged. regstatus is " + regStatus);
            return;
        }
        if (isPullBackServiceEnabled() && regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "This api will be called when user has made SC has default or not");
            triggerRoveIn();
        }
    }

    /**
     * Processes a poll like the call branch of onRssiChanged: it stops polling under coexistence
     * or deactivation, samples jitter and packet loss on every third poll during a call,
     * broadcasts an automatic handout when an average exceeds its threshold and the interface is
     * not mobile, forwards signal-level changes to the session, and handles default SMS app
     * changes. It neither stores RSSI samples nor registers.
     */
    public static void updateAvgRSSIOnCellularData(int rssi) {

        int mPacketLossThresh = config.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",
                NgnConfig.HANDOUT_PACKET_LOSS_THRESHOLD);
        double mJitterThresh = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD",
                NgnConfig.HANDOUT_JITTER_THRESHOLD);
        int mHOStatus = SmartChatEngine.getInstance().getPreferences().getInt2(
                "configAcs_HANDOUT_STATUS",
                NgnConfig.HANDOUT_STATUS);
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateAvgRSSIOnCellularData");

        if (coexActive || appDeactivated) {
            Log2.Logger2.error("SmartChat:RegistrationRulesUtil",
                    "VoLTE Co-Existence detected, we are not registering back");
            TimerHandler.getInstance().manageIPCPolling(false);
            return;
        }

        if (CallController.hasActiveSession()) {
            long sessionId = AvSession.getActiveSessionId();
            // Falls back to the held call's session when no session is active.
            if (sessionId == 0L) {
                // no active, check for hold
                sessionId = CallController.getHoldCallSessionId2();
            }

            final AvSession activeSession = AvSession.findSessionById(sessionId);

            //get packet loss and jitter and update to signalstrength.
            if (activeSession != null && activeSession.isActive()) {
                pollCount++;
                //Execute only once for every 3 rssi polls
                if (pollCount == 3
                        && SipStack2.stack.getState() == NgnSipStack.StackState.STARTED) {
                    activeSession.getCallStats();
                    int jitter = (int) activeSession.getAvgJitter();
                    jitterSamples[sampleIndex] = jitter;
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Average Jitter" + jitter);
                    // Packet loss as a percentage of the packets expected over three polls: with
                    // retryIntervalMs 1000 that is 3 * 50 = 150, so 30 lost packets give 100 * 30
                    // / 150 = 20.
                    int avgPktLossPercent =
                            (100 * activeSession.getAvgPacketLoss()) / (3
                                    * (retryIntervalMs / 20));
                    packetLossSamples[sampleIndex] = avgPktLossPercent;
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "Average packet loss: " + activeSession.getAvgPacketLoss()
                            + " percentage: "
                            + (avgPktLossPercent));
                    sampleIndex++;

                    if (sampleIndex >= handoutNumOfSamples) {
                        sampleIndex = 0;
                    }
                    int avgPkLossPercentage = getAveragePacketLoss();
                    int avgJitterPercentage = getAverageJitter();
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + rssi
                            + " avgPkLossPercentage : " + avgPkLossPercentage
                            + "avgJitterPercentage :" + avgJitterPercentage
                            + "STATISTICS_SAMPLE_COUNT :" + handoutNumOfSamples);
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

            int iRSSILevel = WifiManager.calculateSignalLevel(rssi, 5/*numLevels*/);
            Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                    "updateAvgRSSI: previousRSSILevel" + previousRssiLevel + " currentRSSILevel="
                            + iRSSILevel);
            // The level is sent only with a found session, a changed level and the stack started.
            if (null != activeSession && previousRssiLevel != iRSSILevel) {

                if (SipStack2.stack.getState() == NgnSipStack.StackState.STARTED) {
                    Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
                            "updateAvgRSSI: rssi=" + rssi + " signalStrenghLevel=" + iRSSILevel);
                    if (activeSession.sendRssiChanged(iRSSILevel)) {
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
        if (PhoneUtils.hasDefaultMessagingAppChanged()) {

            if (PhoneUtils.isDefaultSmsApp()) {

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

        triggerRoveIn();
    }

    /**
     * Shifts the cellular rove-in threshold by network class: class 1 raises it by 8 and class 3
     * lowers it by 6, so -100 becomes -92 or -106; other classes leave it unchanged.
     */
    private static int adjustRssiThreshold(int rssi) {
        int networkType = NetworkUtils.classifyNetworkType(
                CellularSignalListener.getNetworkType2());
        if (networkType == 1) {
            rssi += 8;
        } else if (networkType == 3) {
            rssi -= 6;
        }
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "adjustRssiThreshold " + rssi);
        return rssi;
    }

    /**
     * Terminates only when a rove-out was awaited for termination and the app is deactivated; once
     * set, the wait flag is cleared whether or not termination happens.
     */
    public static void terminateAppIfReady(Context context) {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "isOKToTerminateApp : waitOnRoveOutForTerminate : "
                + waitOnRoveOutForTerminate);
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
     * Fills the Wi-Fi calling and deregistered flags for home cellular data. Voice over data
     * enables Wi-Fi calling, withdrawn when the SMS flag is set under pull-back and the app is not
     * default on KitKat or later. The deregistered flag needs both the SMS flag and voice over
     * data, and is withdrawn for a non-default app on KitKat or later. The same object is
     * returned.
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

            if (isPullBackServiceEnabled() && PhoneUtils.isKitKatOrHigher()
                    && !PhoneUtils.isDefaultSmsApp()) {
                if (mIsOverCellularData) {
                    mfeatCapsSupp.wifiCallingEnabled = false;
                }
            }
        } else {
            mfeatCapsSupp.wifiCallingEnabled = false;
        }

        if (mIsOverCellularData) {

            mfeatCapsSupp.deregistered = true;

            if (WifiCallingPrefs.VoiceOverDcPrefs.getVoiceOverDc()) {
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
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

    /**
     * Publishes the blacklisted status, records the BLACKLIST_NETSTAT code and restarts activation
     * with an access error.
     */
    public static void onDeviceBlacklisted() {

        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);

        ServiceActivationUtil.setBlacklistErrorCode(
                ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_NETSTAT);

        ConfigPullManager.restartActivationWithAccessError();
    }

    /**
     * Stores the number and the current roaming state before deregisterMmtell, which reads both.
     */
    public static void onMmiCallStarted(String number) {
        Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter onMMICallProcessingStarted mNumber: " + number);
        mmiNumber = number;
        cellularRoaming = CellularSignalListener.isRoaming();
        deregisterMmtell();
    }

    /**
     * Decides whether registration may start, returning STATUS_READY_TO_REGISTER or the first
     * reason it may not. Gate checks return early in order: blacklist, permissions, write-settings
     * permission, whitelist, phase 2, activation, coexistence, carrier rules, identity and SIM; a
     * chain of network and timer checks then picks the reason. It does not publish the result;
     * callers choose whether to.
     */
    private static RegistrationStatus computeRegistrationStatus() {
        Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter applyRegistrationRules");

        RegistrationStatus status = RegistrationStatus.STATUS_NOT_ACTIVATED;

        int blacklistStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        if (blacklistStatus != AppConfig.appBlacklisted) {
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "applyRegistrationRules() device is blacklisted, reason = " + blacklistStatus);
            status = getBlacklistStatus(blacklistStatus);
            return status;
        }

        if (!PhoneUtils.areAllPermsGranted()) {
            status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
            return status;
        }

        if (SonusDevice.getInstance().needsWriteSettingsPermission()) {
            status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
            return status;
        }

        if (!PhoneUtils.isAppInWhiteList()) {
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
        // -1, returned when airplane mode is on and not ignored, is shown as Wi-Fi not enabled;
        // any other non-zero value maps to STATUS_NOT_REGISTERED.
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
            identity = PhoneUtils.getIMSIFromIMPI(impi);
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
        if (!ServiceActivationUtil.isServiceActivationComplete(context)) {
            status = RegistrationStatus.STATUS_NOT_ACTIVATED;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    " App not activated, setting registration status as STATUS_NOT_ACTIVATED");
        } else if (socTimerRunning) {
            status = RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING;
            Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                    "MessageTimer/MmsDownlaodingTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED");
        } else if (hysteresisTimerRunning && !SipService.registered) {
            // While the hysteresis timer runs and SIP is unregistered, registration waits:
            // CONNECTING if the app is default or pull-back is off, otherwise
            // STATUS_APP_NOT_DEFAULT.
            if (PhoneUtils.isDefaultSmsApp() || !isPullBackServiceEnabled()) {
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
            // IP calling checks the access point only for connectivity state 1; state 0 and every
            // other state are reported as not connected or not enabled.
            if (connectivityState == 0) {
                status = RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE;
                Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                        "WiFi or LTE not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else if (connectivityState == 1) {
                if (!FeaturesUtil.getCurrentWifiApStatus(context)) {
                    if (!ConfigStore.CallSettings.WifiCallingMenu.isWifiCallingWifiEngMenuEnabled()) {
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "WFC not enabled on WiFi RAT, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                        status = RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI;
                    } else if (!NetworkUtils.isWifiEnabled()) {
                        status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                        Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
                                "WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                    } else if (!PhoneUtils.isDefaultSmsApp()) {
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
            // This and the next two Wi-Fi checks are bypassed for connectivity state 5, while the
            // token, Wi-Fi calling, cellular-first and CS call checks still apply.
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
            if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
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

    private static boolean airplaneModeOn = false;

    public static int errorCount = 0;

    private static NetworkType intfType;

    public static boolean statusFlag;

    /**
     * Feature caps for the current network: Wi-Fi, cellular data or cellular data in roaming
     */
    public static FeatureCaps getWifiOrCellularDataCaps(FeatureCaps caps) {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "getWifiOrCelluarDataCaps");

        if (null == caps) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "null == mfeatCapsSupp. So returning from here");
            return caps;
        }

        Context context = AppContext.getContext();
        boolean activeService = hasActiveService();
        boolean smsFlag = isSmsOverCellularEnabled();
        boolean roamingSmsFlag = isSmsOverCellularRoamingEnabled();
        int networkType = ConnectivityState.getNetworkType();

        // Types 2, 3 and 4 take the cellular data branches, split by roaming; type 1 fills the
        // Wi-Fi flags; any other type leaves both flags as they were. Chat and ello calling are
        // set the same way for every type.
        if (networkType != 4 && networkType != 3 && networkType != 2) {
            if (networkType == 1) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Getting Feature caps supported over Wi-Fi");
                if (FeaturesUtil.isWiFiCallingEnabled(context)) {
                    caps.wifiCallingEnabled = true;
                    // Under pull-back, Wi-Fi calling is withheld when the app is not the default
                    // SMS app and the Wi-Fi SMS setting is on.
                    if (isPullBackServiceEnabled() && !PhoneUtils.isDefaultSmsApp() && activeService) {
                        caps.wifiCallingEnabled = false;
                    }
                } else {
                    caps.wifiCallingEnabled = false;
                }

                // The deregistered flag survives only with Wi-Fi calling enabled and, on KitKat or
                // later, only when the app is default and the Wi-Fi SMS setting is on; the inner
                // test reduces to not (default and setting on).
                if (FeaturesUtil.isWiFiSMSEnabled(context)) {
                    caps.deregistered = true;
                    if (FeaturesUtil.isWiFiCallingEnabled(context)) {
                        if (PhoneUtils.isKitKatOrHigher()
                                && (!PhoneUtils.isDefaultSmsApp() || PhoneUtils.isDefaultSmsApp() && !activeService)) {
                            caps.deregistered = false;
                        }
                    } else {
                        caps.deregistered = false;
                    }
                } else {
                    caps.deregistered = false;
                }
            }
        } else if (CellularSignalListener.isRoaming()) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Getting Feature caps supported over Cellular Data in Roaming");
            applyRoamingFeatureCaps(caps, roamingSmsFlag);
        } else {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Getting Feature caps supported over Cellular Data");
            getFeatureCapsOverCellularData(caps, smsFlag);
        }

        if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
            caps.elloCallingEnabled = true;
        } else {
            caps.elloCallingEnabled = false;
        }

        if (FeaturesUtil.isChatFeatureEnabled(context)) {
            caps.chatEnabled = true;
        } else {
            caps.chatEnabled = false;
        }

        return caps;
    }

    /**
     * True when the active network is connected, RCS caps exist and no registration event is
     * pending; a missing active network counts as not connected.
     */
    private static boolean isConnectedWithDataCaps() {
        NetworkInfo activeNetworkInfo = AppContext.getConnectivityManager().getActiveNetworkInfo();
        NetworkInfo.DetailedState state = activeNetworkInfo != null ? activeNetworkInfo.getDetailedState() : null;
        FeatureCaps caps = getCellularRcsFeatureTags();
        return caps != null && state == NetworkInfo.DetailedState.CONNECTED
                && (caps.chatEnabled || caps.elloCallingEnabled) && !FeatureTags.registrationEventPending;
    }

    /**
     * Stores the status, mapping five base statuses to their WIFI_OR_LTE forms when IP calling is
     * enabled (STATUS_REGISTERED becomes STATUS_REGISTERED_WIFI_OR_LTE), then updates the listener
     * and broadcasts INTENT_REGISTRATION_STATE_CHANGED on every call, even when nothing changed.
     * Called directly, it bypasses the duplicate and in-call checks of setCurrentRegStatus.
     */
    public static void updateRegistrationStatus(RegistrationStatus newStatus) {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "IP Calling Status " + FeaturesUtil.isIPCallingEnabled());

        RegistrationStatus prevStatus = currentRegStatus;

        if (FeaturesUtil.isIPCallingEnabled()) {
            switch (newStatus) {

                case STATUS_CONNECTING:
                    currentRegStatus = RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE;
                    break;

                case STATUS_REGISTERED:
                    currentRegStatus = RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE;
                    break;

                case STATUS_NOT_REGISTERED_FORBIDDEN:
                    currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE;
                    break;

                case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                    currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE;
                    break;

                case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                    currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE;
                    break;

                default:
                    currentRegStatus = newStatus;
                    break;

            }
        } else
            currentRegStatus = newStatus;

        Logger.info("SmartChat:RegistrationRulesUtil", "Set registration status " + currentRegStatus);

        // Registered statuses mark the listener registered; this method never marks it
        // unregistered.
        if (currentRegStatus == RegistrationStatus.STATUS_REGISTERED ||
                currentRegStatus == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE)
            registrationCallback.setWfcRegistered(true);

        // A connecting attempt that ends as STATUS_NOT_REGISTERED drops the WFC request; both
        // connecting forms are tested because IP calling stores CONNECTING as
        // CONNECTING_WIFI_OR_LTE.
        if ((prevStatus == RegistrationStatus.STATUS_CONNECTING ||
                prevStatus == RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE) &&
                currentRegStatus == RegistrationStatus.STATUS_NOT_REGISTERED) {
            registrationCallback.setWfcRequested(false);
        }

        if (coexActive) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Clearing the notification as volte registration is detected ");
            SmartChatNotifications
                    .clearMissedCallNotifications(AppContext.getContext());
            SmartChatNotifications.clearWiFiCallingNotification2();
        }

        LocalBroadcastManager.getInstance(SmartChatApplication.getContext())
                .sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
    }

    /**
     * RSSI Handler
     *
     * @param iRSSI
     */
    @SuppressWarnings("deprecation")
    public static void onRssiChanged(final int iRSSI) {

        // Thresholds are read on every poll, so configuration changes apply to the next sample.
        int packetLossThreshold = config.getInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",
                NgnConfig.DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD);
        double jitterThreshold = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD",
                NgnConfig.DEFAULT_HANDOUT_JITTER_THRESHOLD);
        int handoutStatus = SmartChatEngine.getInstance().getPreferences()
                .getInt("configAcs_HANDOUT_STATUS",
                        NgnConfig.DEFAULT_HANDOUT_STATUS);

        int avRSSI;

        // Without a whitelist entry on Marshmallow or later the activation screen starts and the
        // sample is dropped before it is stored.
        if(PhoneUtils.isMarshmallowOrHigher() && !PhoneUtils.isAppInWhiteList()) {
            Logger.error("SmartChat:RegistrationRulesUtil", "App is not in whitelist.");
            AppLibBridge.appInterface.startServiceActivationStartActivity(AppContext.getContext(), false);
            return;
        }

        // Ignore all RSSI updates if Coexistence is active
        if ((coexActive) || appDeactivated) {
            Logger.error("SmartChat:RegistrationRulesUtil",
                    "VoLTE Co-Existence detected, we are not registering back");
            TimerHandler.getInstance().manageIPCPolling(false);
            return;
        }

        WifiManager wifiManager = (WifiManager) AppContext.getApplication()
                .getSystemService(Context.WIFI_SERVICE);

        Logger.debug("SmartChat:RegistrationRulesUtil", "iRSSI : " + iRSSI
                + " rssiIndex : " + rssiSampleIndex);

        int workingRssiVal = 0;

        // The reading is floored at lastRssi before storing: with lastRssi -199, a reading of -205
        // is stored as -199.
        if (iRSSI < lastRssi)
            workingRssiVal = lastRssi;
        else
            workingRssiVal = iRSSI;

        // Update RSSI history
        rssiSamples[rssiSampleIndex] = workingRssiVal;
        rssiSampleIndex++;
        if (rssiSampleIndex >= 5)
            rssiSampleIndex = 0;

        avRSSI = getAverageRssi();

        // Voice-over-data-only mode and PS handover stop here after the sample is stored, so the
        // average stays current for later polls.
        if (FeaturesUtil.isVoDCOnlyMode()) {
            Logger.debug("SmartChat:RegistrationRulesUtil", "Ignoring rssi updates for VODC only mode");
            return;
        }

        if (SipStack2.psToPsHandoverOngoing) {
            Logger.debug("SmartChat:RegistrationRulesUtil", "Ignoring rssi updates when ps handout is ongoing");
            return;
        }

        if (CallController.hasActiveSession()) {
            // hang up calls if RSSI below threshold
            boolean hangupOnRoveout = SmartChatApplication.getContext()
                    .getResources()
                    .getBoolean(R.bool.config_callDropAtROThresholdEnabled);
            // With config_callDropAtROThresholdEnabled set, calls are hung up on a worker thread
            // once the average drops below the rove-out threshold; the statistics below still run
            // for this poll.
            if (hangupOnRoveout && (avRSSI < getRoveOutThreshold())) {
                Logger.error("SmartChat:RegistrationRulesUtil",
                        "Hanging up calls as rssi reached " + avRSSI);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        AvSession.hangupCalls();
                    }
                }).start();
            }

            Logger.debug("SmartChat:RegistrationRulesUtil",
                    "AV Session is ACTIVE");
            long sessionId = AvSession.getActiveSessionId();
            if (sessionId == 0) {
                sessionId = CallController.getHoldCallSessionId2();
            }

            AvSession CallSession = AvSession
                    .findSessionById(sessionId);

            if (CallSession != null && CallSession.isActive()) {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "AV Session is ACTIVE sessionID =" + sessionId
                                + "INVITE State" + CallSession.getState());
                pollCount++;

                // Statistics are taken on every third poll during an active call, and only while
                // the SIP stack is started.
                if (pollCount == 3
                        && SipStack2.stack.getState() == StackState.STARTED) {
                    CallSession.getCallStats();

                    int aveJitter = (int) CallSession.getAvgJitter();
                    jitterSamples[sampleIndex] = aveJitter;
                    Logger.debug("SmartChat:RegistrationRulesUtil", "Average Jitter" + aveJitter);

                    int packetLossPercentage = CallSession.getAvgPacketLoss() * 100;

                    // packets expected per sample at one packet every 20 ms
                    int mediaMinimumPacketRatePerSample = retryIntervalMs / 20;
                    int expectedLostPacketsFor20Samples = mediaMinimumPacketRatePerSample * 3;
                    // With retryIntervalMs 1000 the divisor is 50 * 3 = 150, so 15 lost packets
                    // give 1500 / 150 = 10 percent.
                    packetLossPercentage = packetLossPercentage / expectedLostPacketsFor20Samples;

                    packetLossSamples[sampleIndex] = packetLossPercentage;
                    Logger.debug("SmartChat:RegistrationRulesUtil", "Average packet loss: "
                            + CallSession.getAvgPacketLoss() + " percentage: "
                            + packetLossPercentage);
                    sampleIndex++;
                    if (sampleIndex >= handoutNumOfSamples)
                        sampleIndex = 0;

                    int avgPacketLossPercentage = getAveragePacketLoss();
                    int avgJitterPercentage = getAverageJitter();

                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "HOSTATS:" + "iRSSI : " + workingRssiVal + " avgPkLossPercentage : "
                                    + avgPacketLossPercentage + "avgJitterPercentage :"
                                    + avgJitterPercentage + "STATISTICS_SAMPLE_COUNT :"
                                    + handoutNumOfSamples);

                    // Either average above its threshold asks for a handout, broadcast only when
                    // handout is enabled and the interface is not mobile; packet loss is recorded
                    // as the reason ahead of jitter.
                    if ((avgPacketLossPercentage > packetLossThreshold)
                            || (avgJitterPercentage > jitterThreshold)) {
                        Logger.debug("SmartChat:RegistrationRulesUtil",
                                "Trigger Handover" + " hoStatus: " + handoutStatus);
                        if ((handoutStatus == CallController.handoutStatusEnabled)
                                && (getIntfType() != NetworkType.TYPE_MOBILE)) {
                            Intent intent = new Intent(
                                    "com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                            AppContext.getContext().sendBroadcast(intent);
                            if (avgPacketLossPercentage > packetLossThreshold) {
                                HandoverUtil.setHandoutReason(HandoverUtil.packetLossLabel);
                            } else if (avgJitterPercentage > jitterThreshold) {
                                HandoverUtil.setHandoutReason(HandoverUtil.aveJitterLabel);
                            }
                        }
                    }
                    pollCount = 0;
                }
            }

            // The floored reading, not the average, is mapped to one of 5 levels, 0 to 4.
            int currentRovelevel = WifiManager.calculateSignalLevel(workingRssiVal, 5);
            Logger.debug("SmartChat:RegistrationRulesUtil",
                    "updateAvgRSSI: previousRSSILevel" + previousRssiLevel
                            + " currentRSSILevel=" + currentRovelevel);

            if ((CallSession != null)
                    && (previousRssiLevel != currentRovelevel)
                    && SipStack2.stack.getState() == StackState.STARTED) {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "updateAvgRSSI: rssi=" + workingRssiVal
                                + " signalStrenghLevel=" + currentRovelevel);
                if (CallSession.sendRssiChanged(currentRovelevel)) {
                    previousRssiLevel = currentRovelevel;
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "RSSI value is update to stack "
                                    + previousRssiLevel);
                } else {
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "RSSI value is not updated to stack,");
                }
            }
        }

        // At debug log level the notification shows the average Wi-Fi RSSI and the cellular RSSI,
        // marked (R) when roaming and (H) otherwise, only while Wi-Fi is connected; at other
        // levels it is cancelled.
        if ((notificationBuilder != null)
                && (notificationManager != null)) {
            if (Logger.getLevel() == Logger.DEBUG) {
                ConnectivityManager m_ConnectivityMngr = (ConnectivityManager) AppContext
                        .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo aNetInfo = m_ConnectivityMngr.getActiveNetworkInfo();
                if (aNetInfo != null
                        && aNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.DetailedState stateWifi = aNetInfo.getDetailedState();

                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "updateRssi : detailedState : " + stateWifi);

                    if (stateWifi == NetworkInfo.DetailedState.CONNECTED) {

                        if (CellularSignalListener.isRoaming()) {
                            notificationBuilder
                                    .setContentTitle("RSSI VAL W: "
                                            + Integer.toString(avRSSI)
                                            + " C: "
                                            + CellularSignalListener
                                            .getCellularRssi()
                                            + " (R)");
                        } else {
                            notificationBuilder
                                    .setContentTitle("RSSI VAL W: "
                                            + Integer.toString(avRSSI)
                                            + " C: "
                                            + CellularSignalListener
                                            .getCellularRssi()
                                            + " (H)");

                        }

                        // From API 26 a notification needs a channel, so the channel is created
                        // and its id set to the package name before posting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            SmartChatNotifications.createNotificationChannel2();
                            notificationBuilder
                                    .setCategory(Notification.CATEGORY_SERVICE);
                            notificationBuilder.setChannelId(SmartChatApplication.
                                    getContext().getPackageName());
                        }
                        notificationManager.notify(1111,
                                notificationBuilder.build());
                    }
                }

            } else {
                cancelNotification();
            }
        }

        // The cellular strength is refreshed on every sample that reaches this point, so
        // isCellularPreferred sees a current value.
        registrationCallback.updateCellSignalStrong();

        if (CallController.hasActiveSession()) {
            // During a call, an average below the automatic handout threshold with roaming allowed
            // broadcasts the handout once per dip, guarded by the apEnabled latch.
            if (avRSSI < HandoverUtil
                    .getAutoHandoutThreshold() && HandoverUtil.roamingAllowed()) {
                if (!apEnabled) {
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "Handout status set as automatic" + " hostatus: "
                                    + handoutStatus);
                    apEnabled = true;
                    if ((handoutStatus == CallController.handoutStatusEnabled)
                            && (getIntfType() != NetworkType.TYPE_MOBILE)) {
                        Logger.debug("SmartChat:RegistrationRulesUtil",
                                "Handout status set as automatic");
                        Intent intent = new Intent(
                                "com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                        AppContext.getContext().sendBroadcast(intent);
                        HandoverUtil.setHandoutReason(HandoverUtil.wifiRssiLabel);
                        return;
                    }
                }
            } else {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Wifi is above threshold level " + apEnabled);
                // Recovery: the manual handover state is refreshed, and if a dip was latched the
                // active session's hold and deferred-answer flags are cleared before the latch
                // resets.
                checkManualHOButton(avRSSI);
                long sessionId = AvSession.getActiveSessionId();
                AvSession CallSession = AvSession
                        .findSessionById(sessionId);
                if (apEnabled) {
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "SessionID for session: "
                                    + (sessionId == 0 ? CallController.getHoldCallSessionId2() : sessionId));
                    if (CallSession != null) {
                        CallSession.holdInProgress = false;
                        CallSession.deferredAnswer = false;
                    }

                    apEnabled = false;
                }
            }
        } else {
            apEnabled = false;

            Logger.info("SmartChat:RegistrationRulesUtil",
                    "update RSSI checking default app status");
            // Without a call, each poll also checks the default SMS app and native client
            // detection.
            handlePeriodicCheck();

            // If the rssi value goes above the preferable threshold then check
            // for feature tag information & register
            if ((avRSSI >= SmartChatEngine.getInstance().getPreferences()
                    .getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
                            NgnConfig.roveInThresholdConfig))
                    && isRoveInGateOpen()){

                // Strong Wi-Fi (average at or above the rove-in threshold, gate open) registers
                // after the delayRegCounter countdown unless cellular is preferred, and a detected
                // native IMS registration blacklists the device instead; a client registered over
                // cellular moves to WLAN at once. The airplaneModeOn latch is reset so the next
                // weak dip acts again.
                registrationCallback.setWifiSignalStrong(true);
                airplaneModeOn = false;

                if (!SipService.registered) {
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Delaying Registration " + delayRegCounter);

                    if (delayRegCounter > 0) {
                        delayRegCounter--;
                    }

                    if (!isCellularPreferred() && delayRegCounter <= 0) {
                        delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);

                        Logger.info("SmartChat:RegistrationRulesUtil",
                                "Attempting delayed registration");

                        if(NativeClientUtils.isImsRegistered()) {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "Native Client registered: blacklisting and deactivating");
                            onDeviceBlacklisted();
                        } else {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "No Native Client detected");
                            setIntfType(NetworkType.TYPE_WLAN);
                            ConnectivityState.clearCellularState();
                            handleAvgRssiRoveIn();
                        }

                    }

                } else if (SipService.cellularRegistered) {
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Already Registered on Cellular");
                    setIntfType(NetworkType.TYPE_WLAN);
                    handleAvgRssiRoveIn();

                } else if (SipService.dialogActive) {
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Registered on wifi");
                }

            } else if ((wifiManager != null) && (wifiManager.isWifiEnabled())
                    && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                // Check whether rssi value is below the threshold
                if ((avRSSI < getRoveOutThreshold()) && isRoveInGateOpen()) {
                    // Below the rove-out threshold, the first weak poll of a dip, unless
                    // registered over cellular, switches to cellular data if available or roves
                    // out; the airplaneModeOn latch stops repeats until the signal is strong
                    // again. Between the two thresholds nothing changes.
                    registrationCallback.setWifiSignalStrong(false);

                    if (!airplaneModeOn && !SipService.cellularRegistered) {
                        airplaneModeOn = true;

                        if (ConnectivityState.isCellularDataAvailable()) {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "startCellularData called");
                            startCellularData();
                        } else {
                            handleRoveOut();
                        }
                    }
                    // The weak-RSSI status shows only when Wi-Fi calling and the access point are
                    // enabled and no cellular registration exists.
                    if ((!SipService.cellularRegistered)
                            && FeaturesUtil.isWiFiCallingEnabled(AppContext
                            .getContext())
                            && FeaturesUtil.getCurrentWifiApStatus(AppContext
                            .getContext())) {
                        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
                        Logger.info("SmartChat:RegistrationRulesUtil",
                                "Week RSSI signal, setting registration status as STATUS_NOT_REGISTERED_WEAK_RSSI");
                        return;
                    }
                }
            } else {
                // With Wi-Fi off or no WifiManager, a registered client roves out and a non-READY
                // computed status is published.
                if (SipService.registered) {
                    handleRoveOut();
                }

                RegistrationStatus tempRegStatus = computeRegistrationStatus();
                if (tempRegStatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                    setCurrentRegStatus(tempRegStatus);
                }
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");

            }
        }
    }

    /**
     * Cancel notification
     */
    public static void cancelNotification() {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "cancelNotification");
        // Nothing is cancelled while IP calling is enabled.
        if(!FeaturesUtil.isIPCallingEnabled()) {
            notificationManager = (NotificationManager) (AppContext
                    .getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE));

            if (notificationManager != null) {
                notificationManager.cancel(1111);
            }
        }
    }

    /**
     * Roaming FeatureCap Checking of WifiCalling & SMS featuretags
     *
     * @param caps
     * @param smsFlag
     */
    private static FeatureCaps applyRoamingFeatureCaps(
            FeatureCaps caps, boolean smsFlag) {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "getFeatureCapsOverCelluarDataRoaming");

        if (null == caps) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "null == mfeatCapsSupp. So returning from here");
            return caps;
        }

        // Roaming variant of getFeatureCapsOverCellularData, driven by the roaming voice-over-data
        // preference; smsFlag comes from isSmsOverCellularRoamingEnabled.
        if (VoiceOverDcPrefs.getVoiceOverDcRoaming()) {
            caps.wifiCallingEnabled = true;

            if (isPullBackServiceEnabled()
                    && PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                if (smsFlag) {
                    caps.wifiCallingEnabled = false;
                }
            }
        } else {
            caps.wifiCallingEnabled = false;
        }

        if (smsFlag) {
            caps.deregistered = true;

            if (VoiceOverDcPrefs.getVoiceOverDcRoaming()) {
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp())
                    caps.deregistered = false;
            } else {
                caps.deregistered = false;
            }
        } else
            caps.deregistered = false;

        return caps;
    }

	// When set, a newly established mobile data connection is ignored
	public static boolean wlanActive;
	private static boolean registrationPending;
	private static boolean mmiCommandPending;

	/**
	 * Called once a mobile data connection has been established.
	 */
	public static void onMobileDataConnectionEstablished(Context context) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onMobileDataConnectionEstablished.");
		if (wlanActive) {
			return;
		}
		setIntfType(NetworkType.TYPE_MOBILE);
		triggerRoveIn();
	}

	/**
	 * Shows a toast for the given registration feature (only at the matching log level).
	 */
	public static void showRegFeatToast(final int regFeat, final Context context) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "showToastForRegFeat regFeat Enter");
		// Toasts are posted to the main looper only at debug log level; a missing carrier
		// interface is detected when the runnable runs, not when it is posted.
		if (Log2.Logger2.getLogLevel() != Log2.Logger2.LOG_LEVEL_DEBUG) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppLibBridge.AppLibInterface appInstance = AppLibBridge.appInterface;
				if (appInstance != null) {
					appInstance.showToast(regFeat, context);
				} else {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
							"AppLibBridge.appInterface == null, cannot display toast");
				}
			}
		});
	}

	/**
	 * Sets the current registration status, unless a call is active.
	 */
	public static void setCurrentRegStatus(RegistrationStatus status) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "setCurrentRegStatus enter: " + status);
		// An unchanged status is ignored, except STATUS_NOT_REGISTERED_AP_NOT_ENABLED, which is
		// always passed on so listeners get the broadcast again.
		if (currentRegStatus == status && status != RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED) {
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
					"current and previous RegStatus are same, and it is not STATUS_NOT_REGISTERED_AP_NOT_ENABLED state, so no need to set currentRegistrationStatus again");
			return;
		}
		// The status changes only when the phone is idle and no SIP session exists; during a call
		// the value is dropped, not queued, and must be set again after the call.
		if (!(CallController.getPhoneState2() != TelephonyManager.CALL_STATE_IDLE) && !SipStack2.hasActiveSession()) {
			updateRegistrationStatus(status);
			return;
		}
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
				"Don't change the status as call is active will take care on wifi call end.");
	}

	/**
	 * Inverts every bit of a binary string and adds one to the result.
	 */
	public static String convertToComplement(String binary) {
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "convertToComplement");
		StringBuilder inverted = new StringBuilder();
		int oneIndex = 0;
		// XORing a '0' or '1' with the char '1' yields the int 1 or 0, appended as a digit; the
		// mask holds 34 ones, the length doubleToBinary gives for integer parts below 512, and a
		// longer input throws StringIndexOutOfBoundsException.
		for (int i = 0; i < binary.length(); i++) {
			inverted.append(binary.charAt(i) ^ "1111111111111111111111111111111111".charAt(i));
		}
		String invertedBits = inverted.toString();
		System.out.println("result    :" + invertedBits);
		int bitIndex = invertedBits.length() - 1;
		StringBuilder sum = new StringBuilder();
		int carry = 0;
		// Adds the single '1' from the right with carry: 0101 inverts to 1010 and becomes 1011,
		// while 0000 inverts to 1111 and becomes 10000, one digit longer, because the final carry
		// is appended.
		while (bitIndex >= 0 || oneIndex >= 0) {
			if (bitIndex >= 0) {
				carry += invertedBits.charAt(bitIndex) - '0';
				bitIndex--;
			}
			if (oneIndex >= 0) {
				carry += "1".charAt(oneIndex) - '0';
				oneIndex--;
			}
			sum.append((carry & 1) == 0 ? '0' : '1');
			carry >>= 1;
		}
		if (carry > 0) {
			sum.append('1');
		}
		sum.reverse();
		return String.valueOf(sum);
	}

	/**
	 * Converts the integer and fractional parts of a value to binary digits.
	 */
	public static String doubleToBinary(double value) {
		// The cast truncates toward zero and both parts use absolute values, so 2.25 and -2.25
		// both give 000000010 followed by 01 and 23 zeros; the sign is not encoded.
		long integerPart = (long) value;
		double integerValue = integerPart;
		return longToBinary(Math.abs(integerPart)) + fractionToBinary(Double.valueOf(Math.abs(value - integerValue)));
	}

	/**
	 * Converts a value to its binary digits, zero padded to nine places.
	 */
	public static String longToBinary(long value) {
		// Builds the binary digits as a decimal number, 6 becoming 110; a long holds 19 such
		// digits, so only values below 2^19 (524288) convert exactly. Zero or negative input gives
		// nine zeros, and results longer than nine digits are not cut.
		long place = 1L;
		long binary = 0L;
		while (value > 0L) {
			long bit = value % 2L;
			value /= 2L;
			binary += bit * place;
			place *= 10L;
		}
		// The inner format produces the pattern %09d.
		return String.format(String.format("%%0%dd", Integer.valueOf(9)), Long.valueOf(binary));
	}

	/**
	 * Converts a fraction to binary, scaled by 2^25.
	 */
	public static String fractionToBinary(Double fraction) {
		// toBigInteger drops bits below 2^-25; 0.5 gives 2^24, already 25 digits, so it needs no
		// padding.
		BigInteger scaled = new BigDecimal(fraction.doubleValue()).multiply(new BigDecimal(2).pow(25)).toBigInteger();
		// Padded to 25 digits, so 0.25 gives "01" followed by 23 zeros. A null fraction throws
		// NullPointerException at doubleValue.
		return padWithZeros(new StringBuilder(scaled.toString(2)).toString(), 25);
	}

	/**
	 * Converts a value to its binary digits.
	 */
	public static String intToBinary(int value) {
		// Same digit trick in an int, which holds 10 such digits, so only values below 1024
		// convert exactly; 5 gives 101, and zero or negative input gives 0.
		int binary = 0;
		int place = 1;
		while (value > 0) {
			int bit = value % 2;
			value /= 2;
			binary += bit * place;
			place *= 10;
		}
		return Integer.toString(binary);
	}

	/**
	 * Left pads a string with zeros up to the given length.
	 */
	public static String padWithZeros(String value, int length) {
		if (value.length() >= length) {
			return value;
		}
		// Formats 0 with a width equal to the missing length: padding 101 to 5 uses %02d%s and
		// gives 00101. A null value throws NullPointerException.
		return String.format("%0" + (length - value.length()) + "d%s", Integer.valueOf(0), value);
	}

	/**
	 * The handout exchanges rove-out SMS with the network when a rove-out SMS address is configured.
	 */
	public static boolean isSmsHandoverEnabled() {
		return !TextUtils.isEmpty(config.getString(NgnConfig.ROVEOUT_SMS_ADDRESS_KEY, null));
	}

	/**
	 * Roves in only when the rules report READY; otherwise the blocking status is published.
	 */
	public static void tryToRegisterIfReady(boolean force) {
		RegistrationStatus status = computeRegistrationStatus();
		if (status == RegistrationStatus.STATUS_READY_TO_REGISTER) {
			triggerRoveIn();
		} else {
			setCurrentRegStatus(status);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + status);
		}
	}

	/**
	 * Stores the MMI number and pending flag; if MMTEL or IP call is registered, the MMI rove-out
	 * timer starts from configAcs_MMICOMMAND_ROVEOUT_TIME seconds. handleRoveOut then runs in
	 * every case.
	 */
	public static void onMMICommandProcessingStarted(String number, boolean commandPending) {
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
				"Enter onMMICommandProcessingStarted mNumber: " + number);
		mmiNumber = number;
		mmiCommandPending = commandPending;
		if (isWifiCallingOrElloRegistered()) {
			long roveOutTime = SmartChatEngine.getInstance().getPreferences()
					.getInt2("configAcs_MMICOMMAND_ROVEOUT_TIME", NgnConfig.DEFAULT_MMICOMMAND_ROVEOUT_TIME) * 1000;
			TimerHandler.getInstance().manageMmiRoveoutTimer(true, roveOutTime);
		}
		handleRoveOut();
	}

	/**
	 * Checks whether the native client offers Wi-Fi calling or VoLTE on the current RAT.
	 */
	private static class NativeClientCheckThread extends Thread {
		@Override
		public void run() {
			// Availability comes from NativeClientUtils when IMS is registered or a native client
			// is detected; with neither, both are false, and a detected client offering neither
			// service is reported to analytics.
			boolean imsRegistered = NativeClientUtils.isImsRegistered();
			if (AppLogger.LOG_ENABLED) {
				AppLogger.debug("SmartChat:RegistrationRulesUtil", "isImsRegistered: " + imsRegistered);
			}
			boolean wifiCallingAvailable;
			boolean volteAvailable;
			if (imsRegistered) {
				wifiCallingAvailable = NativeClientUtils.isWifiCallingAvailable();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil",
							"isNativeWifiCallingAvailable: " + wifiCallingAvailable);
				}
				volteAvailable = NativeClientUtils.isVolteAvailable();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "isVolteAvailable: " + volteAvailable);
				}
			} else {
				boolean nativeClientDetected = NativeClientUtils.isNativeClientRegistered();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "Native client detected: " + nativeClientDetected);
				}
				if (nativeClientDetected) {
					wifiCallingAvailable = NativeClientUtils.isWifiCallingAvailable();
					if (AppLogger.LOG_ENABLED) {
						AppLogger.debug("SmartChat:RegistrationRulesUtil",
								"isNativeWifiCallingAvailable: " + wifiCallingAvailable);
					}
					volteAvailable = NativeClientUtils.isVolteAvailable();
					if (AppLogger.LOG_ENABLED) {
						AppLogger.debug("SmartChat:RegistrationRulesUtil", "isVolteAvailable: " + volteAvailable);
					}
					if (!wifiCallingAvailable && !volteAvailable) {
						AnalyticsUtil.reportNativeClientUnavailable();
					}
				} else {
					wifiCallingAvailable = false;
					volteAvailable = false;
				}
			}
			boolean voWifiRat;
			if (wifiCallingAvailable) {
				voWifiRat = ConfigStore.Radio.Rat.isAvailable() && ConfigStore.Radio.Rat.isWifi();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "voWifiRAT: " + voWifiRat);
				}
			} else {
				voWifiRat = false;
			}
			boolean voLteRat;
			if (volteAvailable) {
				voLteRat = ConfigStore.Radio.Rat.isAvailable() && (ConfigStore.Radio.Rat.isLte()
						|| ConfigStore.Radio.Rat.isLteCa() || ConfigStore.Radio.Rat.isNr());
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "voLteRAT: " + voLteRat);
				}
			} else {
				voLteRat = false;
			}
			// The device is blacklisted when the native client offers both services, only Wi-Fi
			// calling while the RAT is Wi-Fi, or only VoLTE while the RAT is LTE, LTE-CA or NR.
			if ((wifiCallingAvailable && volteAvailable)
					|| (wifiCallingAvailable && !volteAvailable && voWifiRat)
					|| (!wifiCallingAvailable && volteAvailable && voLteRat)) {
				RegistrationRules.onDeviceBlacklisted();
			}
		}
	}

	/**
	 * Tracks the fields that decide WFC availability and broadcasts
	 * an update whenever the availability may have changed.
	 */
	public static class RegistrationListener {
		/**
		 * True when airplane mode is on and not ignored; a change only broadcasts and does not
		 * enter isWfcNetworkPathAvailable.
		 */
		private boolean airportModeDisabled;
		private boolean wifiEnabled;
		private boolean wifiConnected;
		/**
		 * Mirrors the WFC registration: set through setWfcRegistered and cleared whenever the
		 * network path availability flips.
		 */
		private boolean IpConnected;
		private boolean wifiNetworkAvailable;
		private boolean wfcEnabled;
		private boolean wifiSignalStrong;
		private boolean cellSignalStrong;
		private boolean wfcRequested;

		/**
		 * Constructor.
		 */
		public RegistrationListener() {
			// An unreadable airplane setting counts as off. The signal and request flags start
			// false, so the WFC path reads unavailable until setWifiSignalStrong(true) is called.
			try {
				airportModeDisabled = ( ! ConfigStore.Network2.isAirplaneModeIgnored() ) && ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
			} catch(Settings.SettingNotFoundException e) {
				airportModeDisabled = false;
			}

			wifiEnabled            = NetworkUtils.isWifiEnabled();
			wifiConnected         = NetworkUtils.isNetworkConnected();
			IpConnected          = SipService.registered;
			wifiNetworkAvailable = FeaturesUtil.getCurrentWifiApStatus(AppContext.getContext());
			wfcEnabled 	          = FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext());
			wifiSignalStrong       = false;  // Assume weak initial
			cellSignalStrong       = false;
			wfcRequested           = false;
		}

		/**
		 * Handle case where the WFC network path availability changes.
		 *
		 * @param beforeInstanceAvailable  path availability before the change
		 */
		private void handleWfcChange(boolean beforeInstanceAvailable) {
			// Callers pass the availability read before they changed their field; only a flip
			// clears the registration and request flags, refills delayRegCounter on loss, and
			// broadcasts.
			boolean newStateAvailable = isWfcNetworkPathAvailable();

			if (newStateAvailable != beforeInstanceAvailable) {
				IpConnected = false;
				wfcRequested = false;
				if(!newStateAvailable){ // network path lost
					RegistrationRules.delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
				}
				sendWfcUpdateTrigger();
			}
		}

		private void sendWfcUpdateTrigger() {
			Intent i = new Intent("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE");
			LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).sendBroadcast((i));
		}

		/**
		 * Indicates if network interfaces are in a state where a
		 * WFC registration status could exist.
		 *
		 * @return true if a WFC status is applicable
		 */
		private boolean isWfcNetworkPathAvailable() {
			// All five flags must be true; airplane mode and cellular strength are not part of the
			// path.
			boolean result = (wfcEnabled && wifiEnabled && wifiConnected
					&& wifiNetworkAvailable && wifiSignalStrong);

			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "doesWfcStatusNetworkPathExist: "   + result
					+ ", isWfcEnabled (" + wfcEnabled
					+ "), isWifiEnabled ("  + wifiEnabled
					+ "), isWifiConnected (" + wifiConnected
					+ "), isWifiNetworkAvailable (" + wifiNetworkAvailable
					+ "), isWifiSignalStrong (" + wifiSignalStrong
					+ ")");

			return (result);
		}

		/**
		 * Determine the WFC availability state based on current WFC status fields.
		 *
		 * The WFC availability state reflects an aggregation of the WFC status
		 * field values, along with the current registration.
		 *
		 * @return WFC availability state
		 */
		public WfcAvailabilityState determineWfcAvailabilityState() {
			WfcAvailabilityState retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNKNOWN;

			// Unavailable without the path; with the path but no registration, AVAILABLE needs no
			// pending request and a strong cell signal, otherwise WAITING; a registration gives
			// ACTIVE.
			if (isWfcNetworkPathAvailable() == false) {
				retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNAVAILABLE;
			} else if (IpConnected == false) {
				if (wfcRequested == false && cellSignalStrong) {
					retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_AVAILABLE;
				} else {
					retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_WAITING;
				}
			} else {
				retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_ACTIVE;
			}

			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "determineWfcAvailabilityState: " + retState);

			return retState;
		}

		/**
		 * Get the cell signal strength variable.
		 */
		public boolean isCellSignalStrong() {
			return cellSignalStrong;
		}

		/**
		 * Set the WFC requested flag (for the app).
		 *
		 * @param state  new state
		 */
		public void setWfcRequested(boolean state) {
			if (state != wfcRequested) {
				wfcRequested = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWfcRequested: " + state);
				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update the airplane mode status.
		 */
		public void updateAirportModeStatus() {
			boolean state = false;

			try {
				// state starts false, so an unreadable setting is compared as false.
				state = ! ConfigStore.Network2.isAirplaneModeIgnored() && ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
			} catch (Settings.SettingNotFoundException e) {
				// Leave state unchanged if unable to read state
			}

			if (state != airportModeDisabled) {
				airportModeDisabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusAirportMode: " + state);
				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update WiFi connected flag.
		 */
		public void updateWifiConnected() {
			boolean state = NetworkUtils.isNetworkConnected();
			// The availability is read before the field changes, so handleWfcChange can compare
			// before and after; the enable, network-available, WFC and signal setters follow the
			// same order.
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiConnected) {
				wifiConnected = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiConnected: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Update WiFi enabled status.
		 */
		public void updateWifiEnabled() {
			boolean state = NetworkUtils.isWifiEnabled();
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiEnabled) {
				wifiEnabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiEnabled: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Update WiFi network available status.
		 */
		public void updateWifiNetworkAvailable() {
			boolean state = FeaturesUtil.getCurrentWifiApStatus(AppContext.getContext());
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiNetworkAvailable) {
				wifiNetworkAvailable = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiNetworkAvailable: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Set the WFC enabled flag (one of the network availability flags).
		 */
		public void setWfcEnabled(boolean state) {
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wfcEnabled) {
				wfcEnabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWfcEnabled: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Get the WFC requested flag.
		 */
		public boolean isWfcRequested() {
			return wfcRequested;
		}

		/**
		 * Update the cellular signal strength state.
		 */
		public void updateCellSignalStrong() {
			// An RSSI of -200, logged as unknown, counts as strong. Example: a configured -100
			// adjusted by +8 gives -92, so -95 is weak and -90 strong. A change broadcasts without
			// touching the network path.
			int cellularRssi = CellularSignalListener.getCellularRssi();
			int threshold    = RegistrationRules.adjustRssiThreshold(SmartChatEngine.getInstance().getPreferences()
					.getInt2("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfig.roveInThresholdCellularEngmenu));

			boolean isCellSignalStrong = (cellularRssi == -200 || cellularRssi >= threshold);

			if (isCellSignalStrong != cellSignalStrong) {
				cellSignalStrong = isCellSignalStrong;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: " + isCellSignalStrong);

				if (cellularRssi == -200) {
					Log2.Logger2.warning("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: Unknown RSSI");
				} else if(cellularRssi < threshold) {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: rssi " + cellularRssi + " below threshold: " + threshold);
				} else {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: rssi " + cellularRssi + " above threshold: " + threshold);
				}

				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update the WLAN signal strength state.
		 */
		public void setWifiSignalStrong(boolean state) {
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiSignalStrong) {
				wifiSignalStrong = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWifiSignalStrong: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Set the WFC registration status.
		 */
		public void setWfcRegistered(boolean state) {
			// Deregistration also clears the request flag and refills delayRegCounter, so a new
			// registration waits through the full countdown again.
			if (state != IpConnected) {
				// On deregistration, reset the WFC requested flag
				if(state == false) {
					wfcRequested = false;
					RegistrationRules.delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
				}

				IpConnected = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusRegistered: " + state);

				sendWfcUpdateTrigger();
			}
		}
	}

	/**
	 * Values published through updateRegistrationStatus; the WIFI_OR_LTE forms replace five base
	 * values when IP calling is enabled, and several callers skip publishing
	 * STATUS_READY_TO_REGISTER, treating it as a decision result.
	 */
	public enum RegistrationStatus {
		STATUS_WIFI_CALLING_NOT_ENABLED,
		STATUS_APP_NOT_DEFAULT,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE,
		STATUS_NOT_REGISTERED,
		STATUS_REGISTERED,
		STATUS_NOT_REGISTERED_FORBIDDEN,
		STATUS_NOT_REGISTERED_MSG_PROCESSING,
		STATUS_CONNECTING,
		STATUS_NOT_REGISTERED_WEAK_RSSI,
		STATUS_NOT_REGISTERED_AP_NOT_ENABLED,
		STATUS_DEREGISTERED_WIFI_NOT_CONNECTED,
		STATUS_DEREGISTERED_WIFI_NOT_ENABLED,
		STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED,
		STATUS_CELLULAR_FIRST_NEEDED,
		STATUS_NOT_ACTIVATED,
		STATUS_READY_TO_REGISTER,
		STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE,
		STATUS_CONNECTING_WIFI_OR_LTE,
		STATUS_REGISTERED_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_WIFI_OR_LTE,
		STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT,
		STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED,
		STATUS_APP_PERMISSIONS_DENIED,
		STATUS_APP_NOT_IN_WHITELIST,
		STATUS_DEACTIVATED_UNTIL_REINSTALL,
		STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED,
		STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI,
		STATUS_ATTESTATION_SECURITY_FAILURE,
		STATUS_SAFETYNET_SECURITY_FAILURE
	}
}
