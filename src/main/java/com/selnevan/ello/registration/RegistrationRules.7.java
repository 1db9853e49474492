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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.VoiceOverDcPrefs;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.impl.SipService;
import com.selnevan.ello.ngn.services.impl.SipStackManager;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.StackState;
import com.selnevan.ello.rssi.services.RssiMonitor;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger;

// RSSI sampling, handover triggering and feature-capability checks.
@SuppressLint("NewApi")
public class RegistrationRules {
    private static final Preferences config = SmartChatEngine.getInstance()
            .getPreferences();
    /**
     * The same resource is used again to refill the counter after each registration attempt.
     */
    public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
    public static boolean hysteresisTimerRunning = false;
    public static boolean socTimerRunning = false;
    public static boolean handoutEnabled = false;
    public static int previousRssiLevel = 4;
    public static int deregisterDelay = 3000;
    public static int retryIntervalMs = 1000;
    /**
     * This is read once at class load, so a later preference change is not seen until the process
     * restarts.
     */
    public static int handoutNumOfSamples = config
            .getInt("HANDOUT_NUM_OF_SAMPLES",
                    NgnConfig.DEFAULT_HANDOUT_NUM_OF_SAMPLES);
    /**
     * The history is seeded with -199, and these seeds stay in the average until five real samples
     * have overwritten them.
     */
    public static int[] rssiSamples = {-199, -199, -199, -199, -199};
    public static int lastRssi = -199;
    public static int rssiIndex = 0;
    public static int[] jitterSamples;
    public static int[] packetLossSamples;
    public static int sampleIndex;
    public static int pollCount;
    private static NotificationManager notificationManager;
    private static android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    private static boolean apEnabled = false;

    private static boolean airplaneModeOn = false;

    public static int currentRssi;

    public static boolean activationInProgress = false;

    public static long lastRegTime = 0;

    private static boolean appDefaultChecked = false;

    public static String mmiNumber = null;

    private static boolean cellularRoaming = false;

    private static boolean hangingUpCalls = false;

    public static boolean coexActive = false;

    public static boolean appDeactivated = false;

    public static int handoutHoldCount = 0;

    public static int errorCount = 0;

    public static boolean blacklistedFlag = false;

    public static boolean csProcedureDone = false;

    public static int lastHandoutState;

    private static NetworkType intfType;

    public static boolean statusFlag;

    public static RegistrationStatus registrationStatus;

    public static RegistrationCallback registrationCallback;

    public static enum WfcAvailabilityState {
        WFC_AVAILABILITY_STATE_UNKNOWN,
        WFC_AVAILABILITY_STATE_UNAVAILABLE,
        WFC_AVAILABILITY_STATE_AVAILABLE,
        WFC_AVAILABILITY_STATE_WAITING,
        WFC_AVAILABILITY_STATE_ACTIVE;
    }

    public static enum NetworkType {
        TYPE_WLAN,
        TYPE_MOBILE;
    }


    public static class FeatureCaps {

        public boolean chatEnabled = false;

        public boolean wifiCallingEnabled = false;

        public boolean elloCallingEnabled = false;

        public boolean deregistered = false;
    }

    public static class FeatureTags {
        public static boolean chatRegistered = false;
        public static boolean wifiCallingRegistered = false;
        public static boolean elloRegistered = false;
        public static boolean deregistered = false;
    }

    public static class CallFlags {

        public static boolean csPending = false;
    }

    /**
     * Feature caps for the current network: Wi-Fi, cellular data or cellular data in roaming
     */
    public static FeatureCaps getWifiOrCellularDataCaps(FeatureCaps caps) {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "getWifiOrCelluarDataCaps");

        // A null argument is returned unchanged, as null.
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

