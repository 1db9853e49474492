package com.selnevan.ello.ngn.services.sip;

import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.OperationState;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.rssi.services.TimerHandler;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class SipService implements AccountInfo, tinyWRAPConstants {

    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();
    private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();

    public static boolean pullbackEnabled;

    private static PowerManager.WakeLock registrationWakeLock;

    public static String conferenceRemoteUri = "";

    public static int callCount;
    public static int expectedNotifyCount = 5;

    private static CarrierRules activeSmsCodec;
    public static boolean enabled = true;
    public static ConnectivityManager.NetworkCallback networkCallback;

    private static String currentActiveNumber;
    private static String defaultIdentity;
    private static String defaultSipUriIdentity;
    private static int configPullErrorCount;
    private static int configPull401Count;
    private static long configPull403StartTime;
    private static int retryCount;
    private static int g4xx6xxCount;
    private static int g403Count;
    public static boolean registered;

    public static boolean regRetryScheduled;

    public static String keepAlivePayload;
    public static String networkInfo;

    public static boolean handoverEnabled;
    public static boolean forceRegister;

    public static class AlarmHandler {
        private static final LruCache2<Integer, String> cache = new LruCache2<>(true);
        private static boolean initialized = false;
        private final SipService service;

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
                                if (!FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext()) || !SipService.registered || !RegistrationRules.FeatureTags.wifiCallingEnabled) {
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
                                AvSession imsSession = AvSession.createIncomingSession(SmartChatEngine.getInstance().getSipService().getSipStack(), (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
                                final boolean isPreconidtion = SmartChatEngine.getInstance().getPreferences().getBoolean("NETWORK_USE_PRECONDITION", NgnConfig.DEFAULT_USE_PRECONDITION);
                                Log2.Logger2.info("SmartChat:NgnSipService", "isPreconidtion: " + isPreconidtion);
                                if (isPreconidtion) {
                                    if (qosReserved) {
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "QOS is reserved at MO side");
                                    } else {
                                        int timeout = SmartChatEngine.getInstance().getPreferences().getInt("NETWORK_QOS_UPDATE_TIMEOUT", NgnConfig.DEFAULT_QOS_UPDATE_TIMEOUT);
                                        if (timeout > 0) {
                                            Log2.Logger2.debug("SmartChat:NgnSipService", "QOS is not reserved UPDATE should arrive within " + timeout + " seconds");
                                            TimerHandler.getInstance().startQosUpdateTimer(true, timeout * 1000);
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
                                    confCallSession = AvSession.createIncomingSession(SmartChatEngine.getInstance().getSipService().getSipStack(), (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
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
                                        confCallSession = AvSession.createIncomingSession(SmartChatEngine.getInstance().getSipService().getSipStack(), (CallSession) session, mediaType, sipMessage2, mCallCategory, remoteUri);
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
                                TimerHandler.getInstance().startCallWaitingTimer(true, callWaitingTimeout);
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
                                final String confUri = PhoneUtils.getConferenceUri();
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
                                            final boolean iR923Wc = SharedConfig.getInstance().getBoolean("config_IR92_3WC", AppConfig.ir92ThreeWcRequired.booleanValue());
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
                                                final NgnSubscriptionSession confSubsSession = NgnSubscriptionSession.createSession(SmartChatEngine.getInstance().getSipService().getSipStack(), conferenceId, NgnSubscriptionSession.SubscribeType.Conference);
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
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "before NgnAVSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size());
                                        AvSession.connectedConfMembers.add(addedNumber);
                                        Log2.Logger2.debug("SmartChat:NgnSipService", "after NgnAVSession.connected_ConfMember.size(): " + AvSession.connectedConfMembers.size());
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
                                SipService.parseConferenceXml(errorPhrase, RegistrationRules.getAverageJitter(), averagePacketLoss);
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
    }
}
