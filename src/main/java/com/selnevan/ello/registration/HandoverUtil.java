/*
 * Vets, starts and times out the move of an active call from Wi-Fi to cellular, and keeps the
 * figures that describe each attempt for later reporting. checkHandoutAllowed, usually reached
 * through prepareHandoverCall, inspects the current session, connectivity and Wi-Fi signal, saves
 * call details to preferences and returns the STN number to use. startHandout stores the remote
 * and STN numbers and either waits for the SMS readiness flags or calls makeHandoverCall directly,
 * which places the call through AppLibBridge. startHandoverTimer arms a main-looper timeout, and
 * handleHandoverTimeout reports the failure, clears the trigger and pulls registration back. Every
 * member is static, so all callers share one attempt's state, and handoverTriggered blocks a
 * second attempt until it is cleared.
 */
package com.selnevan.ello.registration;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config2.HandoverConfig;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.analytics.HandoverModel;
import com.selnevan.ello.broadcast.BroadcastHandler;
import com.selnevan.ello.registration.RegistrationRules.NetworkType;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;

import java.util.Date;

public class HandoverUtil {
    private static final String L_TAG = "HandoverUtil";
    public static String networkName;
    public static String deviceName;
    private static String handoutReason;
    public static String registrationState;
    /**
     * Averaged Wi-Fi RSSI captured when the handout was prepared; -200 marks that no reading was
     * taken, and resetHandoverState restores it.
     */
    private static int wifiRssi;
    /**
     * Number that the handout call dials: the remote party, or the placeholder used for private
     * callers; makeHandoverCall's delayed task sets it back to null once the call has been placed.
     */
    private static String handoverNumber;
    /**
     * prepStartTime and lastHandoverTime are clock readings from GeolocationUtils.currentTime, and
     * -1 marks a cleared value; getHandoverTimes exposes both.
     */
    private static long prepStartTime;
    private static long lastHandoverTime;
    public static String radioTech;
    public static String networkType;
    /**
     * STN number stored by startHandout and consumed, then nulled, by the delayed task in
     * makeHandoverCall; the locals of the same name in other methods hide this field.
     */
    public static String stnNumber;
    /**
     * When SMS handover is enabled, makeHandoverCall proceeds only once both readiness flags are
     * true; startHandout, makeHandoverCall and the timeout handler all set them back to false.
     */
    public static boolean remoteReady;
    public static boolean localReady;
    public static boolean handoverStarted;
    public static boolean handoverCompleted;
    public static boolean handoutPending;
    /**
     * Guard against starting a second handout; prepareHandoverCall and checkHandoutAllowed both
     * return null while it is set, and only setHandoverTriggered changes it.
     */
    public static boolean handoverTriggered;
    /**
     * Starts from the configured type, is refreshed by resetHandoverState and is forced to 1 by
     * startHandout; the checks in this class read HandoverConfig directly into locals instead of
     * using this field.
     */
    public static int handoverType = HandoverConfig.getSupportedHoType();

    /**
     * Status codes passed to AppLibBridge.appInterface.reportHandoverStatus.
     */
    public static int statusFailed = 1;
    public static int statusPending = 2;
    public static int statusWlanLost = 3;
    public static int statusCellLost = 4;

    /**
     * These two have no initialiser, so they hold Java's default 0 until something assigns them;
     * wifiHandoutType is the event code compared against in onPsToPsHandoverStatus.
     */
    public static int wifiHandoutType;
    public static int statusFallback;

    // Handout reason labels
    public static String packetLossLabel = "Packet Loss";
    public static String aveJitterLabel = "Ave Jitter";
    public static String wifiRssiLabel = "Wi-Fi RSSI";
    public static String manualLabel = "Manual";

    /**
     * The handler and runnable are created together on first use and are both set to null on
     * cancel or timeout, so the next startHandoverTimer builds a fresh pair.
     */
    private static Handler timerHandler;
    private static Runnable timerRunnable;
    private static boolean handoverTimerRunning;
    /**
     * Created once and then reused for every failure tone.
     */
    private static ToneGenerator failureTone;

    // HO Timer value in milliseconds.
    private static long hoTimeoutMs = 15 * 1000;