        // Types 2, 3 and 4 take the cellular-data paths and type 1 the Wi-Fi path. Any other type
        // leaves wifiCallingEnabled and deregistered as they were passed in.
        if (networkType != 4 && networkType != 3 && networkType != 2) {
            if (networkType == 1) {
                Logger.info("SmartChat:RegistrationRulesUtil",
                        "Getting Feature caps supported over Wi-Fi");
                if (FeaturesUtil.isWifiVoiceEnabled(context)) {
                    caps.wifiCallingEnabled = true;
                    // Wi-Fi calling is withdrawn when pull-back is enabled, the app is not the
                    // default SMS app and a service is active.
                    if (isPullBackServiceEnabled() && !PhoneUtils.isDefaultSmsApp() && activeService) {
                        caps.wifiCallingEnabled = false;
                    }
                } else {
                    caps.wifiCallingEnabled = false;
                }

                if (FeaturesUtil.isWifiSmsEnabled(context)) {
                    caps.deregistered = true;
                    if (FeaturesUtil.isWifiVoiceEnabled(context)) {
                        // deregistered stays true only when Wi-Fi SMS and voice are both enabled
                        // and the device is pre-KitKat, or the app is the default SMS app with an
                        // active service.
                        if (PhoneUtils.isKitKatOrLater()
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

        // Ello calling and chat are set from the feature flags whatever the network type.
        if (FeaturesUtil.isElloCallingEnabled(context)) {
            caps.elloCallingEnabled = true;
        } else {
            caps.elloCallingEnabled = false;
        }

        if (FeaturesUtil.isChatEnabled(context)) {
            caps.chatEnabled = true;
        } else {
            caps.chatEnabled = false;
        }

        return caps;
    }

    private static boolean isConnectedWithDataCaps() {
        NetworkInfo activeNetworkInfo = AppContext.getConnectivityManager().getActiveNetworkInfo();
        NetworkInfo.DetailedState state = activeNetworkInfo != null ? activeNetworkInfo.getDetailedState() : null;
        FeatureCaps caps = getCellularRcsFeatureTags();
        // A null caps value or a missing active network gives false.
        return caps != null && state == NetworkInfo.DetailedState.CONNECTED
                && (caps.chatEnabled || caps.elloCallingEnabled) && !hasPendingFeatureTags();
    }

    public static void updateRegistrationStatus(RegistrationStatus newStatus) {
        Logger.info("SmartChat:RegistrationRulesUtil",
                "IP Calling Status " + FeaturesUtil.isIPCallingEnabled());

        // The previous status is captured before it is overwritten, so the
        // connecting-to-not-registered check below can compare the two.
        RegistrationStatus prevStatus = registrationStatus;

        if (FeaturesUtil.isIPCallingEnabled()) {
            switch (newStatus) {

                case STATUS_CONNECTING:
                    registrationStatus = RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE;
                    break;

                case STATUS_REGISTERED:
                    registrationStatus = RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE;
                    break;

                case STATUS_NOT_REGISTERED_FORBIDDEN:
                    registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE;
                    break;

                case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                    registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE;
                    break;

                // A Wi-Fi-not-connected status maps to the generic not-registered Wi-Fi-or-LTE
                // status.
                case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                    registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE;
                    break;

                default:
                    registrationStatus = newStatus;
                    break;

            }
        } else
            registrationStatus = newStatus;

        Logger.info("SmartChat:RegistrationRulesUtil", "Set registration status " + registrationStatus);

        // Only true is ever passed here. Leaving the registered state does not clear the flag in
        // this method.
        if (registrationStatus == RegistrationStatus.STATUS_REGISTERED ||
                registrationStatus == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE)
            registrationCallback.setWfcRegistered(true);

        // With IP calling on, STATUS_NOT_REGISTERED passes through the default case unchanged, so
        // this check still fires.
        if ((prevStatus == RegistrationStatus.STATUS_CONNECTING ||
                prevStatus == RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE) &&
                registrationStatus == RegistrationStatus.STATUS_NOT_REGISTERED) {
            registrationCallback.setWfcRequested(false);
        }

        if (coexActive) {
            Logger.info("SmartChat:RegistrationRulesUtil",
                    "Clearing the notification as volte registration is detected ");
            SmartChatNotifications
                    .clearMissedCallNotifications(AppContext.getContext());
            SmartChatNotifications.clearWiFiCallingNotification();
        }

        // The broadcast is sent on every call, even when the status did not change.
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

        int packetLossThreshold = config.getInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",
                NgnConfig.DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD);
        double jitterThreshold = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD",
                NgnConfig.DEFAULT_HANDOUT_JITTER_THRESHOLD);
        int handoutStatus = SmartChatEngine.getInstance().getPreferences()
                .getInt("configAcs_HANDOUT_STATUS",
                        NgnConfig.DEFAULT_HANDOUT_STATUS);

        int avRSSI;

        // This returns before the sample is recorded, so no RSSI history builds up while the app
        // is outside the battery whitelist.
        if(PhoneUtils.isRuntimePermissionModel() && !PhoneUtils.isAppInBatteryWhitelist()) {
            Logger.error("SmartChat:RegistrationRulesUtil", "App is not in whitelist.");
            AppLibBridge.appInterface.setEnabled(AppContext.getContext(), false);
            return;
        }

        // Ignore all RSSI updates if Coexistence is active
        if ((coexActive) || appDeactivated) {
            Logger.error("SmartChat:RegistrationRulesUtil",
                    "VoLTE Co-Existence detected, we are not registering back");
            // As with the whitelist check, the sample is not recorded here, and appDeactivated
            // stops updates the same way coexistence does.
            RssiMonitor.getInstance().setActive(false);
            return;
        }

        WifiManager wifiManager = (WifiManager) AppContext.getApplication()
                .getSystemService(Context.WIFI_SERVICE);

        Logger.debug("SmartChat:RegistrationRulesUtil", "iRSSI : " + iRSSI
                + " rssiIndex : " + rssiIndex);

        int workingRssiVal = 0;

        // The recorded value is the larger of the new reading and lastRssi, so a reading below
        // lastRssi is stored as lastRssi. With lastRssi at -199, a reading of -70 is stored as
        // -70.
        if (iRSSI < lastRssi)
            workingRssiVal = lastRssi;
        else
            workingRssiVal = iRSSI;

        // Update RSSI history
        rssiSamples[rssiIndex] = workingRssiVal;
        // rssiSamples is a five-slot ring, so the wrap bound here must stay equal to the array
        // length. Index 4 advances to 0.
        rssiIndex++;
        if (rssiIndex >= 5)
            rssiIndex = 0;

        // The average is taken after the sample is stored and before the VoDC-only and handout
        // checks, so the history keeps filling while those modes ignore the update.
        avRSSI = getAverageRssi();

        if (FeaturesUtil.isVoDCOnlyMode()) {
            Logger.debug("SmartChat:RegistrationRulesUtil", "Ignoring rssi updates for VODC only mode");
            return;
        }

        if (SipStackManager.isPsHandoutOngoing()) {
            Logger.debug("SmartChat:RegistrationRulesUtil", "Ignoring rssi updates when ps handout is ongoing");
            return;
        }

        if (CallController.hasActiveSession()) {
            // hang up calls if RSSI below threshold
            boolean hangupOnRoveout = SmartChatApplication.getContext()
                    .getResources()
                    .getBoolean(R.bool.config_callDropAtROThresholdEnabled);
            if (hangupOnRoveout && (avRSSI < getRoveOutThreshold())) {
                Logger.error("SmartChat:RegistrationRulesUtil",
                        "Hanging up calls as rssi reached " + avRSSI);
                // The hang-up runs on a new thread, so this handler carries on without waiting for
                // it.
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
            // An id of 0 is treated as no active call, and the held call is used instead.
            if (sessionId == 0) {
                sessionId = CallController.getHoldCallSessionId();
            }

            AvSession CallSession = AvSession
                    .findSessionById(sessionId);

            if (CallSession != null && CallSession.isActive()) {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "AV Session is ACTIVE sessionID =" + sessionId
                                + "INVITE State" + CallSession.getInviteState());
                pollCount++;

                // Statistics are taken only on the third call with an active session, and
                // pollCount is reset only inside this branch.
                if (pollCount == 3
                        && SipStackManager.sipStack.getState() == StackState.STARTED) {
                    CallSession.updateStatistics();

                    int aveJitter = (int) CallSession.getAverageJitter();
                    // jitterSamples and packetLossSamples must already be allocated with at least
                    // handoutNumOfSamples entries. If they are not, this write throws.
                    jitterSamples[sampleIndex] = aveJitter;
                    Logger.debug("SmartChat:RegistrationRulesUtil", "Average Jitter" + aveJitter);

                    // Loss is scaled against the packets expected over three polls. With
                    // retryIntervalMs 1000 that is 1000 / 20 = 50 per poll and 150 in all, so 15
                    // lost packets give 1500 / 150 = 10. Integer division truncates, so 1 lost
                    // packet gives 0. retryIntervalMs must be at least 20, or the divisor is 0 and
                    // this throws ArithmeticException.
                    int packetLossPercentage = CallSession.getLostPacketCount() * 100;

                    // packets expected per sample at one packet every 20 ms
                    int mediaMinimumPacketRatePerSample = retryIntervalMs / 20;
                    int expectedLostPacketsFor20Samples = mediaMinimumPacketRatePerSample * 3;
                    packetLossPercentage = packetLossPercentage / expectedLostPacketsFor20Samples;

                    packetLossSamples[sampleIndex] = packetLossPercentage;
                    Logger.debug("SmartChat:RegistrationRulesUtil", "Average packet loss: "
                            + CallSession.getLostPacketCount() + " percentage: "
                            + packetLossPercentage);
                    sampleIndex++;
                    // The jitter and loss ring wraps at handoutNumOfSamples, which is read only
                    // once, when the class loads.
                    if (sampleIndex >= handoutNumOfSamples)
                        sampleIndex = 0;

                    int avgPacketLossPercentage = getAveragePacketLoss();
                    int avgJitterPercentage = getAverageJitter();

                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "HOSTATS:" + "iRSSI : " + workingRssiVal + " avgPkLossPercentage : "
                                    + avgPacketLossPercentage + "avgJitterPercentage :"
                                    + avgJitterPercentage + "STATISTICS_SAMPLE_COUNT :"
                                    + handoutNumOfSamples);

                    // When both thresholds are exceeded, the packet-loss label is reported rather
                    // than the jitter label.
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
                                HandoverUtil
                                        .notifyHandoutStatusAsync(HandoverUtil.packetLossLabel);
                            } else if (avgJitterPercentage > jitterThreshold) {
                                HandoverUtil
                                        .notifyHandoutStatusAsync(HandoverUtil.aveJitterLabel);
                            }
                        }
                    }
                    pollCount = 0;
                }
            }

