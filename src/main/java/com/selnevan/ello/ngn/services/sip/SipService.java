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

public class SipService implements AccountInfo, tinyWRAPConstants {

    public static boolean enabled = true;

    public static boolean mwiEnabled;

    private static int currentState = -1;

    public static boolean isCSCFCall;

    public static boolean isPreviousUceError;

    private static PowerManager.WakeLock registrationWakeLock;

    public static String conferenceRemoteUri = "";

    public static int callCount;
    public static int expectedNotifyCount = 5;
    private static CarrierRules activeSmsCodec;
    private static String defaultIdentity;
    private static String defaultSipUriIdentity;
    private static int configPullErrorCount;
    private static long configPull401StartTime;
    private static int configPull401Count;
    private static long configPull403StartTime;
    private static int configPull403Count;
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
    public static NgnRegistrationSession currentSession;
    public static boolean reInviteSent;
    public static boolean regRetryScheduled;
    public static boolean forceRegister;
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
    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();
    private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();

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
                .normalizeIdentity(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU));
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
            wifiConnection = findConnectionForHandover(ipv6, RegistrationRules.errorCount);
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
        HandoverController.sipStack.prepareConnection(wifiConnection);
        HandoverController.setSwitching(false);
        return false;
    }

    @Override
    public boolean isLocked() {
        NgnCallSession activeSession = HandoverController.activeCallSession;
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
        HandoverController.sipStack.resetConnections();

        if (cellularConnection == null) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "NgnSipService:handout: no cellular connection");
            cellularConnection = findConnectionForHandover(ipv6, RegistrationRules.handoutHoldCount);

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
        HandoverController.sipStack.prepareConnection(cellularConnection);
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
        if (connection == null || !connection.isAvailable() || HandoverController.sipStack == null
            || !HandoverController.sipStack.isValid() || !HandoverController.sipStack.isStarted()) {
            Log2.Logger2.warn("SmartChat:NgnSipService", "Handover action ignored: Invalid parameter or SIP stack not"
                + " started");
            return false;
        }

        Log2.Logger2.debug("SmartChat:NgnSipService", "NgnSipService.handover(" + connection + ")");
        if (cscfAddress != null && cscfPort > 0) {
            connection.updateCscf(cscfAddress, cscfPort);
        }
        Log2.Logger2.info("SmartChat:NgnSipService", "NgnSipService.handover after updating cscf addr (" + connection + ")");

        int connectionId = HandoverController.sipStack.getActiveConnectionId();

        if (connectionId == connection.getConnectionId()) {
            Log2.Logger2.debug("SmartChat:NgnSipService", "Handover ignored, already using the connection(" + connection + ")");
            return false;
        }

        if (connectionId != -1) {
            // The connection is added before the handover attempt and is not removed if the
            // attempt fails.
            connectionManager.addItem(connection);
            if (HandoverController.sipStack.handoverTo(connection)) {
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
     * True only when both the registration session and the active call session are CONNECTED.
     */
    public static boolean areConnectionsUp() {
        NgnCallSession pSession = currentSession;
        if (pSession != null && pSession.getState().equals(NgnCallSession.State.CONNECTED)) {

            NgnCallSession activeSession = HandoverController.activeCallSession;
            if (activeSession != null && activeSession.getState().equals(NgnCallSession.State.CONNECTED)) {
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
                start_index = start_index + 5;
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
            .delete(ProviderUris.sipCache.contentUri, "sip_uri = ?", new String[]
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
        String uri = PhoneUtils.getConferenceUri();
        AvSession session = AvSession.findSessionById(sessionId);
        boolean displayToast = false;
        if (session != null) {
            for (AvSession smartChatSession : AvSession.getSessionRegistry().getSessionList()) {
                Log2.Logger2.debug("SmartChat:NgnSipService", "remote URI for the session: " + smartChatSession.getRemoteUri());
                if (smartChatSession.getRemoteUri().equalsIgnoreCase(conferenceRemoteUri)
                    || smartChatSession.getRemoteUri().equalsIgnoreCase(uri)) {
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
            ConfigPullManager.getInstance().onConfigPushSmsReceived();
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
}
