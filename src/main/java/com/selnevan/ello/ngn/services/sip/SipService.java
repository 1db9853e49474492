package com.selnevan.ello.ngn.services.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.PowerManager;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.ErrorReport;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.SipProfile;
import com.selnevan.ello.app.registration.RegistrationHelper;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.selnevan.ello.ngn.events.ToneInfo;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NetworkConnection;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.SmsSender;
import java.util.Scanner;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import android.content.Intent;
import android.text.TextUtils;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.analytics.ServiceException;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationContact;
import com.selnevan.ello.ngn.util.OperationState;
import com.selnevan.ello.registration.FeaturesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import android.app.Service;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.rssi.services.TimerHandler;
import java.nio.ByteBuffer;
import org.fenvavia.tinyWRAP.ActionConfig;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.call.NgnPublicationSession;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationStatus;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import java.io.ByteArrayOutputStream;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipCallback;
import android.os.SystemClock;
import com.selnevan.ello.ngn.util.DateTimeUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.OptionsSession;
import org.fenvavia.tinyWRAP.RegistrationEvent;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_register_event_type_t;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.media.MediaType;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import android.net.Uri;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.events.MessagingResultType;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.intents.MessagingUtil;
import java.util.LinkedHashSet;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.tsip_message_event_type_t;
import org.fenvavia.tinyWRAP.twrap_sms_type_t;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import com.selnevan.ello.ngn.call.NgnSipStack.TunnelState;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.sip.SipStack2;
import org.fenvavia.tinyWRAP.StackEvent;
import com.selnevan.ello.ngn.call.NgnInviteSession.ReferState;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession.SubscribeType;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.tsip_subscribe_event_type_t;

/*
 * The SIP service receives all SIP stack callbacks (for example: network events, ...)
 */
/**
 * Holds SIP registration, subscription and conference state in static fields, so every instance
 * and its AlarmHandler share one registration state. It owns the handler that processes the events
 * of the stack.
 */
public class SipService implements AccountInfo, com.selnevan.ello.ngn.services.SipService, tinyWRAPConstants {

    public static boolean enabled = true;

    public static boolean mwiEnabled;

    private static int currentState = -1;

    public static boolean isCSCFCall;

    public static boolean isPreviousUceError;

    private static PowerManager.WakeLock registrationWakeLock;

    public static String conferenceRemoteUri = "";
    public static int callCount = 0;
    public static int expectedNotifyCount = 5;
    /**
     * Assigned from AppLibBridge.getAppLib() just before each RP-ACK is built; the RP-ERROR path
     * for a non-default SMS app reads the value left by the last such assignment.
     */
    private static CarrierRules activeSmsCodec;
    private static String defaultIdentity;
    private static String defaultSipUriIdentity;
    private static int configPullErrorCount;

	private static long configPull401StartTime = 0;
	private static int configPull401Count = 0;
	private static long configPull403StartTime = 0;
	private static int configPull403Count = 0;
    private static int configPullRetryCount;
    private static String currentActiveNumber;
    public static NetworkRequest networkRequest;
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int ipSecCount;
    private static int trafficIndicator;
    private static int paidIndicator;
    private static int sequenceNumber;
    private static int imsEmergencyCount;
    private static int nonRepudiableType;
    public static NgnSubscriptionSession currentSession;
    public static boolean reInviteSent;

    /**
     * Holds the result of the last request to set the registration retry timer.
     */
    public static boolean regRetryScheduled = false;
    public static boolean forceRegister = false;
    public static String sipStackUrl;
    public static String remoteAppId;
    public static String domainName;
    public static String cscfAddress;
    /**
     * -1 means no CSCF port is set. handover only applies the CSCF address when the port is
     * positive.
     */
    public static int cscfPort = -1;
    public static int retryIntervalSeconds = 15;
    public static boolean ignoreVoLTEError;
    public static boolean mReceivedTTYTone;
    public static String pAssociatedUri;
    public static boolean disableSecAgree;
    public static boolean wpsRegToggling;
    public static boolean playVVMIcon;
    public static boolean mIpSecRegSent;
    /**
     * The handler holds this service to reach broadcastMessagingEvent and isPidSupported.
     */
    private final AlarmHandler handler = new AlarmHandler(this);

	private final com.selnevan.ello.ngn.services.Preferences configStore = SmartChatEngine.getInstance().getPreferences();
	private final com.selnevan.ello.ngn.services.WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();

    /**
     * The wake lock is static, so it is created once and shared by all instances. It is not
     * acquired here.
     */
    public SipService() {
        if (registrationWakeLock == null) {
            PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            registrationWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingRegistration");
            Log2.Logger2.debug("SmartChat:NgnSipService", " Wakelock mRegistrationLock created with reference count");
        }

        activeSmsCodec = AppLibBridge.getAppLib();
    }

    /**
     * Only codes 963 and 964 are counted, and both share one counter. Every third such code starts
     * a config pull and resets the count. Other codes leave the count unchanged.
     */
    public static void onConfigPullErrorCode(final int errorCode) {

        if (errorCode == 963 || errorCode == 964) {
            configPullErrorCount++;
            if (configPullErrorCount >= 3) {
                triggerConfigPull(errorCode);
                configPullErrorCount = 0;
            }
        }
    }

    /**
     * The config pull runs on its own thread, so the caller returns before the pull finishes.
     */
    private static void triggerConfigPull(final int errorCode) {
        Log2.Logger2.debug("SmartChat:NgnSipService", "Enter triggerConfigPullForErrorCase");

        final Runnable configPullForErrorCase = new Runnable() {
            @Override
            public void run() {
                ConfigPullManager.getInstance().handleVersionValidityError(errorCode);
            }
        };
        new Thread(configPullForErrorCase).start();
    }

    @Override
    public String getAccountName() {
        // The identity is read from preferences once and then cached in a static field, so later
        // preference changes are not picked up here.
        if (defaultIdentity == null) {
            defaultIdentity = GeolocationUtils
                .toSipUri(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU));
        }