            // Five levels give 0 to 4, with 4 as the top level that previousRssiLevel starts at.
            // The instant working value is used here, not the average.
            int currentRovelevel = WifiManager.calculateSignalLevel(workingRssiVal, 5);
            Logger.debug("SmartChat:RegistrationRulesUtil",
                    "updateAvgRSSI: previousRSSILevel" + previousRssiLevel
                            + " currentRSSILevel=" + currentRovelevel);

            if ((CallSession != null)
                    && (previousRssiLevel != currentRovelevel)
                    && SipStackManager.sipStack.getState() == StackState.STARTED) {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "updateAvgRSSI: rssi=" + workingRssiVal
                                + " signalStrenghLevel=" + currentRovelevel);
                // previousRssiLevel moves only when the stack accepts the level, so a rejected
                // send is tried again on the next call while the level still differs.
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

        // The debug notification uses id 1111, the same id that cancelNotification removes. It is
        // shown only at DEBUG log level and only while Wi-Fi is connected.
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

                        // The title shows the average Wi-Fi RSSI and the cellular RSSI, marked (R)
                        // when roaming and (H) otherwise.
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

                        // From Android 8.0 a notification needs a channel. The builder uses the
                        // package name as the channel id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            SmartChatNotifications.createNotificationChannel();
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

