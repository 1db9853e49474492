package com.selnevan.ello.ngn.services.sip;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;
import java.nio.ByteBuffer;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

public class SipService implements AccountInfo, tinyWRAPConstants {

    private final static String TAG = "SmartChat:NgnSipService";

    public static boolean checkSPSupportUid = true;
    public static boolean regRetryScheduled;
    public static boolean forceRegister;
    private static PowerManager.WakeLock registrationWakeLock;
    public static String statusMessage = "";
    private static String cachedIdentity;
    private static int cachedCount;
    private static String cachedAddress;
    public static NetworkRequest networkRequest;
    public static ConnectivityManager.NetworkCallback networkCallback;
    // keep-alive period in seconds
    private static int keepAliveInterval;
    private static int retryCount;
    public static NgnSubscriptionSession currentSession;
    public static boolean registered;
    public static String primaryValue;
    public static String secondaryValue;
    public static boolean startPending;
    public static boolean stopPending;
    public static String keepAlivePayload;
    public static boolean isTransportErrorForDeRegister;
    private final AlarmHandler alarmHandler = new AlarmHandler(this);
    private final Preferences preferences = SmartChatEngine.getInstance().getConfigurationService();
    private final WakeLockManager wakeLockManager = SmartChatEngine.getInstance().getWakeLockManager();

    private static void updateConferenceCall(String removedNumber, int currentParticipants, int removedCount,
            int totalCount) {
        Log2.debug(TAG,
                "updateConferenceCall>> numberRemovedFromConference: " + removedNumber + " currentparticipant: "
                        + currentParticipants);
        if (AvSession.getConferenceSession() != null) {
            Log2.debug(TAG,
                    "NgnAVSession.getConferenceSession().getId(): " + AvSession.getConferenceSession().getId());
            try {
                // An analytics failure is only logged, so the participant is still removed.
                AnalyticsUtil.logConferenceCall("NORMAL", removedNumber, removedCount, totalCount, 1);
            } catch (ConnectionException e) {
                Log2.info(TAG, "onConfCallRemoved Analytics Exception");
                e.printStackTrace();
            }
            AppLibBridge.appInterface.removeParticipant(AvSession.getConferenceSession().getId(), removedNumber);
            // The debug notification is shown only while debug logging is enabled.
            if (Log2.isDebugEnabled()) {
                showDebugNotification(removedNumber, false);
            }
        } else {
            Log2.error(TAG, "can't update conference since NgnAVSession.getConferenceSession() is NULL");
        }
    }

    /**
     * Static handlers for timer expiries. Every alarm handler returns early while the engine is
     * not started.
     */
    public static class AlarmHandler {

        private static final LruCache2<Integer, String> mLruCache = new LruCache2<Integer, String>(true);

        private static boolean initialized = false;

        private final SipService mSipService;

        /**
         * Two lowercase hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF} gives
         * "0aff"; an empty array gives an empty string.
         */
        public static String toHexString(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                builder.append(String.format("%02x", bytes[i]));
            }
            String result = builder.toString();
            Log2.verbose(TAG, "hexstring = " + result);
            return result;
        }

        public AlarmHandler(SipService mSipService) {
            this.mSipService = mSipService;
        }