        Log2.Logger2.info("SmartChat:NgnSipService", "getDefaultIdentity..." + defaultIdentity);
        return defaultIdentity;
    }

    /**
     * Tries to move the SIP stack onto a WLAN connection. Returns true only when a switch is
     * already ongoing is not the case and the handover succeeded. On failure the stack is prepared
     * on the connection that was found.
     */
    @Override
    public boolean isRegistered() {
        if (HandoverController.isTransportSwitchOngoing()) {
            Log2.Logger2.info("SmartChat:NgnSipService", "NgnShimLayerService transport switch ongoing");
            return false;
        }
        String ipVersion = HandoverController.ipSettings.getIpVersion();
        boolean ipv6 = StringUtils.getBooleanParam(ipVersion, "ipv6", true);
        NetworkConnection wifiConnection = (NetworkConnection)
            connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(
                true,
                StringUtils.getBooleanParam(ipVersion, "ipv6", true),
                "wlan"
            ));

        if (wifiConnection == null) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "NgnSipService:handin: no wifi connection");
            wifiConnection = findConnectionForHandover(!ipv6, RegistrationRules.errorCount);
            if (wifiConnection == null) {
                Log2.Logger2.info("SmartChat:NgnSipService", "NgnSipService:findConnectionForHandoverAfterDNSQuery"
                    + " wifiConnection is null");
                return false;
            }
        }

        if (handover(wifiConnection)) {
            HandoverController.setSwitching(true);
            return true;
        }

        // handover was not done: prepare the stack on the found connection instead
        SipStack2.sipStack.prepareConnection(wifiConnection);
        HandoverController.setSwitching(false);
        return false;
    }

    @Override
    public boolean isLocked() {
        NgnCallSession activeSession = AvSession.findSessionById(AvSession.getConnectedSessionId());
        return activeSession != null && activeSession.isActive();
    }

    @Override
    public String getAccountId() {
        Log2.Logger2.info("SmartChat:NgnSipService", "getDefaultSIPUriIdentity..." + defaultSipUriIdentity);
        return defaultSipUriIdentity;
    }

    @Override
    public AlarmHandler getState() {
        return handler;
    }

    /**
     * Same flow as isRegistered but for the cellular (rmnet) connection. Stack connections are
     * reset before the lookup, even when no connection is then found.
     */
    @Override
    public boolean isReady() {
        String ipVersion = HandoverController.ipSettings.getIpVersion();
        boolean ipv6 = StringUtils.getBooleanParam(ipVersion, "ipv6", true);
        NetworkConnection cellularConnection = (NetworkConnection)
            connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(
                true,
                StringUtils.getBooleanParam(ipVersion, "ipv6", true),
                "rmnet"
            ));
        SipStack2.sipStack.resetConnections();

        if (cellularConnection == null) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "NgnSipService:handout: no cellular connection");
            cellularConnection = findConnectionForHandover(!ipv6, RegistrationRules.handoutHoldCount);

            if (cellularConnection == null) {
                Log2.Logger2.info("SmartChat:NgnSipService", "NgnSipService:findConnectionForHandoverAfterDNSQuery"
                    + " cellularConnection is null");
                return false;
            }
        }

        if (handover(cellularConnection)) {
            HandoverController.setSwitching(true);
            return true;
        }
        // handover was not done: prepare the stack on the found connection instead
        SipStack2.sipStack.prepareConnection(cellularConnection);
        HandoverController.setSwitching(false);
        return false;
    }

    @Override
    public boolean start() {
        Log2.Logger2.info("SmartChat:NgnSipService", "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log2.Logger2.info("SmartChat:NgnSipService", "stopping...");
        // release the register wakelock
        if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
            Log2.Logger2.info("SmartChat:NgnSipService", "BENCHMARKING Wakelock - RegistrationLock Released wake lock");
            registrationWakeLock.release();
        }
        return true;
    }

    /**
     * Requires a usable connection and a valid, started stack. The CSCF override is applied before
     * the id comparison. A connection that is already active, or an active id of -1, yields false
     * without a handover.
     */
    public boolean handover(final NetworkConnection connection) {
        if (connection == null || !connection.isAvailable() || SipStack2.sipStack == null
            || !SipStack2.sipStack.isValid() || !SipStack2.sipStack.isStarted()) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "Handover action ignored: Invalid parameter or SIP stack not"
                + " started");
            return false;
        }

        Log2.Logger2.debug("SmartChat:NgnSipService", "NgnSipService.handover(" + connection + ")");
        if (cscfAddress != null && cscfPort > 0) {
            connection.updateCscf(cscfAddress, cscfPort);
        }
        Log2.Logger2.info("SmartChat:NgnSipService", "NgnSipService.handover after updating cscf addr (" + connection + ")");

        int connectionId = SipStack2.sipStack.getActiveConnectionId();

        if (connectionId == connection.getConnectionId()) {
            Log2.Logger2.debug("SmartChat:NgnSipService", "Handover ignored, already using the connection(" + connection + ")");
            return false;
        }

        if (connectionId != -1) {
            // The connection is added before the handover attempt and is not removed if the
            // attempt fails.
            connectionManager.addItem(connection);
            if (SipStack2.sipStack.handoverTo(connection)) {
                Log2.Logger2.debug("SmartChat:NgnSipService", "Handover succeeded");
                return true;
            } else {
                Log2.Logger2.warn("SmartChat:NgnSipService", "Handover failed");
                return false;
            }
        }
        Log2.Logger2.warn("SmartChat:NgnSipService", "Handover action ignored: Invalid parameter or SIP stack not"
            + " started");
        return false;
    }

    /**
     * True only when both the reg-event subscription and the registration session are CONNECTED.
     */
    public static boolean areConnectionsUp() {
        NgnCallSession pSession = currentSession;
        if (pSession != null && pSession.getSessionState().equals(NgnCallSession.SessionState.CONNECTED)) {

            NgnCallSession activeSession = SipStack2.registrationSession;
            if (activeSession != null && activeSession.getSessionState().equals(NgnCallSession.SessionState.CONNECTED)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Extracts duration, frequency and attenuation from a tone description by successive substring
     * cuts. Each marker counts only when found after position 0, and each cut drops the text
     * before it, so the three fields must appear in this order. With "<tone duration=30s><tone1
     * freq=440 ...", duration becomes 30 and frequency "440". If the duration marker is not found,
     * the returned ToneInfo is left unfilled.
     */
    public static ToneInfo parseToneInfo(String cameldataXML) {
        Log2.Logger2.debug("SmartChat:NgnSipService", "parseCamelSetUpXML");
        String str_st = "tone duration=";
        int firstindex = cameldataXML.indexOf(str_st);
        ToneInfo ToneInfo = new ToneInfo();

        if (firstindex > 0) {
            cameldataXML = cameldataXML.substring(firstindex + str_st.length());// replace the string with the remaining string
            Log2.Logger2.debug("SmartChat:NgnSipService", "Sip info first substring: " + cameldataXML);

            firstindex = cameldataXML.indexOf("s");
            if (firstindex > 0) {
                String duration = cameldataXML.substring(0, firstindex + 1);
                Log2.Logger2.debug("SmartChat:NgnSipService", "Sip info duration: " + duration);

                duration.contains("m");
                String StingNumber = duration;
                Scanner scan = new Scanner(StingNumber);
                // Non-digit runs act as delimiters, so only the first run of digits is read: "30s"
                // gives 30 and "1m30s" gives 1.
                scan.useDelimiter("\\D+");
                int minutes = scan.nextInt();
                ToneInfo.duration = minutes;
                Log2.Logger2.debug("SmartChat:NgnSipService", "Sip Info duration in integer format: " + ToneInfo.duration);
            }

            str_st = "tone1 freq=";
            firstindex = cameldataXML.indexOf(str_st);
            if (firstindex > 0) {
                cameldataXML = cameldataXML.substring(firstindex + str_st.length());
                // The frequency runs up to the first space after the marker, so a value with no
                // space after it makes substring throw.
                String frequency = cameldataXML.substring(0, cameldataXML.indexOf(" "));
                ToneInfo.frequency = frequency;
                Log2.Logger2.debug("SmartChat:NgnSipService", "Sip info frequency: " + frequency);
            }
            str_st = "atten=";
            int start_index = cameldataXML.indexOf(str_st);
            firstindex = cameldataXML.indexOf("/>");
            if (start_index > 0 && firstindex > 0) {
                start_index = start_index + str_st.length();
                String attenuation = cameldataXML.substring(start_index, firstindex);
                ToneInfo.attenuation = attenuation;
                Log2.Logger2.debug("SmartChat:NgnSipService", "Sip info atten: " + attenuation);
            }
        }
        return ToneInfo;
    }

    /**
     * All three keywords must appear, in any order. A null reason throws.
     */
    public static boolean isAlternativeServiceRestoration(String reason) {
        return reason.contains("alternative-service")
            && reason.contains("restoration")
            && reason.contains("initial-registration");
    }

    public static int getConfigPullRetryCount() {
        return configPullRetryCount;
    }

    private static void deleteRegisteredUri(String logContext) {
        Log2.Logger2.debug("SmartChat:NgnSipService", "deleteRegistredCurrentUrifromSC_DB : uri : " + logContext);
        // The URI is passed as a selection argument, so quotes in it cannot change the where
        // clause.
        int deleteCount = AppContext.getContext().getContentResolver()
            .delete(ProviderUris.RegcacheUris.CONTENT_URI, "sip_uri = ?", new String[]
                {
                    logContext
                });
        Log2.Logger2.debug("SmartChat:NgnSipService", "Sip Uri removed from the cache " + logContext + deleteCount);
    }

    /**
     * Does nothing unless a session with this id exists. If it does, every session whose remote
     * URI matches either conference URI is hung up. The toast is shown at most once, however many
     * sessions match.
     */
    private static void clearConferenceCall(long sessionId) {
        Log2.Logger2.info("SmartChat:NgnSipService", "clearCallOnConferenceFail: " + sessionId);
        String uri = PhoneUtils.getConferenceURI();
        AvSession session = AvSession.findSessionById(sessionId);
        boolean displayToast = false;
        if (session != null) {
            for (AvSession smartChatSession : AvSession.getSessionRegistry().getSessionList()) {
                Log2.Logger2.debug("SmartChat:NgnSipService", "remote URI for the session: " + smartChatSession.getRemotePartyUri());
                if (smartChatSession.getRemotePartyUri().equalsIgnoreCase(conferenceRemoteUri)
                    || smartChatSession.getRemotePartyUri().equalsIgnoreCase(uri)) {
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Conference call");
                    smartChatSession.hangup();
                    displayToast = true;
                }
            }
        } else {
            Log2.Logger2.debug("SmartChat:NgnSipService", "Call is not for conference call");
        }
        if (displayToast) {
            Log2.Logger2.debug("SmartChat:NgnSipService", "display toast");
            RegistrationRules.showRegFeatToast(117, AppContext.getContext());
        }
    }

    /**
     * Returns minutes as a float. For example, a start time 90,000 ms ago gives 1.5.
     */
    private static float elapsedMinutes(long startTime) {

        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        float elapsedTimeMin = elapsedTime / (1000 * 60.0F);
        Log2.Logger2.debug("SmartChat:NgnSipService", "elapsedTimeMin: " + elapsedTimeMin);
        return elapsedTimeMin;
    }

    /**
     * Null, the self-sent SMS text and a config push text all count as reserved. A config push
     * also starts push handling as a side effect. The self-SMS check runs first, so that text
     * never reaches the push check.
     */
    private static boolean isReservedText(String logContext) {
        Log2.Logger2.debug("SmartChat:NgnSipService", "isReservedText = " + logContext);
        if (null == logContext) {
            Log2.Logger2.info("SmartChat:NgnSipService", "Received null text. Do not process further.");
            return true;
        }

        if (logContext.equalsIgnoreCase(SmsSender.selfSmsText)) {
            Log2.Logger2.info("SmartChat:NgnSipService", "CS Procedure SMS received over WI-FI");
            return true;
        }

        if (AppLibBridge.getAppLib().matchesConfigPush(logContext)) {
            Log2.Logger2.info("SmartChat:NgnSipService", "Received carrier specific configPush text " + logContext);
            ConfigPullManager.getInstance().onConfigPushSMSReceived();
            return true;
        }

        return false;
    }

    private static void handleTooManyConfigPulls() {

        // An analytics failure is logged and does not stop the app from being terminated.
        try {
            Log2.Logger2.debug("SmartChat:NgnSipService", "Sending Analytics event for App terminated due to multiple Config Pull");
            AnalyticsUtil.onTerminateApp("Y", ErrorReport.ErrorCode.TOO_MANY_REG_FAILURES);
        } catch (Exception e) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "Exception in sending Analytics event for TerminateApp: " + e);
        }
        AppLibBridge.appInterface.terminateApp(AppContext.getContext(), true);
        // The 401/403 windows and counters are reset only after termination has been requested.
        configPull401StartTime = 0;
        configPull401Count = 0;
        configPull403StartTime = 0;
        configPull403Count = 0;
    }

    public void setDefaultSipUriIdentity(String str_val) {
        defaultSipUriIdentity = str_val;
        Log2.Logger2.info("SmartChat:NgnSipService", "setDefaultSIPUriIdentity..." + defaultSipUriIdentity);
    }

    /**
     * Maps an incoming request to a session type: 1 for mmtel or plain audio INVITEs, 2 for IP
     * call, 3 for MSRP or SIP-IM chat, 5 for SMS over IP, and 6 for anything else. Other request
     * types also give 6.
     */
    private static int getSessionType(InviteEvent e) {
        SipMessage message = e.getSipMessage();
        int type = 6;
        String acceptContact = message.getSipHeaderValue("Accept-Contact");
        Log2.Logger2.debug("SmartChat:NgnSipService", "getSessionType : Accept-Contact : " + acceptContact);
        // "c" is the SIP compact form of Content-Type. It is only consulted for MESSAGE requests
        // that carry no Accept-Contact.
        String contentTypeHdr = message.getSipHeaderValue("c");

        tsip_request_type_t messageType = message.getRequestType();
        twrap_media_type_t mediaType = e.getMediaType();

        if (messageType == tsip_request_type_t.tsip_INVITE) { //For call invite
            if (acceptContact == null) {
                if (mediaType == twrap_media_type_t.twrap_media_audio) {
                    type = 1;
                } else if (mediaType == twrap_media_type_t.twrap_media_msrp) {
                    type = 3;
                } else {
                    type = 6;
                }
            } else {
                // The checks run in order, so an Accept-Contact value holding both the mmtel and
                // ipcall tags is typed as 1.
                if (acceptContact.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                    type = 1;
                } else if (acceptContact.contains("+g.gsma.rcs.ipcall")) {
                    type = 2;
                } else if (acceptContact.contains("+g.oma.sip-im")) {
                    type = 3;
                } else {
                    type = 6;
                }
            }
            return type;
        } else if (messageType == tsip_request_type_t.tsip_MESSAGE) {

            if (acceptContact == null) {

                if (contentTypeHdr.equalsIgnoreCase("application/vnd.3gpp.sms")) {
                    type = 5;
                    return type;
                } else if (!contentTypeHdr.equalsIgnoreCase("message/cpim")) {
                    return type;
                }
            } else {

                if (acceptContact.contains("+g.3gpp.smsip")) {
                    type = 5;
                    return type;
                } else if (!acceptContact.contains("+g.oma.sip-im")) {
                    return type;
                }
            }
            return 3;
        }

        return type;
    }

    /**
     * Absent isfocus gives false. Otherwise, only a case-insensitive "true" gives true.
     */
    private static boolean isFocusContact(SipMessage message) {
        boolean isfocus = false;
        if (message.getSipHeaderParamValue("Contact", "isfocus") != null) {
            isfocus = Boolean.parseBoolean(message.getSipHeaderParamValue("Contact", "isfocus"));

        }
        return isfocus;
    }
	private static int retryCount = 0;
	private static int connectAttempts = 0; //g404_Count
	private static int g403Count =0;
	private static int backoffCount = 0; //g401_Count
	private static int g4xx6xxCount = 0;

	public static boolean registered = false;
    /**
     * While null, outgoing RP-ACK and RP-ERROR messages carry a Route header built from
     * defaultRoute.
     */
    public static String localUri;
	public static boolean dialogActive = false;
	public static boolean handoverEnabled = false;

	/**
	 * Parses a reginfo NOTIFY body and returns the contact info of the own registration,
	 * or null when the own registration is not found.
	 */
	public static RegistrationContact parseRegistrationNotify(String notifyBody, String localnum) {
		Log2.debug("SmartChat:NgnSipService", "parseNotifyXML");
		RegistrationContact msgInfo = null;
		//first check if self num is present
		String myMsisdn = GeolocationUtils.getUserPart(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU));
		String regTagStr = "registration aor=\"" + HandoverController.registrationIdentity.getAor();
		String regEndTagStr = "/registration";
		int regFirstIndex = notifyBody.indexOf(regTagStr);
		int regLastIndex = notifyBody.indexOf(regEndTagStr);
		if((regFirstIndex < regLastIndex)) {

			if(regFirstIndex > 0 && regLastIndex > 0 ) {
				String regString = notifyBody.substring(regFirstIndex, regLastIndex);

				if(regString.contains(myMsisdn)) {

					int regStateIndex = regString.indexOf("state=");
					if(regStateIndex > 0) { 
						String stateStr = regString.substring(regStateIndex + 6 + 1);
						String regState = stateStr.substring(0, stateStr.indexOf("\""));
						if(regState.trim().equalsIgnoreCase("terminated")) {
							Log2.info("SmartChat:NgnSipService", "Registration state received as terminated");
						}

						String contactStr;
						int contactFirstIndex = regString.indexOf("contact");
						int contactLastIndex = regString.indexOf("contact>");

						while((contactFirstIndex > 0) && (contactLastIndex > 0)){
							contactStr = regString.substring(contactFirstIndex + 7, contactLastIndex + 8);
							Log2.debug("SmartChat:NgnSipService","contact string is : "+contactStr);

							if(contactStr == null)
								break;

							msgInfo = parseDialogNotification(contactStr, localnum);

							if(msgInfo != null) {
								msgInfo.registrationState = regState;
							} else {
								return null;
							}

							if(msgInfo.event.equalsIgnoreCase("deactivated"))
								return msgInfo;

							if(msgInfo.state.equalsIgnoreCase("active")) {
								if(msgInfo.event.equalsIgnoreCase("shortened")) {

									String expStr;
									int expireIndex = contactStr.indexOf("expires=");
									if(expireIndex > 0) {
										expStr = contactStr.substring(expireIndex + 8 + 1);
										Log2.info("SmartChat:NgnSipService", "String after expire: "+expStr);
										expStr = expStr.substring(0, expStr.indexOf("\""));
										Log2.info("SmartChat:NgnSipService", "expire Value: "+expStr);
										msgInfo.expires = Integer.parseInt(expStr);
									} else {
										msgInfo.expires = 0;
									}
								} else {
									msgInfo.expires = 0;
								}
							} else {
								msgInfo.expires = 0;
							}

							//substring switch to next.
							regString = regString.substring(contactLastIndex + 8);
							if(regString == null)
								break;

							contactFirstIndex = regString.indexOf("contact");
							contactLastIndex = regString.indexOf("contact>");
						}
					} else {
						Log2.debug("SmartChat:NgnSipService", "registration state is not present ");
						return null;
					}
					Log2.info("SmartChat:NgnSipService", "parsing complete, returning messageInfo ");
					return msgInfo;

				} else {
					Log2.debug("SmartChat:NgnSipService", "registration does not contain self num");
					return null;
				}
			} else {
				Log2.debug("SmartChat:NgnSipService", "notify does not contain /registration");
				return null;

			}

		} else {
			Log2.debug("SmartChat:NgnSipService", "parsing complete ");
			return null;
		}
	}

	/**
	 * Resolves the P-CSCF host and returns a connection on the requested interface
	 * pointed at the first resolved address.
	 */
	public NetworkConnection findConnectionForHandover(boolean isIpv4, int interfaceType){
		String msisdn = null; 
		String serverName = ConfigStore.Network2.getPcscfHost();
		if(PhoneUtils.isIpAddress(serverName) || SipStack2.sipStack == null){
			Log2.info("SmartChat:NgnSipService", "findConnectionForHandoverAfterDNSQuery returned null as CSCF is an IP address ");
			return null;
		}
		int qType = 28; // DNS AAAA record
		if(isIpv4){
			qType = 1; // DNS A record
			SipStack2.sipStack.setLocalIPType("V4");
		}else{
			SipStack2.sipStack.setLocalIPType("V6");	
		}

		int[] port = new int[activeSmsCodec.getWindowSize()];
		String[] mIpAddressArray = HandoverController.dnsQuery(serverName, msisdn, activeSmsCodec.getBufferSize(), qType, port);
		if(mIpAddressArray != null && mIpAddressArray.length>0){
			ArrayList<String> myList = new ArrayList<String>(Arrays.asList(mIpAddressArray));
			Iterator<String> iterator = myList.iterator();
			if(iterator.hasNext()){
				String ipAddress = iterator.next();
				Log2.info("SmartChat:NgnSipService", "dnsQuery returned addr = "+ipAddress);
				if(!TextUtils.isEmpty(ipAddress)){
					NetworkConnection networkConnection = null;
					if(interfaceType == RegistrationRules.handoutHoldCount){
						networkConnection =
								(NetworkConnection)connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(true, !isIpv4, "rmnet"));
						if(networkConnection != null){
							networkConnection.setRemoteAddress(ipAddress, port[0]);

						}
					}else{
						networkConnection   = (NetworkConnection) (connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(true, !isIpv4, "wlan")));
						if(networkConnection == null){
							Log2.error("SmartChat:NgnSipService", "NgnSipService:handin: no wifi connection");
							return null;
						}
						networkConnection.setRemoteAddress(ipAddress, port[0]);
					}
					return networkConnection;

				}

			}
		}else{
			Log2.info("SmartChat:NgnSipService", "mIpAddressArray is returned NULL from dnsQueryForIPAddress");

		}
		return null;
	}


	/**
	 * set Default identity
	 * @param msisdn
	 */
	public void setDefaultIdentity(String msisdn){
		defaultIdentity=msisdn;
		Log2.debug("SmartChat:NgnSipService", "setDefaultIdentity..."+defaultIdentity);
	}

	private void broadcastRegistrationEvent(NgnRegistrationEventArgs args) {
		Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);


		Intent intent2 = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		intent2.putExtra("wifi_calling_status", true);
		intent2.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);

		if(FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext()) && registered) {
			Analytics.trackVowifiRegistration();
		}

		if(AppLibBridge.getAppLib().isVolteEnabled()&& registered) {
			Analytics.trackVolteRegistration();
		}
		intent2.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent2);
		Log2.info("SmartChat:NgnSipService", "INTENT_WIFI_CALLING_STATE_CHANGED sent");
	}

	private static void processErrcodes(int code, tsip_request_type_t method, String contentType, SipMessage msgSip) {
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes Code = ; MethodName = "+code+method);

		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = "+ connectAttempts);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = "+ backoffCount);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = "+ g403Count);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = "+ g4xx6xxCount);

		if(( registered) && (code != 200) && ((method == tsip_request_type_t.tsip_REGISTER) || (method == tsip_request_type_t.tsip_SUBSCRIBE))) {
			//this is for periodic REGISTER or Periodic SUBSCRIBE, no retry is given here
			Log2.debug("SmartChat:NgnSipService", "ProcessErrcodes: Non 2xx for periodic "+" REGISTER or SUBSCRIBE");
			return;
		}
		int cpuLoad = AppLibBridge.getAppLib().getCpuLoad(); // time window for config pulls, in minutes
		int mtu = AppLibBridge.getAppLib().getMtu(); // max config pulls within that window
		
		
		
		if((code >= 400) && ( code < 700) && (method == tsip_request_type_t.tsip_REGISTER)) {
				if(code == 404) {
					//Trigger config pull.
					
					if(connectAttempts >= 2) {
						connectAttempts = 0;
						triggerConfigPull(code);
					}else
						connectAttempts++;
				} else if(code == 401) {
					if(backoffCount >= 2) {
						backoffCount = 0;
						if (configPull401Count == 0) {
							Log2.info("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 401");
							configPull401StartTime = System.currentTimeMillis() ;
						}
						float elapsedMin = elapsedMinutes(configPull401StartTime);
						Log2.info("SmartChat:NgnSipService", "configPull_401_Cnt: "+configPull401Count+" elapsedTimeMin: "+elapsedMin);
						if (configPull401Count > mtu && elapsedMin <= cpuLoad) {
							Log2.info("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 401 error.Terminate App and restart");
							handleTooManyConfigPulls();
						} else if (elapsedMin > cpuLoad){
							Log2.info("SmartChat:NgnSipService", "Resetting the configPull_401_Cnt since elapsed time is more than 90 minutes");
							configPull401Count = 0;

						}else{
							Log2.info("SmartChat:NgnSipService", "Trigger Config pull due to register 401 error");	
							configPull401Count++;
							triggerConfigPull(code);
						}
					}else
						backoffCount++;
				}else if(code == 403) {
					if(g403Count >= 2) {
						g403Count = 0;
						if (configPull403Count == 0 ) {
							Log2.info("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 403");
							configPull403StartTime  =  System.currentTimeMillis() ;
						}
						float elapsedMin = elapsedMinutes(configPull403StartTime);
						Log2.info("SmartChat:NgnSipService", "configPull_403_Cnt: "+ configPull403Count+" elapsedTimeMin: "+elapsedMin);
						if (configPull403Count > mtu && elapsedMin <= cpuLoad) {
							Log2.info("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 403 error.Terminate App and restart");
							handleTooManyConfigPulls();
						}
						else if (elapsedMin > cpuLoad){
							Log2.info("SmartChat:NgnSipService", "Resetting the configPull_403_Cnt since elapsed time is more than 90 minutes");
							configPull403Count = 0;
						}
						else{
							Log2.info("SmartChat:NgnSipService", "Trigger Config pull due to register 403 error");	
							configPull403Count++;
							triggerConfigPull(code);
						}
					}else
						g403Count++;
				} else if(code == 423) {
				} else {
					//Other 4xx-6xx failures: after three retries fall back to a default config pull
					if(g4xx6xxCount >= 3) {
						g4xx6xxCount = 0;
						new Thread(new Runnable(){
							@Override
							public void run() {
								ConfigPullManager.getInstance().triggerConfigPullDefault();
							}
						}).start();
					}else
						g4xx6xxCount++;

				}

				try {
					AnalyticsUtil.onRegistrationFailed(RegistrationModel.RegistrationStatus.FAILURE, CellularSignalListener.isRoaming(), CellularSignalListener.getCellularRssi(), ConnectivityState.getNetworkType(), "REG_FAIL_" + Integer.toString(code));
				} catch (ServiceException e) {
					Log2.error("SmartChat:NgnSipService", "onRegistrationFailed exception" + e);
				}
		} else if(code == 504) {
			// A 504 to a non-REGISTER request may carry an IMS alternative-service
			// indication in its application/3gpp-ims+xml body.
			if(method != tsip_request_type_t.tsip_REGISTER && method != tsip_request_type_t.tsip_SUBSCRIBE) {

				if(!StringUtils.isEmpty(contentType)
						&& StringUtils.contains(contentType, "application/3gpp-ims+xml", true)) {
					if(msgSip != null) {
						byte[] msgBytes = msgSip.getSipContent();
						if(msgBytes != null) {
							String body = new String(msgBytes);
							if(!StringUtils.isEmpty(body) && isAlternativeServiceRestoration(body)) {
								new Thread(new Runnable(){
									@Override
									public void run() {
										SmartChatEngine.getInstance().getImsService().handleAlternativeService();
									}
								}).start();
							}
						}
					}
				}
			}
		}
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteParty, int callCategory) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent NgnInviteEventArgs msg : " + args +" sipCode: "+sipCode+
				" remoteUri: "+remoteParty+" callCategory" +callCategory);


		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteParty);
		intent.putExtra("callCategory", callCategory);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);

	}

	private void broadcastUssdResponse(String responseMsg, OperationState status, short ussdCode) {
		Log2.info("SmartChat:NgnSipService", "broadcastUssdResponse");
		Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
		intent.putExtra("responseXML", responseMsg);
		intent.putExtra("responseType", status);
		intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteParty, int callCategory, boolean calllPath, long callTime) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent NgnInviteEventArgs msg : " + args +" sipCode: "+sipCode+
				" remoteUri: "+remoteParty+" callCategory" +callCategory);

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteParty);
		intent.putExtra("callCategory", callCategory);
		intent.putExtra("callPath", calllPath);
		intent.putExtra("callTime", callTime);
		intent.setPackage(AppContext.getContext().getPackageName());

		AppContext.getContext().sendBroadcast(intent);

	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent sipCode ");

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent  ");

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", 0);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}
	private void broadcastInviteEvent(NgnInviteEventArgs args, int callCategory) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent  : callCategory"+callCategory);

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("call_category", callCategory);
		intent.putExtra("sipCode", 0);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastMessagingEvent(NgnMessagingEventArgs args, String msisdn, String date) {
		Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
		intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", msisdn);
		intent.putExtra("SmartChat:NgnMessagingEventArgsdate", date);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastPublicationEvent(NgnPublicationEventArgs args) {
		Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
		intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}


    private static final String TAG_SIP_SERVICE = "SmartChat:NgnSipService";

    /**
     * Broadcasts a subscription event.
     *
     * @param event Subscription event
     */
    private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs event) {
        final Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
        intent.putExtra(NgnSubscriptionEventArgs.EXTRA_ARGS, event);
        intent.setPackage(AppContext.getContext().getPackageName());
        AppContext.getContext().
                sendBroadcast(intent);
    }

    /**
     * @param sipMessage    the sip message
     * @param isInviteCall  true if it is invite call
     * @param isIimsEnabled true to return the P-Asserted-Identity value as it is
     * @return referred-by, P-Asserted-Identity or From header string. Returns null
     * for an invite call whose P-Asserted-Identity contains rcse-standfw.
     */
    public static String extractCallerUri(SipMessage sipMessage, boolean isInviteCall, boolean isIimsEnabled) {
        String uri = null;

        if (sipMessage != null) {
            uri = sipMessage.getSipHeaderValue("referred-by");
            Logger2.info(TAG_SIP_SERVICE, " referred-by " + uri);
            if (uri != null) {
                uri = uri.substring(1, uri.length() - 1); //removing <> from referred-by
                Logger2.info(TAG_SIP_SERVICE, " referred-by after <> " + uri);
                if (uri.contains(";")) {
                    uri = uri.substring(0, uri.indexOf(";")); //removing all params from referred-by
                }
                Logger2.info(TAG_SIP_SERVICE, " referred-by after ; " + uri);
            } else {
                //Get the value from Header "P-Asserted-Identity"
                uri = sipMessage.getSipHeaderValue("P-Asserted-Identity");
                Logger2.info(TAG_SIP_SERVICE,
                        " P-Asserted-Identity " + uri);
                if (isIimsEnabled) {
                    return uri;
                }
                if (isInviteCall) {
                    if (uri != null && uri.contains("rcse-standfw")) {
                        return null;
                    }
                } else {
                    if (uri == null || uri != null && uri.contains("rcse-standfw")) {
                        uri = sipMessage.getSipHeaderValue("f");
                        Logger2.info(TAG_SIP_SERVICE, " From " + uri);
                    }
                }
            }
        }
        return uri;
    }

    public static void updateRegistrationExpiry(String sipUri, long expirySec) {
        Logger2.debug(TAG_SIP_SERVICE, "updateRegistredCurrentUriToSCDB : uri : " + sipUri);
        ContentValues LcontentValues = new ContentValues();
        LcontentValues.put("expiry_time", Long.valueOf(expirySec));
        int count = AppContext.getContext().getContentResolver().
                update(ProviderUris.RegcacheUris.CONTENT_URI, LcontentValues,
                        "sip_uri = ?",
                        new String[]{sipUri});

        Logger2.debug(TAG_SIP_SERVICE, "Updated into  DB is:" + count);
    }

    /**
     * Parses a conference-info notification and reports the members that have left the conference.
     */
    public static void parseConferenceXml(String notifyXml, int instance_id, int clir) {
        int end, start;
        int index = 0, temp_index0 = 0, temp_index1 = 0, temp_index2 = 0;
        String tempstring = null, tempstring2 = null;
        String uri = null;
        String status = null;
        int user_count = 0;
        ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
        ArrayList<String> uriList = new ArrayList<String>();
        ArrayList<String> statusList = new ArrayList<String>();
        Logger2.info(TAG_SIP_SERVICE, "parseConferenceXml ");


        /* Get the number of user available in the conference XML
         *
         */
        start = notifyXml.indexOf("<user-count>");
        end = notifyXml.indexOf("</user-count>");

        if (start < 0 || end <= 1 || end < start + 12) {
            Logger2.warn(TAG_SIP_SERVICE, "no user count ");
            return;
        } else {
            uri = notifyXml.substring(start + 12, end);
            if (StringUtils.isNullOrEmpty(uri))
                return;

            try {
                user_count = Integer.parseInt(uri);
            } catch (NumberFormatException e) {
                Logger2.warn(TAG_SIP_SERVICE, "invalid user count ");
                return;
            }
            Logger2.info(TAG_SIP_SERVICE, "conf numConfUsers = " + user_count + "connected_ConfMember.size() = " + AvSession.conferenceMemberRegistry.getMemberCount());
            if (user_count == AvSession.conferenceMemberRegistry.getMemberCount()) {
                Logger2.info(TAG_SIP_SERVICE, "conf userCount is not changed  ");
            }
        }

        do {
            temp_index0 = notifyXml.indexOf("user entity", index);
            if (temp_index0 == -1) {
                break;
            }

            index = notifyXml.indexOf(">", temp_index0);
            if (index == -1) {
                Logger2.info(TAG_SIP_SERVICE, "user entity tag not closed ");
                break;
            }
            tempstring = notifyXml.substring(temp_index0, index);
            temp_index1 = tempstring.lastIndexOf("\"");
            if (temp_index1 < 1) {
                Logger2.info(TAG_SIP_SERVICE, "quote not found in user entity tag ");
                temp_index1 = tempstring.lastIndexOf(" state") - 1;
                if (temp_index1 < 1) {
                    Logger2.info(TAG_SIP_SERVICE, "state not found in xml ");
                    break;
                }
            }
            if (tempstring.indexOf("=") + 2 > temp_index1) {
                Logger2.info(TAG_SIP_SERVICE, "entity not found in user entity tag ");
                break;
            }
            uri = tempstring.substring(tempstring.indexOf("=") + 2, temp_index1);

            temp_index1 = notifyXml.indexOf("<status>", temp_index0);
            if (temp_index1 == -1) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }
            temp_index1 = notifyXml.indexOf(">", temp_index1);
            tempstring2 = notifyXml.substring(temp_index1);

            Logger2.info(TAG_SIP_SERVICE, "sub string: " + tempstring2);

            if (StringUtils.isNullOrEmpty(tempstring2)) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }

            temp_index2 = tempstring2.lastIndexOf("\"");

            if (temp_index2 < 1)
                temp_index2 = tempstring2.indexOf("<");

            Logger2.info(TAG_SIP_SERVICE, "index value for status: " + temp_index2);
            if (tempstring2.indexOf("<") < 1) {
                Logger2.info(TAG_SIP_SERVICE, "status not found in xml ");
                break;
            }
            status = tempstring2.substring(1, tempstring2.indexOf("<"));

            uriList.add(uri);
            statusList.add(status);
            Logger2.debug(TAG_SIP_SERVICE, "URI ==>" + uri);
            Logger2.debug(TAG_SIP_SERVICE, "status ==>" + status);
        } while (true);

        String selfNum = GeolocationUtils.getNumberFromUri(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU));
        Logger2.debug(TAG_SIP_SERVICE, "selfNum: " + selfNum);
        String temp_status = null, temp_Uri = null;

        //get all connected    number separately
        for (int i = 0; i < statusList.size(); i++) {
            temp_status = statusList.get(i);
            Logger2.debug(TAG_SIP_SERVICE, "temp_status: " + temp_status);
            if (temp_status.equalsIgnoreCase("connected") || (temp_status.equalsIgnoreCase("on-hold"))) {
                temp_Uri = uriList.get(i);
                Logger2.debug(TAG_SIP_SERVICE, "temp_status URI: " + uriList.get(i) + " temp_Uri: " + temp_Uri);
                temp_Uri = GeolocationUtils.getNumberFromUri(temp_Uri);
                Logger2.debug(TAG_SIP_SERVICE, "numberFromXml: " + temp_Uri);
                connectedNumberFromXml.add(temp_Uri);
                AvSession.connectedConfMembers.add(temp_Uri);
                Logger2.debug(TAG_SIP_SERVICE, "isSelfNumberInConfXml: " + (temp_Uri.equals(selfNum)));
            }
        }
        Logger2.debug(TAG_SIP_SERVICE, "NgnAVSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size() + " connectedNumberFromXml.size(): " + connectedNumberFromXml.size());

        //A saved member that is missing from the XML has left the conference.
        if (user_count != AvSession.conferenceMemberRegistry.getMemberCount()) {
            Logger2.debug(TAG_SIP_SERVICE, "Some party left the conference.Validate from saved NgnAVSession.connected_ConfMember");
            synchronized (AvSession.connectedConfMembers) {
                Iterator<String> iter = AvSession.connectedConfMembers.iterator();
                while (iter.hasNext()) {
                    String sConfNumber = iter.next();
                    Logger2.debug(TAG_SIP_SERVICE, "savedConfNumber: " + sConfNumber);
                    boolean isNumberExist = isNumberExists(sConfNumber, connectedNumberFromXml);
                    Logger2.debug(TAG_SIP_SERVICE, "isNumberExist: " + isNumberExist);
                    if (isNumberExist == false) {
                        Logger2.debug(TAG_SIP_SERVICE, "Number does not exist." + sConfNumber + " left the conference");
                        iter.remove();
                        updateConferenceCall(sConfNumber,
                                AvSession.connectedConfMembers.size(), instance_id, clir);
                    }
                }
            }
        } else {
            Logger2.debug(TAG_SIP_SERVICE, "No party left the conference.No Action required ");
        }

    }

    /**
     * This method shows the Toast for Conferencee Participant Details
     */
    private static void showConferenceToast(final String number, final boolean isJoinConf) {
        Logger2.debug(TAG_SIP_SERVICE, "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + isJoinConf);

        if (Logger2.getLogLevel() < Logger2.LEVEL_DETAILED) {
            Logger2.info(TAG_SIP_SERVICE, "showToastForConferenceParticipant return");
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isJoinConf) {
                            Toast.makeText(AppContext.getContext(), number + " has joined the conference", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppContext.getContext(), number + " has exited the conference", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private static boolean isNumberExists(String number, ArrayList<String> list) {
        Logger2.debug(TAG_SIP_SERVICE, "isNumberExists>> savedNumber: " + number);
        if (list != null && list.size() > 0) {
            String xmlNumber = null;
            for (int i = 0; i < list.size(); i++) {
                xmlNumber = list.get(i);
                Logger2.debug(TAG_SIP_SERVICE, "xmlNumber: " + xmlNumber);
                if (xmlNumber.equals(number))
                    return true;
            }
        }
        return false;
    }

    /**
     * Parses a dialog state notification body and fills the state and event
     * of the dialog state.
     *
     * @param notifyXml  is xml body which contains the dialog state notification message.
     * @param contactUri request URI that is compared with the cached registered URIs.
     * @return the parsed dialog state
     */
    public static RegistrationContact parseDialogNotification(String notifyXml, String contactUri) {

        String stateAttribute = null;
        String eventAttribute = null;
        int start = 0;
        int end = 0;
        String tempstring = null;
        int subindex = 0;

        RegistrationContact dlgState = new RegistrationContact();
        start = notifyXml.indexOf("state=");

        if (start > 0 && notifyXml.indexOf("\"", start + "state=".length() + 1) >= 0) {
            tempstring = notifyXml.substring(start + "state=".length() + 1);
            Logger2.debug(TAG_SIP_SERVICE, "String after state: " + tempstring);
            subindex = tempstring.indexOf("\"");
            stateAttribute = tempstring.substring(0, subindex);
            dlgState.state = stateAttribute;
            Logger2.debug(TAG_SIP_SERVICE, "State Value: " + dlgState.state);
        } else {
            dlgState.state = null;
        }
        start = notifyXml.indexOf("event=");
        // Set when the contact URI is not in the cache while co-existence is enabled.
        boolean doesUriMatched = false;
        if (start > 0 && notifyXml.indexOf("\"", start + "event=".length() + 1) >= 0) {
            tempstring = notifyXml.substring(start + "event=".length() + 1);
            Logger2.debug(TAG_SIP_SERVICE, "String after event: " + tempstring);
            subindex = tempstring.indexOf("\"");
            eventAttribute = tempstring.substring(0, subindex);
            dlgState.event = eventAttribute;
            Logger2.debug(TAG_SIP_SERVICE, "Event Value: " + dlgState.event);
            String reqUri = contactUri;
            if (dlgState.state != null) {
                if (dlgState.state.equalsIgnoreCase("active")) {
                    start = notifyXml.indexOf("uri>");
                    if (start > 0) {
                        tempstring = notifyXml.substring(start + "uri>".length());
                        Logger2.debug(TAG_SIP_SERVICE, "String after uri: " + tempstring);

                        if (tempstring != null && tempstring.indexOf("</uri>") >= 0) {
                            end = tempstring.indexOf("</uri>");

                            contactUri = tempstring.substring(0, end);
                            Cursor cursor = null;
                            boolean uriNotInCache = doesUriMatched;
                            // Set when the search stopped on a cache match or with co-existence disabled.
                            boolean searchStopped = false;
                            try {
                                cursor = AppContext.getContext().getContentResolver().query(
                                        ProviderUris.RegcacheUris.CONTENT_URI, null, null,
                                        null, null);
                                if ((cursor != null) && (cursor.getCount() > 0)) {

                                    String strUri = null;
                                    while (cursor.moveToNext()) {
                                        strUri = cursor
                                                .getString(cursor
                                                        .getColumnIndex("sip_uri"));

                                        if (StringUtils.isNullOrEmpty(contactUri)) {
                                            Logger2.debug(TAG_SIP_SERVICE, "contactReqUri is null");
                                            break;
                                        }

                                        start = contactUri.indexOf("sip:");
                                        if (start == -1) {
                                            Logger2.debug(TAG_SIP_SERVICE, "begin is -1, getting out");
                                            break;
                                        }
                                        end = contactUri.indexOf(";", start + 4);
                                        Logger2.debug(TAG_SIP_SERVICE, "contactReqUri is" + contactUri);
                                        if (end == -1) {
                                            Logger2.debug(TAG_SIP_SERVICE, "end is -1, resetting it to length");
                                            end = contactUri.length();
                                        }
                                        String sipUri = contactUri.substring(start, end);
                                        sipUri = sipUri.trim();
                                        strUri = strUri.trim();
                                        Logger2.debug(TAG_SIP_SERVICE, "Contact Uri : " + sipUri);
                                        Logger2.debug(TAG_SIP_SERVICE, "Strored uri in cache is " + strUri);
                                        if (sipUri.equals(strUri)) {
                                            Logger2.debug(TAG_SIP_SERVICE, "Uri is found in cache");
                                            searchStopped = true;
                                            break;
                                        } else {
                                            Logger2.debug(TAG_SIP_SERVICE, "Uri is not found in cache");
                                            if (ConfigStore.AppSettings.NativeClientDetection.isNetworkAssistedDetectionEnabled()) {
                                                Logger2.debug(TAG_SIP_SERVICE, "VoLTE co-existence enabled");
                                                uriNotInCache = true;
                                                if (reqUri.equals(strUri) && (dlgState.state.trim().equalsIgnoreCase("terminated"))) {
                                                    deleteRegisteredUri(reqUri);
                                                }
                                            } else {
                                                Logger2.debug(TAG_SIP_SERVICE, "VoLTE co-existence disabled");
                                                searchStopped = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (searchStopped) {
                                        if (reqUri.equals(strUri) && (dlgState.state.trim().equalsIgnoreCase("terminated"))) {
                                            deleteRegisteredUri(reqUri);
                                        }
                                    } else {
                                        doesUriMatched = uriNotInCache;
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error(TAG_SIP_SERVICE, e.toString());
                                if (!searchStopped) {
                                    doesUriMatched = uriNotInCache;
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            Logger2.debug(TAG_SIP_SERVICE, "contactReqUri: " + contactUri);
                            Logger2.debug(TAG_SIP_SERVICE, "reqUri: " + reqUri);
                        }
                    }
                }
            }
            int index1 = notifyXml.indexOf("unknown-param name=");
            int index2 = notifyXml.indexOf("unknown-param>");

            while ((index1 > 0) && (index2 > 0) && (index1 + 19 <= index2 + 14)) {
                String s = notifyXml.substring(index1 + 19, index2 + 14);
                Logger2.info(TAG_SIP_SERVICE, "unknown param string is : " + s);
                if (s != null) {
                    int index = s.indexOf("\">");
                    if (index >= 0) {
                        String x = s.substring(index + 0);
                        int index3 = x.indexOf("</unknown-param>");
                        if (index3 >= 0) {
                            x.substring(0, index3);
                        }
                    }
                    notifyXml = notifyXml.substring(index2 + 14);
                    if (notifyXml != null) {
                        index1 = notifyXml.indexOf("unknown-param name=");
                        index2 = notifyXml.indexOf("unknown-param>");
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            } //End of while loop
            /*
             * If the contact URI was not found in the cache, set the state of
             * the event body to terminated and clear REGISTER_OVER_CELLUALR.
             */
            if (doesUriMatched) {
                dlgState.state = "terminated";
                dlgState.event = "deactivated";
                Preferences mConsolidatedConfigStore = SmartChatEngine.getInstance().getPreferences();
                if (mConsolidatedConfigStore != null) {
                    mConsolidatedConfigStore.putBoolean("REGISTER_OVER_CELLUALR", false);
                    mConsolidatedConfigStore.commit();
                }
                RegistrationRules.coexActive = true;
            }
            return dlgState;
        } else {
            dlgState.event = null;
            dlgState.code = 0;
        }

        return dlgState;
    }

    public static void insertRegistrationUri(String sipUri, long expirySec) {
        Logger2.debug(TAG_SIP_SERVICE, "insertRegistredCurrentUriToSCDB : uri : " + sipUri);
        ContentValues LcontentValues = new ContentValues();
        LcontentValues.put("sip_uri", sipUri);
        LcontentValues.put("expiry_time", Long.valueOf(expirySec));
        AppContext.getContext().getContentResolver().
                insert(ProviderUris.RegcacheUris.CONTENT_URI,
                        LcontentValues);
    }


    private final static String TAG = "SmartChat:NgnSipService";

    public static boolean checkSPSupportUid = true;
    public static String statusMessage = "";
    private static String cachedIdentity;
    private static int cachedCount;
    private static String cachedAddress;
    // keep-alive period in seconds
    private static int keepAliveInterval;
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
            Log2.error(TAG, "can't update conference since AvSession.getConferenceSession() is NULL");
        }
    }
    private static int configPullRetries;
    private static int refreshInterval;
    public static boolean deregistering = false;
    public static boolean mtCallAnswered;
    public static String contactHeader;
    public static String defaultRoute;
    public static boolean wifiRegistered;
    public static boolean cellularRegistered;
    public static boolean registered2;
    public static boolean unregisterRequested;

    public static boolean forbidden = false;

    public static boolean pullbackEnabled;
    public static String networkInfo;

    public static boolean simReady;
    private static int ipsecRetriesLeft;
	private static long last401StartTime;
	private static int last401Count;

	private static long last403StartTime;
	private static int last403Count;
	private static int registrationRetries;
	private static int throttleHandlerCount;
	private static int consecutiveErrCode4XXor6XX;
	public static NgnSubscriptionSession subscriptionSession;
	public static boolean registrationPending;


    /** Seconds the stack is given to start, stop, or open or close its tunnel before the stop timer fires. */
    public static int timeoutSeconds = 30;
    /** REGISTER requests sent since the app started. */
    private static int registerCount;
    /** True from the REGISTER being sent until its dialog connects or ends. */
    public static boolean registering;
    /** True once a registration has been tried. */
    public static boolean registrationAttempted;
    public static boolean backgroundTimer;
    private static boolean callsIdle = true;

    public static int getRegisterCount() {
        return registerCount;
    }

    /** A final answer to a sent SMS (RP-ACK or RP-ERROR) stops the wait for it. */
    public static void onRpResponseReceived() {
        TimerHandler.getInstance().manageWifiRpAckMessageTimer(false, 0);
    }

    /** Shows a notification that a participant left the conference (debug builds only). */
    private static void showDebugNotification(String number, boolean joined) {
        Context context = AppContext.getContext();
        android.app.Notification notification = new android.app.Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(joined ? "Joined the conference" : "Left the conference")
                .setContentText(number)
                .build();
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(number == null ? 0 : number.hashCode(), notification);
    }

    @Override
    public com.selnevan.ello.ngn.sip.SipStack getStack() {
        return SipStack2.sipStack;
    }

    @Override
    public NgnSipStack getSipStack() {
        return SipStack2.sipStack;
    }

    @Override
    public boolean isStarted() {
        return SipStack2.isStarted();
    }

    /** Writes the profile into the settings the stack is created from. */
    @Override
    public boolean configure(SipProfile profile) {
        configStore.putString("configAcs_IDENTITY_IMPU", profile.impu);
        configStore.putString("configAcs_IDENTITY_IMPI", profile.impi);
        configStore.putString("configAcs_NETWORK_REALM", profile.realm);
        configStore.putString("configAcs_NETWORK_PCSCF_HOST", profile.pcscfHost);
        configStore.putInt("configAcs_NETWORK_PCSCF_PORT", profile.pcscfPort);
        configStore.putString("configAcs_NETWORK_TRANSPORT", profile.transport);
        return configStore.commit();
    }

    /**
     * Starts the stack when it is not running; the registration then follows the stack's start
     * (RegistrationRules.onSipStackStarted calls back here). With the stack running, the REGISTER
     * is sent with the given feature capabilities.
     */
    @Override
    public boolean register(boolean refresh, Context context, RegistrationHelper.Listener featureCaps) {
        if (registrationWakeLock != null && !registrationWakeLock.isHeld()) {
            registrationWakeLock.acquire();
        }
        registrationAttempted = true;
        if (!SipStack2.isReady()) {
            boolean started = SipStack2.start(handler);
            if (!started && registrationWakeLock != null && registrationWakeLock.isHeld()) {
                registrationWakeLock.release();
            }
            return started;
        }
        registering = true;
        registerCount++;
        boolean sent = SipStack2.register((RegistrationRules.FeatureCaps) featureCaps, null);
        registering = sent;
        if (!sent && registrationWakeLock != null && registrationWakeLock.isHeld()) {
            registrationWakeLock.release();
        }
        return sent;
    }

    @Override
    public boolean connect(boolean refresh, Context context, RegistrationHelper.Listener featureCaps) {
        return register(refresh, context, featureCaps);
    }

    @Override
    public boolean registerSmsOverIp(boolean refresh, Context context, RegistrationHelper.Listener featureCaps) {
        return register(refresh, context, featureCaps);
    }

    /** Sends REGISTER with expiry 0; the end of the registration dialog is reported to the handler. */
    @Override
    public boolean unregister() {
        if (SipStack2.registrationSession == null || !registered) {
            return false;
        }
        deregistering = true;
        unregisterRequested = true;
        return SipStack2.registrationSession.unregister();
    }

    @Override
    public boolean deregister() {
        return unregister();
    }

    @Override
    public boolean deregisterSmsOverIp() {
        return unregister();
    }

    @Override
    public boolean stopStack() {
        return SipStack2.stop();
    }

    /** Media runs inside the stack; nothing is set up beforehand. */
    @Override
    public void initMedia() {
        Log2.Logger2.debug("SmartChat:NgnSipService", "initMedia");
    }

    @Override
    public void onCellularCallEnd() {
        ConnectivityState.cellularCallActive = false;
    }

    @Override
    public void setCallsIdle(boolean idle) {
        callsIdle = idle;
    }

    /** A new SIM means a new identity: the registration is dropped and the stack stopped. */
    @Override
    public void onSimChanged() {
        defaultIdentity = null;
        pAssociatedUri = null;
        unregister();
        stopStack();
    }

    @Override
    public String getPAssociatedUri() {
        return pAssociatedUri;
    }

    @Override
    public String getIdentity() {
        return pAssociatedUri;
    }

    /** A 380 with restoration asks for a new initial registration. */
    @Override
    public void handleAlternativeService() {
        refreshRegistration();
    }

    /** Sends a REGISTER on the current registration, or registers anew when there is none. */
    @Override
    public void refreshRegistration() {
        if (SipStack2.registrationSession != null && SipStack2.isReady()) {
            registerCount++;
            SipStack2.registrationSession.registerDefault();
        } else {
            RegistrationRules.FeatureCaps featureCaps = RegistrationRules.getFeatureCaps();
            // Without capabilities there is nothing to register, as in onSipStackStarted.
            if (featureCaps != null) {
                register(false, AppContext.getContext(), featureCaps);
            }
        }
    }

    /**
     * Static handlers for timer expiries. Every alarm handler returns early while the engine is
     * not started.
     */
    public static class AlarmHandler extends SipCallback {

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
            this.mService = mSipService;
            this.service = mSipService;
        }

        public static void handleCWTimerExpiry() {

            Log2.info(TAG, "handleCWTimerExpiry Enter");

            if (!SmartChatEngine.getInstance().isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            AvSession currentSession = AvSession.getCallWaitingSession();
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

            if (!SipStack2.isStackActive())
                return;

            // While a stack exists but the tunnel is not up, the DPD timer is stopped instead of
            // running the expiry.
            if (SipStack2.sipStack != null
                    && SipStack2.getTunnelState() != NgnSipStack.TunnelState.TUNNEL_UP) {
                stopIpsecDpdTimer();
                return;
            }

            // The expiry runs on its own thread, so this method returns without waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    SipStack2.sipStack.ipsecAlarmExpiry();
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
                    for (AvSession avSession : AvSession.getSessionRegistry().values()) {
                        Log2.debug(TAG, "INVITE State for the session " + avSession.getState());
                        // Only sessions still in PRECONDITION are given the QoS timeout; sessions
                        // in other states are left alone.
                        if (avSession.getState() == NgnInviteSession.CallState.PRECONDITION) {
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
            if (SipService.registered) {
                Log2.info(TAG, "We are already registered");
                return;
            }

            final ConnectivityManager connMgr = (ConnectivityManager) AppContext
                    .getContext().getSystemService(Service.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = ConnectivityState.getActiveNetworkInfo();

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
                    regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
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
                            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                            return;
                        }

                        connMgr.requestNetwork(networkRequest,
                                networkCallback);
                        regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                        return;
                    }
                }
            }

            // Reached with sendRegister still false when Wi-Fi is not fully connected, the
            // cellular network is unavailable, or the network type is none of those checked.
            RegistrationRules.tryToRegisterIfReady(sendRegister);
        }

        public static void handleRefreshAlarmExpiry() {

            Log2.info(TAG, "handleRefreshAlarmExpiry Enter");

            final SmartChatEngine engine = SmartChatEngine.getInstance();
            if (!engine.isStarted()) {
                Log2.info(TAG, "Dont handle alarm, since engine is not started");
                return;
            }

            if (!SipStack2.isStackActive())
                return;

            // The periodic register is sent only when isRegistrationExpired() returns true;
            // otherwise nothing is sent and no timer is touched.
            if (!isRegistrationExpired()) {
                Log2.info(TAG, "Date crossed can't do periodic register");
                return;
            }

            // Resets the retry attempt count so a failure of this refresh starts its retries from
            // the first attempt.
            TimerHandler.getInstance().updateRegRetryInterval(5000);

            final TelephonyInfo telephonyInfo = TelephonyInfo
                    .getInstance(AppContext.getContext());

            final int phoneType = telephonyInfo.getPhoneType();

            final boolean needsForceRegister = (ConnectivityState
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

            if (SipStack2.registrationSession != null && forceRegister) {

                // attach the stored payload to the refresh register when present
                if (keepAlivePayload != null) {

                    ActionConfig regiConfig = new ActionConfig();

                    // getBytes() uses the platform default charset; the buffer capacity equals
                    // that byte count and is passed as the payload length.
                    byte[] bytes = keepAlivePayload.getBytes();
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                    buffer.put(bytes);
                    regiConfig.addPayload(buffer, buffer.capacity());
                    SipStack2.registrationSession.register(regiConfig);
                } else {
                    SipStack2.registrationSession.registerDefault();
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
            if (SipStack2.sipStack != null) {
                mStopping = ((SipStack2.sipStack.getState() == NgnSipStack.StackState.STOPPING));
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
            TimerHandler.getInstance().manageKeepAlive(true, keepAliveInterval * 1000);

            if (SipService.registered) {
                if (SipStack2.sipStack != null) {
                    if ((SipStack2.sipStack.getState() == NgnSipStack.StackState.STARTED)) {
                        Log2.info(TAG, "handlekeepAliveAlarmExpiry ret: "
                                + (SipStack2.sipStack.sendkeepAlive()));

                        int pongTimer = configMgr
                                .getInt("NETWORK_PONG_TIMER", NgnConfig.DEFAULT_PONG_TIMER);
                        Log2.info(TAG, "handlekeepAliveAlarmExpiry pongTimer: " + pongTimer);

                        // A pong timer of 0 or less arms no timeout, so a missing reply never
                        // stops the stack; for example 10 arms 10000 ms.
                        if (pongTimer > 0) {
                            TimerHandler.getInstance().updateKeepAlivePongInterval(pongTimer * 1000);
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
                    NgnSipStack.StackState state = SipStack2.sipStack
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

            if (!SipStack2.isStackActive())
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

            if (SipStack2.registrationSession != null && forceRegister) {
                SipStack2.registrationSession.registerDefault();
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
                        .toSipUri(autoConfigId);
            }

            acsIds = autoConfigId;

            // Each call creates a new session and replaces currentSession, which the subscribe
            // alarm then refreshes.
            currentSession = NgnSubscriptionSession.createOutgoingSession(
                    SipStack2.sipStack, acsIds,
                    NgnSubscriptionSession.SubscribeType.Reg);

            boolean result = currentSession.subscribe();
            if (result == true) {
                Log2.info(TAG, "Sending Subscribe Successfull");
            } else {
                Log2.error(TAG, "Sending Subscribe UnSuccessfull");
            }
        }

        public static void disableRegisterTimer() {
            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
        }

        public static void stopRegRetryTimer() {

            Log2.info(TAG, "stopAlarmTimerRegRetry AlarmEvent");
            // regRetryScheduled takes the timer call's return value, so it reflects whether a
            // retry timer is still scheduled.
            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(false);
        }

        public static void stopCwTimer() {

            Log2.info(TAG, "stopCWAlarmTimer AlarmEvent");

            TimerHandler.getInstance().manageCWTimer(false, 0);

        }

        public static void stopIpsecDpdTimer() {

            Log2.debug(TAG, "stopIpsecDPDTimer");

            TimerHandler.getInstance().manageIpsecDPDTimer(false, 0);

        }

        public static void stopKeepAliveTimer() {

            Log2.debug(TAG, "stopKeepAliveAlarmTimer ");

            TimerHandler.getInstance().manageKeepAlive(false, 0);
        }

        public static void stopKeepAliveTimeoutTimer() {

            Log2.info(TAG, "stopKeepAlvietimeoutTimer AlarmEvent");

            // This timer is stopped by passing a zero duration; the setter has no enable flag.
            TimerHandler.getInstance().updateKeepAlivePongInterval(0);
        }

        public static void stopQosUpdateTimeoutTimer() {

            Log2.info(TAG, "stopQosUpdateTimeOutTimer AlarmEvent");

            TimerHandler.getInstance().manageQosUpdateTimeoutTimer(false, 0);

        }

        public static void stopRegRefreshTimer() {

            Log2.info(TAG, "stopRegRefreshAlarmTimer AlarmEvent");

            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);

        }

        public static void stopStackStopTimer() {

            Log2.info(TAG, "stopStackStopTimer AlarmEvent");

            TimerHandler.getInstance().manageStackStopTimer(false, 0);

        }

        public static void stopSubscribeRefTimer() {

            Log2.info(TAG, "stopSubscribeRefAlarmTimer AlarmEvent");

            TimerHandler.getInstance().manageSubscribeTimer(false, 0);

        }

    	private static boolean mIsInit = false;
        private static final LruCache2<Integer, String> mFailureTable
                = new LruCache2<>(true);
        private final SipService mService;

		/**
		 * Handles the dialog connecting, connected, terminating and terminated events, plus
		 * transport errors; the result is always 0.
		 */
		public int onDialogEvent(final DialogEvent dialogEvent) {
			final String phrase = dialogEvent.getPhrase();
			final short code = dialogEvent.getCode();
			final SipSession session = dialogEvent.getBaseSession();

			// Events without a base session are ignored without logging.
			if (session == null) {
				return 0;
			}

			final long id = session.getId();
			final SipMessage sipMessage = dialogEvent.getSipMessage();

			// For a SIP response the status comes from the message itself, otherwise the event
			// code is used; a 901 event carrying a 200 OK therefore reports 200, while a 901 with
			// no response message reports 901.
			final short responseCode;
			if (sipMessage != null && sipMessage.isResponse()) {
				responseCode = sipMessage.getResponseCode();
			} else {
				responseCode = code;
			}

			Log2.Logger2.info("SmartChat:NgnSipService", String.format("OnDialogEvent (%d,%s,%d)", responseCode, phrase, id));
			// 702 is the dialog transport error
			if (code != 702) {
			switch (code) {

			// dialog connecting
			case 900:
			{
				AvSession myAVSession;
				NgnPublicationSession pubSession;
				NgnSubscriptionSession subSession;
				// Each event is matched against the registration session first, then calls,
				// publications and subscriptions; only the first match is updated.
				if(SipStack2.registrationSession != null && SipStack2.registrationSession.getSessionId() == id) {
					SipStack2.registrationSession.setState(NgnCallSession.SessionState.CONNECTING);
					mService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								id, RegistrationStatus.REGISTRATION_INPROGRESS, code, phrase));
				}
				else if((myAVSession  = AvSession.findSessionById(id)) != null){
					myAVSession.setState(NgnCallSession.SessionState.CONNECTING);
					myAVSession.setState(NgnInviteSession.CallState.INPROGRESS);
					Log2.Logger2.info("SmartChat:NgnSipService","InviteState.INPROGRESS callCategory" + myAVSession.getCallMode());
					mService.broadcastInviteEvent(new NgnInviteEventArgs(
							id, NgnInviteEventType.INPROGRESS, myAVSession.getMediaType(), phrase), responseCode,myAVSession.getRemotePartyUri(),myAVSession.getCallMode());
				}
				else if((pubSession = NgnPublicationSession.getSession(id)) != null){
					pubSession.setState(NgnCallSession.SessionState.CONNECTING);
					mService.broadcastPublicationEvent(new NgnPublicationEventArgs(
							id, PublicationEventType.PUBLICATION_INPROGRESS, code, phrase));
				}
				else if((subSession = NgnSubscriptionSession.getSession(id)) != null){
					subSession.setState(NgnCallSession.SessionState.CONNECTING);
					mService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
							id, SubscriptionEventType.SUBSCRIPTION_INPROGRESS,code, phrase,null,null, subSession.getSubscribeType()));
				}
				break;
			}

			// dialog connected
			case 901:
			{
				AvSession myAVSession;
				NgnPublicationSession pubSession;
				NgnSubscriptionSession subSession;
				SmartChatEngine.getInstance();
				boolean useKeepAlive = SmartChatEngine.getInstance().getPreferences().getBoolean("NETWORK_USE_KEEPALIVE", NgnConfig.USE_KEEPALIVE_DEFAULT);
				// A periodic refresh is matched by phrase before the registration-session check. A
				// refresh 200 OK therefore only rearms the timers and drops the wake lock; it
				// never rebroadcasts REGISTRATION_OK or resets the counters.
				if(phrase.equalsIgnoreCase("Periodic SIP Register")){
					//If Periodic registration receives 200 OK, then set next refresh interval for Periodic registration
					Log2.Logger2.debug("SmartChat:NgnSipService", "Read the refresh value");
					refreshInterval = sipMessage.getRefreshValue();
					TimerHandler.getInstance().updateRegRefreshInterval(refreshInterval*1000);

					if(useKeepAlive && !SipStack2.transportConfig.getTransport().contains("UDP"))
					{
						retryCount = mService.configStore.getInt2("NETWORK_PING_TIMER", NgnConfig.PING_TIMER_DEFAULT);
						Log2.Logger2.debug("SmartChat:NgnSipService", "Sending keep alive after periodic reg pingTimer = " + retryCount);
						keepAliveInterval = retryCount;
						TimerHandler.getInstance().updateKeepAliveInterval(retryCount*1000);
					}

					if(registrationWakeLock != null && registrationWakeLock.isHeld())
					{
						Log2.Logger2.debug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
						registrationWakeLock.release();
					}
				}
				else if(SipStack2.registrationSession != null && SipStack2.registrationSession.getSessionId() == id)
				{
					if(registrationWakeLock != null && registrationWakeLock.isHeld())
					{
						Log2.Logger2.debug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
						registrationWakeLock.release();
					}

					SipStack2.registrationSession.setState(NgnCallSession.SessionState.CONNECTED);

					if(RemoteTestState.isRemoteTestEnabled()){
						 RemoteTestNotifier.notifyRegistrationStatus("Registered");
					}

					registered = true;

					// WLAN counts as a Wi-Fi registration only outside VoDC-only mode. In that
					// mode both network flags keep their previous values, and only a warning is
					// logged.
					if(RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_WLAN && !FeaturesUtil.isVoDCOnlyMode()) {
						wifiRegistered = true;
						Log2.Logger2.debug("SmartChat:NgnSipService", "App is Registered On Wifi ");
						cellularRegistered = false;
						ConnectivityState.notifyRegisteredNetwork();
				    } else if(RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_MOBILE) {
						cellularRegistered = true;
						Log2.Logger2.debug("SmartChat:NgnSipService", "App is Registered On Cellular ");
						wifiRegistered = false;
                        ConnectivityState.notifyRegisteredNetwork();
				    } else {
						Log2.Logger2.warning("SmartChat:NgnSipService", "App is Registered, but on TYPE_WLAN and this is VoDC Only");
					}

					// After a successful register, enabled stays false until a requested
					// unregister completes and sets it back to true.
					enabled = false;
					deregistering = false;
					connectAttempts = 0;
					backoffCount = 0;
					g403Count = 0;
					g4xx6xxCount = 0;
					configPull401StartTime = 0;
					configPull401Count = 0;
					configPull403StartTime = 0;
					configPull403Count = 0;
					// The retry interval returns to 5000 once registration succeeds, and all
					// failure counters start again from zero.
					TimerHandler.getInstance().updateRegRetryInterval(5000);
					SipStack2.clearSessions();

					RegistrationRules.updateRegistrationStatus();
					mService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
							id, RegistrationStatus.REGISTRATION_OK, responseCode, phrase));

                    onRegistrationComplete();

					//Set the refresh timer and store contact header
					refreshInterval = sipMessage.getRefreshValue();
					TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshInterval*1000);
					if (localUri != null) {
						contactHeader = SipStack2.transportConfig.getHost() + ":" + SipStack2.transportConfig.getPort() + ";" + localUri;
					} else {
						contactHeader = SipStack2.transportConfig.getHost() + ":" + SipStack2.transportConfig.getPort() + ";lr";
					}
					//Send Keepalive over non-UDP transports
					if(useKeepAlive && !SipStack2.transportConfig.getTransport().contains("UDP"))
					{
						retryCount = mService.configStore.getInt2("NETWORK_PING_TIMER", NgnConfig.PING_TIMER_DEFAULT);
						Log2.Logger2.debug("SmartChat:NgnSipService", "Sending keep alive = " + retryCount);
						keepAliveInterval = retryCount;
						TimerHandler.getInstance().manageKeepAlive(true, retryCount*1000);
					}

					clearRegistrationFlags();
				}
				else if((myAVSession  = AvSession.findSessionById(id)) != null){

					// This break leaves the switch before the session state changes, before the
					// CONNECTED broadcast and before Analytics.flushEvents below.
					if(phrase.equalsIgnoreCase("Trigger Handover")){
						break;
					}

					myAVSession.setState(NgnCallSession.SessionState.CONNECTED);
					myAVSession.setState(NgnInviteSession.CallState.INCALL);
                    String remoteUri = null;
                    // An MT call in mode 2 with an empty caller id is shown with the
                    // private-number string instead of the remote URI.
                    if(TextUtils.isEmpty(myAVSession.getCallerId()) && myAVSession.mtVoiceCall && myAVSession.getCallMode() == 2)
                    {
                        Log2.Logger2.info("SmartChat:NgnSipService"," SET  PRIAVTE_NUMBER_STRING : " + myAVSession.getCallerId());
                        remoteUri = AppLibBridge.appInterface.getPrivateNumber();
                    }
                    else
                    {
                        remoteUri = myAVSession.getRemotePartyUri();
                    }
                    RegistrationRules.updateRSSIPollInterval(RegistrationRules.retryIntervalMs);
                    Log2.Logger2.info("SmartChat:NgnSipService","mySession.getRemotePartyUri() : " + remoteUri + " myAVSession.sessionID " + myAVSession.getSessionId() + " callCategory " + myAVSession.getCallMode());
					mService.broadcastInviteEvent(new NgnInviteEventArgs(
							id, NgnInviteEventType.CONNECTED, myAVSession.getMediaType(), phrase), responseCode,remoteUri,myAVSession.getCallMode());
				}
				else if((pubSession = NgnPublicationSession.getSession(id)) != null){
					pubSession.setState(NgnCallSession.SessionState.CONNECTED);
					mService.broadcastPublicationEvent(new NgnPublicationEventArgs(
							id, PublicationEventType.PUBLICATION_OK, responseCode, phrase));
				}
				else if((subSession = NgnSubscriptionSession.getSession(id)) != null){
					subSession.setState(NgnCallSession.SessionState.CONNECTED);
					mService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(
							id, SubscriptionEventType.SUBSCRIPTION_OK,responseCode, phrase,null,null, subSession.getSubscribeType()));
				}
				// Pending analytics events are flushed after every connected event except a
				// handover trigger.
				Analytics.flushEvents();
				break;
			}

			// dialog terminating
			case 902: {
				AvSession myAVSession;
				NgnPublicationSession pubSession;
				NgnSubscriptionSession subSession;
				if (SipStack2.registrationSession != null && SipStack2.registrationSession.getSessionId() == id) {
					Log2.Logger2.debug("SmartChat:NgnSipService", "tsip_event_code_dialog_terminating for register dialog received");
					SipStack2.registrationSession.setState(NgnCallSession.SessionState.TERMINATING);
					SipService.registered = false;
					SipService.deregistering = false;
					clearRegistrationDialog();
					clearRegistrationTimers();
					this.mService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationStatus.UNREGISTRATION_INPROGRESS, code, phrase));
				} else if ((myAVSession = AvSession.findSessionById(id)) != null) {
					final int callType = ConnectivityState.getNetworkType();
					Log2.Logger2.debug("SmartChat:NgnSipService", "connNetType is " + callType);
					try {
						Log2.Logger2.debug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");

						// The codec is fetched only once and then kept in the static field for
						// later events.
						if (SipService.activeSmsCodec == null) {
							SipService.activeSmsCodec = AppLibBridge.getAppLib();
						}

						final NgnInviteSession.CallState sessionState = myAVSession.getState();
						Log2.Logger2.debug("SmartChat:NgnSipService", "Session state" + sessionState);

						// A call that ends while still in progress is logged as an MO failure with
						// the status appended.
						if (sessionState == NgnInviteSession.CallState.INPROGRESS) {
							Log2.Logger2.debug("SmartChat:NgnSipService", "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
							SipService.activeSmsCodec.registerListener(
									"FAILED_" + responseCode, callType,
									CallEvent.CallLogType.MO);
						} else if (sessionState == NgnInviteSession.CallState.INCALL
								|| sessionState == NgnInviteSession.CallState.REMOTEHOLD
								|| sessionState == NgnInviteSession.CallState.HOLD
								|| sessionState == NgnInviteSession.CallState.HOLD_INPROGRESS
								|| sessionState == NgnInviteSession.CallState.TERMINATING) {

							final int myAvgJitter = RegistrationRules
									.getAverageJitter();
							final int packetLoss = RegistrationRules
									.getAveragePacketLoss();

							Log2.Logger2.debug(
									"SmartChat:NgnSipService",
									"WiFiCallEnd Due to Handover triggered avgJitter: "
											+ myAvgJitter);
							Log2.Logger2.debug("SmartChat:NgnSipService",
									"WifiCallAnalytics UI term packetLoss: "
											+ packetLoss);
							Log2.Logger2.debug(
									"SmartChat:NgnSipService",
									"WiFiCallEnd due to 200 OK response for BYE sent avgJitter: "
											+ myAvgJitter);

							// The end reason is HANDOVER only when a handover is currently
							// triggered; otherwise it is NORMAL.
							final String handoverType;
							if (HandoverUtil.isHandoverTriggered()) {
								handoverType = "HANDOVER";
							} else {
								handoverType = "NORMAL";
							}

							if (myAVSession.mtVoiceCall) {
								SipService.activeSmsCodec.sendMessage(
										myAVSession.wifiCallEventId,
										handoverType, packetLoss,
										myAvgJitter,
										AnalyticsUtil.CallDirection.MT,
										callType);
							} else {
								SipService.activeSmsCodec.sendMessage(
										myAVSession.wifiCallEventId,
										handoverType, packetLoss,
										myAvgJitter,
										AnalyticsUtil.CallDirection.MO,
										callType);
							}
						}
					} catch (final ConnectionException e2) {
						Log2.Logger2.debug("SmartChat:NgnSipService",
								"onWiFiCallEnd Analytics Exception");
						e2.printStackTrace();
					}

					myAVSession.setState(NgnCallSession.SessionState.TERMINATING);
					myAVSession.setState(NgnInviteSession.CallState.TERMINATING);
					this.mService.broadcastInviteEvent(new NgnInviteEventArgs(id, NgnInviteEventType.TERMWAIT, myAVSession.getMediaType(), phrase), responseCode);
				} else if ((pubSession = NgnPublicationSession.getSession(id)) != null) {
					pubSession.setState(NgnCallSession.SessionState.TERMINATING);
					this.mService.broadcastPublicationEvent(new NgnPublicationEventArgs(id, PublicationEventType.UNPUBLICATION_INPROGRESS, code, phrase));
				} else if ((subSession = NgnSubscriptionSession.getSession(id)) != null) {
					subSession.setState(NgnCallSession.SessionState.TERMINATING);
					this.mService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id, SubscriptionEventType.UNSUBSCRIPTION_INPROGRESS, code, phrase, null, null, subSession.getSubscribeType()));
				}
				break;
			}

			// dialog terminated
			case 903: {
				AvSession myAVSession;
				NgnPublicationSession pubSession;
				NgnSubscriptionSession subSession;
				if (SipStack2.registrationSession != null && SipStack2.registrationSession.getSessionId() == id) {
					Log2.Logger2.debug("SmartChat:NgnSipService", "Registration/De-Registration");
					if (SipService.registrationWakeLock != null && SipService.registrationWakeLock.isHeld()) {
						Log2.Logger2.info("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  released");
						SipService.registrationWakeLock.release();
					}
					// The prior state must be read before TERMINATED is set, because the
					// stack-stop decision further down depends on whether the registration had
					// been CONNECTED.
					final NgnCallSession.SessionState oldState = SipStack2.registrationSession.getState();
					SipStack2.registrationSession.setState(NgnCallSession.SessionState.TERMINATED);
					if (RemoteTestState.isRemoteTestEnabled()) {
						RemoteTestNotifier.notifyRegistrationStatus("Deregistered");
					}
					// Timers, alarms and counters are cleared before the UNREGISTRATION_OK
					// broadcast, so listeners see a fully reset state.
					clearRegistrationDialog();
					cancelRegistrationAlarms();
					cancelKeepAliveAlarms();
					cancelSubscriptionAlarms();
					resetRegistrationCounters();
					//reset the RSSI stats after deregistration
					RegistrationRules.resetStatsIndices();
					//reset the pending handover
					CallController.isHandoverPending = false;
					SipService.deregistering = false;
					SipService.registered = false;

					final int callType = ConnectivityState.getNetworkType();
					// ABNORMAL end events are sent only when a transport error set handoverEnabled
					// and no handover is in progress. The flag is cleared first, so this runs at
					// most once per error.
					if (SipService.handoverEnabled && !HandoverUtil.isHandoverTriggered()) {
						SipService.handoverEnabled = false;
						for (int i = 0; i < AvSession.getSessionCount(); ++i) {
							final AvSession myAVSession2 = AvSession.getSessionAt(i);
							if (myAVSession2 != null) {
								Log2.Logger2.debug("SmartChat:NgnSipService", "connNetType" + callType);
								try {
									Log2.Logger2.debug("SmartChat:NgnSipService", "WiFiCallEnd due to transport error , when wifi call is in Connected state");
									if (SipService.activeSmsCodec == null) {
										SipService.activeSmsCodec = AppLibBridge.getAppLib();
									}
									if (myAVSession2.mtVoiceCall) {
										SipService.activeSmsCodec.sendMessage(myAVSession2.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MT, callType);
									} else {
										SipService.activeSmsCodec.sendMessage(myAVSession2.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MO, callType);
									}
								} catch (final ConnectionException e3) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
                                    e3.printStackTrace();
								}
							}
						}
					}
					RegistrationRules.updateRegistrationStatus();
					this.mService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationStatus.UNREGISTRATION_OK, responseCode, phrase));

					Log2.Logger2.debug("SmartChat:NgnSipService",
	                        "Deregistered: call markAllOutboxSmsAsFailed ");

					// A pending subscription is cancelled and dropped once deregistration is
					// complete.
					if (SipService.currentSession != null) {
						SipService.currentSession.cancel();
						SipService.currentSession = null;
					}
					// Registration is enabled again only when the deregistration had been
					// requested.
					if (SipService.unregisterRequested) {
						SipService.enabled = true;
						SipService.unregisterRequested = false;
					}
					RegistrationRules.resetFeatureTags();
					SipService.registered = false;
					// The stack stays up if the registration was CONNECTED and calls still exist.
					// Otherwise the stop runs on its own thread, so this handler returns without
					// waiting for it.
					if (oldState.equals(NgnCallSession.SessionState.CONNECTED) && AvSession.getSessionCount() != 0) {
						Log2.Logger2.debug("SmartChat:NgnSipService", "periodic registration failed, wait for idle to stop the stack");
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Only a STARTING or STARTED stack is stopped; any other state is
								// left as it is.
								if (SipStack2.sipStack.getState() == NgnSipStack.StackState.STARTING || SipStack2.sipStack.getState() == NgnSipStack.StackState.STARTED) {
									SipStack2.sipStack.stop();
								}
							}
						}).start();
					}
					break;
				}
				// Pager-mode messaging sessions are released and handled before any call lookup.
				if (NgnMessagingSession.containsSession(id)) {
					Log2.Logger2.debug("SmartChat:NgnSipService", "PagerMode IM");
					NgnMessagingSession.releaseSession(id);
					break;
				}
				myAVSession = AvSession.findSessionById(id);
				if (myAVSession != null) {
					Log2.Logger2.debug("SmartChat:NgnSipService", "Audio/Video/MSRP(Chat, FileTransfer)");
					final CarrierRules msgCodec = AppLibBridge.getAppLib();
					final boolean isRowIdExist = AvSession.isCallIdExistsInConfTable(myAVSession.wifiCallEventId);
					Log2.Logger2.debug("SmartChat:NgnSipService", "case Audio/Video/MSRP isRowIdExist: " + isRowIdExist);
					// A count of 2 means another call is still present as this one ends, so it is
					// handled as the end of a call-waiting pair.
					if (AvSession.getSessionCount() == 2) {
						Log2.Logger2.debug("SmartChat:NgnSipService", "Call waiting call disconnected");
						disconnectCallWaiting();
					}

					// If the ended call was still going on hold, the pending call-waiting session
					// is accepted here. Otherwise it would wait for a hold result that never
					// arrives.
					if (myAVSession.getState() == NgnInviteSession.CallState.HOLD_INPROGRESS) {
						Log2.Logger2.debug("SmartChat:NgnSipService", "Entered in race condition");
						final AvSession callWaitingSession = AvSession.getCallWaitingSession();
						if (callWaitingSession != null) {
							Log2.Logger2.info("SmartChat:NgnSipService", "Accept call waiting after hold success");
							callWaitingSession.acceptCall();
						}
					}

					try {
						Log2.Logger2.debug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
						final int callType = ConnectivityState.getNetworkType();
						Log2.Logger2.debug("SmartChat:NgnSipService", "connNetType"
								+ callType);

						final NgnInviteSession.CallState sessionState = myAVSession.getState();
						Log2.Logger2.debug("SmartChat:NgnSipService", "Session state"
								+ sessionState);
						if (SipService.activeSmsCodec == null) {
							SipService.activeSmsCodec = AppLibBridge
									.getAppLib();
						}

						final boolean isHandoverTriggered = HandoverUtil
								.isHandoverTriggered();

						if (!isHandoverTriggered) {
							if (sessionState == NgnInviteSession.CallState.RINGING
									|| sessionState == NgnInviteSession.CallState.INPROGRESS
									|| sessionState == NgnInviteSession.CallState.EARLY_MEDIA) {
								Log2.Logger2.debug(
										"SmartChat:NgnSipService",
										"WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state/EarlyMedia: Call Counts ---"
												+ CallController.callRoutingMode);
								// Routing modes up to 2 are logged as an MO failure, and higher
								// modes as a three-way call failure; the label is "FAILED_" plus
								// the status, for example "FAILED_487".
								if (CallController.callRoutingMode > 2) {
									// for merge call
									Log2.Logger2
											.debug("SmartChat:NgnSipService",
													"Conference Call Failed");
									SipService.activeSmsCodec
											.registerListener(
													"FAILED_" + responseCode,
													callType,
													CallEvent.CallLogType.THREE_WC);
								} else
								{
									SipService.activeSmsCodec
											.registerListener(
													"FAILED_" + responseCode,
													callType,
													CallEvent.CallLogType.MO);
								}

							} else if (sessionState == NgnInviteSession.CallState.INCALL
									|| sessionState == NgnInviteSession.CallState.HOLD
									|| sessionState == NgnInviteSession.CallState.HOLD_INPROGRESS
									|| sessionState == NgnInviteSession.CallState.REMOTEHOLD) {

								final int myAvgJitter = RegistrationRules
										.getAverageJitter();
								final int packetLoss = RegistrationRules
										.getAveragePacketLoss();

								Log2.Logger2.debug(
										"SmartChat:NgnSipService",
										"WiFiCallEnd Due to Handover triggered avgJitter: "
												+ myAvgJitter);
								Log2.Logger2.debug("SmartChat:NgnSipService",
										"WifiCallAnalytics UI term packetLoss: "
												+ packetLoss);
								Log2.Logger2
										.debug("SmartChat:NgnSipService",
												"WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: "
														+ myAvgJitter
														+ " isRowIdExist: "
														+ isRowIdExist);

								// The per-call end event is sent only when the event id has no row
								// in the conference table; a conference leg is reported elsewhere.
								if(!isRowIdExist)
								{
									if (myAVSession.mtVoiceCall)
									{
										// An MT call that was never answered is logged as a plain
										// "FAILED" MT entry instead of a normal call end.
										if (!SipService.mtCallAnswered)
										{
											SipService.activeSmsCodec
													.registerListener("FAILED",
															callType,
															CallEvent.CallLogType.MT);
										}
										else
										{
											SipService.activeSmsCodec
													.sendMessage(
															myAVSession.wifiCallEventId,
															"NORMAL",
															packetLoss,
															myAvgJitter,
															AnalyticsUtil.CallDirection.MT,
															callType);
										}
									}
									else
									{
									SipService.activeSmsCodec
											.sendMessage(
													myAVSession.wifiCallEventId,
													"NORMAL",
													packetLoss,
													myAvgJitter,
													AnalyticsUtil.CallDirection.MO,
													callType);
									}
								}
								// The answered flag is cleared only on this in-call path, so it
								// carries over to the next call if this call ends in another
								// state.
								SipService.mtCallAnswered = false;
							}
						} else {
							// On the handover path, the end event always uses MO direction and
							// network type 1, and then the notify deactivation is handled.
							SipService.handoverEnabled = false;
							final int myAvgJitter = RegistrationRules
									.getAverageJitter();
							final int packetLoss = RegistrationRules
									.getAveragePacketLoss();

							Log2.Logger2.debug(
									"SmartChat:NgnSipService",
									"WiFiCallEnd Due to Handover triggered avgJitter: "
											+ myAvgJitter);
							Log2.Logger2.debug("SmartChat:NgnSipService",
									"WifiCallAnalytics UI term packetLoss: "
											+ packetLoss);

							SipService.activeSmsCodec
									.sendMessage(
											myAVSession.wifiCallEventId,
											"HANDOVER",
											packetLoss,
											myAvgJitter,
											AnalyticsUtil.CallDirection.MO, 1);
							RegistrationRules.handleNotifyDeactivated();
						}

					} catch (final ConnectionException e) {
						Log2.Logger2.debug("SmartChat:NgnSipService","onWiFiCallEnd Analytics Exception");
						e.printStackTrace();
					}

					myAVSession.setState(NgnCallSession.SessionState.TERMINATED);
					myAVSession.setState(NgnInviteSession.CallState.TERMINATED);
					// The direction and duration are read after the state change and passed to the
					// TERMINATED broadcast at the end.
					final boolean isMTVoiceCall = myAVSession.mtVoiceCall;
					final long duration = myAVSession.getSessionTime();
					Log2.Logger2.info("SmartChat:NgnSipService"," myAVSession.getCallerId(): " + myAVSession.getCallerId());
					Log2.Logger2.info("SmartChat:NgnSipService"," myAVSession.isMTVoiceCall: " + myAVSession.mtVoiceCall);
					Log2.Logger2.info("SmartChat:NgnSipService"," myAVSession.isMTVoiceCall: " + isMTVoiceCall);

					String remotePartyUri;
					if(TextUtils.isEmpty(myAVSession.getCallerId()) && isMTVoiceCall && myAVSession.getCallMode() == 2)
					{
						Log2.Logger2.info("SmartChat:NgnSipService"," SET  PRIAVTE_NUMBER_STRING : " + myAVSession.getCallerId());
						remotePartyUri = AppLibBridge.appInterface.getPrivateNumber();
					}
					else
					{
						 remotePartyUri = myAVSession.getRemotePartyUri();
					}

					Log2.Logger2
							.info("SmartChat:NgnSipService",
									"myAvSession.getRemotePartyUri() : "
											+ remotePartyUri
											+ " myAvSession.getSessionId"
											+ myAVSession.getSessionId());

					final String conferenceUri = PhoneUtils.getConferenceURI();
					// The URI is compared case-insensitively with both the stored conference URI
					// and the current one; a match with either takes the merge-call path.
					if (!remotePartyUri.equalsIgnoreCase(SipService.conferenceRemoteUri) && !remotePartyUri.equalsIgnoreCase(conferenceUri)) {
						Log2.Logger2.info("SmartChat:NgnSipService",
								"Recived Bye for 1-1 normal call " + myAVSession.wifiCallEventId);

						final NgnInviteSession.CallState sessionState = myAVSession.getState();
						final int sessionCount = AvSession.getSessionCount();

						Log2.Logger2.debug("SmartChat:NgnSipService", "Session state and size" + sessionState + sessionCount);

						final AvSession holdCallSession = AvSession.getHoldCallSession();

						if(holdCallSession != null && msgCodec.isWifiCallingEnabled()) {
                            // The held call is resumed only for event code 903 when the dialog did
                            // not end through an incoming BYE, and only while Wi-Fi calling is
                            // enabled.
                            if(responseCode==903 && !phrase.equalsIgnoreCase("Incoming BYE")) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "resuming the call");
                                holdCallSession.resume();
                                holdCallSession.setState(NgnInviteSession.CallState.RESUME_INPROGRESS);
                            }
                        }

						// More than one session left means another leg is still active, and this
						// end is logged with MT direction.
						if (sessionCount > 1) {
							final int connType = ConnectivityState.getNetworkType();

							final int jitter = RegistrationRules.getAverageJitter();
							final int pkLoss = RegistrationRules.getAveragePacketLoss();

							Log2.Logger2.debug("SmartChat:NgnSipService", "  avgJitter: "+ jitter);
							final String callStateReceived;
							if (HandoverUtil.isHandoverTriggered()) {
								callStateReceived = "HANDOVER";
							} else {
								callStateReceived = "NORMAL";
							}
							try {
								SipService.activeSmsCodec
								.sendMessage(
										myAVSession.wifiCallEventId,
										callStateReceived,
										pkLoss,
										jitter,
										AnalyticsUtil.CallDirection.MT,
										connType);
							} catch (final ConnectionException e) {
								e.printStackTrace();
							}

						}
						if (sessionCount == 1) {
							final NgnInviteSession conferenceSession = AvSession.getConferenceSession();
							if (conferenceSession != null && conferenceSession.getState() != NgnInviteSession.CallState.TERMINATING) {
								Log2.Logger2.info("SmartChat:NgnSipService","Received BYE for both first and second calls");
							}
						}

					} else {
						Log2.Logger2.debug("SmartChat:NgnSipService","terminate for merge call");
						final int jitter = RegistrationRules.getAverageJitter();
						final int pkLoss = RegistrationRules.getAveragePacketLoss();
						Log2.Logger2.debug("SmartChat:NgnSipService", "avgJitter"+ jitter);
						Log2.Logger2.debug("SmartChat:NgnSipService", "pkLoss"+ pkLoss);
						final int connType = ConnectivityState.getNetworkType();
						Log2.Logger2.debug("SmartChat:NgnSipService", "connNetType"+ connType);
						final AvSession conferenceAvSession = AvSession.getConferenceSession();

						if(conferenceAvSession != null) {
							final String callId = conferenceAvSession.callId;
                            try {
                                AnalyticsUtil.onConfCallEnd("NORMAL",
                                                                    callId, pkLoss,
                                                                    jitter, connType);
                            } catch (final ConnectionException e) {
                                Log2.Logger2.warning("SmartChat:NgnSipService",
                                        "onConfCallEnd Analytics Exception");
                                e.printStackTrace();
                            }
						}

						Log2.Logger2.info("SmartChat:NgnSipService", "NgnAVSession.connected_ConfMember.size()"+ AvSession.connectedConfMembers.size());

						// With more than two connected members, the conference legs are hung up.
						// Otherwise the conference-failure teardown is used.
						if (AvSession.connectedConfMembers.size() > 2) {
							AvSession.hangupConferenceLegs();
						} else {
							AvSession.hangupConfCallLegsOnConfFail();
						}
						if (AvSession.conferenceMemberRegistry != null) {
							// Both shared collections are cleared while holding their own lock, so
							// other users of these objects do not see a half-cleared state.
							synchronized (AvSession.conferenceMemberRegistry) {
								AvSession.conferenceMemberRegistry.deleteObservers();
								AvSession.conferenceMemberRegistry.getEntries().clear();
							}
						}
						if (AvSession.connectedConfMembers != null) {
							synchronized (AvSession.connectedConfMembers) {
								AvSession.connectedConfMembers.clear();
							}
						}
						AvSession.releaseSession(myAVSession);
					}
					final int size = AvSession.getSessionCount();
					Log2.Logger2.info("SmartChat:NgnSipService", " AVSession.getSize() " + size);
					// A music "play" command is broadcast only when no sessions remain and the
					// ended session has its ended flag set.
					if (size == 0) {
						if (myAVSession.ended) {
							Log2.Logger2.info("SmartChat:NgnSipService", "  music resume ");
                            final Intent intent = new Intent(
									"com.android.music.musicservicecommand");
                            intent.putExtra("command", "play");
                            AppContext.getContext().sendBroadcast(intent);
                        } else {
							Log2.Logger2.info("SmartChat:NgnSipService", "  music no need to resume ");
                        }
					}
					if (RemoteTestState.isRemoteTestEnabled()) {
						AvSession.releaseSession(myAVSession);
					}
					// USSD sessions get a USSD response broadcast instead of the TERMINATED invite
					// event, and are removed first.
					if (myAVSession.ussdMode) {
						Log2.Logger2.info("SmartChat:NgnSipService", "Terminated came for USSD code: " + responseCode);
						AvSession.releaseSession(myAVSession);
						// Any status below 299 counts as success, and so does the plain 903 event
						// code; 200 passes, while 486 or 603 give a Failure broadcast.
						if (responseCode < 299 || responseCode == 903) {
							final String xml;
							final byte[] content = (sipMessage == null) ? null : sipMessage.getSipContent();
							if (content == null || content.length == 0) {
								Log2.Logger2.debug("SmartChat:NgnSipService", "Invalid MESSAGE");
								this.mService.broadcastUssdResponse((String)null, OperationState.Failure, responseCode);
							} else {
								// NUL bytes in the body are turned into line breaks
								final byte[] array = new byte[content.length];
								for (int len = content.length, i = 0; i < len; ++i) {
									if (content[i] == 0) {
										array[i] = 10;
									} else {
										array[i] = content[i];
									}
								}
								final ByteArrayOutputStream bos = new ByteArrayOutputStream();
								bos.write(array, 0, array.length);
								// Concatenating the stream calls its toString, which decodes the
								// bytes with the platform default charset.
								xml = new String("" + bos);
								Log2.Logger2.info("SmartChat:NgnSipService", "Response XML: " + xml);
								this.mService.broadcastUssdResponse(xml, OperationState.Success, responseCode);
							}
						} else {
							this.mService.broadcastUssdResponse((String)null, OperationState.Failure, responseCode);
						}
					} else {
						this.mService.broadcastInviteEvent(new NgnInviteEventArgs(id, NgnInviteEventType.TERMINATED, myAVSession.getMediaType(), phrase), responseCode, remotePartyUri, myAVSession.getCallMode(), isMTVoiceCall, duration);
					}
				}
				else {
					pubSession = NgnPublicationSession.getSession(id);
					if (pubSession != null) {
						Log2.Logger2.debug("SmartChat:NgnSipService", "Publication");
						// The state is captured before TERMINATED is set. Only a publication that
						// was already TERMINATING counts as a clean unpublish; any other prior
						// state is reported as PUBLICATION_NOK.
						final NgnCallSession.SessionState mySession4 = pubSession.getState();
						pubSession.setState(NgnCallSession.SessionState.TERMINATED);
						this.mService.broadcastPublicationEvent(new NgnPublicationEventArgs(id, (mySession4 == NgnCallSession.SessionState.TERMINATING) ? PublicationEventType.UNPUBLICATION_OK : PublicationEventType.PUBLICATION_NOK, responseCode, phrase));
					} else {
						subSession = NgnSubscriptionSession.getSession(id);
						if (subSession != null) {
							Log2.Logger2.debug("SmartChat:NgnSipService", "Subscription");
							// As with publications, the prior state decides between
							// UNSUBSCRIPTION_OK and SUBSCRIPTION_NOK, so it is read before being
							// overwritten.
							final NgnCallSession.SessionState mySession5 = subSession.getState();
							subSession.setState(NgnCallSession.SessionState.TERMINATED);
							this.mService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id, (mySession5 == NgnCallSession.SessionState.TERMINATING) ? SubscriptionEventType.UNSUBSCRIPTION_OK : SubscriptionEventType.SUBSCRIPTION_NOK, responseCode, phrase, null, null, subSession.getSubscribeType()));
							final NgnSubscriptionSession subSession2 = NgnSubscriptionSession.getSession(id);
							Log2.Logger2.debug("SmartChat:NgnSipService", "Subscription eventType = " + subSession2.getSubscribeType());
							// A reg-type subscription that ends while CONNECTED with no calls, or
							// while still CONNECTING, triggers a new registration. The refresh
							// runs on a separate thread and is skipped if an unregister was
							// requested by then.
							if (subSession2.getSubscribeType() == NgnSubscriptionSession.SubscribeType.Reg && ((mySession5.equals(NgnCallSession.SessionState.CONNECTED) && AvSession.getSessionCount() == 0) || mySession5.equals(NgnCallSession.SessionState.CONNECTING))) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (!SipService.unregisterRequested) {
											SmartChatEngine.getInstance().getSipController().refreshRegistration();
										}
									}
								}).start();
							}
						} else {
							if (NgnMessagingSession.getSession(id) != null) {
								Log2.Logger2.debug("SmartChat:NgnSipService", "NgnMessagingSession 3GPP");
								NgnMessagingSession.releaseSession(id);
							}
						}
					}
				}
				break;
			}
			default: break;
			}
			} else {
				Log2.Logger2.debug("SmartChat:NgnSipService", "tsip_event_code_dialog_transport_error");
				// On a transport error during a call, handoverEnabled is set here and read again
				// when the registration dialog terminates. That later step then sends an ABNORMAL
				// end event for each remaining call.
				if (AvSession.hasSessionInProgress()) {
					final int callType = ConnectivityState.getNetworkType();
					if (SipService.activeSmsCodec == null) {
						SipService.activeSmsCodec = AppLibBridge.getAppLib();
					}

					SipService.activeSmsCodec.registerListener(
							"INVITE_TIMEOUT",
							callType, CallEvent.CallLogType.MO);
					SipService.handoverEnabled = true;
					Log2.Logger2.info("SmartChat:NgnSipService","Transport error jitterBuffer: "+ RegistrationRules.getAverageJitter());
					Log2.Logger2.info("SmartChat:NgnSipService","Transport error packetloss: "+ RegistrationRules.getAveragePacketLoss());
				}
				if (SipStack2.registrationSession != null && SipStack2.registrationSession.getSessionId() == id) {
					Log2.Logger2.debug("SmartChat:NgnSipService", "Registration");
					if (SipService.registrationWakeLock != null && SipService.registrationWakeLock.isHeld()) {
						Log2.Logger2.info("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock released");
						SipService.registrationWakeLock.release();
					}
					// A transport error on the registration dialog sets registered2, not
					// registered, and clears the deregistering flag.
					SipService.registered2 = true;
					SipService.deregistering = false;
				}
			}

			return 0;
		}

        /**
         * Static, so shared by all handlers: Call-IDs keyed by message reference. Entries are
         * added from "SUB" branches and removed by RP-ACKs.
         */
        private static final LruCache2<Integer, String> cache = new LruCache2<>(true);

        private final SipService service;
        private static boolean isInitialized = false;

        // Returns false once the stored activation expiry date has passed.
        public static boolean isRegistrationExpired() {
            Preferences smartChatEngineConfiguration = SmartChatEngine.getInstance().getPreferences();
            String expiryDate = smartChatEngineConfiguration.getString("configAcs_ACTIVATION_EXPIRY",
                    NgnConfig.DEFAULT_ACTIVATION_EXPIRY);
            Logger2.debug("SmartChat:NgnSipService", "expiry Date: " + expiryDate);
            // A missing or empty expiry counts as not expired.
            if (!TextUtils.isEmpty(expiryDate)) {
                Calendar cal = Calendar.getInstance();
                Logger2.debug("SmartChat:NgnSipService", "Current time => " + cal.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedDate = sdf.format(cal.getTime());
                Logger2.debug("SmartChat:NgnSipService", "Formatted Date Time => " + formattedDate);

                // Now is formatted and parsed back with the same pattern. Both dates are then cut
                // to whole seconds and read in the same default time zone, even though the pattern
                // has a literal 'Z'.
                Date currentDate = DateTimeUtils.parseDate(formattedDate, sdf);
                Date expiryDateTobeCompared = DateTimeUtils.parseDate(expiryDate, sdf);

                // The comparison is strict, so registration is still allowed during the exact
                // expiry second.
                if (currentDate.compareTo(expiryDateTobeCompared) > 0) {
                    Logger2.info("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }

        /**
         * Handles REGISTER responses. It persists state, updates the stored registration URI and
         * expiry, sets identity headers, and reports 403 and 408. It always returns 0.
         */
        public int onRegistrationEvent(RegistrationEvent e) {
            tsip_register_event_type_t registrationType = e.getType();
            String phrase = e.getPhrase();

            SipSession session = e.getBaseSession();

            short code = e.getCode();

            // With no session there is nothing to report, so 0 is returned before the message is
            // read.
            if (session == null) {
                return 0;
            }

            long sessionId = session.getId();
            long expires = -1;
            SipMessage sipMessage = null;

            sipMessage = e.getSipMessage();
            Logger2.debug("SmartChat:NgnSipService", "OnRegistrationEvent: " + phrase);
            Logger2.debug("SmartChat:NgnSipService", "my code : " + code);

            switch (registrationType) {
                case tsip_ao_register:
                    String contactHeader = sipMessage.getSipHeaderValue("Contact");

                    Logger2.info("SmartChat:NgnSipService", "contactHeader : " + contactHeader);

                    // The refresh value is doubled and then turned into milliseconds before it is
                    // stored. For example, 600 becomes 1200 and then 1,200,000.
                    long expire = sipMessage.getRefreshValue()*2;
                    expires = expire*1000;

                    SipService.keepAlivePayload = sipMessage.getRegNextNonce();
                    Logger2.info("SmartChat:NgnSipService", "onRegistration nextNonce : " + keepAlivePayload);

                    RegistrationRules.updateRegResFeatureTags(sipMessage);
                    int type = 0;
                    // Status is saved and counters are reset before the expires and Contact
                    // checks. An early return below therefore still leaves the status marked as
                    // registered.
                    if (code == 200) {
                        Logger2.debug("SmartChat:NgnSipService", "Register response expire header: " + expires);
                        SmartChatEngine.getInstance().getPreferences().putBool("REGISTRATION_STATUS", true);
                        SmartChatEngine.getInstance().getPreferences().commit();
                        ConfigPullManager.resetReconfigurationCounters();
                        configPullRetryCount = 0;
                        // A zero expiry on a 200 is treated as a deregister. It returns before the
                        // URI, P-Associated-URI and Service-Route handling.
                        if (expires == 0) {
                            Logger2.info("SmartChat:NgnSipService", "Wrongly entered here . its a DEREGISTER case Expires"
                                    + expires);

                            type = 0;
                            return type;
                        }

                        if (contactHeader == null) {
                            Logger2.info("SmartChat:NgnSipService", "Contact header is NULL , So returning contactHeader : " + contactHeader);
                            type = 0;
                            return type;
                        }
                        int uriStart = contactHeader.indexOf("sip:");
                        if (uriStart == -1) {
                            Logger2.info("SmartChat:NgnSipService", "Contact header has no sip uri, So returning contactHeader : " + contactHeader);
                            type = 0;
                            return type;
                        }
                        int paramIndex = contactHeader.indexOf(";", uriStart);
                        int bracketIndex = contactHeader.indexOf(">", uriStart);
                        int uriEnd;
                        if (paramIndex != -1 && bracketIndex != -1) {
                            uriEnd = Math.min(paramIndex, bracketIndex);
                        } else if (paramIndex != -1) {
                            uriEnd = paramIndex;
                        } else if (bracketIndex != -1) {
                            uriEnd = bracketIndex;
                        } else {
                            uriEnd = contactHeader.length();
                        }
                        String sipUri = contactHeader.substring(uriStart, uriEnd);
                        Logger2.debug("SmartChat:NgnSipService", "Sip uri present in contact: " + sipUri);
                        // Three cases. If not yet registered, a row is added and the URI is
                        // remembered. If registered with no active dialog, the stored expiry is
                        // refreshed. If registered with an active dialog, the row of the
                        // remembered URI is deleted. This method does not change either flag.
                        if (registered == false) {
                            // The expiry is stored on the elapsedRealtime clock, so it can be
                            // compared only with that clock, never with wall-clock time. That
                            // clock starts again from zero at boot.
                            insertRegistrationUri(sipUri, expires + SystemClock.elapsedRealtime());
                            SmartChatEngine.getInstance().getPreferences().putStr("REGISTERED_CURRENT_URI", sipUri);
                            SmartChatEngine.getInstance().getPreferences().commit();
                            Logger2.debug("SmartChat:NgnSipService", "Sip uri present in perference is "
                                    + SmartChatEngine.getInstance().getPreferences().getString("REGISTERED_CURRENT_URI", sipUri));
                        } else if (registered == true && dialogActive == false) {
                            updateRegistrationExpiry(sipUri, expires + SystemClock.elapsedRealtime());
                        } else if (dialogActive == true && registered == true) {
                            String delUri = SmartChatEngine.getInstance().getPreferences().getString("REGISTERED_CURRENT_URI",
                                    sipUri);
                            if (delUri != null) {

                                Cursor cursor = null;
                                try {
                                    cursor = AppContext.getContext().getContentResolver().query(
                                            ProviderUris.RegcacheUris.CONTENT_URI, null, null, null, null);
                                    if (cursor != null && cursor.getCount() > 0) {
                                        // Every row whose sip_uri matches is deleted, so duplicate
                                        // rows cause one delete call each.
                                        while (cursor.moveToNext()) {
                                            String uri = cursor.getString(cursor
                                                    .getColumnIndex("sip_uri"));
                                            if (delUri.equals(uri)) {
                                                deleteRegisteredUri(delUri);
                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    Logger2.error("SmartChat:NgnSipService", e1.toString());
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            } else {
                                Logger2.debug("SmartChat:NgnSipService", "delUri is null");
                            }
                        }
                    }

                    // Only the first P-Associated-URI becomes P-Preferred-Identity. The old header
                    // is removed first so the stack carries a single value.
                    String associateUri = sipMessage.getSipHeaderValue("P-Associated-URI", 0);
                    Logger2.debug("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);
                    if (associateUri != null) {

                        SipStack2.sipStack.removeHeader("P-Preferred-Identity");
                        associateUri = associateUri.replaceAll("<", "");
                        associateUri = associateUri.replaceAll(">", "");

                        SipStack2.sipStack.addHeader("P-Preferred-Identity", associateUri);
                        pAssociatedUri = associateUri;

                        // A value that is empty after stripping still goes into the header, but it
                        // does not replace the default identity.
                        if (!StringUtils.isNullOrEmpty(associateUri)) {
                            service.setDefaultIdentity(associateUri);
                        }

                    }
                    String sipUri;
                    int pai_index = 0;
                    // This walks the P-Associated-URI values by index until none is left. The
                    // first one containing "sip:" is used and the loop stops. Values without it,
                    // such as tel URIs, are skipped.
                    while (true) {
                        sipUri = sipMessage.getSipHeaderValue("P-Associated-URI", pai_index);
                        if (sipUri == null) {
                            break;
                        }
                        if (sipUri.contains("sip:")) {
                            sipUri = sipUri.replaceAll("<", "");
                            sipUri = sipUri.replaceAll(">", "");
                            service.setDefaultSipUriIdentity(sipUri);
                            Intent intent = new Intent("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
                            AppContext.getContext().sendBroadcast(intent);
                            int startIndex = sipUri.indexOf("+");
                            int endIndex = sipUri.indexOf("@");
                            if ((endIndex != -1) && (startIndex != -1) && (startIndex < endIndex)) {
                                SmartChatEngine.getInstance().getPreferences().putStringFlag("USER_PART_PAI", sipUri.substring(startIndex, endIndex), true);
                            }
                            break;

                        } else {
                            pai_index++;
                            continue;
                        }

                    }

                    // This is overwritten on every registration event and set to null when the
                    // response has no Service-Route.
                    localUri = sipMessage.getSipHeaderValue("Service-Route");
                    Logger2.debug("SmartChat:NgnSipService", "service route value: " + localUri);

                    // Every non-200 code goes through error processing, 403 and 408 included.
                    // Those two also broadcast UNREGISTRATION_OK below.
                    if (code != 200) {
                        Logger2.debug("SmartChat:NgnSipService", "Calling ProcessErrcodes");
                        processErrcodes(code, tsip_request_type_t.tsip_REGISTER,
                                sipMessage.getSipHeaderValue("Content-Type"), sipMessage);
                    }

                    // Only 403 sets forbidden. A 408 broadcasts the same status without it.
                    if (code == 403) {
                        SipService.forbidden = true;
                        this.service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, RegistrationStatus.UNREGISTRATION_OK, code, phrase));
                    }

                    if (code == 408) {
                        this.service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, RegistrationStatus.UNREGISTRATION_OK, code, phrase));
                    }
                    return 0;
                default:
                    break;
            }
            return 0;
        }

        public int onOptionsEvent(final OptionsEvent e) {
            tsip_options_event_type_t et = e.getType();
            // Ownership is taken here so the session stays usable inside the thread after the
            // callback returns.
            final OptionsSession s = e.takeSessionOwnership();
            switch (et) {
                case tsip_i_options:
                    Logger2.debug("SmartChat:NgnSipService", "tsip_i_options ");

                    if (s != null) {
                        Logger2.debug("SmartChat:NgnSipService", "queuing options accept");
                        // accept() runs on its own thread, so the callback returns before the
                        // reply is sent.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Logger2.debug("SmartChat:NgnSipService", "send options accept");
                                s.accept();
                            }
                        }).start();
                        // -1 is returned only when an accept was queued. Every other path returns
                        // 0.
                        return -1;

                    } else {
                        Logger2.debug("SmartChat:NgnSipService", "incoming options session is null");
                    }
                    break;
                default:
                    break;
            }
            return 0;

        }

        public int handleInviteEvent(InviteEvent event) {
            tsip_invite_event_type_t sipInviteEventType = event.getType();
            short ercode = event.getCode();
            String errPhrase = event.getPhrase();
            InviteSession session = event.getSession();
            int errorVal = event.getErrorVal();
            SipMessage sipMessage = event.getSipMessage();
            Log2.Logger2.debug("SmartChat:NgnSipService", "OnInviteEvent : " + sipInviteEventType.name());

            switch (sipInviteEventType) {
                case tsip_i_newcall: {
                    Log2.Logger2.debug("SmartChat:NgnSipService", "tsip_i_newcall ");
                    NgnInviteSession currentSession = null;
                    boolean inPrecondition = false;
                    if (session != null) {
                        currentSession = AvSession.findSessionById(session.getId());
                        if (currentSession != null) {
                            NgnInviteSession.CallState callState = currentSession.getState();
                            inPrecondition = (callState == NgnInviteSession.CallState.PRECONDITION);
                            Log2.Logger2.error("SmartChat:NgnSipService", "OnInviteEvent sessionState:" + callState + " inPrecondition:" + inPrecondition);
                            if (callState != NgnInviteSession.CallState.PRECONDITION) {
                                Log2.Logger2.error("SmartChat:NgnSipService", "OnInviteEvent: Invalid incoming session");
                                session.hangup();
                                return -1;
                            }
                        }
                    }
                    final SipMessage sipMessage2 = event.getSipMessage();
                    if (sipMessage2 == null) {
                        Log2.Logger2.error("SmartChat:NgnSipService", "OnInviteEvent: Invalid message");
                        return -1;
                    }
                    final int sessionType2 = SipService.getSessionType(event);
                    twrap_media_type_t mediaType = event.getMediaType();
                    Log2.Logger2.debug("SmartChat:NgnSipService", "OnInviteEvent: sessionType:" + sessionType2 + " mediaType:" + mediaType);
                    // a phrase containing "0" means the caller's QoS is not reserved yet
                    boolean qosReserved = true;
                    if (errPhrase.contains("0")) {
                        Log2.Logger2.info("SmartChat:NgnSipService", "Mo Side  QOS is not reserved");
                        qosReserved = false;
                    }
                    switch (mediaType) {
                        case twrap_media_audio:
                        case twrap_media_audio_video:
                        case twrap_media_audiovideo:
                        case twrap_media_video:
                        case twrap_media_audio_t140:
                        case twrap_media_audio_video_t140:
                        case twrap_media_video_t140: {
                            if (currentSession == null) {
                                session = event.takeCallSessionOwnership();
                                if (session == null) {
                                    Log2.Logger2.error("SmartChat:NgnSipService", "Failed to take audio/video session ownership");
                                    return -1;
                                }
                            }
                            String remoteUri = SipService.extractCallerUri(sipMessage2, false, true);
                            if (remoteUri == null) {
                                remoteUri = AppLibBridge.appInterface.getCallerName();
                            }
                            Log2.Logger2.info("SmartChat:NgnSipService", "caller : " + remoteUri);
                            String stnNumUri = sipMessage2.getSipHeaderValue("Feature-Caps");
                            String camNumber = null;
                            if (!StringUtils.isEmpty(stnNumUri)) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "stnNumUri = " + stnNumUri);
                                int sti = stnNumUri.indexOf('<') + 1;
                                int eti = stnNumUri.indexOf('>');
                                if (eti > 1) {
                                    camNumber = stnNumUri.substring(sti, eti);
                                    camNumber = GeolocationUtils.normalizeNumber(camNumber);
                                }
                                Log2.Logger2.info("SmartChat:NgnSipService", "On receiving INVITE stnNumber: " + camNumber);
                            } else {
                                Log2.Logger2.info("SmartChat:NgnSipService", "Feature-Caps header not received");
                            }
                            int mCallCategory;
                            if (sessionType2 == 2) {
                                if (!FeaturesUtil.isElloCallingFeatureEnabled(AppContext.getContext()) || !SipService.registered) {
                                    Log2.Logger2.info("SmartChat:NgnSipService", "ello call service is not available return from here");
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 503, "Service Unavailable");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    return -1;
                                }
                                Log2.Logger2.info("SmartChat:NgnSipService", "setCallCategory Ello");
                                mCallCategory = 1;
                            } else {
                                if (sessionType2 != 1 && sessionType2 != 6) {
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 400, "Bad Request");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    return -1;
                                }
                                if (InCallActivity.sIsVideoCallConnected) {
                                    Log2.Logger2.warn("SmartChat:NgnSipService", "InCallActivity.sIsVideoCallConnected=>" + InCallActivity.sIsVideoCallConnected);
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 488, "Not Acceptable Here");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    final String remotePhoneNum = remoteUri.equalsIgnoreCase(AppLibBridge.appInterface.getCallerName()) ? remoteUri : GeolocationUtils.extractNumber(remoteUri);
                                    NativeService.insertVoiceChatEvent2(0L, 1, remotePhoneNum, true, 2);
                                    return -1;
                                }
                                final String regSelfUri = GeolocationUtils.extractNumber(SmartChatEngine.getInstance().getPreferences()
                                        .getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU));
                                final String dest = sipMessage2.getRequestUri();
                                Log2.Logger2.info("SmartChat:NgnSipService", "reqUri = " + dest);
                                String destNum = null;
                                if (dest != null) {
                                    destNum = GeolocationUtils.extractNumber(dest);
                                    Log2.Logger2.info("SmartChat:NgnSipService", "Num from ReqUri:" + destNum);
                                }
                                if (!FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext()) || !SipService.registered || !RegistrationRules.FeatureTags.mmtelRegistered) {
                                    Log2.Logger2.info("SmartChat:NgnSipService", "wi-fi calling service is not avilable return from here");
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 503, "Service Unavailable");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    return -1;
                                }
                                Log2.Logger2.debug("SmartChat:NgnSipService", "WifI Call selfNum: " + regSelfUri + " num: " + destNum);
                                if (destNum == null || regSelfUri == null || !destNum.equals(regSelfUri)) {
                                    Log2.Logger2.info("SmartChat:NgnSipService", "wificall is NOT to SELFURI");
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 503, "Service Unavailable");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    return -1;
                                }
                                mCallCategory = 2;
                                Log2.Logger2.info("SmartChat:NgnSipService", "OnInviteEvent: callCategory" + mCallCategory);
                            }
                            if (ConnectivityState.isCellularCallActive(AppContext.getContext()) && !RegistrationRules.isPullBackServiceEnabled()) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "Cellular call is active and pullback is disabled");
                                final ActionConfig config = new ActionConfig();
                                config.setResponseLine((short) 480, "Temporarily Unavailable");
                                session.hangup(config);
                                config.delete();
                                session.delete();
                                return -1;
                            }
                            if (mCallCategory == -1) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "call Category not set return from here");
                                final ActionConfig config = new ActionConfig();
                                config.setResponseLine((short) 400, "Bad request");
                                session.hangup(config);
                                config.delete();
                                session.delete();
                                return -1;
                            }
                            Log2.Logger2.info("SmartChat:NgnSipService", "NgnAVSession.getSize() : " + AvSession.getSessionCount());
                            if (AvSession.getSessionCount() == 2 && !inPrecondition) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "Max session size reached");
                                final ActionConfig config = new ActionConfig();
                                config.setResponseLine((short) 486, "User Busy");
                                session.hangup(config);
                                config.delete();
                                session.delete();
                                final String remPhoneNum2 = remoteUri.equalsIgnoreCase(AppLibBridge.appInterface.getCallerName()) ? remoteUri : GeolocationUtils.extractNumber(remoteUri);
                                NativeService.insertVoiceChatEvent2(0L, 1, remPhoneNum2, true, mCallCategory);
                                return -1;
                            }
                            boolean hasEnded = false;
                            if (!inPrecondition && AvSession.getSessionCount() == 1) {
                                final AvSession oldSession = AvSession.getFirstSession();
                                NgnInviteSession.CallState oldState = oldSession.getState();
                                Log2.Logger2.info("SmartChat:NgnSipService", "Existing session call Category is " + oldSession.getCallMode() + " State: " + oldState);
                                hasEnded = oldSession.ended;
                                if (oldSession.getCallMode() != mCallCategory || (oldState == NgnInviteSession.CallState.INCOMING || oldState == NgnInviteSession.CallState.INPROGRESS || oldState == NgnInviteSession.CallState.RINGING || oldState == NgnInviteSession.CallState.EARLY_MEDIA || (mCallCategory == 1) || oldSession.ussdMode || oldSession.isUserBusy())) {
                                    Log2.Logger2.info("SmartChat:NgnSipService", "Call State not matched or USSD session is running send error response");
                                    final ActionConfig config = new ActionConfig();
                                    config.setResponseLine((short) 486, "User Busy");
                                    session.hangup(config);
                                    config.delete();
                                    session.delete();
                                    if (!oldSession.ussdMode) {
                                        final String remPhoneNum3 = remoteUri.equalsIgnoreCase(AppLibBridge.appInterface.getCallerName()) ? remoteUri : GeolocationUtils.extractNumber(remoteUri);
                                        NativeService.insertVoiceChatEvent2(0L, 1, remPhoneNum3, true, mCallCategory);
                                    }
                                    return -1;
                                }
                            }
                            if (currentSession == null && !qosReserved) {
                                AvSession imsSession = AvSession.createIncomingSession(SipStack2.sipStack, (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
                                final boolean isPreconidtion = SmartChatEngine.getInstance().getPreferences().getBoolean("NETWORK_USE_PRECONDITION", NgnConfig.DEFAULT_USE_PRECONDITION);
                                Log2.Logger2.info("SmartChat:NgnSipService", "isPreconidtion: " + isPreconidtion);
                                if (isPreconidtion) {
                                    if (qosReserved) {
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "QOS is reserved at MO side");
                                    } else {
                                        int timeout = SmartChatEngine.getInstance().getPreferences().getInt("NETWORK_QOS_UPDATE_TIMEOUT", NgnConfig.DEFAULT_QOS_UPDATE_TIMEOUT);
                                        if (timeout > 0) {
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "QOS is not reserved UPDATE should arrive within " + timeout + " seconds");
                                            TimerHandler.getInstance().manageQosUpdateTimeoutTimer(true, timeout * 1000);
                                            if (imsSession != null) {
                                                imsSession.setState(NgnInviteSession.CallState.PRECONDITION);
                                            }
                                        }
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "QOS is not reserved not alerting the user");
                                        break;
                                    }
                                }
                            }
                            final String callFromTag = sipMessage2.getSipTagValue("from");
                            final String callToTag = sipMessage2.getSipTagValue("to");
                            final String callId = sipMessage2.getSipHeaderValue("call-id");
                            final String sContact = sipMessage2.getSipHeaderValue("Contact");
                            final String contentType = sipMessage2.getSipHeaderValue("Content-Type");
                            final String replacedHdr = sipMessage2.getSipHeaderValue("Replaces");
                            final String referredByHdr = sipMessage2.getSipHeaderValue("Referred-By");
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Incoming INIVIE:From tag is " + callFromTag + " to-Tag: " + callToTag);
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Incoming INIVIE:callId header is " + callId);
                            Log2.Logger2.debug("SmartChat:NgnSipService", "On receive call Content-Type: " + contentType);
                            Log2.Logger2.debug("SmartChat:NgnSipService", "replacedHdr: " + replacedHdr);
                            Log2.Logger2.debug("SmartChat:NgnSipService", "referredByHdr: " + referredByHdr);
                            AvSession confCallSession = null;
                            if (sContact != null) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Incoming Invite:Contact header is " + sContact);
                                if (replacedHdr != null && !replacedHdr.isEmpty() && SipService.isFocusContact(sipMessage)) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "Incoming Invite:IR- 92 Conference call & replacedHdr==> " + replacedHdr);
                                    session.accept();
                                    confCallSession = AvSession.createIncomingSession(SipStack2.sipStack, (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
                                    confCallSession.isSessionHeld = true;
                                    confCallSession.mediaLabel = referredByHdr;
                                } else if (SipService.isFocusContact(sipMessage)) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "Incoming Invite:Auto Accept Conference call");
                                    session.accept();
                                    break;
                                } else {// if contatct header does not contain focus
                                    if (session != null) {
                                        confCallSession = AvSession.findSessionById(session.getId());
                                    }
                                    if (confCallSession == null) {
                                        confCallSession = AvSession.createIncomingSession(SipStack2.sipStack, (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
                                    }
                                }
                            }
                            if (confCallSession == null) {
                                Log2.Logger2.error("SmartChat:NgnSipService", "Incoming Invite: Contact header missing");
                                final ActionConfig config = new ActionConfig();
                                config.setResponseLine((short) 400, "Bad Request");
                                session.hangup(config);
                                config.delete();
                                session.delete();
                                return -1;
                            }
                            confCallSession.setCallMode(mCallCategory);
                            confCallSession.setRemotePartyUri(remoteUri);
                            confCallSession.ended = hasEnded;
                            confCallSession.callId = callId;
                            confCallSession.fromTag = callFromTag;
                            confCallSession.toTag = callToTag;
                            confCallSession.mtVoiceCall = true;
                            confCallSession.setState(NgnInviteSession.CallState.INCOMING);
                            Log2.Logger2.debug("SmartChat:NgnSipService", "  isMTVoiceCall ===>" + confCallSession.mtVoiceCall);
                            AvSession.sendSessionUpdate(confCallSession);
                            Log2.Logger2.debug("SmartChat:NgnSipService", " avSession.wasMusicPlaying " + confCallSession.ended + " isMusicPlaying ");
                            AvSession.stnSessionRegistry.put(confCallSession.getId(), camNumber);
                            if (AvSession.getSessionCount() == 2 || (contentType != null && contentType.contains("multipart"))) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "receive second call");
                                confCallSession.setState(NgnInviteSession.CallState.CALLWAITING);
                                this.service.broadcastInviteEvent(new NgnInviteEventArgs(confCallSession.getId(), NgnInviteEventType.CALLWAITING, confCallSession.getMediaType(), errPhrase), mCallCategory);
                                final long callWaitingTimeout = SmartChatEngine.getInstance().getPreferences().getInt("configAcs_CALL_WAITING_TIME", NgnConfig.DEFAULT_CALL_WAITING_TIME) * 1000;
                                TimerHandler.getInstance().manageCWTimer(true, callWaitingTimeout);
                                return 0;
                            }
                            this.service.broadcastInviteEvent(new NgnInviteEventArgs(confCallSession.getId(), NgnInviteEventType.INCOMING, confCallSession.getMediaType(), errPhrase), mCallCategory);
                            return 0;
                        }
                        default:
                            Log2.Logger2.info("SmartChat:NgnSipService", "Invalid media type");
                            break;
                    }
                    return 0;
                }

                case tsip_ao_request: {
                    long sessionId_ = -1L;
                    if (session != null) {
                        sessionId_ = session.getId();
                    }
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Received tsip_ao_request reqType = " + sipMessage.getRequestType());
                    if (ercode != 200) {
                        SipService.processErrcodes(ercode, tsip_request_type_t.tsip_INVITE, sipMessage.getSipHeaderValue("Content-Type"), sipMessage);
                    }
                    if (sipMessage.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
                        if (ercode == 200) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "200 OK for subscribe is received");
                            Log2.Logger2.debug("SmartChat:NgnSipService", "NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
                            if (AvSession.isConferenceCallRunning()) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_request");
                                AvSession.updateConferenceLegs();
                            }
                            AvSession.findSessionById(sessionId_).setReferState(NgnInviteSession.ReferState.REFERRED);
                            break;
                        }
                        if (ercode >= 300 && ercode <= 699) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
                            Thread clearSessionThread_A = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NgnCallSession confSession_A = AvSession.getConferenceSession();
                                    if (confSession_A != null) {
                                        SipService.activeSmsCodec.registerListener("FAILED_" + ercode, ConnectivityState.getNetworkType(), CallEvent.CallLogType.THREE_WC);
                                        SipService.clearConferenceCall(confSession_A.getId());
                                        AvSession.hangupConfCallLegsOnConfFail();
                                    }
                                }
                            });
                            clearSessionThread_A.start();
                        }
                        break;
                    }
                    if (sessionId_ >= 0L) {
                        AvSession mySession = AvSession.findSessionById(sessionId_);
                        if (mySession != null && !AvSession.findSessionById(sessionId_).ussdMode) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Code value: " + ercode);
                            if (ercode == 180) {
                                String pemKey = sipMessage.getSipHeaderValue("P-Early-Media");
                                if (pemKey != null) {
                                    pemKey = pemKey.toLowerCase();
                                }
                                if (pemKey != null && (pemKey.contains("sendonly") ||
                                        pemKey.contains("sendrecv"))) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "P-Early-Media is present , so stop local ringbacktone if its ringing");
                                    SmartChatEngine.getInstance().getSoundService().stopRingBackTone();
                                    AvSession.findSessionById(sessionId_).startEarlyMedia();
                                } else {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "P-Early-Media is not present , so start local ringbacktone");
                                    this.service.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(), NgnInviteEventType.RINGING, mySession.getMediaType(), errPhrase), ercode);
                                }
                                Log2.Logger2.debug("SmartChat:NgnSipService", "remove header on 180");
                                mySession.setState(NgnInviteSession.CallState.RINGING);
                                session.removeHeader("P-Early-Media");
                                session.removeHeader("Accept");
                            } else if (ercode == 183) {
                                String pemKey = sipMessage.getSipHeaderValue("P-Early-Media");
                                if (pemKey != null) {
                                    pemKey = pemKey.toLowerCase();
                                }
                                if (pemKey != null && (pemKey.contains("sendonly") ||
                                        pemKey.contains("sendrecv"))) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "P-Early-Media is present , so stop local ringbacktone if its ringing");
                                    if (AvSession.hasCallRingingOrEarlyMediaSession()) {
                                        SmartChatEngine.getInstance().getSoundService().stopRingBackTone();
                                    }
                                    AvSession.findSessionById(sessionId_).startEarlyMedia();
                                }
                                Log2.Logger2.debug("SmartChat:NgnSipService", "remove header on 183");
                                session.removeHeader("P-Early-Media");
                                session.removeHeader("Accept");
                            } else if (ercode >= 300 && ercode <= 699) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "Received: " + errPhrase);
                                final String confUri = PhoneUtils.getConferenceURI();
                                final NgnCallSession confSession_A = AvSession.findSessionById(mySession.getId());
                                if (SipService.activeSmsCodec == null) {
                                    SipService.activeSmsCodec = AppLibBridge.getAppLib();
                                }
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Receive error for Invite: " + sipMessage.getSipHeaderValue("To"));
                                if (confSession_A.getRemotePartyUri().equalsIgnoreCase(SipService.conferenceRemoteUri) || confSession_A.getRemotePartyUri().equalsIgnoreCase(confUri)) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "Clearing the conference call on failure");
                                    AvSession.hangupConfCallLegsOnConfFail();
                                }
                            } else if (ercode == 200) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Recieved 200 OK for INVITE sessionId = " + mySession.getId() + "sessionId = " + sessionId_);
                                if (AvSession.hasSessionId(mySession.getId())) {
                                    Log2.Logger2.info("SmartChat:NgnSipService", "Recieved 200 OK for AV INVITE sessionId = " + mySession.getId() + "sessionId = " + sessionId_);
                                    AvSession answeredSession = AvSession.findSessionById(mySession.getId());
                                    if (sipMessage != null) {
                                        final String sContact = sipMessage.getSipHeaderValue("Contact");
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "Contact header is " + sContact);
                                        if (SipService.isFocusContact(sipMessage) && AvSession.isConferenceCallRunning()) {
                                            answeredSession.callId = sipMessage.getSipHeaderValue("call-id");
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "Conf callId header is " + mySession.callId);
                                            final boolean iR923Wc = SharedConfig.getInstance().readBoolean("config_IR92_3WC", AppConfig.ir92ThreeWcRequired.booleanValue());
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "iR923Wc= " + iR923Wc);
                                            final String sContact_hdr = sipMessage.getSipHeaderValue("Contact");
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "Contact header is " + sContact_hdr);
                                            final int lastindex_ = sContact_hdr.lastIndexOf(">");
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "Contact_hdr.lastIndexOf(>)=  " + lastindex_);
                                            String conferenceId = null;
                                            if (lastindex_ > 0) {
                                                conferenceId = sContact_hdr.substring(1, sContact_hdr.lastIndexOf(">"));
                                            }
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "conferenceId=  " + conferenceId);
                                            final int sipIndex_ = sContact.lastIndexOf("sip:");
                                            final int semicolIndex_ = sContact.indexOf(";");
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "Contact.lastIndexOf(;)=  " + semicolIndex_);
                                            if (sipIndex_ > 0 && semicolIndex_ > 0) {
                                                SipService.conferenceRemoteUri = sContact.substring(sipIndex_, semicolIndex_);
                                            }
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "Conference_URI=  " + SipService.conferenceRemoteUri);
                                            CallController.conferenceCallConnected(session.getId());
                                            answeredSession.addHeader("Accept", "application/conference-info+xml");
                                            if (!iR923Wc) {
                                                Log2.Logger2.info("SmartChat:NgnSipService", "Sending Subscribe over INVITE Dialog");
                                                answeredSession.addHeader("Event", "conference");
                                                if (answeredSession.sendSubscribe()) {
                                                    Log2.Logger2.info("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                                                    answeredSession.removeHeader("Event");
                                                    SipService.AlarmHandler.initialized = true;
                                                } else {
                                                    Log2.Logger2.error("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                                                }
                                            } else {
                                                final NgnSubscriptionSession confSubsSession = NgnSubscriptionSession.createSession(SipStack2.sipStack, conferenceId, NgnSubscriptionSession.SubscribeType.Conference);
                                                Log2.Logger2.info("SmartChat:NgnSipService", "Sending Subscribe over Separate Dialog");
                                                if (confSubsSession.subscribe()) {
                                                    Log2.Logger2.info("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                                                    SipService.AlarmHandler.initialized = true;
                                                } else {
                                                    Log2.Logger2.error("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                                                }
                                            }
                                        } else {
                                            mySession.callId = sipMessage.getSipHeaderValue("call-id");
                                            mySession.fromTag = sipMessage.getSipTagValue("from");
                                            mySession.toTag = sipMessage.getSipTagValue("to");
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "From tag is " + mySession.fromTag + " toTag: " + mySession.toTag);
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "callId header is " + mySession.callId);
                                            SipService.currentActiveNumber = mySession.getRemotePartyUri();
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "currentActiveNo: " + SipService.currentActiveNumber);
                                            AvSession.sendSessionUpdate(answeredSession);
                                            final String stnNumUri = sipMessage.getSipHeaderValue("Feature-Caps");
                                            String camNumber = null;
                                            if (!StringUtils.isEmpty(stnNumUri)) {
                                                final int sti = stnNumUri.indexOf('<') + 1;
                                                final int eti = stnNumUri.indexOf('>');
                                                if (eti > 1) {
                                                    camNumber = stnNumUri.substring(sti, eti);
                                                    camNumber = GeolocationUtils.normalizeNumber(camNumber);
                                                    answeredSession = AvSession.findSessionById(sessionId_);
                                                    AvSession.stnSessionRegistry.put(answeredSession.getId(), camNumber);
                                                }
                                                Log2.Logger2.info("SmartChat:NgnSipService", "Stack ID : " + sessionId_ + " Java object ID: " + answeredSession.getId());
                                            }
                                            Log2.Logger2.info("SmartChat:NgnSipService", "On receiving INVITE 200 OK stnNumber: " + camNumber);
                                        }
                                    }
                                }
                            } else if (ercode > 299) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Receive error for Invite: " + sipMessage.getSipHeaderValue("To"));
                                SipService.clearConferenceCall(sessionId_);
                            }
                            if (ercode == 500) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Received 500 Server Internal Error for Invite.Terminating the call");
                                final AvSession inviteSession = AvSession.findSessionById(mySession.getId());
                                if (inviteSession != null) {
                                    final boolean isMtCall = inviteSession.mtVoiceCall;
                                    final long callTime = inviteSession.getSessionTime();
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "500 Server Internal Error. callPath: " + isMtCall + " callTime: " + callTime + " getRemotePartyUri(): " + inviteSession.getRemotePartyUri() + " getCallCategory(): " + inviteSession.getCallMode());
                                    this.service.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(), NgnInviteEventType.TERMINATED, mySession.getMediaType(), errPhrase), ercode, inviteSession.getRemotePartyUri(), inviteSession.getCallMode(), isMtCall, callTime);
                                }
                            } else {
                                this.service.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(), NgnInviteEventType.SIP_RESPONSE, mySession.getMediaType(), errPhrase), ercode);
                            }
                        }
                    }
                    break;
                }
                case tsip_o_ect_accepted: {
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Receive tsip_o_ect_accepted: ");
                    long sessionId_ = -1;
                    if (session != null) {
                        sessionId_ = session.getId();
                    }
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Seding REFER to conference participants case tsip_o_ect_accepted");
                    AvSession.referConferenceParticipants(sessionId_);
                    break;
                }
                case tsip_o_ect_notify: {
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Receive tsip_o_ect_notify: ");

                    if (session != null) {
                        session.getId();
                    }
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Tsip_Notify: xml Schema phrase: " + errPhrase);
                    if (errPhrase.contains("Trying")) {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Received 100 Trying");
                        break;
                    } else if (errPhrase.contains("OK")) {
                        if (callCount == expectedNotifyCount) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Notify received for both participant");
                            callCount = 0;
                        }
                    } else {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Received non-2xx response end the call");
                        // Hang up both the legs
                        if (session != null) {
                            session.hangup();
                        }
                        AvSession.hangupConfCallLegsOnConfFail();
                        if (callCount == 1) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "success response for one and failure for another");
                            callCount = 0;
                        } else {
                            callCount++;
                        }
                    }
                    break;
                }
                case tsip_i_request: {
                    final SipMessage sipMess2 = event.getSipMessage();
                    final int statusCode = errorVal;
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Receivng gError : " + statusCode);
                    Log2.Logger2.debug("SmartChat:NgnSipService", "onInviteEvent : " + errPhrase);
                    if (session == null) {
                        return 0;
                    }
                    long sessionId_ = session.getId();
                    if (sessionId_ == 0L) {
                        return 0;
                    }
                    if (sipMess2 == null) {
                        return 0;
                    }
                    final NgnInviteSession mySession2 = AvSession.findSessionById(sessionId_);
                    if (mySession2 != null) {
                        if (errPhrase.equalsIgnoreCase("Incoming ACK")) {
                            if (AvSession.findSessionById(sessionId_).getState() == NgnInviteSession.CallState.INCALL) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Broadcast Incoming ACK");
                                AvSession myAVSession = AvSession.findSessionById(sessionId_);
                                this.service.broadcastInviteEvent(new NgnInviteEventArgs(sessionId_, NgnInviteEventType.CONNECTED_ACK, myAVSession.getMediaType(), errPhrase), (short) 200, myAVSession.getRemotePartyUri(), myAVSession.getCallMode());
                            }
                        }
                        Log2.Logger2.debug("SmartChat:NgnSipService", "sipMessage.getRequestType(): " + sipMess2.getRequestType());
                        if (errPhrase.equalsIgnoreCase("Incoming Request.")) {
                            if (sipMess2.getRequestType() == tsip_request_type_t.tsip_INVITE) {
                                AvSession myAVSession = AvSession.findSessionById(sessionId_);
                                myAVSession.mtVoiceCall = true;
                                Log2.Logger2.debug("SmartChat:NgnSipService", "onInviteEvent :isMTVoiceCall " + myAVSession.mtVoiceCall);
                            }
                        }
                        if (sipMess2.getRequestType() == tsip_request_type_t.tsip_INFO) {
                            final String contentType2 = sipMess2.getSipHeaderValue("c");
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Content Type receive: " + contentType2);
                            if (StringUtils.equals(contentType2, "fenvavia/device-info", true)) {
                                final byte[] mSipContent = sipMess2.getSipContent();
                                if (mSipContent != null) {
                                    final String sipContent = new String(mSipContent);
                                    final String[] lines = sipContent.split("\r\n");
                                    for (final String line : lines) {
                                        if (line != null) {
                                            final int fieldCount = line.split(":").length;
                                        }
                                    }
                                    this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.REMOTE_DEVICE_INFO_CHANGED, mySession2.getMediaType(), errPhrase));
                                }
                            } else if (StringUtils.equals(contentType2, "application/vnd.radisys.msml-dialog-base+xml", true)) {
                                final byte[] mSipContent = sipMess2.getSipContent();
                                Log2.Logger2.debug("SmartChat:NgnSipService", "OnInviteEvent SipContent : " + new String(mSipContent));
                                SmartChatEngine.getInstance().getSoundService().handleMsmlInfo();
                            } else if (StringUtils.equals(contentType2, "application/vnd.3gpp.ussd+xml", true)) {
                                final byte[] ussdByte = sipMess2.getSipContent();
                                final String ussdInfo = new String(ussdByte);
                                Log2.Logger2.debug("SmartChat:NgnSipService", "OnInviteEvent Info SipContent : " + ussdInfo);
                                this.service.broadcastUssdResponse(ussdInfo, OperationState.Intermediate, (short) 0);
                            }
                        }
                        if (sipMess2.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
                            final String contentType2 = sipMess2.getSipHeaderValue("c");
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Sip Notify Content Type receive on invite dialog: " + contentType2);
                            if (contentType2 == null) {
                                Log2.Logger2.info("SmartChat:NgnSipService", "Sip Notify Content Type receive on invite dialog is NULL");
                                return 0;
                            }
                            final byte[] mSipContent = sipMess2.getSipContent();
                            final String errorPhrase = new String(mSipContent);
                            if (StringUtils.equals(contentType2, "message/sipfrag", true)) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Tsip_Notify: xml Schema: " + errorPhrase);
                                if (errorPhrase.contains("100")) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "Received 100 Trying");
                                    break;
                                }
                                if (errorPhrase.contains("200") || errorPhrase.contains("503")) {
                                    callCount++;
                                    if (CallController.isConferenceActive) {
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "on Notify 200 ok currentActiveNo: " + SipService.currentActiveNumber);
                                        final String addedNumber = GeolocationUtils.extractNumber(SipService.currentActiveNumber);
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "addedNumber: " + addedNumber);
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "before AvSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size());
                                        AvSession.connectedConfMembers.add(addedNumber);
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "after AvSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size());
                                        if (Log2.Logger2.isDebugEnabled()) {
                                            SipService.showConferenceToast(addedNumber, true);
                                        }
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "NgnAVSession.getConferenceSession().isLocalHeld(): " + AvSession.getConferenceSession().isLocalHold());
                                        if (AvSession.getConferenceSession().isLocalHold()) {
                                            final boolean ifCallUnHeld = CallController.holdCall2(AvSession.getConferenceSession().getId(), false);
                                            if (!ifCallUnHeld) {
                                                Log2.Logger2.debug("SmartChat:NgnSipService", "Unhold Conf fail");
                                            }
                                        }
                                    } else {
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "Received 200 Ok notify for first conf");
                                        AvSession.addMembersToConferenceCall();
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "After notify recv conferenceMember list size: " + AvSession.conferenceMemberRegistry.size());
                                    }
                                    if (callCount == expectedNotifyCount) {
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "Notify received for both participant");
                                        callCount = 0;
                                    }
                                    break;
                                }
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Received non-2xx response end the call");
                                session.hangup();
                                if (callCount == 1) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "success response for one and failure for another");
                                    callCount = 0;
                                    break;
                                }
                                callCount++;
                            } else if (StringUtils.equals(contentType2, "application/conference-info+xml", true)) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Receive notify request for Conference");
                                final int averagePacketLoss = RegistrationRules.getAveragePacketLoss();
                                int conferenceResponseTime = AvSession.getConferenceSession() == null ? 0
                                        : (int) ((System.currentTimeMillis() - AvSession.getConferenceSession().getStartTime()) / 1000);
                                SipService.parseConferenceXml(errorPhrase, AvSession.conferenceMemberRegistry.getMemberCount(), conferenceResponseTime);
                                if (SipService.AlarmHandler.initialized) {
                                    Log2.Logger2.debug("SmartChat:NgnSipService", "Seding REFER to conference participants case tsip_i_request");
                                    AvSession.referConferenceParticipants(sessionId_);
                                    SipService.AlarmHandler.initialized = false;
                                }
                            }
                        }
                    }
                    break;
                }
                case tsip_m_early_media:
                    // event for P-Early-media
                    final AvSession mySession3 = AvSession.findSessionById(session.getId());
                    if (mySession3 != null) {
                        mySession3.setState(NgnInviteSession.CallState.EARLY_MEDIA);
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.EARLY_MEDIA, mySession3.getMediaType(), errPhrase));
                    }
                    break;

                case tsip_m_local_hold_ok: {
                    final AvSession mySession4 = AvSession.findSessionById(session.getId());
                    if (mySession4 != null) {
                        final CarrierRules appLib = AppLibBridge.getAppLib();
                        final AvSession mySession5 = AvSession.findSessionById(session.getId());
                        if (mySession5 != null) {
                            try {
                                AnalyticsUtil.onCallHoldStatus(mySession5.wifiCallEventId, true);
                            } catch (ConnectionException e) {
                                e.printStackTrace();
                            }
                        }
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Receive hold resposne as hold success addcall count: " + CallController.callRoutingMode);
                        final AvSession holdSession = AvSession.getHoldCallSession();
                        mySession4.setLocalHold(true);
                        mySession4.setState(NgnInviteSession.CallState.HOLD);
                        if (CallController.isHandoverPending || RemoteTestState.isConferenceCallRunning()) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Need to trigger merge call");
                            this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.LOCAL_HOLD_OK, mySession4.getMediaType(), errPhrase));
                            break;
                        }
                        final AvSession waitingCallSession = AvSession.getCallWaitingSession();
                        if (waitingCallSession != null) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Accept call waiting after hold success");
                            waitingCallSession.acceptCall();
                        }
                        if (holdSession != null && appLib.isRoaming() && holdSession.renegotiating) {
                            holdSession.renegotiating = false;
                            holdSession.resume();
                            holdSession.setState(NgnInviteSession.CallState.RESUME_INPROGRESS);
                        }
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.LOCAL_HOLD_OK, mySession4.getMediaType(), errPhrase));
                    }
                    break;
                }

                case tsip_m_updating:
                    Log2.Logger2.debug("SmartChat:NgnSipService", "media updating " + event.getMediaType());
                    final AvSession mySession8 = AvSession.findSessionById(session.getId());
                    if (mySession8 != null) {
                        if (mySession8 instanceof AvSession) {
                            twrap_media_type_t savedMediaType = twrap_media_type_t.twrap_media_none;
                            twrap_media_type_t newMediaType = event.getMediaType() == twrap_media_type_t.twrap_media_audio
                                    ? twrap_media_type_t.twrap_media_audiovideo : event.getMediaType();
                            AvSession.setMediaTypeForSession(mySession8.getId(), newMediaType);
                        }
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.MEDIA_UPDATING, mySession8.getMediaType(), errPhrase));
                    }
                    break;

                case tsip_m_updated:
                    Log2.Logger2.debug("SmartChat:NgnSipService", "media updated " + event.getMediaType());
                    final MediaType mediaTypeMO = MediaType.fromTwrapType(event.getMediaType());
                    Log2.Logger2.debug("SmartChat:NgnSipService", "NgnMediaType" + mediaTypeMO);
                    final AvSession mySession9 = AvSession.findSessionById(session.getId());
                    if (mySession9 != null) {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "mySession.mute status" + mySession9.isRemoteHold());
                        if (mySession9 instanceof AvSession) {
                            if (AvSession.getSessionCount() > 1 && mediaTypeMO == MediaType.AudioVideo
                                    || mySession9.isRemoteHold() && mediaTypeMO == MediaType.AudioVideo) {
                                Log2.Logger2.debug("SmartChat:NgnSipService", "Muticall/Local Mute Scenario rejecting Video call INVITE");
                                CallController.rejectVideoCall(mySession9.getId());
                                break;
                            }
                            AvSession.setMediaTypeForSession(mySession9.getId(), event.getMediaType());
                            this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.MEDIA_UPDATED, mySession9.getMediaType(), errPhrase));
                        }
                    }
                    break;

                case tsip_m_nochange:
                    Log2.Logger2.debug("SmartChat:NgnSipService", "media no change " + event.getMediaType());
                    if (session != null) {
                        final AvSession mySession10 = AvSession.findSessionById(session.getId());
                        if (mySession10 != null) {
                            final boolean mySessionType = mySession10 instanceof AvSession;
                            final boolean inPrecondition = mySessionType && mySession10.getState() == NgnInviteSession.CallState.PRECONDITION;
                            Log2.Logger2.debug("SmartChat:NgnSipService", "inPrecondition " + inPrecondition);
                            if (mySessionType && !inPrecondition) {
                                AvSession.setMediaTypeForSession(mySession10.getId(), event.getMediaType());
                            }
                            if (!inPrecondition) {
                                this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.MEDIA_NOCHANGE, mySession10.getMediaType(), errPhrase));
                            }
                        }
                    }
                    break;

                case tsip_m_local_hold_nok: {
                    final long sessionId_ = session.getId();
                    final CarrierRules carrierRules = AppLibBridge.getAppLib();
                    final AvSession mySession11 = AvSession.findSessionById(sessionId_);
                    if (mySession11 != null) {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Receive hold resposne as hold failure count: " + CallController.callRoutingMode);
                        final AvSession mySession12 = AvSession.getHoldCallSession();
                        final MediaType myMediaType = mySession11.getMediaType();
                        if (AvSession.getSessionCount() == 2 || CallController.callRoutingMode == 2) {
                            session.hangup();
                            session.delete();
                            CallController.isRoamingOut = false;
                            CallController.isHandoverPending = false;
                        }
                        final AvSession waitingCallSession = AvSession.getCallWaitingSession();
                        if (waitingCallSession != null) {
                            Log2.Logger2.debug("SmartChat:NgnSipService", "Accept call waiting after hold failure");
                            waitingCallSession.acceptCall();
                        }
                        if (mySession12 != null && carrierRules.isRoaming()) {
                            mySession12.resume();
                            mySession12.setState(NgnInviteSession.CallState.RESUME_INPROGRESS);
                        }
                        if (RemoteTestState.isRemoteTestEnabled()) {
                            RemoteTestNotifier.notifyCallFailed(GeolocationUtils.extractNumber(mySession11.getRemotePartyUri()), "hold nok");
                        }
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(sessionId_, NgnInviteEventType.LOCAL_HOLD_NOK, myMediaType, errPhrase));
                    }
                    break;
                }

                case tsip_m_local_resume_ok:
                    final AvSession mySession13 = AvSession.findSessionById(session.getId());
                    if (mySession13 != null) {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Receive resume resposne as resume success");
                        mySession13.setLocalHold(false);
                        mySession13.setState(NgnInviteSession.CallState.INCALL);
                        if (CallController.isRoamingOut) {
                            CallController.isRoamingOut = false;
                        }
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.LOCAL_RESUME_OK, mySession13.getMediaType(), errPhrase));
                    }
                    break;

                case tsip_m_local_resume_nok: {
                    final long sessionId_ = session.getId();
                    final NgnInviteSession mySession14 = AvSession.findSessionById(sessionId_);
                    if (mySession14 != null) {
                        Log2.Logger2.debug("SmartChat:NgnSipService", "Receive resume resposne as resume failure");
                        final MediaType myMediaType2 = mySession14.getMediaType();
                        if (AvSession.getSessionCount() != 2) {
                            if (!CallController.isRoamingOut) {
                                this.service.broadcastInviteEvent(new NgnInviteEventArgs(sessionId_, NgnInviteEventType.LOCAL_RESUME_NOK, myMediaType2, errPhrase));
                                break;
                            }
                        }
                        Log2.Logger2.info("SmartChat:NgnSipService", "Background CALL Resume failed hence clearing the session");
                        session.hangup();
                        session.delete();
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(sessionId_, NgnInviteEventType.LOCAL_RESUME_NOK, myMediaType2, errPhrase));
                    }
                    break;
                }

                case tsip_m_remote_hold:
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Receive tsip_m_remote_hold");
                    final AvSession mySession15 = AvSession.findSessionById(session.getId());
                    if (mySession15 != null) {
                        mySession15.setMediaChanged(true);
                        final AvSession mySession_new = AvSession.findSessionById(session.getId());
                        if (mySession_new != null) {
                            try {
                                AnalyticsUtil.onCallHoldStatus(mySession_new.wifiCallEventId, true);
                            } catch (ConnectionException e) {
                                e.printStackTrace();
                            }
                        }
                        mySession15.setState(NgnInviteSession.CallState.REMOTEHOLD);
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.REMOTE_HOLD, mySession15.getMediaType(), errPhrase));
                    }
                    break;

                case tsip_m_remote_resume:
                    Log2.Logger2.debug("SmartChat:NgnSipService", "Receive tsip_m_remote_resume");
                    final AvSession mySession16 = AvSession.findSessionById(session.getId());
                    if (mySession16 != null) {
                        mySession16.setMediaChanged(false);
                        mySession16.setState(NgnInviteSession.CallState.INCALL);
                        this.service.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(), NgnInviteEventType.REMOTE_RESUME, mySession16.getMediaType(), errPhrase));
                    }
                    break;

                default:
                    break;
            }
            return 0;
        }

        public static void processSmsDeliverPayload(byte[] pushData) {
            Logger2.info("SmartChat:NgnSipService", "processSMSDeliverPayloadContent : pushData : " + pushData);
            // pushData must not be null.
            int pushDataLen = pushData.length;
            Logger2.info("SmartChat:NgnSipService", "pushDataLen : " + pushDataLen);
            int pduLen = 0;
            // The result is always a prefix of pushData. Without 0x83 the whole payload is kept,
            // and without a later 0x00 everything to the end is kept.
            byte[] tempPdu = new byte[pushDataLen];
            // Copy up to and including the content-location field (0x83 ... 0x00)
            for (int i = 0; i < pushDataLen; i++) {
                Logger2.info("SmartChat:NgnSipService", "pushData : " + String.format("%02x", (pushData[i] & 0xFF)));
                tempPdu[i] = pushData[i];
                pduLen++;
                // Java bytes are signed, so 0x83 compares as -125 here.
                if (tempPdu[i] == -125) {
                    Logger2.info("SmartChat:NgnSipService", "Content Location Start Data Point");
                    for (int j = i + 1; j < pushDataLen; j++) {
                        Logger2.info("SmartChat:NgnSipService", "pushData : " + String.format("%02x", (pushData[j] & 0xFF)));
                        tempPdu[j] = pushData[j];
                        pduLen++;
                        if (tempPdu[j] == 0) {
                            Logger2.info("SmartChat:NgnSipService", "Content Location End Data Point");
                            break;
                        }
                    }
                    // Stops after the content-location field, so bytes after its 0x00 are dropped.
                    // For example, 01 83 41 00 7F gives a 4-byte pdu, 01 83 41 00.
                    break;
                }
            }
            Logger2.info("SmartChat:NgnSipService", "pduLen : " + pduLen);
            byte[] pdu = new byte[pduLen];
            System.arraycopy(tempPdu, 0, pdu, 0, pduLen);

            int connNetType = ConnectivityState.getConnectionNetworkType();
            Logger2.info("SmartChat:NgnSipService", "connNetType " + connNetType);
            // Counted before the PDU is handed on, so it is counted even if handling fails.
            AnalyticsUtil.countMmsReceived(AnalyticsUtil.CallDirection.MT, connNetType);
            Logger2.info("SmartChat:NgnSipService", "Analytical Recieved MMS over wifi  is Updated");

            AppLibBridge.appInterface.handleMmsPdu(AppContext.getContext(), pdu);
        }

        /**
         * Only 0x40 and 0x00 are accepted.
         */
        boolean isPidSupported(final int pid) {
            if (pid == 0x40 || pid == 0x00) {
                Logger2.debug("SmartChat:NgnSipService", "isPidSupported : pid valid : " + pid);
                return true;
            }
            Logger2.info("SmartChat:NgnSipService", "isPidSupported : pid received not supported : " + pid);
            return false;
        }


        /**
         * Returns 0 whether the event was handled, answered or dropped; -1 only when ownership of
         * an incoming session cannot be taken.
         */
        public int onMessagingEvent(MessagingEvent messagingevent) {
            tsip_message_event_type_t messagepeventtype;
            messagepeventtype = messagingevent.getType();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder()).append("OnMessagingEvent : type : ").append(messagepeventtype).toString());

            switch (messagepeventtype) {
                case tsip_ao_message: {
                    SipSession sipSession = messagingevent.getSession();
                    SipMessage sipMessage = messagingevent.getSipMessage();
                    short code = messagingevent.getCode();
                    String phrase = messagingevent.getPhrase();
                    // This is the fallback when the branch carries no reference: the last
                    // reference handed out for an outgoing message, so the response is still
                    // matched to the pending send.
                    int messageReference = NgnMessagingSession.smsReference;
                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("OnMessagingEvent phrase: ")).append(phrase).toString());
                    String branchValue;
                    // On a transport error the branch is not read and branchValue stays null.
                    if (!phrase.equalsIgnoreCase("Transport_error")) {
                        branchValue = sipMessage.getBranchValue();
                        if (branchValue != null) {
                            // The message reference is carried at the end of the branch value
                            if (branchValue.contains(".")) {
                                // The message reference is everything after the first dot, so a
                                // branch of "z9hG4bK.17" gives 17. A suffix that is not a plain
                                // integer makes parseInt throw NumberFormatException out of this
                                // handler.
                                messageReference = Integer.parseInt(branchValue.substring(branchValue.indexOf(".") + 1,
                                        branchValue.length()));
                            }
                            Logger2.info("SmartChat:NgnSipService", (new StringBuilder("OnMessageEvent: mrNum: ")).append(messageReference).append("  retryAck: ").append(currentState).toString());
                            // A "SUB" marker overrides the dot suffix: "abcSUB7" gives 7. The
                            // response's Call-ID is then cached under that reference, and the
                            // entry is removed when an RP-ACK with the same MR arrives.
                            if (branchValue.contains("SUB")) {
                                messageReference = Integer.parseInt(branchValue.substring(branchValue.indexOf("SUB") + 3,
                                        branchValue.length()));
                                String callId = sipMessage.getSipHeaderValue("call-ID");
                                cache.put(Integer.valueOf(messageReference), callId);
                            }
                        }
                    } else {
                        branchValue = null;
                    }
                    // A transport error reports a timeout to the remote tester and resends the
                    // pending queue. It then returns before any status broadcast, so no SUCCESS or
                    // FAILURE event is emitted for it.
                    if (phrase.equalsIgnoreCase("Transport_error")) {
                        if (RemoteTestState.isRemoteTestEnabled()) {
                            RemoteTestNotifier.notifySmsStatus("timeout");
                        }
                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - Transport_error");
                        SmsSender.resendAllPendingWiFiSms();
                        return 0;
                    }
                    // Every code other than 200, including other 2xx codes, is passed to
                    // handleErrorResponse along with the response's Content-Type.
                    if (code != 200) {
                        SipService.processErrcodes(code, tsip_request_type_t.tsip_MESSAGE,
                                sipMessage.getSipHeaderValue("Content-Type"), sipMessage);
                    }
                    // Any final response is broadcast: 2xx as SUCCESS and everything above as
                    // FAILURE, always with an empty payload and no content type.
                    if (sipSession != null && code >= 200 && sipMessage != null) {
                        Logger2.info("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
                        service.broadcastMessagingEvent(new NgnMessagingEventArgs(sipSession.getId(),
                                code >= 200 && code <= 299 ? MessagingResultType.SUCCESS : MessagingResultType.FAILURE,
                                messagingevent.getPhrase(), new byte[0], null),
                                sipMessage.getSipHeaderValue("f"), DateTimeUtils.now());
                    }
                    // Above 299 the message id is looked up from the reference and the message is
                    // marked failed. This branch then breaks before the RP-ACK timer is started.
                    if (sipSession != null && code > 299 && sipMessage != null) {
                        if (messageReference >= 0) {
                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("tsip_ao_message :  branch:")).append(branchValue).append("  intMr:").append(messageReference).toString());
                            int messageId;
                            // Lookup and removal happen under the map's lock as one step, as in
                            // the RP-ACK and RP-ERROR paths below. A second response for the same
                            // reference then finds nothing and uses message id 0.
                            synchronized (NgnMessagingSession.smsReferenceMap) {
                                if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(messageReference)) {
                                    messageId = NgnMessagingSession.smsReferenceMap.get(messageReference).intValue();
                                    NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(messageReference));
                                } else {
                                    messageId = 0;
                                }
                            }
                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Error response for msg-Id: ")).append(messageId).toString());
                            // For a group send, the failing member is saved and marked failed. The
                            // else branch only runs with two or more members, so iterator().next()
                            // always finds one to drop. With one or none left, the group is
                            // finished and its state cleared.
                            SmsSender.BroadcastSmsState groupState = SmsSender.broadcastState;
                            if (groupState != null) {
                                SmsSender.updateGroupWiFiSmsAsFailed(messageId, groupState.threadId, groupState.sentNumber, groupState.text);
                                SmsSender.updateBroadcastWifiSmsStateSentInNative(messageId, 2, -1);
                                if (SmsSender.broadcastState.recipients.size() <= 1) {
                                    SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.broadcastState.threadId, messageId);
                                    SmsSender.broadcastState = null;
                                    Logger2.debug("SmartChat:NgnSipService", "Clear the Wifi group cache");
                                } else {
                                    LinkedHashSet<NgnPhoneNumber> members = SmsSender.broadcastState.recipients;
                                    members.remove(members.iterator().next());
                                }
                                Logger2.debug("SmartChat:NgnSipService", "Received error response for Broadcast message");
                            } else {
                                SmsSender.updateWiFiSmsAsFailed(messageId);
                                if (RemoteTestState.isRemoteTestEnabled()) {
                                    RemoteTestNotifier.notifySmsStatus("non-2xx");
                                }
                            }
                            // The failed message gets error code 128 in both the group and single
                            // cases, the same value the RP-ERROR path writes.
                            SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, 128);
                            Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - error code > 299");
                            SmsSender.resendAllPendingWiFiSms();
                        }
                        Logger2.debug("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
                        break;
                    }
                    // Reached for every code not handled as a failure above, including provisional
                    // ones and responses without a session. The RP-ACK timer then waits for the
                    // SMSC's RP-ACK or RP-ERROR, which arrives as a separate incoming MESSAGE.
                    Logger2.debug("SmartChat:NgnSipService", "received success response for message");
                    // The setting is in seconds and the product is computed in int before
                    // widening, so 30 gives 30000 ms. Values of 2,147,484 seconds or more overflow
                    // before the widening.
                    long rpAckTimeout = SmartChatEngine.getInstance().getConfigService()
                            .getInt("configAcs_RP_ACK_TIMER_CONFIG_PREFS", NgnConfig.DEFAULT_RP_ACK_TIMER) * 1000;
                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("rpack_timeout")).append(rpAckTimeout).toString());
                    TimerHandler.getInstance().manageWifiRpAckMessageTimer(true, rpAckTimeout);
                    break;
                }
                // Incoming MESSAGE. The checks run in a fixed order: SMSoIP registration, a
                // non-empty body, the 3GPP SMS content type, then the recipient. The earliest
                // failure decides the response code.
                case tsip_i_message: {

                    Logger2.debug("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");

                    SipMessage sipmessage = messagingevent.getSipMessage();
                    if (sipmessage == null)
                        return 0;
                    // The To user part must equal either the user part of the configured IMPU or
                    // that of the P-Associated-URI.
                    String toUri = sipmessage.getSipHeaderValue("t");
                    String toNumber = GeolocationUtils.getUserName(toUri);
                    String myImpu = SmartChatEngine.getInstance().getConfigService().getString(
                            "configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU);
                    String selfNumber = GeolocationUtils.getUserName(myImpu);
                    String p_associatedID;
                    // Without a P-Associated-URI the configured IMPU is used as a SIP URI, so both
                    // recipient checks then compare against the same identity.
                    if (SmartChatEngine.getInstance().getSipService().getPAssociatedUri() == null)
                        p_associatedID = GeolocationUtils
                                .toSipUri(SmartChatEngine
                                        .getInstance()
                                        .getConfigService()
                                        .getString(
                                                "configAcs_IDENTITY_IMPU",
                                                NgnConfig.DEFAULT_IDENTITY_IMPU));
                    else
                        p_associatedID = SmartChatEngine.getInstance().getSipService().getPAssociatedUri();
                    String associatedNumber = GeolocationUtils.getUserName(p_associatedID);
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("To Uri:")).append(toUri).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("To Number:")).append(toNumber).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("selfNumUri:")).append(myImpu).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("selfNum:")).append(selfNumber).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("passocNumberUri:")).append(p_associatedID).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("passocNumber:")).append(associatedNumber).toString());
                    // The stack's session is used when present; otherwise ownership is taken. If
                    // both fail, -1 is returned and no response is sent.
                    MessagingSession messaging_session = messagingevent
                            .getSession();
                    if (messaging_session == null)
                        messaging_session = messagingevent
                                .takeSessionOwnership();
                    if (messaging_session == null) {
                        Logger2.error("SmartChat:NgnSipService", "Failed to take session ownership");
                        return -1;
                    }
                    NgnMessagingSession ngnmessagingsession = NgnMessagingSession
                            .createFromMessage(
                                    SipStack2.sipStack, messaging_session,
                                    sipmessage);
                    String fromHeaderValue = sipmessage.getSipHeaderValue("f");
                    String contentType = sipmessage.getSipHeaderValue("c");
                    byte sipContent[] = sipmessage.getSipContent();
                    String smscharge = sipmessage
                            .getSipHeaderValue("call-id");
                    Logger2.info("SmartChat:NgnSipService", (new
                            StringBuilder("Call-ID for received message: ")).append(smscharge).toString());
                    if (!RegistrationRules.FeatureTags.wifiSmsRegistered) {
                        Logger2.info("SmartChat:NgnSipService",
                                "Sending 4xx response as we are not registered for SMSoIP");
                        // An unregistered client rejects before the body is looked at, so even a
                        // valid SMS gets 488.
                        ngnmessagingsession.reject(488, "Not Acceptable");
                        return 0;
                    }
                    // An empty body gets 486 and the session is released at once.
                    if (sipContent == null || sipContent.length == 0) {
                        Logger2.info("SmartChat:NgnSipService", "Invalid MESSAGE");
                        ngnmessagingsession.reject(486, "Rejected");
                        ngnmessagingsession.release();
                        return 0;
                    }
                    if (contentType == null
                            || !StringUtils.contains(contentType,
                            "application/vnd.3gpp.sms", true)) {
                        Logger2.info("SmartChat:NgnSipService", "Unsupported Media Type");
                        ngnmessagingsession.reject(415, "Unsupported Media Type");
                        return 0;
                    }
                    // A recipient that matches neither identity is dropped without any SIP
                    // response.
                    if (selfNumber.compareTo(toNumber) != 0
                            && associatedNumber.compareTo(toNumber) != 0) {
                        Logger2.info("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                        return 0;
                    }
                    if (StringUtils.contains(contentType,
                            "application/vnd.3gpp.sms", true)) {
                        Logger2.info("SmartChat:NgnSipService", " received SMS_3GPP message ");
                        ActionConfig actionconfig = new ActionConfig();
                        java.nio.ByteBuffer contentBuffer = ByteBuffer
                                .allocateDirect(sipContent.length);
                        contentBuffer.put(sipContent);
                        // The SMSC address comes from P-Asserted-Identity, or from the RCS_SMSC
                        // setting when that header is absent. RP-ACK and RP-ERROR messages are
                        // sent to this address, so it must contain "sip:" or the request gets 400.
                        String smscAddress = sipmessage
                                .getSipHeaderValue("P-Asserted-Identity");
                        Logger2.info("SmartChat:NgnSipService", (new
                                StringBuilder("SMSC from PAI: ")).append(smscAddress).toString());
                        // decode is given the whole buffer capacity, which equals the body length.
                        // A null result leaves messageBytes null, and the request is neither
                        // accepted nor rejected.
                        SMSData smsdata = SMSEncoder.decode(contentBuffer,
                                contentBuffer.capacity(), false);
                        byte[] messageBytes;
                        if (smsdata != null) {
                            twrap_sms_type_t smsType = smsdata
                                    .getType();
                            if (smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
                                long payloadLength = smsdata.getPayloadLength();
                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder("payLength")).append(payloadLength).toString());
                                String originAddress = smsdata.getOA();
                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder("OrigPhoneNumber = ")).append(originAddress).toString());
                                boolean isMWI = smsdata.getMwiMsg();
                                int msgClass = smsdata.getMsgClass();
                                int dcs = smsdata.getDcs();
                                int pid = smsdata.getPid();
                                int portNo = smsdata.getPortNumber();
                                // Stays null unless the indicator is exactly 0 ("clear") or 1
                                // ("set"); null is then stored and sent in the intent as is.
                                String mwiIndicatorStr = null;
                                if (isMWI) {
                                    Logger2.info("SmartChat:NgnSipService", " MWI Received ");
                                    int mwiIndicator = smsdata.getMWISetIndicator();
                                    if (mwiIndicator == 0)
                                        mwiIndicatorStr = "clear";
                                    else
                                    if (mwiIndicator == 1)
                                        mwiIndicatorStr = "set";
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder(" mwiIndicator =  ")).append(mwiIndicator).toString());
                                }
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("SMS-DELIVER Pid: ")).append(pid).append("DCS = ").append(dcs).append(" portNo: ").append(portNo).append(" isMWI ").append(isMWI).toString());
                                // The originating address from the TPDU takes precedence and also
                                // rewrites the From value used in the INCOMING broadcast. Without
                                // it the From header is parsed instead, and a missing number drops
                                // the message without a response.
                                if (originAddress != null) {
                                    fromHeaderValue = GeolocationUtils
                                            .toSipUri(originAddress);
                                } else {
                                    originAddress = GeolocationUtils
                                            .extractPhoneNumber(fromHeaderValue);
                                    if (originAddress == null) {
                                        Logger2.info("SmartChat:NgnSipService", "Invalid destination address");
                                        return 0;
                                    }
                                }
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("3GPP SMSIP MsgClass: ")).append(msgClass).toString());
                                String timestampHeader = new String("" + stream);

                                if (timestampHeader.length() > 40)
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("Service center timestamp from header: ")).append(timestampHeader.substring(32, 38)).toString());
                                if (smscAddress == null)
                                    smscAddress = SmartChatEngine.getInstance().getConfigService().getString("RCS_SMSC",
                                            NgnConfig.DEFAULT_RCS_SMSC);

                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder(" SMSCPhoneNumber: ")).append(smscAddress).toString());
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("SMS-DELIVER Pid: ")).append(pid).append("DCS = ").append(dcs).append(" portNo: ").append(portNo).toString());
                                // 255 is only a marker meaning the PID is supported, and every
                                // later branch tests it that way. Any other value makes the
                                // RP-DATA be rejected below before the message is stored.
                                int errorcode;
                                if (!isPidSupported(pid))
                                    errorcode = 143;
                                else
                                    errorcode = 255;
                                if (smscAddress == null) {
                                    ngnmessagingsession.reject(400, "Bad Request");
                                    return 0;
                                }
                                if (!smscAddress.contains("sip:")) {
                                    ngnmessagingsession.reject(400, "Bad Request");
                                    return 0;
                                }
                                // MWI is accepted only when MWI is supported and CS fallback is
                                // off. The RP-ACK is sent only for a supported PID, and class 0
                                // with PID 64 returns before the indicator is stored or broadcast.
                                // Otherwise the request is rejected with 480 plus fallback, or
                                // 488.
                                if (isMWI) {
                                    boolean support_mwi = (SmartChatEngine.getInstance().getConfigService().getBoolean("RCS_USE_MWI", AppConfig.rcsUseMwi) && !SmartChatEngine.getInstance().getConfigService().getBoolean(
                                            "configAcs_CS_FALLBACK", NgnConfig.DEFAULT_CS_FALLBACK)) ? true : false;
                                    Logger2.info("SmartChat:NgnSipService", "support_mwi : "+support_mwi);
                                    if (support_mwi) {
                                        ngnmessagingsession.accept();
                                        if (isPidSupported(pid)) {
                                            Logger2.debug("SmartChat:NgnSipService", "isPidSupported is true");
                                            // Refreshed before each RP-ACK, since
                                            // isWifiCallingEnabled is read on it while building
                                            // the response.
                                            activeSmsCodec = AppLibBridge.getAppLib();
                                            int mr = smsdata.getMR();
                                            // The RP-ACK reuses the MR of the received RP-DATA so
                                            // the SMSC can match it to its delivery.
                                            RPMessage rpMessage = SMSEncoder.encodeACK(
                                                    mr, smscAddress, originAddress, false);
                                            if (rpMessage != null) {
                                                long ackPayloadLength = rpMessage.getPayloadLength();
                                                // With an empty ACK payload nothing is sent, but the
                                                // RPMessage is still deleted.
                                                if (ackPayloadLength > 0L) {
                                                    java.nio.ByteBuffer ackBuffer = ByteBuffer
                                                            .allocateDirect((int) ackPayloadLength);
                                                    ackPayloadLength = rpMessage.getPayload(ackBuffer,
                                                            ackBuffer
                                                                    .capacity());
                                                    // The RP-ACK goes out as a new MESSAGE to the SMSC,
                                                    // with In-Reply-To carrying the Call-ID of the
                                                    // received request. delete() releases the native
                                                    // session right after the send.
                                                    MessagingSession messagingsession = new MessagingSession(
                                                            SipStack2.sipStack);
                                                    messagingsession
                                                            .setToUri(smscAddress);
                                                    messagingsession
                                                            .addHeader(
                                                                    "In-Reply-To",
                                                                    smscharge);
                                                    messagingsession
                                                            .addCaps("+g.3gpp.smsip");
                                                    // With Wi-Fi calling on and geolocation XML present,
                                                    // setGeolocationData is used instead of adding the
                                                    // Content-Type header.
                                                    if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                        Logger2.info("SmartChat:NgnSipService", (new
                                                                StringBuilder("sendTextMessage:")).append("Geolocation Enabled").toString());
                                                        messagingsession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                                    } else {
                                                        messagingsession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                                    }
                                                    // A Route header with ";lr" appended to defaultRoute
                                                    // is added only while localUri is null.
                                                    if (localUri == null)
                                                        messagingsession.addHeader("Route", (new StringBuilder()).append(defaultRoute).append(";lr").toString());
                                                    messagingsession.send(ackBuffer, ackPayloadLength, actionconfig);
                                                    messagingsession.delete();
                                                }
                                                rpMessage.delete();
                                                if (msgClass == 0 && pid == 64) {
                                                    Logger2.debug("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                                    return 0;
                                                }
                                            }
                                        }
                                    } else
                                    if (SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_CS_FALLBACK", NgnConfig.DEFAULT_CS_FALLBACK)) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        SmartChatEngine.getInstance().getPhoneManager().deregisterSmsOverIp();
                                    } else {
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                    }
                                    // The indicator is persisted before the app interface is told.
                                    // "set" triggers createVoiceMailNotification(), while "clear",
                                    // null or any other value triggers clearVoiceMailNotification().
                                    if (support_mwi) {
                                        SmartChatEngine.getInstance().getConfigService().putString("IMS_NETWORK_MWI_COMMAND", mwiIndicatorStr);
                                        SmartChatEngine.getInstance().getConfigService().commit();
                                        if (mwiIndicatorStr != null && mwiIndicatorStr.equalsIgnoreCase("set") && AppLibBridge.appInterface != null) {
                                            AppLibBridge.appInterface.createVoiceMailNotification();
                                        } else if (AppLibBridge.appInterface != null) {
                                            AppLibBridge.appInterface.clearVoiceMailNotification();
                                        } else {
                                            Logger2.info("SmartChat:NgnSipService", "something went wrong while invoking voice mail notification");
                                        }
                                    }
                                    // The voicemail intent is sent whether the MWI was accepted or
                                    // rejected, with a null extra when the indicator was unknown.
                                    Intent intent = new Intent("com.ixvolia.wificalling.intent.action.VOICEMAIL");
                                    intent.putExtra("com.ixvolia.wificalling.intent.extra.MESSAGE_WAITING_INDICATOR", mwiIndicatorStr);
                                    AppContext.getContext().sendBroadcast(intent);
                                    return 0;
                                }
                                // An unsupported PID is answered at the SIP layer only, with 480
                                // plus fallback or 488, and no RP-ERROR is built.
                                if (errorcode != 255) {
                                    Logger2.info("SmartChat:NgnSipService", "Message Received with Error");
                                    if (SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_CS_FALLBACK", NgnConfig.DEFAULT_CS_FALLBACK)) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        SmartChatEngine.getInstance().getPhoneManager().deregisterSmsOverIp();
                                    } else {
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                    }
                                    return 0;
                                }
                                // Class 2 messages are accepted only when addressed to port 2948.
                                if (msgClass == 2 && portNo != 2948) {
                                    Logger2.info("SmartChat:NgnSipService", "Unsupported msg class received");
                                    if (SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_CS_FALLBACK", NgnConfig.DEFAULT_CS_FALLBACK)) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        SmartChatEngine.getInstance().getPhoneManager().deregisterSmsOverIp();
                                        return 0;
                                    }
                                    ngnmessagingsession.reject(488, "Not Acceptable");
                                    return 0;
                                }
                                // The SIP request is accepted first; the RP-layer ACK or ERROR
                                // follows as a separate MESSAGE.
                                ngnmessagingsession.accept();
                                // When this app is not the default SMS app, an RP-ERROR is
                                // returned and the message is neither stored nor broadcast.
                                if (!PhoneUtils.isDefaultSmsApp()) {
                                    Logger2.debug("SmartChat:NgnSipService", "Not default SMS app and we got a message");
                                    int mr = smsdata.getMR();
                                    // errorcode is always 255 here, because every other value has
                                    // already returned above.
                                    RPMessage messag = SMSEncoder.encodeError(mr, smscAddress, originAddress, false,
                                            errorcode);
                                    if (messag != null) {
                                        long filtered = messag.getPayloadLength();
                                        if (filtered > 0L) {
                                            java.nio.ByteBuffer errorBuffer = ByteBuffer
                                                    .allocateDirect((int) filtered);
                                            filtered = messag.getPayload(errorBuffer,
                                                    errorBuffer
                                                            .capacity());
                                            MessagingSession errorSession = new MessagingSession(
                                                    SipStack2.sipStack);
                                            errorSession
                                                    .setToUri(smscAddress);
                                            errorSession
                                                    .addHeader(
                                                            "Transfer-Encoding",
                                                            "binary");
                                            errorSession
                                                    .addCaps("+g.3gpp.smsip");
                                            if (localUri == null)
                                                errorSession
                                                        .addHeader("Route",
                                                                (new StringBuilder()).append(defaultRoute)
                                                                        .append(";lr").toString());
                                            Logger2.info("SmartChat:NgnSipService", (new
                                                    StringBuilder("NgnSipService.RouteHeader in RPACK response is ")).append(contactHeader).toString());
                                            errorSession
                                                    .addHeader(
                                                            "In-Reply-To",
                                                            smscharge);
                                            if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                Logger2.info("SmartChat:NgnSipService", (new StringBuilder("sendTextMessage:")).append("Geolocation Enabled").toString());
                                                errorSession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                            } else {
                                                errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            }
                                            errorSession.send(errorBuffer, filtered, actionconfig);
                                            errorSession.delete();
                                        }
                                        messag.delete();
                                    }
                                    // messageBytes must be assigned on every branch because it is
                                    // read after the RP-DATA block; null means no INCOMING
                                    // broadcast.
                                    messageBytes = null;
                                } else if (isPidSupported(pid)) {
                                    Logger2.debug("SmartChat:NgnSipService", "isPidSupported is true");
                                    activeSmsCodec = AppLibBridge.getAppLib();
                                    int mr = smsdata.getMR();
                                    RPMessage ackMessage = SMSEncoder.encodeACK(
                                            mr, smscAddress, originAddress, false);
                                    if (ackMessage != null) {
                                        long rePayLoadLength = ackMessage.getPayloadLength();
                                        if (rePayLoadLength > 0L) {
                                            java.nio.ByteBuffer ackBuffer = ByteBuffer
                                                    .allocateDirect((int) rePayLoadLength);
                                            rePayLoadLength = ackMessage.getPayload(ackBuffer,
                                                    ackBuffer
                                                            .capacity());
                                            MessagingSession ackSession = new MessagingSession(
                                                    SipStack2.sipStack);
                                            ackSession
                                                    .setToUri(smscAddress);
                                            ackSession
                                                    .addHeader(
                                                            "In-Reply-To",
                                                            smscharge);
                                            ackSession
                                                    .addCaps("+g.3gpp.smsip");
                                            if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                Logger2.info("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                                ackSession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                            } else {
                                                ackSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            }
                                            if (localUri == null)
                                                ackSession
                                                        .addHeader("Route",
                                                                (new StringBuilder()).append(defaultRoute)
                                                                        .append(";lr").toString());
                                            ackSession.send(ackBuffer, rePayLoadLength, actionconfig);
                                            ackSession.delete();
                                        }
                                        ackMessage.delete();
                                        // Class 0 with PID 64 is acknowledged but never stored or
                                        // notified.
                                        if (msgClass == 0 && pid == 64) {
                                            Logger2.debug("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                            return 0;
                                        }
                                    }
                                    // The RP-ACK has already been sent, so an empty payload only
                                    // stops storage.
                                    if (payloadLength <= 0L) {
                                        Logger2.info("SmartChat:NgnSipService", "payLength is zero ");
                                        return 0;
                                    }
                                    // -1 in all three fields means an unsegmented message; the
                                    // segmented paths below require all three to be set.
                                    int partId = smsdata.getPartId();
                                    int numParts = smsdata.getNumParts();
                                    int refId = smsdata.getRefId();
                                    int bufferLength = (int) payloadLength;
                                    java.nio.ByteBuffer payloadBuffer = ByteBuffer
                                            .allocateDirect(bufferLength);
                                    byte ucs2Bytes[] = new byte[bufferLength];
                                    // lengh is the number of bytes actually copied and may be
                                    // below the capacity; every copy below uses it rather than
                                    // bufferLength.
                                    long lengh = smsdata.getPayload(payloadBuffer,
                                            payloadBuffer.capacity());
                                    String contentTypeMMS = smsdata.getContentType();
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("SMS-DELIVER payload contentType : ")).append(contentTypeMMS).toString());
                                    String messageBody;
                                    // DCS 2 bodies are decoded as UTF-16 from exactly lengh bytes
                                    // and leave messageBytes null.
                                    if (dcs == 2) {
                                        int length = (int) lengh;
                                        payloadBuffer.get(ucs2Bytes, 0, length);
                                        messageBody = NgnMessagingSession.decodeUtf16(
                                                length, ucs2Bytes);
                                        Logger2.info("SmartChat:NgnSipService", (new
                                                StringBuilder("SMS-DELIVER payload buffer after ucs2: ")).append(messageBody).toString());
                                        messageBytes = null;
                                    } else
                                    if (dcs == 1 && (contentTypeMMS != null && contentTypeMMS.contains("vnd.wap.mms-message") || portNo == 2948 && partId != -1 && numParts != -1 && refId != -1)) {
                                        Logger2.info("SmartChat:NgnSipService",
                                                "receive MT MMS");
                                        if (lengh > 0L) {
                                            int length = (int) lengh;
                                            messageBytes = new byte[length];
                                            payloadBuffer.get(messageBytes, 0, length);
                                        } else {
                                            messageBytes = null;
                                        }
                                        // The loop runs only when lengh is positive, and
                                        // messageBytes is then non-null.
                                        for (int index = 0; index < lengh; index++) {
                                            Logger2.verbose("SmartChat:NgnSipService", "content : " + String.format("%02x", Integer.valueOf(messageBytes[index] & 0xFF)));
                                        }
                                        // All three fields at -1 can only happen through the
                                        // content-type test, because the port test requires them
                                        // set. Such an unsegmented MMS is handed off whole and
                                        // stops here.
                                        if (partId == -1 && numParts == -1 && refId == -1) {
                                            processSmsDeliverPayload(messageBytes);
                                            return 0;
                                        }
                                        // Parts of a segmented MMS are stored as hex text.
                                        messageBody = toHexString(messageBytes);
                                    } else
                                    {
                                        // ByteArrayOutputStream.toString() decodes with the
                                        // platform default charset.
                                        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                                        if (lengh <= 0L) {
                                            Logger2.info("SmartChat:NgnSipService", "received Wi-Fi Msg : pay load Length is ZERO");
                                            return 0;
                                        }
                                        int length = (int) lengh;
                                        messageBytes = new byte[length];
                                        payloadBuffer.get(messageBytes, 0, length);
                                        bytestream.write(messageBytes, 0, length);
                                        messageBody = bytestream.toString();
                                    }
                                    // Reserved texts are acknowledged at the RP layer but never
                                    // stored.
                                    if (isReservedText(messageBody)) {
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("received a reserverd text: ")).append(messageBody).toString());
                                        return 0;
                                    }
                                    if (contentTypeMMS == null || !contentTypeMMS.contains("vnd.wap.mms-message")) {
                                        int connMode = ConnectivityState.getConnectionType();
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("connNetType ")).append(connMode).toString());
                                        AnalyticsUtil.countSmsSent(AnalyticsUtil.CallDirection.MT, connMode);
                                        Logger2.info("SmartChat:NgnSipService", "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                                    }
                                    long currentTimeMillis = System.currentTimeMillis();
                                    boolean isNumberFromVisibleCdv = PhoneUtils.isNumberFromVisibleCdv(originAddress);
                                    // Parts are only saved; nothing is written to the SMS provider
                                    // on this path. The receiving flag is raised on the first part
                                    // of a reference and cleared once all parts are in.
                                    if (partId != -1 && numParts != -1 && refId != -1) {
                                        if (!SmartChatEngine.getInstance().getMessageStore().hasPendingParts(originAddress, refId) && !SmartChatEngine.getInstance().getMessageStore().isReceiving())
                                            SmartChatEngine.getInstance().getMessageStore().setReceiving(true);
                                        SmartChatEngine.getInstance().getMessageStore().saveMessagePart(originAddress, messageBody, currentTimeMillis, partId, numParts, refId, portNo);
                                        if (SmartChatEngine.getInstance().getMessageStore().allPartsReceived(originAddress, numParts)) {
                                            SmartChatEngine.getInstance().getMessageStore().setReceiving(false);
                                        } else {
                                            Logger2.info("SmartChat:NgnSipService", "Not all parts have received");
                                        }
                                        return 0;
                                    }
                                    if (!SmartChatEngine.getInstance().getMessageStore().isReceiving())
                                        SmartChatEngine.getInstance().getMessageStore().setReceiving(true);
                                    ContentValues contentvalues = new ContentValues();
                                    // Messages from blocked numbers go to the spam store already
                                    // marked read, and raise no notification or DB broadcast.
                                    if (SmartChatEngine.getInstance().getMessageStore().isBlockedNumber(originAddress)) {
                                        Logger2.debug("SmartChat:NgnSipService", "Message from blocked number add to spam message list");
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("number", originAddress);
                                        contentValues.put("timestamp", Long.valueOf(currentTimeMillis));
                                        contentValues.put("body", messageBody);
                                        contentValues.put("message_type", Integer.valueOf(1));
                                        contentValues.put("message_path", Integer.valueOf(2));
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTimeMillis);
                                        contentValues.put("display_time", PhoneUtils.getDisplayDateTime(calendar.getTime()));
                                        if (PhoneUtils.isDualSim())
                                        {
                                            int slotId = DeviceManager.getInstance(AppContext.getContext()).getSubIdForId(0);
                                            String subscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getStatusName();
                                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("subscriptionId : ")).append(slotId).append(" smsSubscriptionColumn : ").append(subscriptionColumn).toString());
                                            if (-1 != slotId) {
                                                // For these four column names the slot is stored as
                                                // 0; any other column takes the subscription id.
                                                if (subscriptionColumn.equals("sim_slot") || subscriptionColumn.equals("phone_id") || subscriptionColumn.equals("sim_id") || subscriptionColumn.equals("sub_id")) {
                                                    contentValues.put("slot_id", Integer.valueOf(0));
                                                } else {
                                                    contentValues.put("slot_id", Integer.valueOf(slotId));
                                                }
                                            }
                                        }
                                        contentValues.put("read", Integer.valueOf(1));
                                        SmartChatEngine.getInstance().getMessageStore().insertSpamMessage(contentValues);
                                    } else {
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("isNumberFromVisibleCdv : ")).append(isNumberFromVisibleCdv).toString());
                                        contentvalues.put("address", originAddress);
                                        contentvalues.put("date", Long.valueOf(currentTimeMillis));
                                        // Numbers from a visible CDV are stored as read, and no
                                        // notification is raised for them below.
                                        if (isNumberFromVisibleCdv) {
                                            contentvalues.put("read", "1");
                                        } else {
                                            contentvalues.put("read", "0");
                                        }
                                        contentvalues.put("type", Integer.valueOf(1));
                                        contentvalues.put("body", messageBody);
                                        contentvalues.put("service_center", smscAddress);
                                        contentvalues.put("protocol", "0");
                                        contentvalues.put("status", "-1");
                                        if (PhoneUtils.isDualSim()) {
                                            int slotId = DeviceManager.getInstance(AppContext.getContext()).getSubIdForId(0);
                                            String subscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getStatusName();
                                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("subscriptionId : ")).append(slotId).append(" smsSubscriptionColumn : ").append(subscriptionColumn).toString());
                                            if (-1 != slotId) {
                                                if (subscriptionColumn.equals("sim_slot") || subscriptionColumn.equals("phone_id") || subscriptionColumn.equals("sim_id") || subscriptionColumn.equals("sub_id")) {
                                                    contentvalues.put(subscriptionColumn, Integer.valueOf(0));
                                                } else {
                                                    contentvalues.put(subscriptionColumn, Integer.valueOf(slotId));
                                                }
                                                if (DeviceManager.getInstance(AppContext.getContext()).hasPhoneIdInSmsTable() && !subscriptionColumn.equalsIgnoreCase("phone_id") ) {
                                                    Logger2.debug("SmartChat:NgnSipService", "Phone ID and Subscription columns are different so insert phone_id");
                                                    contentvalues.put("phone_id", Integer.valueOf(0));
                                                }
                                            }
                                        }
                                        Uri uri = Uri.parse("content://sms/");
                                        Uri my_uri = AppContext.getContext().getContentResolver().insert(uri, contentvalues);
                                        String pathSeg = my_uri.getLastPathSegment();
                                        int messageId = Integer.parseInt(pathSeg);
                                        SmartChatEngine.getInstance().getMessageStore().updateMessage(messageId, 0, -1);
                                        MessagingUtil.sendDbUpdateBroadcast(originAddress, "received", "SMS");
                                        if (!isNumberFromVisibleCdv) {
                                            if (SmartChatEngine.getInstance().getConfigService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfig.DEFAULT_NOTIFICATION_PLAYTONE_VIBRATE)) {
                                                MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                                            } else {
                                                MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                                            }
                                        }
                                        if (RemoteTestState.isRemoteTestEnabled()) {
                                            RemoteTestNotifier.notifyReceivedSms(originAddress, messageBody);
                                        }
                                    }
                                } else {
                                    int mr = smsdata.getMR();
                                    RPMessage errorMessage = SMSEncoder.encodeError(mr, smscAddress, originAddress, false,
                                            errorcode);
                                    if (errorMessage != null) {
                                        long errorPayloadLength = errorMessage.getPayloadLength();
                                        if (errorPayloadLength > 0L) {
                                            java.nio.ByteBuffer errorBuffer = ByteBuffer
                                                    .allocateDirect((int) errorPayloadLength);
                                            long errorPayload = errorMessage.getPayload(errorBuffer,
                                                    errorBuffer.capacity());
                                            MessagingSession errorSession = new MessagingSession(
                                                    SipStack2.sipStack);
                                            errorSession.setToUri(smscAddress);
                                            if (localUri == null)
                                                errorSession.addHeader("Route",
                                                        (new StringBuilder()).append(defaultRoute)
                                                                .append(";lr").toString());
                                            errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            errorSession.addHeader("Transfer-Encoding", "binary");
                                            errorSession.addHeader("In-Reply-To", smscharge);
                                            errorSession.addCaps("+g.3gpp.smsip");
                                            errorSession.send(errorBuffer, errorPayload, actionconfig);
                                            errorSession.delete();
                                        }
                                        errorMessage.delete();
                                    }
                                    messageBytes = null;
                                }
                                actionconfig.delete();
                            } else {
                                // RP-ACK for one of our outgoing messages; its MR is the reference
                                // that was sent.
                                if (smsType == twrap_sms_type_t.twrap_sms_type_ack) {
                                    int cause = smsdata.getMR();
                                    Logger2.info("SmartChat:NgnSipService", (new StringBuilder("RP-ACK/SUBMIT REPORT  mrNum : ")).append(cause).append("replyTo: ").append(sipmessage.getSipHeaderValue("In-Reply-To")).toString());
                                    if (!cache.isEmpty()) {
                                        cache.remove(Integer.valueOf(cause));
                                    }
                                    if (smscAddress == null) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (!smscAddress.contains("sip:")) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (NgnMessagingSession.smsReference != cause) {
                                        // Only an acknowledgement for the most recent outgoing
                                        // reference is accepted; any other MR gets 488. The cached
                                        // Call-ID for that MR has already been removed above, even
                                        // when the ack is rejected here.
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("RP-ACK/SUBMIT REPORT  TP-MR = ")).append(cause).append(" expected MR = ").append(NgnMessagingSession.smsReference).toString());
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                        return 0;
                                    }
                                    String dst_number = null;
                                    boolean broadcastGroupDone = false;
                                    synchronized (NgnMessagingSession.messageMap) {
                                        if (!NgnMessagingSession.messageMap.isEmpty() && NgnMessagingSession.messageMap.containsKey(cause)) {
                                            dst_number = NgnMessagingSession.messageMap.get(cause);
                                            NgnMessagingSession.messageMap.remove(Integer.valueOf(cause));
                                        }

                                    }
                                    int messageId = 0;
                                    synchronized (NgnMessagingSession.smsReferenceMap) {
                                        if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(cause)) {
                                            messageId = NgnMessagingSession.smsReferenceMap.get(cause).intValue();
                                            NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(cause));
                                        }
                                    }
                                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("DStnumber for RP-ACK: ")).append(dst_number).toString());
                                    SipService.onRpResponseReceived();
                                    int broadcastGroupId = 0;
                                    // While a chunked send is in progress, each RP-ACK only
                                    // accepts the MESSAGE and triggers the next chunk. Message
                                    // status, group state and analytics are not touched on this
                                    // path.
                                    if (SmsSender.chunkState != null) {
                                        ngnmessagingsession.accept();
                                        SmsSender.sendNextChunkSms();
                                        return 0;
                                    }
                                    // memberList is a LinkedHashSet, so iterator().next() is the
                                    // earliest remaining member, the one this ack answers. The SIP
                                    // accept for the next member's send happens here, so the block
                                    // below, which accepts again, is skipped while members remain.
                                    if (SmsSender.broadcastState != null) {
                                        LinkedHashSet<NgnPhoneNumber> col = SmsSender.broadcastState.recipients;
                                        col.remove(col.iterator().next());
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Broadcast message memberList: ")).append(SmsSender.broadcastState.recipients).toString());
                                        SmsSender.updateBroadcastWifiSmsStateSentInNative(messageId, 2, -1);
                                        SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, -1);
                                        if (SmsSender.broadcastState.recipients.size() > 0) {
                                            ngnmessagingsession.accept();
                                            SmsSender.sendSmstoNextGroupMember(false);
                                        } else {
                                            broadcastGroupDone = true;
                                            // The group id is read before broadcastState is
                                            // cleared, because the state object is the only place
                                            // it is held.
                                            broadcastGroupId = SmsSender.broadcastState.threadId;
                                            SmsSender.broadcastState = null;
                                            SmsSender.updateBroadcastWiFiSmsStateSent(broadcastGroupId, messageId);
                                        }
                                    } else {
                                        broadcastGroupDone = true;
                                        Logger2.debug("SmartChat:NgnSipService", "Wifi Group cache is null");
                                    }
                                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Wifi messaage GroupID ")).append(broadcastGroupId).toString());
                                    // Reached for single messages and for groups whose last member
                                    // was just acknowledged. Single messages are marked sent,
                                    // finished groups get their final status, and only then is the
                                    // pending queue resent.
                                    if (broadcastGroupDone && NgnMessagingSession.smsReference == cause) {
                                        ngnmessagingsession.accept();
                                        if (broadcastGroupId > 0) {
                                            SmsSender.updateBroadcastWifiSmsStateSentInNative(messageId, 2, -1);
                                            SmsSender.updateBroadcastWiFiSmsStateSent(broadcastGroupId, messageId);
                                        } else {
                                            SmsSender.updateWiFiSmsStateSent(messageId);
                                        }
                                        if (RemoteTestState.isRemoteTestEnabled()) {
                                            RemoteTestNotifier.notifySmsStatus("success");
                                        }
                                        SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, -1);
                                        int connMode = ConnectivityState.getConnectionType();
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("connNetType ")).append(connMode).toString());
                                        AnalyticsUtil.countSmsSent(AnalyticsUtil.CallDirection.MO, connMode);
                                        Logger2.info("SmartChat:NgnSipService", "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
                                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - SUCCESS");
                                        SmsSender.resendAllPendingWiFiSms();
                                    }
                                } else if (smsType == twrap_sms_type_t.twrap_sms_type_error) {
                                    // Unlike RP-ACK, the MR of an RP-ERROR is not compared with
                                    // the last sent reference; the SIP request is accepted as soon
                                    // as the SMSC address passes.
                                    int mr = smsdata.getMR();
                                    int errorCause = smsdata.getCause();
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("RP-ERROR/SUBMIT ERROR : mrNum : ")).append(mr).append(" Error Cause: ").append(errorCause).toString());
                                    if (smscAddress == null) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (!smscAddress.contains("sip:")) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    ngnmessagingsession.accept();
                                    synchronized (NgnMessagingSession.messageMap) {
                                        String dstNumber = null;
                                        if (!NgnMessagingSession.messageMap.isEmpty() && NgnMessagingSession.messageMap.containsKey(mr)) {
                                            dstNumber = NgnMessagingSession.messageMap.get(mr);
                                            NgnMessagingSession.messageMap.remove(Integer.valueOf(mr));
                                        }

                                        Logger2.info("SmartChat:NgnSipService", (new
                                                StringBuilder("Dst number for RP-Error: ")).append(dstNumber).toString());
                                        // Cause 10 from the RP-ERROR triggers the barred toast,
                                        // naming the destination looked up from messageMap, which
                                        // may be null.
                                        if (errorCause == 10) {
                                            String displayText = String.format("Message are barred to %s", dstNumber);
                                            Intent intent1 = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
                                            intent1.putExtra("display-text", displayText);
                                            AppContext.getContext().sendBroadcast(intent1);
                                        }
                                    }

                                    if (RemoteTestState.isRemoteTestEnabled())
                                        RemoteTestNotifier.notifySmsStatus("non-2xx");
                                    int messageId = 0;
                                    synchronized (NgnMessagingSession.smsReferenceMap) {
                                        if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(mr)) {
                                            messageId = NgnMessagingSession.smsReferenceMap.get(mr).intValue();
                                            NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(mr));
                                        }

                                    }
                                    // Clearing chunkState stops later RP-ACKs from continuing the
                                    // chunked send after a failure.
                                    if (SmsSender.chunkState != null) {
                                        Logger2.info("SmartChat:NgnSipService", "Resetting mChunkmessages if it is not null ,when RP error is received");
                                        SmsSender.chunkState = null;
                                    }
                                    SipService.onRpResponseReceived();
                                    SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, 128);
                                    // A failed group member is recorded and its retry count reset.
                                    // It is dropped from the head of memberList, and the group
                                    // either moves on to the next member or is finished and
                                    // cleared before the pending queue is resent.
                                    if (SmsSender.broadcastState != null) {
                                        Logger2.info("SmartChat:NgnSipService", "Failed for group member");
                                        String failedNumber = SmsSender.broadcastState.sentNumber;
                                        int groupId = SmsSender.broadcastState.threadId;
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Failed Number: ")).append(failedNumber).append(" groupId ").append(groupId).toString());
                                        Logger2.info("SmartChat:NgnSipService", "Received error for group messages");
                                        SmsSender.updateGroupWiFiSmsAsFailed(messageId, groupId, failedNumber, SmsSender.broadcastState.text);
                                        SmsSender.updateBroadcastWifiSmsStateSentInNative(messageId, 5, 128);
                                        SmsSender.BroadcastSmsState broadcaststate = SmsSender.broadcastState;
                                        broadcaststate.retryCount = 0;
                                        LinkedHashSet<NgnPhoneNumber> col1 = broadcaststate.recipients;
                                        col1.remove(col1.iterator().next());
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("memberList size: ")).append(SmsSender.broadcastState.recipients.size()).toString());
                                        if (SmsSender.broadcastState.recipients.size() >= 1) {
                                            SmsSender.sendSmstoNextGroupMember(false);
                                        } else {
                                            SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.broadcastState.threadId, messageId);
                                            SmsSender.broadcastState = null;
                                            Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - FAILED, Group Message");
                                            SmsSender.resendAllPendingWiFiSms();
                                        }
                                    } else {
                                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - FAILED, Single Message");
                                        SmsSender.updateWiFiSmsAsFailed(messageId);
                                        SmsSender.resendAllPendingWiFiSms();
                                    }
                                }
                                messageBytes = null;
                            }
                        } else {
                            messageBytes = null;
                        }
                        // messageBytes is non-null here only on the plain-byte text path, which
                        // fills it and never resets it. UTF-16 bodies, MMS parts, RP-ACK, RP-ERROR
                        // and undecodable bodies leave it null, so only plain-byte text produces
                        // an INCOMING event with the raw payload and the original Content-Type.
                        if (messageBytes != null) {
                            service.broadcastMessagingEvent(new NgnMessagingEventArgs(messaging_session.getId(),
                                    MessagingResultType.INCOMING, messagingevent.getPhrase(), messageBytes,
                                    contentType), fromHeaderValue, DateTimeUtils.now());
                        }
                        break;
                    }
                    Logger2.info("SmartChat:NgnSipService", "Enter else case");
                    return 0;
                }
                default:
                    break;
            }

            return 0;
        }


        /**
         * Handles each stack callback by its event code. It updates the stack and tunnel state,
         * tears down and retries registration, and re-arms timers. It always returns 0, whatever
         * the code. Codes without a case are only logged.
         */
        public int handleStackEvent(StackEvent event) {
            short code = event.getCode();
            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent: code = " + code);
            // Runs for every event code before the switch, so it sees codes that the switch itself
            // ignores.
            onConfigPullErrorCode(code);


            switch (code) {
                // Starting the stack succeeded
                case 951:
                    SipStack2.sipStack.setState(StackState.STARTED);
                    Logger2.debug("SmartChat:NgnSipService", "Stack started");
                    notifyStateChanged();
                    onStackStarted();

                    // Runs on its own thread so this callback returns without waiting for the
                    // registration rules.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRules.onSipStackStarted();
                        }
                    }).start();
                    break;
                // Stack stopped
                case 953:

                    SipStack2.sipStack.setState(StackState.STOPPED);
                    registered2 = false;
                    Logger2.debug("SmartChat:NgnSipService", "Stack stopped");
                    if (AppLibBridge.getAppLib().isSmsEnabled()) {
                        SmsSender.markSendingSMSAsFailed();
                        if (!SmartChatEngine.getInstance().getSmsStorage().isMultiPartSmsTableEmpty()) {
                            SmartChatEngine.getInstance().getSmsStorage().concatenateAndUpdateMultiPartSMSRecords(true);
                            Logger2.debug("SmartChat:NgnSipService", "Emptied multipart sms table");
                        }
                    }
                    if (RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_WLAN) {
                        ConnectivityState.handleWlanStackStopped();
                    }
                    // While the tunnel is still up, only the tunnel is torn down and no
                    // registration retry is scheduled here. The retry is scheduled only when the
                    // stack stops with the tunnel already down.
                    if (SipStack2.getTunnelState() == TunnelState.TUNNEL_UP) {
                        SipStack2.stopIpsecTunnel();
                    } else {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + simReady);
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> " + RegistrationRules.hysteresisTimerRunning);
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + SmartChatEngine.getInstance().isStarted());
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRules.isSocTimerRunning());

                        // A retry is scheduled only with the SIM ready, the engine started, and
                        // neither the hysteresis timer nor the SOC timer running. Otherwise
                        // nothing restarts registration from this event.
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && SmartChatEngine.getInstance().isStarted() && !RegistrationRules.isSocTimerRunning()) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                        }else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    // Runs on both branches, after the tunnel or retry decision.
                    handleStackStopped();
                    break;
                // Starting the stack failed
                case 954:
                    Logger2.debug("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", event.getPhrase()));
                    SipStack2.sipStack.setState(StackState.STOPPED);

                    notifyStateChanged();
                    // Unlike a normal stop, a failed start schedules the retry without checking
                    // the SIM, the engine or the timers.
                    regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                    handleStackStopped();
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    break;
                // Stopping the stack failed
                case 955:
                    Logger2.debug("SmartChat:NgnSipService", "Failed to stop the stack");
                    // The stop failed, so the stack is recorded as still started.
                    SipStack2.sipStack.setState(StackState.STARTED);
                    regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                    break;
                // Stack disconnected
                case 956:
                    Logger2.debug("SmartChat:NgnSipService", "Stack disconnected");
                    // Registration, keepalive and sessions are cleared before the stack is
                    // stopped.
                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StackState state = SipStack2.getStackState();

                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + state);

                            // The state is read again on the new thread because it may have
                            // changed since the event. This avoids stopping a stack twice.
                            if (state == StackState.STOPPING || state == StackState.STOPPED) {
                                Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                            } else {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                SmartChatEngine.getInstance().getStackService().stopStack();
                            }
                        }
                    }).start();

                    break;
                case 957:
                    Logger2.debug("SmartChat:NgnSipService", "Stack keepalive received");
                    resetKeepAlive();
                    break;
                // IPsec Intf Up event received
                case 958:
                    SipStack2.setTunnelState(TunnelState.TUNNEL_UP);
                    Logger2.debug("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip" + event.getPhrase());

                    notifyStateChanged();
                    // the event phrase carries the local IP of the tunnel
                    SipStack2.ipsecTunnel.setLocalIp(event.getPhrase());

                    // A working tunnel clears the config pull error count and the IPsec retry
                    // budget.
                    configPullErrorCount = 0;
                    ipsecRetriesLeft = 0;

                    //Register
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRules.handleIpSecTunnelEstablished();
                        }
                    }).start();

                    break;
                // IPsec Intf Down event received
                case 959:
                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();

                    if (simReady && !RegistrationRules.hysteresisTimerRunning && SmartChatEngine.getInstance().isStarted() && !RegistrationRules.isSocTimerRunning()) {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                    }else {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);

                    // A stack that is already stopping, stopped or never started gets no stop
                    // thread. Only the retry decision is made, and the case ends here.
                    if (SipStack2.sipStack.getState() == StackState.STOPPING || SipStack2.sipStack.getState() == StackState.STOPPED || SipStack2.sipStack.getState() == StackState.NONE) {
                        Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && SmartChatEngine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                        } else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + SipStack2.sipStack.getState());

                            // The state is checked again on the thread, just before stop is
                            // called.
                            if (SipStack2.sipStack.getState() != StackState.STOPPING &&
                                    SipStack2.sipStack.getState() != StackState.STOPPED &&
                                    SipStack2.sipStack.getState() != StackState.NONE) {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                SipStack2.sipStack.stop();
                            }
                        }
                    }).start();
                    break;
                //IPSec intf establishment needs to be retried after some time
                case 960:
                    Logger2.debug("SmartChat:NgnSipService", "ipsec dst unreachable");
                    Logger2.debug("SmartChat:NgnSipService", "ipsec_dest_unreachableretrials left = " + event.getPhrase());

                    // The phrase holds the number of tunnel retries left. An empty or null phrase
                    // keeps the previous count. A non-numeric phrase makes parseInt throw here.
                    if (!StringUtils.isNullOrEmpty(event.getPhrase())) {
                        ipsecRetriesLeft = Integer.parseInt(event.getPhrase());
                    }

                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();
                    Logger2.debug("SmartChat:NgnSipService", "StackState = " + SipStack2.sipStack.getState());
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    // Once the stack is down, the tunnel is retried while retries remain. For
                    // example, a phrase of "2" retries the tunnel, and a phrase of "0" falls back
                    // to the registration retry timer.
                    if (SipStack2.sipStack.getState() == StackState.STOPPING || SipStack2.sipStack.getState() == StackState.STOPPED || SipStack2.sipStack.getState() == StackState.NONE) {
                        Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && SmartChatEngine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            if (ipsecRetriesLeft > 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SipStack2.retryIpsecTunnel();
                                    }
                                }).start();
                            } else {
                                regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                            }
                        } else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + SipStack2.getStackState());

                            // Stops the stack only if it is still active when the thread runs.
                            if (SipStack2.isStackActive()) {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                SmartChatEngine.getInstance().getStackService().stopStack();
                            }
                        }
                    }).start();
                    break;

                // IPsec DPD timer restarts
                case 961:
                    // Re-arms the DPD timer with a fixed 10000 ms, that is 10 seconds.
                    TimerHandler.getInstance().manageIpsecDPDTimer(true, 10000L);
                    break;
                case 962:
                    int idleDpdSeconds = SmartChatEngine.getInstance().getPreferences().getInt2("configAcs_IDLE_DPD", NgnConfig.DEFAULT_IDLE_DPD);
                    // The preference is in seconds and the timer takes milliseconds. For example,
                    // 30 becomes 30000.
                    TimerHandler.getInstance().manageIpsecDPDTimer(true, idleDpdSeconds * 1000);
                    break;

                // IPsec auth or certificate failure
                case 963:
                // Auth and certificate failures share one path. It clears the session state and
                // marks the user not registered, but unlike a failed tunnel attempt it does not
                // stop the stack.
                case 964:
                    Logger2.debug("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();
                    Logger2.debug("SmartChat:NgnSipService", "StackState = " + SipStack2.sipStack.getState());
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    if (simReady && !RegistrationRules.hysteresisTimerRunning && SmartChatEngine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                    }
                    break;
                case 965:
                    // The connection is looked up by the event's id only to include it in the log
                    // line.
                    Logger2.info("SmartChat:NgnSipService", "Stack transport disconnected -> " + (NetworkConnection) service.connectionManager.getQueue().get(new NetworkConnection.ConnectionKey(event.getConnectionId())));
                    break;
                default:
                    break;
            }
            return 0;
        }

		/**
		 * Always returns 0. Events that arrive before SipStack2 reports ready are dropped without
		 * logging or broadcast.
		 */
		public int onSubscriptionEvent(final SubscriptionEvent e){

			if(!SipStack2.isReady()){
				return 0;
			}

			final tsip_subscribe_event_type_t type = e.getType();
			final SipSession session = e.getSession();
			final short code = e.getCode();
			String phrase = e.getPhrase();
			byte[] baContent = null;
			String contentTnype = null;
			Log2.Logger2.info("SmartChat:NgnSipService", "OnSubscriptionEvent type: " + type);

			switch (type) {
				case tsip_i_notify:{
					final SipMessage message = e.getSipMessage();
					// A NOTIFY without a message or session is ignored, and listeners are not told
					// about it.
					if(message == null || session == null){
						return 0;
					}

					String conferenceUri = null;
					String contact = null;
					// Get (URI/FROM) associated with NOTIFY
					contentTnype = message.getSipHeaderValue("c");
					String contentSubStateType = message.getSipHeaderValue("From");
					if(contentSubStateType!=null) {
						conferenceUri = contentSubStateType;
					}

					String contactPresence = message.getRequestUri();
					if(contactPresence!=null) {
						contact = contactPresence;
					}

					baContent = message.getSipContent();
					// A NOTIFY with no body returns here, before the expired-URI purge and before
					// any broadcast.
					if(baContent==null) return 0;

					// Decodes the body with the platform default charset.
					String notifyContent = new String(baContent);
					Log2.Logger2.debug("SmartChat:NgnSipService", "SipContent : " + notifyContent);
					Log2.Logger2.debug("SmartChat:NgnSipService", "Conference Uri received in Notify: " + conferenceUri);
					Log2.Logger2.debug("SmartChat:NgnSipService", "Contact Uri received in Notify: " + contact);
					Cursor cursor = null;
					// Deletes stored URIs whose expiry_time is at or before the current
					// elapsedRealtime, so stored times must use the same since-boot clock. A
					// missing column or non-numeric timer throws, which ends the purge but not the
					// NOTIFY handling.
					try{
						cursor = AppContext.getContext().getContentResolver().query(ProviderUris.RegcacheUris.CONTENT_URI, null, null, null, null);
						Long currentTimerTime = SystemClock.elapsedRealtime();
						if(cursor!= null && cursor.getCount() > 0){
							while(cursor.moveToNext()){
								String timer = cursor.getString(cursor.getColumnIndex("expiry_time"));
								String uri = cursor.getString(cursor.getColumnIndex("sip_uri"));
								Log2.Logger2.debug("SmartChat:NgnSipService", "Current " + currentTimerTime + "and stored Timer is "+ timer);
								// get already stored timer and compare with current time

								if(Long.parseLong(timer) <= currentTimerTime)
									deleteRegisteredUri(uri);
							}
						}
					}catch(Exception wsee){
						Log2.Logger2.error("SmartChat:NgnSipService", "Caught exception" + wsee);
					}finally{
						if(cursor!=null && !cursor.isClosed())
							cursor.close();
					}
					if (StringUtils.matches(contentTnype, "application/reginfo+xml", true)) {
						Log2.Logger2.info("SmartChat:NgnSipService","Notify for registration");
						RegistrationContact regNotificationMessage = parseRegistrationNotify(notifyContent, contact);
						// If parsing gives a partial result, registration rules are not called,
						// but the NOTIFY is still broadcast below.
						if(regNotificationMessage == null || regNotificationMessage.event== null || regNotificationMessage.state == null  || regNotificationMessage.registrationState == null){
							Log2.Logger2.info("SmartChat:NgnSipService","After pasrsingNotifyXML message info or some of the parameters are null");
						}else{
							Log2.Logger2.debug("SmartChat:NgnSipService", "Notification message detail : ContactState : "+regNotificationMessage.state+ " Event : " + regNotificationMessage.event + " ExpiryTime : " + regNotificationMessage.expires);
							//cellular call is running and we got a non zero expire value
							if(ConnectivityState.isCellularCallActive(AppContext.getContext()) && regNotificationMessage.expires!=0){
								Log2.Logger2.debug("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
							}

							// A shortened event starts handover only when handover is enabled and
							// allowed. When handover is disabled, the same event reaches
							// onRegistrationShortened further down instead.
							if(regNotificationMessage.event.equalsIgnoreCase("shortened")){
								Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for shortened");
								if(com.selnevan.ello.remotetester.RemoteTestState.isRemoteTestEnabled()){
									com.selnevan.ello.remotetester.RemoteTestNotifier.notifyRegistrationStatus("Shortened");
								}
								if(RegistrationRules.handoutEnabled && (CallController.hasActiveSession() && HandoverUtil.roamingAllowed())){
									com.selnevan.ello.registration.HandoverUtil.handoutPending = true;
									if(!com.selnevan.ello.registration.HandoverUtil.isHandoverTimerRunning()) com.selnevan.ello.registration.HandoverUtil.startHandoverTimer();
								}
							}

							// While VoLTE coexists and any call is active, terminated, shortened
							// and deactivated notifications are not acted on.
							if(RegistrationRules.coexActive && AvSession.getSessionCount() != 0){
								Log2.Logger2.info("SmartChat:NgnSipService","volte registration detected, but not deregistering as wifi call is in progress");
							}else if(!RegistrationRules.handoutEnabled){
								// A terminated contact or registration state takes precedence over
								// the event value. A shortened event with a terminated state is
								// handled as terminated.
								if(regNotificationMessage.state.equalsIgnoreCase("terminated") || regNotificationMessage.registrationState.equalsIgnoreCase("terminated")){
									Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for terminated");
									RegistrationRules.handleNotifyRejected();
								}else{
									if(regNotificationMessage.event.equalsIgnoreCase("shortened")){
										Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for shortened");
										RegistrationRules.handleNotifyShortened();
									}else if(regNotificationMessage.event.equalsIgnoreCase("deactivated")){
										Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for deactivated");
										RegistrationRules.handleNotifyDeactivated();
									}
								}
							}
						}
					}else if (StringUtils.matches(contentTnype, "application/watcherinfo+xml", true)) {
						// watcher info notifications need no handling here
					} else if(StringUtils.matches(contentTnype, "application/conference-info+xml", true)){
						Log2.Logger2.debug("SmartChat:NgnSipService", "Receive notify request for Conference");

						int conferenceResponseTime = AvSession.getConferenceSession() == null ? 0
								: (int) ((System.currentTimeMillis() - AvSession.getConferenceSession().getStartTime()) / 1000);
						parseConferenceXml(notifyContent, AvSession.conferenceMemberRegistry.getMemberCount(), conferenceResponseTime);
						//Sending REFER to conference participants
						if(initialized){
							Log2.Logger2.debug("SmartChat:NgnSipService", "Seding REFER to conference participants OnSubscriptionEvent case tsip_i_notify");
							NgnCallSession currentActiveSession = AvSession.getConferenceSession();
							if(currentActiveSession!=null){
								AvSession.referConferenceParticipants(currentActiveSession.getId());
							}
							initialized=false;
						}
					}else if (StringUtils.matches(contentTnype, "application/vnd.radisys.msml-dialog-base+xml", true))
					{
						Log2.Logger2.info("SmartChat:NgnSipService", "Sip Info received for Camel setup");
						parseToneInfo(notifyContent);
					}
					// Every NOTIFY that got this far is broadcast, including content types not
					// handled above. An untracked session reports SubscribeType.None.
					NgnSubscriptionSession subscription = NgnSubscriptionSession.getSession(session.getId());

					NgnSubscriptionEventArgs arg = null ;
					arg = new NgnSubscriptionEventArgs(session.getId(), SubscriptionEventType.INCOMING_NOTIFY,code, phrase, baContent, contentTnype, subscription == null ? SubscribeType.None : subscription.getSubscribeType());
					service.broadcastSubscriptionEvent(arg);

					break;
				}
				case tsip_ao_subscribe:{
					Log2.Logger2.debug("SmartChat:NgnSipService", "Subscribe response received");

					final SipMessage message = e.getSipMessage();
					String contentType = message.getSipHeaderValue("Content-Type");
					int errCode = code;

					// Any code other than 200, including provisional and other 2xx codes, goes to
					// processErrcodes.
					if (errCode != 200) {
						com.selnevan.ello.ngn.services.sip.SipService.processErrcodes(code, tsip_request_type_t.tsip_SUBSCRIBE, contentType, message);
					}

					if (code == 200) {
						Log2.Logger2.debug("SmartChat:NgnSipService", "200 OK for subscribe is received");
						String expire = message.getSipHeaderValue("Expires");
						Log2.Logger2.debug("SmartChat:NgnSipService", "Subscribe response expire header: "+ expire);
						String event = message.getSipHeaderValue("Event");
						Log2.Logger2.debug("SmartChat:NgnSipService", "Subscribe response eventType header: "+event);
						// Without an Expires header, the value after the last "expires=" in
						// Contact is used, up to the end of the header. For example,
						// ";expires=600" gives "600". If other parameters follow, parsing fails
						// and no refresh timer is set.
						if(expire==null){
							String contact = message.getSipHeaderValue("Contact");
							Log2.Logger2.debug("SmartChat:NgnSipService", "Subscribe response contact: "+contact);
							if(contact!=null && contact.contains("expires")){
								int index = contact.lastIndexOf("expires=");
								expire = contact.substring(index+8, contact.length());
							}
						}
						Log2.Logger2.info("SmartChat:NgnSipService", "Final expire value: "+expire);
						if(expire!=null){
							long expiryInterval = -1;
							try{
								expiryInterval = Long.parseLong(expire.trim());
							}catch(NumberFormatException nfe){
								Log2.Logger2.error("SmartChat:NgnSipService", "Invalid expire value in subscribe response: " + expire);
							}
							// A negative or unparsable value, left at -1, sets no timer.
							if(expiryInterval >= 0){
								Log2.Logger2.debug("SmartChat:NgnSipService", "Subscribe response received expire value: "+expiryInterval + " string: "+expire);
								// Refreshes at half the granted expiry, in milliseconds. 600 s
								// gives 300000 ms, and 601 s also gives 300000 ms because of
								// integer division. An expiry of 0 gives a 0 ms timer.
								expiryInterval = ((expiryInterval/2) * 1000);
								com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageSubscribeTimer(true, expiryInterval);
							}
						}
						// Conference legs are updated and the call marked REFERRED only while the
						// one-shot conference flag is still set.
						if(event!=null && event.equalsIgnoreCase("conference") && initialized){
							Log2.Logger2.info("SmartChat:NgnSipService", "Received 200 OK for Conference Subscribe");
							Log2.Logger2.debug("SmartChat:NgnSipService", "NgnAVSession.isConferenceCallRunning(): "+AvSession.isConferenceCallRunning());
							if(AvSession.isConferenceCallRunning()){
								Log2.Logger2.debug("SmartChat:NgnSipService", "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_subscribe");
								AvSession.updateConferenceLegs();
							}

							NgnInviteSession currentActiveSession = AvSession.getConferenceSession();
							if(currentActiveSession!=null){
								currentActiveSession.setReferState(ReferState.REFERRED);
							}
						}
					} else if(code >= 300 && code <= 699){
						Log2.Logger2.debug("SmartChat:NgnSipService","3XX-6XX response is received for subscribe");
						if(initialized){
							new Thread(new Runnable() {
								@Override
								public void run() {
									NgnCallSession currentSession = AvSession.getConferenceSession();
									if(currentSession != null){
										activeSmsCodec.registerListener("FAILED_"+code, ConnectivityState.getNetworkType(), CallEvent.CallLogType.THREE_WC);
										SipService.clearConferenceCall(currentSession.getId());
										AvSession.hangupConfCallLegsOnConfFail();
									}
								}
							}).start();
						}
					}
					break;
				}

				default:
					break;
			}
			return 0;
		}
		/**
		 * Returns to an unregistered state and then tries to register again, unless VoLTE
		 * coexistence is active.
		 */
		public void resetParameters() {
			Log2.Logger2.info("SmartChat:NgnSipService", "resetParameters Enter");
			SipService.registered = false;
			SipService.deregistering = false;
			SipService.handoverEnabled = false;
			SipService.enabled = true;
			SipService.registrationRetries = 0;
			clearRegistrationTimers();
			clearRetryTimers();
			clearRefreshTimers();
			clearKeepAliveTimers();
			SipService.defaultIdentity = null;
			// Sessions are released before the connection manager so nothing is still using it
			// when it is released.
			NgnCallSession currentSession = SipStack2.currentSession;
			if(currentSession!=null){
				currentSession.release();
				SipStack2.currentSession = null;
			}
			currentSession = SipService.subscriptionSession;
			if(currentSession!=null){
				currentSession.release();
				SipService.subscriptionSession = null;
			}
			service.connectionManager.release();


			clearSubscriptions();
			clearPendingRequests();
			clearCallState();
			AvSession.releaseAllSessions();
			// Checking isHeld avoids releasing a lock that is not held, which Android's WakeLock
			// rejects with an exception.
			if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
				Log2.Logger2.info("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
				registrationWakeLock.release();
			}
			if(RegistrationRules.handoutEnabled){
				com.selnevan.ello.registration.HandoverUtil.cancelHandoverTimer();
				com.selnevan.ello.registration.HandoverUtil.handoverStarted = false;
				com.selnevan.ello.registration.HandoverUtil.handoutPending = false;
			}
			// Under VoLTE coexistence, periodic re-registration is also turned off, so the client
			// stays unregistered.
			if(RegistrationRules.coexActive){
				Log2.Logger2.warn("SmartChat:NgnSipService","VoLTE Co-Existence detected, we are not registering back");
				com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
			}else{
				RegistrationRules.tryToRegisterIfReady(false);
			}
			// A keep-alive payload from static configuration survives a reset; any other payload
			// is cleared.
			if(!SipStack2.hasStaticConfig())SipService.keepAlivePayload = null;
			SipService.cellularRegistered = false;
			SipService.dialogActive = false;
			SipService.defaultRoute = null;
			SipService.cscfPort = -1;
			SipService.cscfAddress = null;
			Log2.Logger2.info("SmartChat:NgnSipService", "resetParameters Leave");
		}

		/**
		 * Marks the client registered and zeroes every retry, backoff and 401/403 counter, so the
		 * next failure starts from a clean count.
		 */
		public void onRegisterDialogConnected(SipMessage message) {
			Log2.Logger2.debug("SmartChat:NgnSipService", "onRegisterDialogConnected");

			SipService.registered = true;
			SipService.enabled= false;
			SipService.deregistering= false;
			SipService.connectAttempts = 0;
			SipService.backoffCount = 0;
			SipService.throttleHandlerCount = 0;
			SipService.consecutiveErrCode4XXor6XX = 0;
			SipService.last401StartTime = 0L;
			SipService.last401Count = 0;
			SipService.last403StartTime = 0L;
			SipService.last403Count = 0;
			com.selnevan.ello.rssi.services.TimerHandler.getInstance().updateRegRetryInterval(5000);

			SipStack2.onRegistered();
			stopRegRetryTimer();
			// With no message, registration state is still updated, but no refresh timer, contact
			// header or keep-alive is set.
			if(message == null)return;
			SipService.refreshInterval = message.getRefreshValue();
			// Refreshes at the full interval, converted from seconds to milliseconds: 3600 gives
			// 3600000. The int product overflows for values above 2147483 seconds.
			com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageRegisterRefreshTimer(true, ((refreshInterval)*1000));

			SipService.contactHeader = "";
			if(SipService.localUri!=null){
				SipService.contactHeader += SipStack2.proxy.getHost()+":"+SipStack2.proxy.getPort()+";"+SipService.localUri;
			}else{
				SipService.contactHeader += SipStack2.proxy.getHost()+":"+SipStack2.proxy.getPort()+";lr";
			}
			// keep alive
			if (SmartChatEngine.getInstance().getPreferences().getBoolean("NETWORK_USE_KEEPALIVE", com.selnevan.ello.ngn.util.NgnConfig.DEFAULT_USE_KEEPALIVE)&& !SipStack2.proxy.getTransport().contains("UDP")) {

				// retryCount holds the ping interval in seconds here, which is converted to
				// milliseconds below.
				SipService.retryCount = service.configStore.getInt("NETWORK_PING_TIMER", com.selnevan.ello.ngn.util.NgnConfig.DEFAULT_PING_TIMER);
				Log2.Logger2.info("SmartChat:NgnSipService","Sending keep alive = " + SipService.retryCount);
				SipService.keepAliveInterval = SipService.retryCount;
				com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageKeepAlive(true, SipService.retryCount * 1000);
			}
		}

        /** Tells the registration rules that the stack changed state, so the status shown follows. */
        private static void notifyStateChanged() {
            RegistrationRules.updateRegistrationStatus();
        }

        /** The stack answered its start: the hang watch is no longer needed. */
        private static void onStackStarted() {
            TimerHandler.getInstance().manageStackStopTimer(false, 0);
        }

        private static void handleStackStopped() {
            TimerHandler.getInstance().manageStackStopTimer(false, 0);
            registering = false;
            SipStack2.clearSessions();
        }

        /** The registration is up: counters start again and the reg-event subscription is sent. */
        private static void onRegistrationComplete() {
            registering = false;
            forbidden = false;
            registrationRetries = 0;
            sendSubscribe();
        }

        private static void clearRegistrationFlags() {
            forceRegister = false;
            isTransportErrorForDeRegister = false;
        }

        private static void clearRegistrationDialog() {
            registering = false;
            contactHeader = null;
        }

        private static void clearRegistrationTimers() {
            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
        }

        private static void cancelRegistrationAlarms() {
            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(false);
        }

        private static void cancelKeepAliveAlarms() {
            TimerHandler.getInstance().manageKeepAlive(false, 0);
        }

        private static void cancelSubscriptionAlarms() {
            TimerHandler.getInstance().manageSubscribeTimer(false, 0);
        }

        private static void resetRegistrationCounters() {
            connectAttempts = 0;
            backoffCount = 0;
            g403Count = 0;
            g4xx6xxCount = 0;
            registrationRetries = 0;
        }

        /** One call of a waiting pair ended: the waiting timer stops. */
        private static void disconnectCallWaiting() {
            TimerHandler.getInstance().manageCWTimer(false, 0);
        }

        private static void cancelRegistration() {
            if (SipStack2.registrationSession != null) {
                SipStack2.registrationSession.setState(NgnCallSession.SessionState.TERMINATED);
            }
            registered = false;
            registering = false;
            clearRegistrationTimers();
        }

        private static void resetKeepAlive() {
            TimerHandler.getInstance().manageKeepAlive(false, 0);
            keepAlivePayload = null;
        }

        private static void releaseSessions() {
            AvSession.releaseAllSessions();
            SipStack2.clearSessions();
        }

        private static void clearRetryTimers() {
            regRetryScheduled = TimerHandler.getInstance().manageRegRetryTimer(false);
        }

        private static void clearRefreshTimers() {
            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
        }

        private static void clearKeepAliveTimers() {
            TimerHandler.getInstance().manageKeepAlive(false, 0);
        }

        private static void clearSubscriptions() {
            TimerHandler.getInstance().manageSubscribeTimer(false, 0);
            if (currentSession != null) {
                currentSession.release();
                currentSession = null;
            }
        }

        private static void clearPendingRequests() {
            TimerHandler.getInstance().removePendingMessages();
        }

        private static void clearCallState() {
            mtCallAnswered = false;
            callCount = 0;
        }
    }
}