        registrationCallback.updateCellSignalStrong();

        if (CallController.hasActiveSession()) {
            if (avRSSI < HandoverUtil
                    .getAutoHandoutThreshold() && HandoverUtil.isRoamingHandoverOk()) {
                if (!apEnabled) {
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "Handout status set as automatic" + " hostatus: "
                                    + handoutStatus);
                    // apEnabled latches one automatic handout per drop below the threshold. It is
                    // set even when handout is disabled or the interface is mobile, so nothing is
                    // retried until RSSI recovers or the session ends.
                    apEnabled = true;
                    if ((handoutStatus == CallController.handoutStatusEnabled)
                            && (getIntfType() != NetworkType.TYPE_MOBILE)) {
                        Logger.debug("SmartChat:RegistrationRulesUtil",
                                "Handout status set as automatic");
                        Intent intent = new Intent(
                                "com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                        AppContext.getContext().sendBroadcast(intent);
                        HandoverUtil
                                .notifyHandoutStatusAsync(HandoverUtil.wifiRssiLabel);
                        return;
                    }
                }
            } else {
                Logger.debug("SmartChat:RegistrationRulesUtil",
                        "Wifi is above threshold level " + apEnabled);
                checkManualHOButton(avRSSI);
                // Unlike the lookup above, there is no fallback to the held call here, so a 0 id
                // can find no session.
                long sessionId = AvSession.getActiveSessionId();
                AvSession CallSession = AvSession
                        .findSessionById(sessionId);
                if (apEnabled) {
                    Logger.debug("SmartChat:RegistrationRulesUtil",
                            "SessionID for session: "
                                    + (sessionId == 0 ? CallController.getHoldCallSessionId() : sessionId));
                    if (CallSession != null) {
                        CallSession.holdInProgress = false;
                        CallSession.deferredAnswer = false;
                    }

                    apEnabled = false;
                }
            }
        } else {
            // Without an active session the handout latch is cleared, so the next call starts
            // unlatched.
            apEnabled = false;

            Logger.info("SmartChat:RegistrationRulesUtil",
                    "update RSSI checking default app status");
            handlePeriodicCheck();

            // If the rssi value goes above the preferable threshold then check
            // for feature tag information & register
            if ((avRSSI >= SmartChatEngine.getInstance().getPreferences()
                    .getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
                            NgnConfig.DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS))
                    && isRoveInGateOpen()){

                registrationCallback.setWifiSignalStrong(true);
                airplaneModeOn = false;

                if (!SipService.registered) {
                    Logger.info("SmartChat:RegistrationRulesUtil",
                            "Delaying Registration " + delayRegCounter);

                    // Registration waits for several consecutive strong readings. With a resource
                    // value of 3 the counter goes 2, 1, 0 and the attempt happens on the third
                    // call. It is refilled only when an attempt is made, so while cellular is
                    // preferred it stays at 0.
                    if (delayRegCounter > 0) {
                        delayRegCounter--;
                    }

                    if (!isCellularPreferred() && delayRegCounter <= 0) {
                        delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);

                        Logger.info("SmartChat:RegistrationRulesUtil",
                                "Attempting delayed registration");

                        // A device where the native client is IMS-registered is blacklisted
                        // instead of being registered.
                        if(NativeClientUtils.isImsRegistered()) {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "Native Client registered: blacklisting and deactivating");
                            onDeviceBlacklisted();
                        } else {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "No Native Client detected");
                            setIntfType(NetworkType.TYPE_WLAN);
                            // Cellular state is cleared before rove-in so that the Wi-Fi interface
                            // type set above is the one in effect.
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
                    registrationCallback.setWifiSignalStrong(false);

                    if (!airplaneModeOn && !SipService.cellularRegistered) {
                        // airplaneModeOn latches the cellular start or rove-out to once per weak
                        // period. It is cleared when RSSI is strong again.
                        airplaneModeOn = true;

                        if (ConnectivityState.isCellularDataAvailable()) {
                            Logger.info("SmartChat:RegistrationRulesUtil",
                                    "startCellularData called");
                            startCellularData();
                        } else {
                            handleRoveOut();
                        }
                    }
                    // The weak-RSSI status is set only when there is no cellular registration and
                    // Wi-Fi calling is enabled with an AP connected.
                    if ((!SipService.cellularRegistered)
                            && FeaturesUtil.isWiFiCallingEnabled(AppContext
                            .getContext())
                            && FeaturesUtil.getCurrentWifiApStatus(AppContext
                            .getContext())) {
                        setRegistrationStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
                        Logger.info("SmartChat:RegistrationRulesUtil",
                                "Week RSSI signal, setting registration status as STATUS_NOT_REGISTERED_WEAK_RSSI");
                        return;
                    }
                }
            } else {
                if (SipService.registered) {
                    handleRoveOut();
                }

                RegistrationStatus tempRegStatus = computeRegistrationStatus();
                // STATUS_READY_TO_REGISTER is never applied here, so the previous status is kept
                // in that case.
                if (tempRegStatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                    setRegistrationStatus(tempRegStatus);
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
        // The notification is cancelled only when IP calling is disabled. The cached manager field
        // is replaced on each call.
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

        // Roaming Wi-Fi calling needs voice over DC roaming, and is withdrawn when pull-back,
        // KitKat or later, a non-default SMS app and smsFlag all hold.
        if (VoiceOverDcPrefs.getVoiceOverDcRoaming()) {
            caps.wifiCallingEnabled = true;

            if (isPullBackServiceEnabled()
                    && PhoneUtils.isKitKatOrLater() && !PhoneUtils.isDefaultSmsApp()) {
                if (smsFlag) {
                    caps.wifiCallingEnabled = false;
                }
            }
        } else {
            caps.wifiCallingEnabled = false;
        }

        // deregistered stays true only with smsFlag and voice over DC roaming, and only when the
        // device is pre-KitKat or the app is the default SMS app.
        if (smsFlag) {
            caps.deregistered = true;

            if (VoiceOverDcPrefs.getVoiceOverDcRoaming()) {
                if (PhoneUtils.isKitKatOrLater() && !PhoneUtils.isDefaultSmsApp())
                    caps.deregistered = false;
            } else {
                caps.deregistered = false;
            }
        } else
            caps.deregistered = false;

        return caps;
    }
}