        public static void handleCWTimerExpiry() {

            Log2.info(TAG, "handleCWTimerExpiry Enter");

            if (!SmartChatEngine.getInstance().isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            AvSession currentSession = AvSession.getWaitingSession();
            if (currentSession != null) {
                // A waiting call not answered before this timer fires is rejected with 480
                // Temporarily Unavailable.
                currentSession.reject(480, "Temporarily Unavailable");
            }
        }

        public static void handleDPDAlarmExpiry() {

            Log2.info(TAG, "handleDPDAlarmExpiry");
            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            if (!RegistrationManager.isActive())
                return;

            // While a stack exists but the tunnel is not up, the DPD timer is stopped instead of
            // running the expiry.
            if (engine.getStackManager().getSipStack() != null
                    && RegistrationManager.getTunnelState() != NgnSipStack.TunnelState.TUNNEL_UP) {
                stopIpsecDpdTimer();
                return;
            }

            // The expiry runs on its own thread, so this method returns without waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    engine.getStackManager().getSipStack().ipsecAlarmExpiry();
                }
            }).start();
        }

        public static void handleQosUpdateTimeoutExpiry() {

            Log2.info(TAG, "handleQosUpdateTimeoutExpiry Enter");

            if (!SmartChatEngine.getInstance().isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            new Thread(new Runnable() {
                public void run() {
                    for (AvSession avSession : AvSession.getSessions().getValues()) {
                        Log2.debug(TAG, "INVITE State for the session " + avSession.getInviteState());
                        // Only sessions still in PRECONDITION are given the QoS timeout; sessions
                        // in other states are left alone.
                        if (avSession.getInviteState() == NgnInviteSession.CallState.PRECONDITION) {
                            avSession.handleQosTimeout();
                        }
                    }
                }
            }).start();
        }

        public static void handleRegRetryAlarmExpiry() {
            Log2.info(TAG, "handleRegRetryAlarmExpiry Enter");
            boolean sendRegister = false;
            // The flag is cleared before the engine check because the alarm that set it has
            // already fired, so a later failure path can schedule a new retry.
            regRetryScheduled = false;

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }
            Log2.info(TAG, "handleRegRetryAlarmExpiry isTransportErrorForDeRegister "
                        + SipService.isTransportErrorForDeRegister);
            // A pending deregister after a transport error wins over registering: it is sent, the
            // flag is cleared and this expiry makes no register attempt.
            if (SipService.isTransportErrorForDeRegister) {
                Log2.info(TAG, "On alarm expire sending deregister");
                engine.getStackManager().unregister();
                SipService.isTransportErrorForDeRegister = false;
                return;
            }
            // Check if we are registered
            if (engine.getAccountInfo().isRegistered()) {
                Log2.info(TAG, "We are already registered");
                return;
            }

            final ConnectivityManager connMgr = (ConnectivityManager) AppContext
                    .getContext().getSystemService(Service.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = NetworkMonitor.getActiveNetworkInfo();

            // With no active data network, a cell location of the matching phone type counts as
            // coverage and is enough to send a register; otherwise the retry timer is re-armed.
            if (activeNetwork == null) {
                Log2.debug(TAG,
                        "Failed to get Active Network information, Checking whether we have cellular coverage");
                int phoneType;

                final TelephonyInfo telephonyInfo = TelephonyInfo
                        .getInstance(AppContext.getContext());

                phoneType = telephonyInfo.getPhoneType();

                Log2.debug(TAG, "phonetype : " + phoneType);

                // Check for GSM or CDMA
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {

                    final CdmaCellLocation cdmaLocation = (CdmaCellLocation) telephonyInfo
                            .getCellLocation();

                    if (cdmaLocation != null) {
                        sendRegister = true;
                        Log2.info(TAG, "CDMA Regsitered");
                    }

                } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {

                    final GsmCellLocation gsmLocation = (GsmCellLocation) telephonyInfo
                            .getCellLocation();

                    if (gsmLocation != null) {
                        sendRegister = true;
                        Log2.info(TAG, "GSM Regsitered");
                    }

                } else {
                    Log2.info(TAG, "Network Not Available or Unknown");
                }

                if (sendRegister == true) {
                    engine.getWakeLockManager().sendRegister();
                } else
                    // We cannot get the registeration information
                    // retry
                {
                    Log2.error(TAG,
                            "Failed to get Cell Info, Retry after next retry timer expiry");
                    regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                }

                return;
            }

            final int activeNetworkType = activeNetwork.getType();

            if (activeNetworkType == ConnectivityManager.TYPE_WIFI) {

                if (activeNetwork.isConnected() && activeNetwork.isAvailable()
                        && activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    Log2.info(TAG, "WiFi is connected sending Register");
                    sendRegister = true;
                }
            } else if (activeNetworkType == ConnectivityManager.TYPE_MOBILE ||
                    activeNetworkType == ConnectivityManager.TYPE_WIMAX) {
                if (activeNetwork.isAvailable()) {
                    Log2.info(TAG,
                            "Cellular Network is available");
                    if (activeNetwork.isConnected() &&
                            activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        Log2.info(TAG, "Cellular Network is available and Connected");
                        sendRegister = true;
                    } else {
                        // Mobile or WiMAX that is available but not connected is not registered on
                        // now: a network is requested through networkRequest and networkCallback
                        // and the retry timer is re-armed, so registering waits for a later
                        // expiry.
                        if (connMgr == null) {
                            Log2.error(TAG,
                                    "ConnectivityManager is null, cannot try to force a data connection");
                            regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                            return;
                        }

                        connMgr.requestNetwork(networkRequest,
                                networkCallback);
                        regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                        return;
                    }
                }
            }

            // Reached with sendRegister still false when Wi-Fi is not fully connected, the
            // cellular network is unavailable, or the network type is none of those checked.
            RegistrationRules.registerIfReady(sendRegister);
        }

        public static void handleRefreshAlarmExpiry() {

            Log2.info(TAG, "handleRefreshAlarmExpiry Enter");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            if (!RegistrationManager.isActive())
                return;

            // The periodic register is sent only when isRegistrationExpired() returns true;
            // otherwise nothing is sent and no timer is touched.
            if (!SipService.isRegistrationExpired()) {
                Log2.info(TAG, "Date crossed can't do periodic register");
                return;
            }

            // Resets the retry attempt count so a failure of this refresh starts its retries from
            // the first attempt.
            TimerHandler.getInstance().setRegRetryAttempt(0);

            final TelephonyInfo telephonyInfo = TelephonyInfo
                    .getInstance(AppContext.getContext());

            final int phoneType = telephonyInfo.getPhoneType();

            final boolean needsForceRegister = (NetworkMonitor
                    .getNetworkType() == 5 ||
                    phoneType == TelephonyManager.PHONE_TYPE_CDMA ||
                    (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                            telephonyInfo.getNetworkType(0) == 5));

            // These handlers only set forceRegister and never clear it, so once true it stays true
            // here and every later refresh or pullback registers.
            if (needsForceRegister && AppLibBridge.appInterface.isForceRegisterAllowed()) {
                forceRegister = true;
            }


            // Acquired only when not already held, so repeated expiries do not stack extra
            // acquisitions on the wake lock.
            if (registrationWakeLock != null && !registrationWakeLock.isHeld()) {
                Log2.info(TAG, "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                registrationWakeLock.acquire();
            }

            if (RegistrationManager.sipSession != null && forceRegister) {

                // attach the stored payload to the refresh register when present
                if (keepAlivePayload != null) {

                    ActionConfig regiConfig = new ActionConfig();

                    // getBytes() uses the platform default charset; the buffer capacity equals
                    // that byte count and is passed as the payload length.
                    byte[] bytes = keepAlivePayload.getBytes();
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                    buffer.put(bytes);
                    regiConfig.addPayload(buffer, buffer.capacity());
                    RegistrationManager.sipSession.register(regiConfig);
                } else {
                    RegistrationManager.sipSession.register();
                }
            }
        }

        public static void handleSubscribeAlarmExpiry() {

            Log2.info(TAG, "handleSubscribeAlarmExpiry");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }
            boolean mStopping = false;
            if (engine.getStackManager().getSipStack() != null) {
                mStopping = ((engine.getStackManager().getSipStack().getState() == NgnSipStack.StackState.STOPPING));
            }
            // Nothing is sent while the stack is stopping; the subscribe timer is also left as it
            // is.
            if (mStopping) {
                return;
            }

            // Without a session or a registration, the refresh timer is stopped so it does not
            // keep firing with nothing to refresh.
            if (currentSession != null && SipService.registered) {
                // Send the periodic subscribe
                currentSession.subscribe();
            } else
            {
                Log2.info(TAG, "Subscriber session variable is null");
                AlarmHandler.stopSubscribeRefTimer();
            }

        }

        public static void handleKeepAliveAlarmExpiry() {

            Log2.info(TAG, "handlekeepAliveAlarmExpiry Enter");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }
            final Preferences configMgr = engine.getConfigurationService();

            // The keep-alive timer is re-armed before the registration check, so the cycle keeps
            // running while unregistered; the interval is in seconds, for example 30 becomes 30000
            // ms.
            TimerHandler.getInstance().setKeepAliveTimer(true, keepAliveInterval * 1000);

            if (engine.getAccountInfo().isRegistered()) {
                if (engine.getStackManager().getSipStack() != null) {
                    if ((engine.getStackManager().getSipStack().getState() == NgnSipStack.StackState.STARTED)) {
                        Log2.info(TAG, "handlekeepAliveAlarmExpiry ret: "
                                + (engine.getStackManager().getSipStack().sendkeepAlive()));

                        int pongTimer = configMgr
                                .getInt("NETWORK_PONG_TIMER", NgnConfig.DEFAULT_PONG_TIMER);
                        Log2.info(TAG, "handlekeepAliveAlarmExpiry pongTimer: " + pongTimer);

                        // A pong timer of 0 or less arms no timeout, so a missing reply never
                        // stops the stack; for example 10 arms 10000 ms.
                        if (pongTimer > 0) {
                            TimerHandler.getInstance().setKeepAliveTimeoutTimer(pongTimer * 1000);
                        }
                    }
                }

            }
        }

        /**
         * Fires when no reply came before the pong timeout, and stops the stack only while it is
         * STARTING or STARTED; the stop runs on its own thread, so this method returns without
         * waiting for it.
         */
        public static void handleKeepAliveTimeoutExpiry() {
            Log2.info(TAG, "handlekeepAliveTimeoutExpiry Enter");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    NgnSipStack.StackState state = engine.getStackManager().getSipStack()
                            .getState();
                    if (state == NgnSipStack.StackState.STARTING
                            || state == NgnSipStack.StackState.STARTED) {
                        Log2.info(TAG, "handlekeepAliveTimeoutExpiry Stack stop");
                        engine.getStackManager().stopStack();
                    }
                }
            }).start();
        }

        /**
         * Works like the refresh handler but skips the expiry check, the retry attempt reset and
         * the payload; the force check here looks only at the telephony network type.
         */
        public static void handleRegRefreshPullback() {

            Log2.info(TAG, "regRefreshPullback Enter");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle pullback register, since engine is not started");
                return;
            }

            if (!RegistrationManager.isActive())
                return;

            final TelephonyInfo telephonyInfo = TelephonyInfo
                    .getInstance(AppContext.getContext());


            final int phoneType = telephonyInfo.getPhoneType();

            // The integer 5 is compared as returned by getNetworkType(0); only CDMA or this GSM
            // case can lead to a forced register.
            final boolean needsForceRegister = (phoneType == TelephonyManager.PHONE_TYPE_CDMA
                    ||
                    (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                            telephonyInfo.getNetworkType(0) == 5));

            if (needsForceRegister && AppLibBridge.appInterface.isForceRegisterAllowed()) {
                forceRegister = true;
            }

            if (registrationWakeLock != null && !registrationWakeLock.isHeld()) {
                Log2.info(TAG, "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                registrationWakeLock.acquire();
            }

            if (RegistrationManager.sipSession != null && forceRegister) {
                RegistrationManager.sipSession.register();
            }
        }

        public static void sendSubscribe() {

            /* Send subscribe for reg package */

            String acsIds = null;

            String autoConfigId = SmartChatEngine.getInstance().getAccountInfo()
                    .getIdentity();
            // When the account has no identity yet, the configured IMPU is read and normalized
            // before use.
            if (autoConfigId == null) {
               /* No identity yet, read it from configAcs */
                autoConfigId = SmartChatEngine.getInstance().getConfigurationService()
                        .getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU);

                autoConfigId = GeolocationUtils
                        .normalizeIdentity(autoConfigId);
            }

            acsIds = autoConfigId;

            // Each call creates a new session and replaces currentSession, which the subscribe
            // alarm then refreshes.
            currentSession = NgnSubscriptionSession.createOutgoingSession(
                    SmartChatEngine.getInstance()
                            .getStackManager().getSipStack(), acsIds,
                    NgnSubscriptionSession.SubscribeType.Reg);

            boolean result = currentSession.subscribe();
            if (result == true) {
                Log2.info(TAG, "Sending Subscribe Successfull");
            } else {
                Log2.error(TAG, "Sending Subscribe UnSuccessfull");
            }
        }

        public static void disableRegisterTimer() {
            TimerHandler.getInstance().setRegisterTimer(false, 0);
        }

        public static void stopRegRetryTimer() {

            Log2.info(TAG, "stopAlarmTimerRegRetry AlarmEvent");
            // regRetryScheduled takes the timer call's return value, so it reflects whether a
            // retry timer is still scheduled.
            regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(false);
        }

        public static void stopCwTimer() {

            Log2.info(TAG, "stopCWAlarmTimer AlarmEvent");

            TimerHandler.getInstance().setCwTimer(false, 0);

        }

        public static void stopIpsecDpdTimer() {

            Log2.debug(TAG, "stopIpsecDPDTimer");

            TimerHandler.getInstance().setIpsecDpdTimer(false, 0);

        }

        public static void stopKeepAliveTimer() {

            Log2.debug(TAG, "stopKeepAliveAlarmTimer ");

            TimerHandler.getInstance().setKeepAliveTimer(false, 0);
        }

        public static void stopKeepAliveTimeoutTimer() {

            Log2.info(TAG, "stopKeepAlvietimeoutTimer AlarmEvent");

            // This timer is stopped by passing a zero duration; the setter has no enable flag.
            TimerHandler.getInstance().setKeepAliveTimeoutTimer(0);
        }

        public static void stopQosUpdateTimeoutTimer() {

            Log2.info(TAG, "stopQosUpdateTimeOutTimer AlarmEvent");

            TimerHandler.getInstance().setQosUpdateTimeoutTimer(false, 0);

        }

        public static void stopRegRefreshTimer() {

            Log2.info(TAG, "stopRegRefreshAlarmTimer AlarmEvent");

            TimerHandler.getInstance().setRegRefreshTimer(false, 0);

        }

        public static void stopStackStopTimer() {

            Log2.info(TAG, "stopStackStopTimer AlarmEvent");

            TimerHandler.getInstance().setStackStopTimer(false, 0);

        }

        public static void stopSubscribeRefTimer() {

            Log2.info(TAG, "stopSubscribeRefAlarmTimer AlarmEvent");

            TimerHandler.getInstance().setSubscribeRefTimer(false, 0);

        }
    }
}