    static {
        wifiRssi = -200;
    }

    /**
     * The tone plays on the calling thread; the failure report and toast 118 are posted to the
     * main looper and are skipped with a log line when no app interface is registered. The
     * generator uses the music stream at volume 100, the top of ToneGenerator's range.
     */
    private static void showHandoverFailedMessage() {
        Log2.info(L_TAG, "inside displayHOFailedMessager");
        Context context = AppContext.getContext();
        if (failureTone == null) {
            failureTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        failureTone.startTone(
                ToneGenerator.TONE_PROP_PROMPT);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (AppLibBridge.appInterface != null) {
                    AppLibBridge.appInterface.reportHandoverStatus(statusFailed);
                    AppLibBridge.appInterface.showToast(118, context);
                } else {
                    Log2.info(L_TAG, "AppLibIntf.mAppInstance == null, cannot display toast");
                }
            }
        });

    }

    /**
     * Maps a TelephonyManager network subtype to a coarse label; -1 and any subtype not listed
     * leave radioTech null. For example, NETWORK_TYPE_HSPAP gives "LTE" and NETWORK_TYPE_UMTS
     * gives "3G".
     */
    public static void setRadioTech(int subtype) {

        radioTech = null;
        if (subtype == -1) {
            // No radio technology reported
        } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE
                || subtype == TelephonyManager.NETWORK_TYPE_HSPAP
                || subtype == TelephonyManager.NETWORK_TYPE_EHRPD) {
            radioTech = "LTE";
        } else if (subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                || subtype == TelephonyManager.NETWORK_TYPE_HSPA
                || subtype == TelephonyManager.NETWORK_TYPE_HSUPA) {
            radioTech = "HSPA";
        } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
            radioTech = "3G";
        }
    }

    public static int getHandoverType() {
        Log2.info(L_TAG, "getCurrentHOType = " + handoverType);

        return handoverType;
    }

    public static String getRegistrationState() {
        return registrationState;
    }

    public static int getWifiRssi() {
        return wifiRssi;
    }

    public static String getRadioTech() {
        return radioTech;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getNetworkName() {
        return networkName;
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static String getHandoutReason() {
        return handoutReason;
    }

    /**
     * Joins the two times with a comma; with prepStartTime 1000 and lastHandoverTime still
     * cleared, the result is "1000,-1".
     */
    public static String getHandoverTimes() {
        String hoTimes = prepStartTime + "," + lastHandoverTime;
        return hoTimes;
    }

    public static boolean isHandoverTimerRunning() {
        return handoverTimerRunning;
    }

    /**
     * Entry point to start the RO procedure.
     */
    public static String prepareHandoverCall() {
        // Check if HO Session exists and if HANDOUT is enabled
        // Get remoteParty number and STN number
        Log2.info(L_TAG, "Inside prepHandoverCall");
        // This check comes before resetHandoverState so that a repeat call leaves the state of the
        // attempt already under way untouched.
        if (isHandoverTriggered()) {
            Log2.debug(L_TAG, " Handout is already triggered");
            return null;
        }
        // Resetting here records a new preparation start time and clears the figures of any
        // earlier attempt before the checks run.
        resetHandoverState();

        // Cellular network availability
        boolean isDataConnected = CellularSignalListener.serviceAvailable;
        // Without cellular service there is nothing to hand out to, so toast 115 is shown and no
        // number is returned.
        if (!isDataConnected) {
            Log2.debug(L_TAG, "Cant trigger handout as no cellular NW");
            AppLibBridge.appInterface.showToast(115, AppContext.getContext());
            return null;
        }

        // Check if handout is allowed
        String stnNumber = checkHandoutAllowed();
        // This local hides the static handoverType field, so the field keeps whatever value it
        // had.
        int handoverType = HandoverConfig.getSupportedHoType();
        // Only type 1 is stopped here for lack of an STN; other types go on, and this method then
        // returns the same null.
        if (stnNumber == null && handoverType == 1) {
            Log2.info(L_TAG, " Call can't transfer to CS as there is no STN");
            return null;
        }

        // The RSSI snapshot is taken only while registered over WLAN; otherwise it stays at the
        // -200 set by the reset.
        if (RegistrationRules.getIntfType() == NetworkType.TYPE_WLAN) {
            wifiRssi = RegistrationRules.getAverageRssi();
        }

        return stnNumber;
    }

    /**
     * Clears only the reporting figures and reloads the type; handoverTriggered, handoutPending,
     * handoutReason and the stored numbers keep their values.
     */
    public static void resetHandoverState() {
        prepStartTime = GeolocationUtils.currentTime();
        lastHandoverTime = -1L;
        registrationState = null;
        radioTech = null;
        networkType = null;
        wifiRssi = -200;
        handoverType = HandoverConfig.getSupportedHoType();
    }

    public static boolean isHandoverTriggered() {
        Log2.info(L_TAG, "HOtrigger : HandoverUtil triggerHO : " + handoverTriggered);
        return handoverTriggered;
    }

    /**
     * The timer runs on the main looper, so handleHandoverTimeout executes there. Each call posts
     * the runnable again and sets handoverTimerRunning.
     */
    public static void startHandoverTimer() {
        Log2.info(L_TAG, "inside runHOTimer");
        if (timerHandler == null) {
            timerHandler = new Handler(Looper.getMainLooper());
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    Log2.info(L_TAG, "HO Timer fired!!!!");
                    handleHandoverTimeout();
                }
            };
        }

        CarrierRules carrier = AppLibBridge.getAppLib();
        if (carrier != null) {
            // The delay passed to postDelayed is whatever getSessionId returns, taken as
            // milliseconds.
            hoTimeoutMs = carrier.getSessionId();
        }
        timerHandler.postDelayed(timerRunnable, hoTimeoutMs);
        handoverTimerRunning = true;
    }

    /**
     * Returns true when not roaming, or when roaming and the HO_ROAMING_PREF preference
     * (defaulting to NgnConfig.DEFAULT_HO_ROAMING_PREF) is true; it returns false only when
     * roaming with that preference false.
     */
    public static boolean roamingAllowed() {
        Preferences preference = SmartChatEngine.getInstance().getPreferences();
        boolean isRoaming = CellularSignalListener.isRoaming();
        boolean isHOWhileRoaming = preference.getBoolean("HO_ROAMING_PREF",
                NgnConfig.DEFAULT_HO_ROAMING_PREF);

        if (!isRoaming) {
            Log2.debug(L_TAG, "isHOOk: phone is not roaming. So, HO is OK");
            return true;
        } else if (isRoaming && isHOWhileRoaming) {
            Log2.debug(L_TAG, "isHOOk: Phone is roaming, but HO while roaming OK.");
            return true;
        } else {
            Log2.debug(L_TAG, "isHOOk: Phone is roaming, and HO while roaming is not OK");
            return false;
        }

    }

    /**
     * Clearing the trigger also resets BroadcastHandler and drops any pending handout, so a later
     * attempt starts clean; setting it changes only the flag.
     */
    public static void setHandoverTriggered(boolean triggerHO) {
        Log2.info(L_TAG, "setHOTrigger : " + triggerHO);
        if (!triggerHO) {
            BroadcastHandler.reset();
            HandoverUtil.handoutPending = false;
        }
        HandoverUtil.handoverTriggered = triggerHO;
    }

    /**
     * Looks up the STN registered for the active session and falls back to the
     * ENGMENU_CALL_STN_NUMBER preference. It returns false when no session is found, or when
     * neither source holds a number; an empty preference counts as absent.
     */
    public static boolean hasStnNumber() {
        long sessionId = AvSession.getActiveSessionId();
        AvSession avSession =
                sessionId != 0L ?
                        AvSession.findSessionById(sessionId) : null;
        if (avSession == null) {
            Log2.debug(L_TAG, "isStnNumberExists. Didn't find correct session");
            return false;
        }
        String stnNumber = AvSession.stnSessionRegistry.get(
                sessionId);
        Log2.info(L_TAG, "isStnNumberExists NgnAVSession.getSTNNumber: " + stnNumber);
        boolean isStnNumberPresent = true;
        if (stnNumber == null) {
            String stnNumberEngMenu =
                    SmartChatEngine.getInstance().getPreferences().getString(
                            "ENGMENU_CALL_STN_NUMBER", null);
            Log2.info(L_TAG, "isStnNumberExists. stnNum from EngMenu: " + stnNumberEngMenu);
            if (stnNumberEngMenu == null || stnNumberEngMenu.isEmpty()) {
                isStnNumberPresent = false;
            }

        }
        Log2.debug(L_TAG, "Exit isStnNumberExists. isStnExist: " + isStnNumberPresent);
        return isStnNumberPresent;
    }

    /**
     * Checks whether the current call can be handed out.
     *
     * @return the STN number to use, or null if the handout cannot proceed
     */
    public static String checkHandoutAllowed() {
        // Checks run in order: trigger guard, session count, handout status and session existence,
        // then mute and hold. Surviving calls save their details to preferences, and the last
        // block picks the next step from the handover type, connectivity and interface; the return
        // value is the STN number, which may be null even when preparation went ahead.
        Log2.info(L_TAG, "Inside isHOAllowed");

        long sessnId = AvSession.getActiveSessionId();
        long holdSessnId = CallController.getHoldCallSessionId2();
        Preferences lastHOStatusPref = SmartChatEngine.getInstance().getPreferences();
        int prefHandoutStatus = lastHOStatusPref.getInt2("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
        Log2.info(L_TAG, "triggerHandOver sessionID:  " + sessnId + " holdSEssion: " + holdSessnId +
                " triggerHO: " + handoverTriggered + " hoStatus: " + prefHandoutStatus);
        if (isHandoverTriggered()) {
            Log2.debug(L_TAG, " Handover is already triggered");
            return null;
        }
        int handoverType = HandoverConfig.getSupportedHoType();
        // With several sessions only type 1 is refused; other types merely log and carry on.
        if (AvSession.getSessionCount() > 1) {
            if (handoverType == 1) {
                Log2.debug(L_TAG, "More than one session is there cant trigger handout");
                return null;
            } else if (SipStack2.getPsHandoverSessionId() != -1) {
                Log2.debug(L_TAG, "More than one session , but it is PS HO session");
            }
        }
    /*
     * If Handout is disabled or if there is no Session object,
     * we cannot proceed with HO calls
     */
        if (prefHandoutStatus == CallController.pendingCallCount
                || (sessnId == 0L && holdSessnId == 0L)) {
            Log2.info(L_TAG, " Call can't be handed out as there is no session or HANDOUT is disabled.");
            return null;
        }
        String remoteParty = null;
        long currentTime = new Date().getTime();
    /*
     * If there is a call present, but not on HOLD: perform the below op.
     * If there is no call at all(i.e. no session object present)
     *  OR if call is present on HOLD: alert HO Failure and exit.
     */
        AvSession session = null;
        String stnNumber = null;
        // The active session takes precedence over the held one when both ids are set.
        if (sessnId != 0L)
            session = AvSession.findSessionById(sessnId);
        else if (holdSessnId != 0L)
            session = AvSession.findSessionById(holdSessnId);

        if (session == null) {
            Log2.debug(L_TAG, "Didn't find correct session");
            return null;
        }
        // Mute is checked before hold, and each refusal shows its toast only once per session
        // thanks to the flags stored on the session.
        if (session.isMuteOn()) {
            Log2.debug(L_TAG, "Cant trigger handover as call is on Mute");
            if (!session.muteHandoutNotified) {
                AppLibBridge.appInterface.showToast(119, AppContext.getContext());
                session.muteHandoutNotified = true;
            }
            return null;
        } else if (holdSessnId != 0L) {
            Log2.debug(L_TAG, "Cant trigger handover as call is on hold");
            if (!session.holdHandoutNotified) {
                AppLibBridge.appInterface.showToast(120, AppContext.getContext());
                session.holdHandoutNotified = true;
            }
            return null;
        } else {
            // Only an active session id is looked up in the STN registry; the engineering-menu
            // preference is used when that finds nothing, and an empty value is turned into null.
            remoteParty = GeolocationUtils.normalizeNumber(session.getRemotePartyUri());
            if (sessnId != 0L) {
                stnNumber = AvSession.stnSessionRegistry.get(sessnId);
            }
            Log2.info(L_TAG, "Transfer call using stnNum: " + stnNumber + " for RemotePArty: " + remoteParty);

            if (stnNumber == null) {
                stnNumber = lastHOStatusPref.getString("ENGMENU_CALL_STN_NUMBER", null);
                if (stnNumber == null || stnNumber.isEmpty())
                    stnNumber = null;
            }
            // Call age in milliseconds; a session started at 10000 and checked at 70000 is saved
            // as a duration of 60000.
            long duration = currentTime - session.getSessionTime();

            Log2.debug(L_TAG, "saving Wifi duration for HO.duration: " + duration);

            // These values persist for the later steps; onPsToPsHandoverStatus reads
            // CALL_STN_REMOTENUMBER back to start the handout, and CALL_DIRECTION stores true for
            // calls that are not outgoing.
            lastHOStatusPref.putStr("CALL_STN_NUMBER", stnNumber);
            lastHOStatusPref.putLong("CALL_DURATION", duration);
            lastHOStatusPref.putBool("CALL_DIRECTION", !session.isOutgoing());
            lastHOStatusPref.putStr("CALL_STN_REMOTENUMBER", remoteParty);
            lastHOStatusPref.commit();
        }

        // Types other than 1 with no pending handout are prepared here; type 1, or a handout
        // already marked pending, falls to the final branch, which only sets the trigger.
        if (handoverType != 1 && !handoutPending) {
            lastHandoverTime = -1L;
            // Without connectivity, type 3 still marks the handout as triggered and returns the
            // number; any other type reports a lost link for the current interface, clears both
            // times and returns null.
            if (!ConnectivityState.isConnected()) {
                if (handoverType == 3) {
                    setHandoverTriggered(true);
                    return stnNumber;
                } else if (NetworkType.TYPE_WLAN == RegistrationRules.getIntfType()) {
                    AppLibBridge.appInterface.reportHandoverStatus(statusWlanLost);
                } else
                    AppLibBridge.appInterface.reportHandoverStatus(statusCellLost);
                lastHandoverTime = -1L;
                prepStartTime = -1;
                return null;
            } else if (NetworkType.TYPE_WLAN != RegistrationRules.getIntfType()) {
                if (RegistrationRules.getAverageRssi() >= SmartChatEngine.getInstance().getPreferences()
                        .getInt2("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
                                NgnConfig.roveInThresholdConfig)) {
                    SipStack2.prepareHandout();
                } else if (handoverType == 3) {
                    setHandoverTriggered(true);
                } else {
                    // Wi-Fi RSSI is below the rove-in threshold
                    AppLibBridge.appInterface.showToast(129, AppContext.getContext());
                    AppLibBridge.appInterface.reportHandoverStatus(statusCellLost);
                    setHandoutReason(null);
                    prepStartTime = -1;
                    lastHandoverTime = -1L;
                }
            } else {
                SipStack2.prepareHandout();
            }
        } else {
            if (handoutPending) {
                handoutPending = false;
            }
            setHandoverTriggered(true);
        }
        return stnNumber;
    }

    public static void setHandoutReason(String cause) {
        Log2.info(L_TAG, "setHandoutReason = " + cause);
        handoutReason = cause;

    }

    public static void setRegistrationState(String state) {
        registrationState = state;
    }

    /**
     * Reports only when the handout status differs from CallController.pendingCallCount and there
     * is an active session; an allowed handout, or type 1 or 3, reports statusCellLost, and
     * anything else reports statusFallback.
     */
    public static void notifyHandoutStatus(boolean aIsHandoutAllowed) {
        int prefHandoutStatus =
                SmartChatEngine.getInstance().getPreferences()
                        .getInt2("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);

        if (prefHandoutStatus != CallController.pendingCallCount
                //only if active call is present
                && CallController.hasActiveSession()) {
            int handoverType = HandoverConfig.getSupportedHoType();

            if (aIsHandoutAllowed || handoverType == 3 ||
                    handoverType == 1) {
                AppLibBridge.appInterface.reportHandoverStatus(statusCellLost);
            } else {
                AppLibBridge.appInterface.reportHandoverStatus(statusFallback);
            }
        }
    }

    /**
     * Device and carrier names are refreshed on every call. A -1 in either argument leaves
     * networkType null, and TYPE_WIFI wins whatever the subtype; the mobile subtypes map to the
     * same labels as setRadioTech.
     */
    public static void setNetworkType(int domain, int subDomain) {
        networkType = null;
        deviceName = PhoneUtils.getDeviceInfo();
        networkName = new PhoneUtils().replaceAllNumbers(GeolocationUtils.getCarrierName());
        if (domain != -1 && subDomain != -1) {
            if (domain == ConnectivityManager.TYPE_WIFI) {
                networkType = "Wi-Fi";

            } else if (subDomain == TelephonyManager.NETWORK_TYPE_LTE
                    || subDomain == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subDomain == TelephonyManager.NETWORK_TYPE_EHRPD) {
                networkType = "LTE";
            } else if (subDomain == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subDomain == TelephonyManager.NETWORK_TYPE_HSPA
                    || subDomain == TelephonyManager.NETWORK_TYPE_HSUPA) {
                networkType = "HSPA";
            } else if (subDomain == TelephonyManager.NETWORK_TYPE_UMTS) {
                networkType = "3G";
            }
        }

        Log2.info(L_TAG, "setOBTTForHO " + networkType + "subtype= " + subDomain);

    }

    /**
     * A mobile interface with no NetworkInfo leaves all three fields as they were, while WLAN
     * without info still yields "Wi-Fi" through the TYPE_WIFI fallback.
     */
    public static void updateNetworkType() {
        if (NetworkType.TYPE_WLAN != RegistrationRules.getIntfType()) {
            NetworkInfo info = ConnectivityState.getMobileNetworkInfo();
            if (info != null) {
                setNetworkType(info.getType(), info.getSubtype());
            }
        } else {
            NetworkInfo info = ConnectivityState.getWifiNetworkInfo();
            if (info != null) {
                setNetworkType(info.getType(), info.getSubtype());
            } else {
                setNetworkType(ConnectivityManager.TYPE_WIFI, 0);
            }
        }
    }

    /**
     * When HO_AUTO_PREF is unset, its default is whether the handout status, read with default 0,
     * equals CallController.handoutStatusEnabled. Manual mode returns the base RSSI threshold;
     * auto mode adds the sensitivity level, so a base of -80 with sensitivity 5 gives -75.
     */
    public static int getAutoHandoutThreshold() {
        Preferences preference = SmartChatEngine.getInstance().getPreferences();
        boolean isAutoHO = preference.getBoolean(
                "HO_AUTO_PREF",
                preference.getInt2("configAcs_HANDOUT_STATUS", 0) ==
                        CallController.handoutStatusEnabled);
        if (!isAutoHO) {
            Log2.debug(L_TAG, "Auto HO PREF is false. Returning autothreshold as default from EngMenu : "
                    + preference.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI",
                    NgnConfig.DEFAULT_HANDOUT_WIFI_RSSI_THRESHOLD));
            return preference.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI",
                    NgnConfig.DEFAULT_HANDOUT_WIFI_RSSI_THRESHOLD);
        }
        int autoHandoutThreshold = preference
                .getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", NgnConfig.DEFAULT_HANDOUT_WIFI_RSSI_THRESHOLD)
                + preference.getInt2("HO_SENSITIVITY_LEVEL", NgnConfig.DEFAULT_HO_SENSITIVITY_LEVEL);
        Log2.debug(L_TAG, "Auto HO threshold is " + autoHandoutThreshold);
        return autoHandoutThreshold;
    }

    // Logs the handout status on a background thread
    private static void notifyHandoutStatusAsync(final int aHandoutState) {

        // The model is built on the calling thread, so it captures the state at call time before
        // the background thread logs it.
        final HandoverModel model = HandoverModel.create(aHandoutState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsUtil.logHandoverEvent(model);
            }
        }).start();
    }

    /**
     * Logs the failure, clears the timer and trigger, starts the registration pullback on a new
     * thread, resets the readiness flags and finally plays the failure tone and shows the failure
     * message.
     */
    public static void handleHandoverTimeout() {
        Log2.info(L_TAG, "inside handleHOTimer");
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestNotifier.notifyHandoutStatus("RO SMS Failed");
        }
        try {
            Log2.info(L_TAG, "Tigger HO Failed so calling wificallhandover failed");

            // Only the session at index 0 is used for the Wi-Fi call-end event; a
            // ConnectionException from that call also skips the async failure log above it.
            AvSession session = AvSession.getSessionAt(0);
            if (session != null) {
                AnalyticsUtil.onWifiCallEnd(session.wifiCallEventId);
            }
            notifyHandoutStatusAsync(statusFailed);

        } catch (ConnectionException conException) {
            Log2.info(L_TAG, "onWiFiCallEnd Analytics Exception");
            conException.printStackTrace();
        }
        // The handler and runnable are dropped without removeCallbacks because the runnable has
        // already fired; the trigger is cleared only when the timer was marked running.
        if (handoverTimerRunning) {
            if (timerHandler != null) {
                timerRunnable = null;
                timerHandler = null;
                handoverTimerRunning = false;
                setHandoverTriggered(false);
            }
        }
        // Run the pullback off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                SipService.AlarmHandler.handleRegRefreshPullback();
            }
        }).start();
        //reset the flag
        localReady = false;
        remoteReady = false;
        showHandoverFailedMessage();

    }

    /**
     * Returns true once the readiness gate passes, even when a missing number stops the call; it
     * returns false only when SMS handover is enabled and a readiness flag is still false.
     */
    public static boolean makeHandoverCall() {
        Log2.info(L_TAG, "Inside handover call");
        if ((RegistrationRules.isSmsHandoverEnabled() && remoteReady && localReady)
                || !RegistrationRules.isSmsHandoverEnabled()) {
            // The timer is cancelled before anything else so the timeout cannot report failure for
            // a handout that is proceeding.
            cancelHandoverTimer();
            localReady = false;
            remoteReady = false;
            if (handoverNumber != null && stnNumber != null) {
                if (RemoteTestState.isRemoteTestEnabled()) {
                    RemoteTestNotifier.notifyHandoutStatus("RO SMS Success");
                }
                // The task reads handoverNumber and stnNumber when it runs 100 ms later, not now,
                // and nulls them afterwards so the same numbers cannot be dialled twice.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log2.info(L_TAG, "making handoverCall after a delay of 0.1 seconds");
                        handoverCompleted = true;
                        handoverStarted = true;
                        if (AppLibBridge.appInterface.handoutCall(handoverNumber, stnNumber)) {
                            if (RemoteTestState.isRemoteTestEnabled()) {
                                RemoteTestNotifier.notifyHandoutStatus("HO Success");
                            }
                        }
                        lastHandoverTime = GeolocationUtils.currentTime();
                        // Record the manual handout reason
                        if (HandoverConfig.getSupportedHoType() == 3) {
                            setHandoutReason(manualLabel);
                        }
                        notifyHandoutStatusAsync(wifiHandoutType);
                        handoverNumber = null;
                        stnNumber = null;
                    }
                }, 100);
            } else {
                Log2.info(L_TAG, "did not call handover because handoverNumber is " + handoverNumber
                        + "stnNumber is " + stnNumber);
                if (stnNumber == null && RemoteTestState.isRemoteTestEnabled()) {
                    RemoteTestNotifier.notifyHandoutStatus("RO STN Failed");
                }
            }
            return true;
        }
        return false;

    }

    /**
     * Works even when no timer was started; it removes any queued run before dropping the handler
     * and runnable.
     */
    public static void cancelHandoverTimer() {
        Log2.info(L_TAG, "inside cancelHOTimer");
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        timerHandler = null;
        timerRunnable = null;
        handoverTimerRunning = false;
    }

    /**
     * Reports the event to the UI, records the time, and then either re-checks the link state for
     * a Wi-Fi handout event or, for type 3 while registered, retries the handout using the saved
     * remote number.
     */
    public static void onPsToPsHandoverStatus(final int event) {
        Log2.info(L_TAG, "PStoPSHOStatusInd ");
        Preferences lastHOStatusPref = SmartChatEngine.getInstance().getPreferences();
        int prefHandoutStatus = lastHOStatusPref.getInt2("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
        int handoverType = HandoverConfig.getSupportedHoType();

        // If handout is not disabled, notify the status
        if (prefHandoutStatus != CallController.pendingCallCount) {
            // The condition reduces to: the event is wifiHandoutType, or the handover type is not
            // 3.
            if (event == wifiHandoutType || (event != wifiHandoutType && handoverType != 3)) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppLibBridge.appInterface != null) {
                            AppLibBridge.appInterface.reportHandoverStatus(event);
                        } else {
                            Log2.info(L_TAG, "AppLibIntf.mAppInstance == null");
                        }
                    }
                });
            }
        }

        lastHandoverTime = GeolocationUtils.currentTime();

        // The follow-up report is posted after the event report and re-reads the handout status on
        // the main thread; off WLAN, statusCellLost is sent only while Wi-Fi is enabled.
        if (event == wifiHandoutType) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Preferences lastHOStatusPref = SmartChatEngine.getInstance().getPreferences();
                    int prHandoutStatus = lastHOStatusPref.getInt2("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);
                    if (prHandoutStatus != CallController.pendingCallCount && AppLibBridge.appInterface != null) {
                        if (NetworkType.TYPE_WLAN == RegistrationRules.getIntfType()) {
                            AppLibBridge.appInterface.reportHandoverStatus(statusWlanLost);
                        } else {
                            final Context context = AppContext.getContext().getApplicationContext();
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                            if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                                AppLibBridge.appInterface.reportHandoverStatus(statusCellLost);
                            }
                        }
                    }

                }

            });
        } else if (handoverType == 3 && ("TRANSPORT".equals(getRegistrationState()) || "REGISTER".equals(getRegistrationState()))) {
            // Marking the handout pending makes checkHandoutAllowed, reached through
            // prepareHandoverCall, take its final branch: it clears the pending flag and sets the
            // trigger.
            HandoverUtil.handoutPending = true;
            notifyHandoutStatusAsync(event);
            // prepareHandoverCall returns null if a handout is already triggered or no cellular
            // service is present, and the retry then falls through to the link-state report below.
            String stnNumber = HandoverUtil.prepareHandoverCall();
            if (stnNumber != null) {
                String remoteNumber = SmartChatEngine.getInstance().getPreferences().getString("CALL_STN_REMOTENUMBER", null);
                if (remoteNumber != null) {
                    startHandout(remoteNumber, stnNumber);
                    return;
                }
            }
            // Handout could not start; report the current network state
            if (AppLibBridge.appInterface != null) {
                if (NetworkType.TYPE_WLAN == RegistrationRules.getIntfType()) {
                    AppLibBridge.appInterface.reportHandoverStatus(statusWlanLost);
                } else {
                    final Context context = AppContext.getContext().getApplicationContext();
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        AppLibBridge.appInterface.reportHandoverStatus(statusCellLost);
                    }
                }
            }
            return;

        }
        // Log the handout status
        notifyHandoutStatusAsync(event);
    }

    /**
     * Forces handoverType to 1, refreshes the network figures and restarts the preparation clock
     * before storing the numbers.
     */
    public static void startHandout(final String handoverNumber, String aStnNumber) {
        AppLibBridge.getAppLib();
        stnNumber = aStnNumber;
        handoverType = 1;
        updateNetworkType();
        prepStartTime = GeolocationUtils.currentTime();
        Log2.info(L_TAG, "Inside startHandout. setting remoteParty = " + handoverNumber
                + " stnNumber = " + aStnNumber);
        //Dialler to use Fake number if the remote party is hidden
        if (handoverNumber.equalsIgnoreCase(AppLibBridge.appInterface.getPrivateNumber())) {
            Log2.debug(L_TAG, "Assigning Fake number as handover number for Private caller usecase ");
            HandoverUtil.handoverNumber = "0000000000";
        } else
            HandoverUtil.handoverNumber = handoverNumber;

        // With SMS handover, the readiness flags are cleared after forceLocationUpdate, so
        // makeHandoverCall will not proceed until both are set true; without it, the call goes
        // ahead at once.
        if (RegistrationRules.isSmsHandoverEnabled()) {
            SmsSender.forceLocationUpdate();
            localReady = false;
            remoteReady = false;
        } else
            makeHandoverCall();
    }
}
