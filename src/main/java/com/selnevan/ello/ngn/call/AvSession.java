/*
 * Wraps a tinyWRAP CallSession as an audio, video or T.140 call and tracks every live call in a
 * static registry keyed by session id. The constructor configures the SIP session before any
 * request goes out: session timers, QoS preconditions, service feature tags and headers, handout
 * thresholds, access-network headers and geolocation. The static methods search that registry by
 * call state or conference URI, and they hang up, refer or release sessions in bulk while holding
 * its lock. Instance methods answer, place, hold and end the call, and they drive the audio mode
 * and microphone. Each state change passes through setState, which handles audio focus, binds the
 * media plugins on demand and notifies observers. Sessions enter the registry only through
 * createIncomingSession and createInProgressSession, and they leave it through releaseSession or
 * releaseAllSessions.
 */
package com.selnevan.ello.ngn.call;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.MessagingResultType;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.media.AudioConsumer;
import com.selnevan.ello.ngn.media.AudioProducer;
import com.selnevan.ello.ngn.media.CameraInfo;
import com.selnevan.ello.ngn.media.MediaPlugin;
import com.selnevan.ello.ngn.media.MediaPluginRegistry;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.media.VideoConsumer;
import com.selnevan.ello.ngn.media.VideoProducer;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.DateTimeUtils;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.Codec;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.ProxyPlugin;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.T140Callback;
import org.fenvavia.tinyWRAP.T140CallbackData;
import org.fenvavia.tinyWRAP.tmedia_bandwidth_level_t;
import org.fenvavia.tinyWRAP.tmedia_qos_strength_t;
import org.fenvavia.tinyWRAP.tmedia_qos_stype_t;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class AvSession extends NgnInviteSession {
    /**
     * Shared by all sessions: each constructor overwrites it with the PIDF built for the current
     * identity, or with null when wifi calling is off or no PIDF is built. acceptCall and makeCall
     * then attach geolocation only when it is non-null.
     */
    public static String geolocationData = null;
    /**
     * Last P-Access-Network-Info value that a constructor read; each new session overwrites it,
     * including with null.
     */
    public static String paniHeaderValue = null;

    /**
     * Registry of every live session, keyed by getSessionId(). The two factory methods add to it
     * and releaseSession removes from it. The static helpers synchronize on this object, so any
     * new iteration over it should do the same.
     */
    private static final LruCache2<Long, AvSession> sessionRegistry = new LruCache2<Long, AvSession>(true);

    /**
     * Maps a session id to a string that getStnSession returns. releaseSession drops the entry for
     * a released session and for its linked session, and releaseAllSessions clears it.
     */
    public static final LruCache2<Long, String> stnSessionRegistry = new LruCache2<Long, String>(true);

    // Remote URIs of the conference members.
    public static final LruCache2<String, Long> conferenceMemberRegistry = new LruCache2<String, Long>(true);

    /**
     * One flag for the whole process, not per call. setState reads it to decide whether a state
     * change should request audio focus or abandon it.
     */
    public static boolean audioFocusHeld;
    /** Set when a conference leg is put on hold before it is referred to the focus. */
    public boolean isSessionHeld;


    /**
     * Its size is the count of joined conference members that isMergeAllowed compares against the
     * configured maximum.
     */
    public static final HashSet<String> connectedConfMembers = new HashSet<String>();
    public boolean speakerphoneOn;

    /**
     * Created anew by each requestAudioFocus call; the listener only logs focus changes.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * The listener passed to the most recent focus request from any session, so abandonAudioFocus2
     * on any session releases that same registration.
     */
    private static AudioManager.OnAudioFocusChangeListener heldFocusListener;
    /**
     * Guards initializeMediaPlugins so that plugins are bound once. acceptVideoCall and
     * setMediaTypeForSession reset it so that the plugins are looked up again after the media
     * changes.
     */
    private boolean producersReady;

    private VideoConsumer videoConsumer;
    private AudioConsumer audioConsumer;

    private VideoProducer videoProducer;
    private AudioProducer audioProducer;
    private Context context;
    private boolean muteOn;

    /**
     * Set only through setSessionTime and read by getSessionTime; updateConferenceLegs reports it
     * as the leg's duration in analytics.
     */
    private long sessionTimeMs;
    /**
     * Stored and returned only; it is separate from the local variable of the same name inside
     * setAudioMode.
     */
    private int callMode = 1;

    private CallSession callSession;

    /**
     * Dialog identifiers that are null until assigned from outside. referConferenceParticipants
     * builds the Replaces part of Refer-To from them and sendSessionUpdate builds its call
     * parameters from them, so both need them set first.
     */
    public String callId;
    public String toTag;
    public String fromTag;

    // Analytics: unique event ID for call logging
    public long wifiCallEventId;
    // Set once the user has been told that this muted / held call cannot be handed out.
    public boolean muteHandoutNotified;
    public boolean holdHandoutNotified;
    public boolean ussdMode;

    public String mediaLabel;

    public boolean holdRequested;
    public boolean mtVoiceCall;
    public boolean ended;

    public boolean renegotiating;
    public boolean videoCall;

    /**
     * Assigned a fresh id from SipStack2 in the constructor; releaseSession also releases and
     * unregisters any registry entry stored under this id.
     */
    public long linkedSessionId;
    public boolean holdInProgress;

    public boolean deferredAnswer;
    private boolean videoMuteOn;
    private boolean userBusy = false;
    private boolean busyTonePlayed = false;
    private boolean alternativeService = false;
    /**
     * This field has the same name as its type, and in expressions Java resolves a simple name to
     * the variable first, so CarrierRules.isWifiCallingEnabled() in this class calls the instance
     * captured at construction.
     */
    CarrierRules CarrierRules = AppLibBridge.getAppLib();

    /**
     * Preferences from SmartChatEngine that supply every timer, QoS, handout, gain and audio-mode
     * setting read below.
     */
    private final Preferences configStore;

    /**
     * The order matters: the CallSession must exist before any set* call on it, and the state is
     * applied last through super.setState. That skips this class's override, so building a session
     * requests no audio focus, binds no media and notifies no observers.
     */
    protected AvSession(final NgnSipStack sipStack, final CallSession session, MediaType mediaType, CallState state, int callType) {
        super(sipStack);
        // createInProgressSession passes null, so outgoing calls get a new CallSession on this
        // stack; incoming calls wrap the stack's existing one.
        this.callSession = session != null ? session : new CallSession(sipStack);
        super.mediaType = mediaType;
        this.configStore = SmartChatEngine.getInstance().getPreferences();
        // Marks in preferences that a call session exists; every construction sets it back to
        // true.
        this.configStore.putBoolean(NgnConfig.callSessionFlagKey, true);
        this.sessionTimeMs = 0;
        callId = null;
        toTag = null;
        fromTag = null;
        wifiCallEventId = 0;
        ussdMode = false;
        mediaLabel = null;
        holdRequested = false;
        // Only sessions created in the INCOMING state count as mobile-terminated;
        // updateConferenceLegs uses this to log MT or MO.
        mtVoiceCall = (state == CallState.INCOMING) ? true : false;
        renegotiating = false;
        videoCall = false;
        holdInProgress = false;
        deferredAnswer = false;
        super.setCompartment(sipStack.getSigCompCompartment());
        // Enables reliable provisional responses (100rel) for this dialog.
        this.callSession.set100rel(true);
        boolean useTimer = this.configStore.getBoolean("QOS_USE_SESSION_TIMERS", NgnConfig.qosUseSessionTimersDefault);
        // With timers enabled, the configured minimum timeout and refresher role go to the stack;
        // otherwise no session timer is set at all.
        if (useTimer) {
            int minTimeOut = this.configStore.getInt2("QOS_SIP_CALLS_TIMEOUT", NgnConfig.qosSipCallsTimeoutDefault);
            String refresher = this.configStore.getString("QOS_REFRESHER", NgnConfig.qosRefresherDefault);
            this.callSession.setSessionTimer(minTimeOut, refresher);
        }
        boolean preconditionsEnabled = ConfigStore.Network2.isPreconditionUsed();
        Log2.debug("SmartChat:NgnAVSession", "Send Precondition : " + preconditionsEnabled);
        // Precondition type and strength come from stored enum names, falling back to the
        // segmented type and optional strength.
        if (preconditionsEnabled) {
            final tmedia_qos_stype_t precType = tmedia_qos_stype_t.valueOf(this.configStore.getString("QOS_PRECOND_TYPE", tmedia_qos_stype_t.tmedia_qos_stype_segmented.toString()));
            final tmedia_qos_strength_t precStrength = tmedia_qos_strength_t.valueOf(this.configStore.getString("QOS_PRECOND_STRENGTH", tmedia_qos_strength_t.tmedia_qos_strength_optional.toString()));
            this.callSession.setQoS(precType, precStrength);
        }

        // Only T.140 (real-time text) sessions get a callback, and it turns incoming text into
        // broadcasts.
        if (MediaType.isT140(getMediaType())) {
            this.callSession.setT140Callback(new T140DataHandler(this));
        }
        // callType 1 marks an RCS IP call and callType 2 an MMTel call; any other value adds no
        // service tag, Accept-Contact or P-Preferred-Service.
        if(callType == 1) {
            addFeatureTag("+g.gsma.rcs.ipcall");
            addHeader("Accept-Contact", "+g.gsma.rcs.ipcall;require;explicit");
            addHeader("P-Preferred-Service", "+g.gsma.rcs.ipcall");
            Log2.debug("SmartChat:NgnAVSession", "Create session for Ello Call");
        } else if(callType == 2) {
            addFeatureTag("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
            addHeader("Accept-Contact", "*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
            addHeader("P-Preferred-Service", "urn:urn-7:3gpp-service.ims.icsi.mmtel");
            Log2.debug("SmartChat:NgnAVSession", "Create session for Wi-Fi Call");
        }
        int handoutStatus = this.configStore.getInt2("configAcs_HANDOUT_STATUS", NgnConfig.handoutStatusDefault);
        if (handoutStatus != CallController.pendingCallCount) {
            Log2.debug("SmartChat:NgnAVSession", "Handout enabled; so including stn cap");
            addFeatureTag("+g.3gpp.dynamic-stn");
        } else {
            Log2.debug("SmartChat:NgnAVSession", "Handout disabled --not including stn cap");
        }
        // The "video" feature tag advertises video capability when the video setting is on,
        // whatever this session's media type.
        boolean isVideoEnabled = this.configStore.getBoolean("ISVIDEOECALLNABLED", NgnConfig.videoEcallEnabledDefault);
        if (isVideoEnabled) {
            addFeatureTag("video");
        }

        int packetLossThreshold = this.configStore.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", NgnConfig.HANDOUT_PACKET_LOSS_THRESHOLD_Default);
        double jitterThreshold = this.configStore.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", NgnConfig.handoutJitterThresholdDefault);
        // Only when handout is enabled do the configured packet-loss and jitter thresholds reach
        // the stack; otherwise fixed values are sent in their place.
        if (handoutStatus == CallController.handoutStatusEnabled) {
            this.callSession.sendRTPThreshold(packetLossThreshold, jitterThreshold);
        } else {
            this.callSession.sendRTPThreshold(100, 1000.0);
        }

        // PANI
        String headerValue = PhoneUtils.getPANI();
        paniHeaderValue = headerValue;
        if (headerValue != null) {
            Log2.info("SmartChat:NgnAVSession", "PANI headerValue : " + headerValue);
            addHeader("P-Access-Network-Info",  headerValue);
            // When the access network is a WLAN, the PLANI value is looked up as well; if it is
            // missing, only a log entry is written.
            if (headerValue.contains("i-wlan-node-id")) {
                String PLANIValue = PhoneUtils.getPLANI();
                if (PLANIValue != null) {
                    addHeader(AppLibBridge.getAppLib().getPassword(), PLANIValue);
                    Log2.info("SmartChat:NgnAVSession", "Added PLANI value is " + PLANIValue);
                } else {
                    Log2.info("SmartChat:NgnAVSession", "Not able to read the PLANI value");
                }
            }
        }
        /*
         * Add Presence (GeoLocation info) which is part of Multipart body payload
         */
        if (CarrierRules.isWifiCallingEnabled() == true) {
            Log2.debug("SmartChat:NgnAVSession", "Geolocation supported");
            // The cid reference and the Content-ID both use the E.164 number N and the network
            // realm R, giving "<cid:N@R>" and "<N@R>". When no PIDF is produced, geolocation
            // support is turned off for this call.
            String imsi = GeolocationUtils.getGeolocation();
            String realm = this.configStore.getString("configAcs_NETWORK_REALM", NgnConfig.networkRealmDefault);
            String reqUri = PhoneUtils.getE164Number(imsi);
            String remoteLocId = "<" + reqUri + '@' + realm + ">";
            geolocationData = PhoneUtils.getGeolocationPidf(imsi, realm,reqUri);
            if(geolocationData != null)
            {
                String loc = "<cid:" + reqUri + '@' + realm + ">";

                this.callSession.setGeoLocationSupport(true);
                this.callSession.setGeolocation(loc);
                this.callSession.setContentId(remoteLocId);
            } else{
                Log2.debug("SmartChat:NgnAVSession", "Geolocation  not supported");
                this.callSession.setGeoLocationSupport(false);
            }
        } else {
            Log2.debug("SmartChat:NgnAVSession", "Geolocation  not supported");
            this.callSession.setGeoLocationSupport(false);
        }

        // Reserves a separate id that releaseSession treats as this session's linked entry.
        linkedSessionId = SipStack2.nextSessionId();
        addFeatureTag("+sip.instance", PhoneUtils.getSipInstance());
        addHeader("P-Early-Media", "supported");
        addHeader("Accept", "application/sdp");

        // Direct call to the parent's setState; see the constructor's comment for why the override
        // is bypassed here.
        super.setState(state);
        super.setReferState(ReferState.NONE);
        ended = false;
    }

    /**
     * True as soon as any registered session reports isRinging(). The scan holds the registry lock
     * so that no session is added or removed during it.
     */
    public static boolean hasConnectedSession() {
        synchronized (sessionRegistry) {
            for (final AvSession pSession : sessionRegistry.values()) {
                if (pSession.isRinging()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as any registered session reports isCallWaiting().
     */
    public static boolean hasHeldSession() {
        synchronized (sessionRegistry) {
            for (final AvSession pSession : sessionRegistry.values()) {
                if (pSession.isCallWaiting()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as any registered session reports isInProgress().
     */
    public static boolean hasActiveSession() {
        synchronized (sessionRegistry) {
            for (final AvSession pSession : sessionRegistry.values()) {
                if (pSession.isInProgress()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as any registered session reports isIncoming().
     */
    public static boolean hasEstablishedSession() {
        synchronized (sessionRegistry) {
            for (final AvSession pSession : sessionRegistry.values()) {
                if (pSession.isIncoming()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as any registered session reports isRemoteRinging().
     */
    public static boolean hasMutedSession() {
        synchronized (sessionRegistry) {
            for (final AvSession pSession : sessionRegistry.values()) {
                if (pSession.isRemoteRinging()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Resolves this session's media plugins from the manager's proxy plugins, once per session.
     * The UL gain is applied on every call, even when plugins are already set. Returns false only
     * when no media manager exists, and producersReady stays false then, so a later call retries.
     * A plugin that is not found leaves its field as it was; the audio producer (the microphone) is
     * created for the stack's plugin when none is registered.
     */
    private boolean initializeMediaPlugins() {
        Log2.debug("SmartChat:NgnAVSession", "initializeConsumersAndProducers()");
        String manufacturer = Build.MANUFACTURER;
        Log2.info("SmartChat:NgnAVSession", "Manufacturer : " + manufacturer);
        String model = Build.MODEL;
        Log2.info("SmartChat:NgnAVSession", "modelName : " + model);
        final int ulAudioGain = this.configStore.getInt2("configAcs_UL_AUDIO_GAIN", NgnConfig.ulAudioGainDefault);
        // Runs before the producersReady check, so every state change that calls this method
        // reapplies the uplink gain. It silently does nothing when no media manager exists yet.
        setAudioGain(ulAudioGain);
        Log2.info("SmartChat:NgnAVSession", "Audio UL Gain Values set to : " + ulAudioGain);

        if (producersReady) {
            Log2.debug("SmartChat:NgnAVSession", "ConsumersAndProducers already initialized");
            return true;
        }
        // The phone manager prepares media before the session's media manager is fetched, so the
        // proxy plugins can be found.
        SmartChatEngine.getInstance().getPhoneManager().initMedia();

        final MediaSessionMgr mgr = getMediaMgr2();
        if (mgr != null) {
            ProxyPlugin proxyPlugin = null;
	    MediaPlugin mediaPlugin = null;

            // Each lookup chains the manager's proxy plugin to the registry's Java plugin by id.
            // The field changes only when both are found, and the cast assumes the registered
            // plugin has the matching class.
            if (MediaType.isVideo(mediaType)) {
                if ((proxyPlugin = mgr.findProxyPluginConsumer(twrap_media_type_t.twrap_media_video)) != null
                        && ((mediaPlugin = MediaPluginRegistry.getPlugin(proxyPlugin.getId())) != null)) {
                    videoConsumer = (VideoConsumer) mediaPlugin;
                    videoConsumer.setContext(context);
                    videoConsumer.setSessionId(super.getSessionId());
                }

                if ((proxyPlugin = mgr.findProxyPluginProducer(twrap_media_type_t.twrap_media_video)) != null
                        && ((mediaPlugin = MediaPluginRegistry.getPlugin(proxyPlugin.getId())) != null)) {
                    videoProducer = (VideoProducer) mediaPlugin;
                    videoProducer.setContext(context);
                    videoProducer.setSessionId(super.getSessionId());
                }
            }

            if (MediaType.isAudio(mediaType)) {
                if ((proxyPlugin = mgr.findProxyPluginConsumer(twrap_media_type_t.twrap_media_audio)) != null
                        && ((mediaPlugin = MediaPluginRegistry.getPlugin(proxyPlugin.getId())) != null)) {
                    audioConsumer = (AudioConsumer) mediaPlugin;
                    audioConsumer.setSessionId(super.getSessionId());
                }

                // Unlike the consumer, the audio producer is created from the proxy id when the
                // registry has none, so setMicrophoneMute has an object to act on whenever the
                // stack provides a producer.
                if ((proxyPlugin = mgr.findProxyPluginProducer(twrap_media_type_t.twrap_media_audio)) != null) {
                    // The microphone: the stack's producer, bound to this session when first found.
                    mediaPlugin = MediaPluginRegistry.getPlugin(proxyPlugin.getId());
                    audioProducer = mediaPlugin != null ? (AudioProducer) mediaPlugin : new AudioProducer(proxyPlugin.getId());
                    audioProducer.setSessionId(super.getSessionId());
                }
            }

            // Set even when no plugin was found, so later calls skip the lookups until
            // producersReady is reset.
            producersReady = true;
            return true;
        }
        return false;
    }

    // return true if conference call is running
    public static boolean isConferenceCallRunning() {
        Log2.debug("SmartChat:NgnAVSession", "isConferenceCallRunning");
        String conference_uri = PhoneUtils.getConferenceURI();
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                Log2.info("SmartChat:NgnAVSession", "remoteparty URI: " + session.getRemotePartyUri());
                if (session.getRemotePartyUri().equalsIgnoreCase(SipService.conferenceRemoteUri) ||
                        session.getRemotePartyUri().equalsIgnoreCase(conference_uri))

                    return true;
            }
            return false;
        }
    }

    /**
     * Merging requires a configured maximum of at least 3 and a known conference URI. Then
     * (members - 1) < (max - 1), which is members < max. Example: max 5 with 3 connected gives 2 <
     * 4, so true; with 5 connected it gives 4 < 4, so false.
     */
    public static boolean isMergeAllowed() {
        Log2.debug("SmartChat:NgnAVSession", "isMergeAllowed ");
        boolean ret = false;

        int MAX_CONF_USERS = PhoneUtils.getConferenceMaxUsers();
        if (MAX_CONF_USERS < 3) {
            Log2.info("SmartChat:NgnAVSession", "isMergeAllowed confUsers: " + MAX_CONF_USERS + " MIN_CONF_USERS: " + 3);
            return ret;
        } else {
            Log2.info("SmartChat:NgnAVSession", "isMergeAllowed confUsers: " + MAX_CONF_USERS +
                    " NgnAVSession.connected_ConfMember.size(): " + connectedConfMembers.size());
        }

        String confUri = PhoneUtils.getConferenceURI();
        if (confUri != null) {
            if (connectedConfMembers != null &&
                    ((connectedConfMembers.size() - 1) < (MAX_CONF_USERS - 1)))
                ret = true;
        }
        Log2.debug("SmartChat:NgnAVSession", "Call isMergeAllowed returning " + ret);
        return ret;
    }

    /** Numbers of the calls in progress; the in-call model clears it when the last call ends. */
    public static final java.util.List<String> activeNumbers = new java.util.ArrayList<String>();
    /** Set on a session that a REFER brought in (a conference party), with who referred it. */
    public boolean referredCall;
    public String referredByUri;

    /** Re-applies the active session's speakerphone state after the audio route changed. */
    public static void refreshAudioRoute() {
        AvSession session = findSessionById(getActiveSessionId());
        if (session != null) {
            session.setSpeakerphoneOn2(session.isSpeakerphoneOn());
        }
    }

    /**
     * A swap is in progress while any session sits in HOLD_INPROGRESS or RESUME_INPROGRESS; the
     * scan walks positions through getAt.
     */
    public static boolean isSwapRunning() {
        int sessionSize = sessionRegistry.size();
        Log2.debug("SmartChat:NgnAVSession", "isSwapRunning size: " + sessionSize);
        synchronized (sessionRegistry) {
            for (int i = 0; i < sessionSize; i++) {
                final AvSession session = sessionRegistry.getAt(i);
                if (session != null &&
                        (session.getState() == CallState.HOLD_INPROGRESS ||
                                session.getState() == CallState.RESUME_INPROGRESS)) {
                    Log2.debug("SmartChat:NgnAVSession", "swap is running");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Drops the observers and entries of both registries without calling release() on any session.
     * It also skips the idle and deactivation handling that releaseSession performs when the
     * registry empties.
     */
    public static void releaseAllSessions() {
        Log2.debug("SmartChat:NgnAVSession", "releaseAllSessions");
        synchronized (sessionRegistry) {
            sessionRegistry.deleteObservers();
            sessionRegistry.entries().clear();
        }
        synchronized (stnSessionRegistry) {
            stnSessionRegistry.deleteObservers();
            stnSessionRegistry.entries().clear();
        }
    }
    /**
     * Stops the ringtone when a key is pressed while ringing.
     */
    public static void stopRingingOnKeyPressed() {
        Log2.info("SmartChat:NgnAVSession", "stopRingingOnKeyPressed");
        Log2.info("SmartChat:NgnAVSession", "setting Ringer off");
        SmartChatEngine.getInstance().getRingtonePlayer().stopRinging();
    }

    /**
     * Logs one conference analytics event per leg. Roaming and network type are read once for all
     * legs, while RSSI is read for each event. An empty conference callId logs nothing.
     */
    public static void updateConferenceLegs()
    {
        boolean isRoaming = CellularSignalListener.isRoaming();
        int networkType = ConnectivityState.getConnectionType();
        String confId = getConferenceSession().callId;
        Log2.info("SmartChat:NgnAVSession", "updateConferenceLegs confId: "+confId);
        if (TextUtils.isEmpty(confId)) {
            return;
         }
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                Log2.info("SmartChat:NgnAVSession", "remote URI for the session: " + session.getRemotePartyUri() + " avSession.wifiCallEventId: " + session.wifiCallEventId);
                // A remote URI containing "conf" in any case is treated as the conference focus
                // and skipped; the same applies to legs whose event id is already stored and to
                // legs without a callId.
                boolean isConfFact = session.getRemotePartyUri().toLowerCase().contains("conf");

                boolean isCallEventIdExist = isCallIdExistsInConfTable(session.wifiCallEventId);
                Log2.info("SmartChat:NgnAVSession", "isCallEventIdExist: " + isCallEventIdExist + " avSession.callId: " + session.callId + " isConfFact:" + isConfFact);
                if (isConfFact == false && isCallEventIdExist == false
                        && session.callId != null) {
                    String sCallerName = GeolocationUtils.getGeolocationData(session.getRemotePartyUri());
                    Log2.info("SmartChat:NgnAVSession", "wifiCallEventId: " + session.wifiCallEventId + " avSession.callId: " + session.callId + " avSession.isMTVoiceCall: " + session.mtVoiceCall);
                    if (session.mtVoiceCall == true) {
                        AnalyticsUtil.logConfCallEvent(CallEvent.CallLogType.MT,
                                session.wifiCallEventId, session.getSessionTime(),
                                confId, sCallerName, isRoaming,
                                networkType, CellularSignalListener.getCellularRssi());
                    } else {
                        AnalyticsUtil.logConfCallEvent(CallEvent.CallLogType.MO, session.wifiCallEventId,
                                session.getSessionTime(), confId, sCallerName,
                                isRoaming, networkType, CellularSignalListener.getCellularRssi());
                    }
                }
            }
        }
    }

    /**
     * The echo tail is twice the minimum record buffer expressed in milliseconds, never below 200.
     * Example: 8000 Hz mono with a 640-byte buffer gives 640*1000/8000 = 80, doubled to 160, so
     * 200 is used; a 1280-byte buffer gives 320, which is used.
     */
    private void applyEchoTail() {
        boolean isEchoTailEnabled = this.configStore.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE", NgnConfig.echoTailAdaptiveDefault);
        if (isEchoTailEnabled) {
            Log2.debug("SmartChat:NgnAVSession", "Setting new echo tail");
            final MediaSessionMgr mgr = getMediaMgr2();
            if (mgr != null) {
                int echoTail = 200;
                Codec pCodec = mgr.producerGetCodec(twrap_media_type_t.twrap_media_audio);
                // A missing codec, a rate of 0 or less, or a channel count other than 1 or 2
                // leaves the echo tail unchanged; the 200 default is sent only on the valid path.
                if (pCodec == null) {
                    Log2.error("SmartChat:NgnAVSession", "Failed to get producer codec");
                } else {
                    int samplingRate = pCodec.getAudioSamplingRate();
                    int channels = pCodec.getAudioChannels();
                    if (samplingRate <= 0) {
                        Log2.error("SmartChat:NgnAVSession", samplingRate + " not valid as audio sampling rate");
                    } else if (channels != 1 && channels != 2) {
                        Log2.error("SmartChat:NgnAVSession", channels + " not valid as audio channels value");
                    } else {
                        int bufferSize = AudioRecord.getMinBufferSize(samplingRate, (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                        Log2.info("SmartChat:NgnAVSession", "getMinBufferSize : " + samplingRate + "," + channels + "," + bufferSize);
                        int computedTail = (bufferSize * 1000 / samplingRate) << 1;
                        // 200 is the minimum echo tail
                        if (computedTail >= 200) {
                            echoTail = computedTail;
                        }
                        Log2.info("SmartChat:NgnAVSession", "Echo tail : " + computedTail + "->" + echoTail);
                        mgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-tail", echoTail);
                    }
                }
            }
        }
    }

    /**
     * Returns null, without creating or registering anything, when the tinyWRAP media type maps to
     * MediaType.None. Otherwise the session is built and registered while the lock is held, so
     * scans never see half-initialized state.
     */
    public static AvSession createIncomingSession(
            final NgnSipStack sipStack,
            final CallSession session,
            final twrap_media_type_t _mediaType,
            final SipMessage message,
            int calltype, String requestUri) {
        final MediaType mediaType = MediaType.fromTwrap(_mediaType);
        if (mediaType == MediaType.None) {
            Log2.error("SmartChat:NgnAVSession", "Invalid media type");
            return null;
        }
        synchronized (sessionRegistry) {
            final AvSession avSession = new AvSession(sipStack, session, mediaType, CallState.INCOMING, calltype);
            avSession.setRequestUri(requestUri);
            // "t" is the compact form of the SIP To header, and its value becomes this session's
            // To URI.
            avSession.setToUri(message.getSipHeaderValue("t"));
            sessionRegistry.put(avSession.getSessionId(), avSession);
            return avSession;
        }
    }

    /**
     * Returns the first active session whose id differs from the given one, in the registry's
     * iteration order, or null. Passing an unregistered id makes every active session eligible.
     */
    public static AvSession findOtherSession(long sessionId) {
        synchronized (sessionRegistry) {
            for (final Map.Entry<Long, AvSession> entry : sessionRegistry.entries()) {
                AvSession session = entry.getValue();
                if (session.getSessionId() == sessionId) {
                    continue;
                }
                if (session.isActive()) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Reads the STN registry without taking its lock, unlike releaseSession.
     */
    public static String getStnSession(long id) {
        String number = stnSessionRegistry.get(id);
        return number;
    }

    /**
     * The containsKey check and the get happen under one lock, so an entry cannot disappear
     * between them.
     */
    public static AvSession findSessionById(long sessionId)
    {
        synchronized (sessionRegistry) {
               if(sessionRegistry.containsKey(sessionId)) {
                   return sessionRegistry.get(sessionId);
               }
           return null;
        }
    }

    public static boolean hasSessionId(long sessionId)
    {
        synchronized (sessionRegistry) {
            if(sessionRegistry.containsKey(sessionId)) {
                return true;
            }
            return false;
        }
    }
    /**
     * checks whether call event ID is present in the Conference Calls Table
     *
     * @param eventId Analytics: call event ID
     * @return true if eventId is present, false otherwise
     */
    public static boolean isCallIdExistsInConfTable(long eventId) {
        boolean isEventIdExist = false;

        Log2.info("SmartChat:NgnAVSession", "isCallIdExistsinConfCallTable: wifiEventId: " + eventId);
        Cursor c = null;
        try {
            // The event id is compared with the tracker table's _id column. Any exception is
            // logged and yields false, and the finally block closes the cursor on every path.
            c = AppContext.getContext().getContentResolver()
                    .query(ProviderUris.ConfCallAnalyticsTrackerUris.CONTENT_URI, null, "_id = ?", new String[]{"" + eventId}, null);
            if ((c != null) && (c.getCount() > 0)) {
                Log2.info("SmartChat:NgnAVSession", "count: " + c.getCount());
                isEventIdExist = true;
            }
        } catch (Exception e) {
            Log2.warning("SmartChat:NgnAVSession", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log2.info("SmartChat:NgnAVSession", "isEventIdExist: " + isEventIdExist);
        return isEventIdExist;
    }

    /**
     * Refers at most one leg per call: the first registered session with ReferState NONE that is
     * not the conference. Its Refer-To takes the form
     * <U;method=INVITE?Replaces=C%3Bto-tag%3DT%3Bfrom-tag%3DF>, where %3B encodes ';' and %3D
     * encodes '='. Callers therefore repeat it for each leg.
     */
    public static void referConferenceParticipants(long sessionId) {
        Log2.info("SmartChat:NgnAVSession", "Find AV Session and send REFER to confernce participants");
        AvSession newSession = null;
        String conference_uri = PhoneUtils.getConferenceURI();
        newSession = findSessionById(sessionId);
        synchronized (sessionRegistry) {
            if (newSession != null) {
                String referUri = null;
                for (final AvSession session : sessionRegistry.values()) {
                    Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + session.getReferState());
                    if (session.getReferState() == ReferState.NONE &&
                            !session.remotePartyUri.equals(SipService.conferenceRemoteUri) &&
                            !session.remotePartyUri.equals(conference_uri)) {
                        Log2.info("SmartChat:NgnAVSession", "Sending REFER TO Conference Participant");
                        String encodedCallId = GeolocationUtils.encodeCallId(session.callId);
                        referUri = "<" + session.remotePartyUri + ";method=INVITE?Replaces=" + encodedCallId +
                                "%3Bto-tag%3D" + session.toTag + "%3Bfrom-tag%3D" + session.fromTag + '>';
                        newSession.addHeader("Refer-To", referUri);
                        Log2.info("SmartChat:NgnAVSession", "Refer To uri: " + referUri);
                        newSession.setRequestUri(SipService.conferenceRemoteUri);

                        // The target session's call headers are removed and replaced with a To of
                        // the conference URI and a Referred-By of its own identity, so that the
                        // REFER goes to the focus.
                        newSession.removeHeader("to");
                        newSession.removeHeader("Accept-Contact");
                        newSession.removeHeader("P-Preferred-Service");
                        newSession.removeHeader("P-Access-Network-Info");
                        newSession.removeHeader("P-Early-Media");
                        newSession.removeHeader("Accept");
                        newSession.addHeader("To", SipService.conferenceRemoteUri);
                        newSession.addHeader("Referred-By", newSession.getLocalIdentity());
                        // Marking the leg REFERRED excludes it from the next call and makes
                        // hangupConferenceLegs treat it as a joined leg.
                        session.setReferState(ReferState.REFERRED);
                        break;
                    }
                }
                // The REFER is sent only after the loop, and only when a leg was found, so an
                // unknown session id or no eligible leg sends nothing.
                if (referUri != null) {
                    newSession.transfer(referUri);
                }
            }
        }
    }

    public static void onPowerKeyPressed() {
        Log2.info("SmartChat:NgnAVSession", "OnPowerKeyPressedEvent");
        stopRingingOnKeyPressed();
    }

    /**
     * Records the remote URI of every session that is neither the configured conference URI nor
     * terminating or terminated. A repeated URI overwrites its existing key, so the size counts
     * distinct parties.
     */
    public static void addMembersToConferenceCall() {
     	Log2.debug("SmartChat:NgnAVSession", "addMemberInConferenceCallList ");
	String conference_uri = PhoneUtils.getConferenceURI();
	
	synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
		CallState state = session.getState();
		Log2.info("SmartChat:NgnAVSession", "addConfMember  session Id: " + session.getSessionId()+ "  state:" + state
							+ " session.getRemotePartyUri(): "+session.getRemotePartyUri());
                if(!session.getRemotePartyUri().contentEquals(conference_uri) && 
                        (state != CallState.TERMINATING && state != CallState.TERMINATED))
                {
                        Log2.info("SmartChat:NgnAVSession", "add member: "+session.getRemotePartyUri());
                	conferenceMemberRegistry.put(session.getRemotePartyUri(), 0L); 
                }
            }
        }
        Log2.debug("SmartChat:NgnAVSession", "Exit addMemberInConferenceCallList size: " +conferenceMemberRegistry.size());            
    }

    /**
     * Without a conference, the answer is false only when exactly two sessions are registered.
     * With a conference, it is false when some non-conference leg is not yet REFERRED; for
     * example, a focus plus one referred leg gives true.
     */
    public static boolean isSingleCallSessionExists() {
        boolean ret = true;
        if (isConferenceCallRunning()) {
            synchronized (sessionRegistry) {
            	        for (final Map.Entry<Long, AvSession> entry : sessionRegistry.entries()) {
            	                AvSession pSession = entry.getValue();
            	                if (pSession == null)
            	                    continue;
            	                Log2.info("SmartChat:NgnAVSession", "session Id: " + pSession.getSessionId() + "referred state = " + pSession.getReferState());
            	                Log2.info("SmartChat:NgnAVSession", "session.mRemotePartyUri: " + pSession.remotePartyUri + "  NgnSipService.Conference_URI:" + SipService.conferenceRemoteUri);
            	                String conference_uri = PhoneUtils.getConferenceURI();
            	                Log2.info("SmartChat:NgnAVSession", "ConferenceUri = " + conference_uri);
            	                if (!pSession.remotePartyUri.equals(SipService.conferenceRemoteUri) &&
            	                        !pSession.remotePartyUri.equals(conference_uri) &&
            	                        (pSession.getReferState() != ReferState.REFERRED)) {
            	                    Log2.info("SmartChat:NgnAVSession", "single session exists");
            	                    ret = false;
            	                    break;
            	                }
            	            }
            }
        } else if (getSessionCount() == 2) {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes the native media manager and clears the field, so a repeated call, as with a second
     * TERMINATED, does nothing.
     */
    private void releaseMediaSessionMgr() {
        if (mediaMgr != null) {
            mediaMgr.delete();
            mediaMgr = null;
        }
    }

    /**
     * Returns the id of the first session whose isIncomingSessionActive() holds; 0 means none was
     * found.
     */
    public static long getActiveSessionId() {
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + session.getState());
                if (session.isIncomingSessionActive())
                {
                    Log2.info("SmartChat:NgnAVSession", "Return success Id: " + session.getSessionId());
                    return session.getSessionId();
                }
            }
            return 0;
        }
    }

    /**
     * Returns the first session in CALLWAITING, INCOMING, INPROGRESS or EARLY_MEDIA, walking by
     * position; 0 means none was found.
     */
    public static long getCallInProgressSessionId() {
        int sessionSize = sessionRegistry.size();
        Log2.debug("SmartChat:NgnAVSession", "getCallInProgressSessionId SessionSize: " + sessionSize);
        synchronized (sessionRegistry) {
            for (int i = 0; i < sessionSize; i++) {
                final AvSession session = sessionRegistry.getAt(i);
                if (session != null) {
                    if (session.getState() == CallState.CALLWAITING ||
                            session.getState() == CallState.INCOMING ||
                            (session.getState() == CallState.INPROGRESS ||
                                    session.getState() == CallState.EARLY_MEDIA)) {
                        Log2.debug("SmartChat:NgnAVSession", "Found getCallInProgressSessionId session :" + session.getSessionId());
                        return session.getSessionId();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the first session in CALLWAITING state, or null.
     */
    public static AvSession getCallWaitingSession() {
        int sessionSize = sessionRegistry.size();
        Log2.debug("SmartChat:NgnAVSession", "getCallWaitingSession SessionSize: " + sessionSize);
        synchronized (sessionRegistry) {
            for (int i = 0; i < sessionSize; i++) {
                final AvSession session = sessionRegistry.getAt(i);
                if ((session != null) && (session.getState() == CallState.CALLWAITING)) {
                    Log2.debug("SmartChat:NgnAVSession", "Found call waiting session");
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Returns the session whose remote URI matches either conference URI, ignoring case, or null;
     * updateConferenceLegs dereferences this result.
     */
    public static AvSession getConferenceSession() {
        Log2.debug("SmartChat:NgnAVSession", "getConferenceSession");
        String conference_uri = PhoneUtils.getConferenceURI();
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                Log2.info("SmartChat:NgnAVSession", "remoteparty URI: " + session.getRemotePartyUri());

                if (session.getRemotePartyUri().equalsIgnoreCase(SipService.conferenceRemoteUri) ||
                        session.getRemotePartyUri().equalsIgnoreCase(conference_uri))

                    return session;
            }
            return null;
        }
    }

    /**
     * Returns the id of the first session whose isConnectedState() holds, or 0.
     */
    public static long getConnectedSessionId() {
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + session.getState());
                if (session.isConnectedState()) {
                    Log2.info("SmartChat:NgnAVSession", "Return success Id: " + session.getSessionId());
                    return session.getSessionId();
                }
            }
            return 0;
        }
    }

    /**
     * Returns the first session held locally (HOLD) or by the remote side (REMOTEHOLD), or null.
     */
    public static AvSession getHoldCallSession() {
        int sessionSize = sessionRegistry.size();
        Log2.debug("SmartChat:NgnAVSession", "getHoldCallSession SessionSize: " + sessionSize);
        synchronized (sessionRegistry) {
            for (int i = 0; i < sessionSize; i++) {
                final AvSession session = sessionRegistry.getAt(i);
                if ((session != null) && ((session.getState() == CallState.HOLD) ||
                        (session.getState() == CallState.REMOTEHOLD))) {
                    Log2.debug("SmartChat:NgnAVSession", "Found hold call session");
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Position 0 is read without the registry lock.
     */
    public static AvSession getFirstSession() {
        return sessionRegistry.getAt(0);
    }

    /**
     * Returns the live registry, not a copy; callers that iterate it should synchronize on it as
     * the methods here do.
     */
    public static LruCache2<Long, AvSession> getSessionRegistry() {
        return sessionRegistry;
    }

    public static int getSessionCount() {
        synchronized (sessionRegistry) {
            return sessionRegistry.size();
        }
    }

    /**
     * Ends every session not already terminating or terminated; hangup() sends BYE or rejects
     * depending on whether the session is connected.
     */
    public static void hangupCalls() {
        Log2.debug("SmartChat:NgnAVSession", "hangupCalls");
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                if (session != null) {
                    CallState state = session.getState();
                    Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + state);
                    if (state != CallState.TERMINATED && state != CallState.TERMINATING) {
                        Log2.info("SmartChat:NgnAVSession", "Send BYE to single call session");
                        session.hangup();
                    }
                }
            }
        }
    }

    /**
     * Ends every leg except the conference focus, whatever its state or refer state, once the
     * conference has failed.
     */
    public static void hangupConfCallLegsOnConfFail() {
        Log2.debug("SmartChat:NgnAVSession", "hangupConfCallLegsOnConfFail");
        synchronized (sessionRegistry) {
            for (final Map.Entry<Long, AvSession> entry : sessionRegistry.entries()) {
                AvSession session = entry.getValue();
                if (session != null) {
                    CallState state = session.getState();
                    Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + state + "referred state = " + session.getReferState());
                    Log2.info("SmartChat:NgnAVSession", "session.mRemotePartyUri: " + session.remotePartyUri + "  NgnSipService.Conference_URI:" + SipService.conferenceRemoteUri);
                    String conference_uri = PhoneUtils.getConferenceURI();
                    Log2.info("SmartChat:NgnAVSession", "ConferenceUri = " + conference_uri);
                    if (!session.remotePartyUri.equals(SipService.conferenceRemoteUri) &&
                            !session.remotePartyUri.equals(conference_uri)) {
                        Log2.info("SmartChat:NgnAVSession", "hanging up all conf call legs");
                        session.hangup();
                    }
                }
            }
        }
    }

    /**
     * Ends only legs that were referred into the conference and are still live, leaving the focus
     * session to its own hangup.
     */
    public static void hangupConferenceLegs() {
        Log2.debug("SmartChat:NgnAVSession", "hangupConferenceLegs");
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                if (session != null) {
                    CallState state = session.getState();
                    Log2.info("SmartChat:NgnAVSession", "session Id: " + session.getSessionId() + "  state:" + state +
                            "referred state = " + session.getReferState());
                    if ((session.getReferState() == ReferState.REFERRED) && !session.remotePartyUri.equals(SipService.conferenceRemoteUri)
                            && (state != CallState.TERMINATED) && (state != CallState.TERMINATING)) {
                        Log2.info("SmartChat:NgnAVSession", "Send BYE to conference leg  session");
                        session.hangup();
                    }
                }
            }
        }
    }

    /**
     * True when any registered session reports isActive().
     */
    public static boolean hasSessionInProgress() {
        synchronized (sessionRegistry) {
            for (final AvSession session : sessionRegistry.values()) {
                if (session.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when any registered session reports isAlerting().
     */
    public static boolean hasCallRingingOrEarlyMediaSession() {
        synchronized (sessionRegistry) {
            Collection<AvSession> sessions = sessionRegistry.values();
            Log2.info("SmartChat:NgnAVSession", "hasCallRingingOrEarlyMediaSession");
            for (final AvSession session : sessions) {
                if (session.isAlerting()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isLocalHold() {
        return super.isLocalHold();
    }

    /**
     * Abandons the static listener rather than this session's own, so it releases focus that any
     * session requested, and it clears the shared flag.
     */
    public void abandonAudioFocus2() {
        Log2.debug("SmartChat:NgnAVSession", "abandonAudioFocus ");
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(heldFocusListener);
        audioFocusHeld = false;
    }

    /**
     * Binds the media plugins before accepting, so audio can start as soon as the answer is sent.
     */
    public boolean acceptCall() {
        Log2.info("SmartChat:NgnAVSession", "acceptCall  ");
        initializeMediaPlugins();
        final ActionConfig config = new ActionConfig();
        Log2.info("SmartChat:NgnAVSession", "acceptCall 1 ");
        /*
        * Add PANI header value information which will be used in Accept Message
        */
        {
            String headerValue = PhoneUtils.getPANI();
            if (headerValue != null) {
                Log2.info("SmartChat:NgnAVSession", "PANI headerValue : " + headerValue);
                if (headerValue.contains("i-wlan-node-id")) {
                    String PLANIValue = PhoneUtils.getPLANI();
                    if (PLANIValue != null) {
                        AppLibBridge.getAppLib();
                        Log2.info("SmartChat:NgnAVSession", "Added PLANI value is " + PLANIValue);
                    } else {
                        Log2.info("SmartChat:NgnAVSession", "Not able to read the PLANI value");
                    }
                }
            }
        }
        // The geolocation reference and body are attached to the answer only when wifi calling is
        // enabled and a PIDF was built at construction.
        if (CarrierRules.isWifiCallingEnabled() == true && geolocationData!= null) {
            Log2.debug("SmartChat:NgnAVSession", "Geolocation supported");
            String imsi = GeolocationUtils.getGeolocation();
            String realm = configStore.getString("configAcs_NETWORK_REALM", NgnConfig.networkRealmDefault);
            String reqUri = PhoneUtils.getE164Number(imsi);
            String loc = "<cid:" + reqUri + '@' + realm + ">";
            String remoteLocId = "<" + reqUri + '@' + realm + ">";
            this.callSession.setGeoLocationSupport(true);
            this.callSession.setGeolocation(loc);
            this.callSession.setContentId(remoteLocId);
            this.callSession.setGeolocationData(geolocationData);
        } else {
            this.callSession.setGeoLocationSupport(false);
        }

      return callSession.accept();
    }

    /**
     * The camera resolution goes to the stack first, and producersReady is reset so that the
     * plugins are looked up again after accepting with audio and video, when the video plugins
     * exist.
     */
    public boolean acceptVideoCall() {
        sendCameraResolution();
        producersReady = false;
        ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
        boolean ret = this.callSession.accept(config);
        initializeMediaPlugins();
        return ret;
    }

    /**
     * Accepts with audio as the only active media and clears videoCall, declining the video part
     * of an offer.
     */
    public boolean acceptAsAudioOnly() {
        Log2.info("SmartChat:NgnAVSession", "demoteVideoCallReqAccept  ");
        initializeMediaPlugins();
        ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
        videoCall = false;
        return (this.callSession.accept(config));
    }

    /**
     * Returns 0.0 until the call is connected; after that, the stack's average jitter is returned.
     */
    public double getAvgJitter() {
        double avgJitter = 0.0;
        if (super.isConnected()) {
            avgJitter = this.callSession.getAvgJitter();
        }
        return avgJitter;
    }

    /**
     * Returns 0 until the call is connected; after that, the stack's average packet loss is
     * returned.
     */
    public int getAvgPacketLoss() {
        int avgPktLoss = 0;
        if (super.isConnected()) {
            avgPktLoss = this.callSession.getAvgPacketLoss();
        }
        return avgPktLoss;
    }

    public int getCallMode() {
        return callMode;
    }

    /**
     * Returns 0 until the call is connected; after that, the stack's call statistics value is
     * returned.
     */
    public int getCallStats() {
        int stats = 0;
        if (super.isConnected()) {
            stats = this.callSession.getCallStats();
        }
        return stats;
    }

    public long getSessionTime() {
        Log2.info("SmartChat:NgnAVSession", "GetSessionTime: ");
        return sessionTimeMs;
    }

    /**
     * A connected call is ended with BYE through hangup; an unconnected one is declined through
     * reject.
     */
    public boolean hangup() {
        if (super.isConnected()) {
            return callSession.hangup();
        } else {
            return (callSession.reject());
        }
    }

    /**
     * Local hold is set before the request so that the producers and the consumer switch to hold
     * state first; the hold offer carries audio only.
     */
    public boolean hold() {
        this.setLocalHold(true);
        final ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
        boolean ret = this.callSession.hold(config);
        return ret;
    }

    public boolean isAlternativeService() {
        Log2.debug("SmartChat:NgnAVSession", "isAlternativeService: " + alternativeService);
        return alternativeService;
    }

    public boolean isBusyTonePlayed() {
        Log2.debug("SmartChat:NgnAVSession", "mIsBusyTonePlayed: " + busyTonePlayed);
        return busyTonePlayed;
    }

    public boolean isMuteOn() {
        return muteOn;
    }

    /**
     * Returns whether the audio producer (microphone) is muted.
     */
    public boolean isAudioProducerMuted() {
        if (audioProducer != null)
            return audioProducer.isMuted();
        else
            return false;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public boolean isUserBusy() {
        Log2.debug("SmartChat:NgnAVSession", "mIsUserBusy: " + userBusy);
        return userBusy;
    }

    public boolean isVideoMuteOn() {
        return videoMuteOn;
    }

    /**
     * Replaces the session's listener each time it is called; the listener only logs the focus
     * change it receives.
     */
    public void createAudioFocusListener() {
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                Log2.debug("SmartChat:NgnAVSession", "onAudioFocusChange focuschange = " + focusChange);
            }
        };
    }

    /**
     * Answers with audio as the only active media, like acceptAsAudioOnly, so only the video part
     * of the offer is refused.
     */
    public boolean rejectVideoCall() {
        Log2.info("SmartChat:NgnAVSession", "rejectVideoCall  ");
        initializeMediaPlugins();
        ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
        videoCall = false;
        return (this.callSession.accept(config));
    }

    /**
     * The new listener is stored both on this session and in the static field, and the shared flag
     * is set before the request whatever its result.
     */
    public void requestAudioFocus() {
        Log2.debug("SmartChat:NgnAVSession", "requestAudioFocus ");
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        createAudioFocusListener();
        heldFocusListener = audioFocusListener;
        audioFocusHeld = true;
        int ret = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        Log2.debug("SmartChat:NgnAVSession", "requestAudioFocus result = " + ret);
    }

    public boolean resume() {
        return callSession.resume();
    }

    public void sendCameraResolution() {
        final int camResolution = SharedConfig.getCameraResolution();
        Log2.info("SmartChat:NgnAVSession", "Send camResolution : " + camResolution);
        this.callSession.sendCameraResolution(camResolution);
    }

    public boolean sendSubscribe() {
        Log2.info("SmartChat:NgnAVSession", "sendSubscribe()");
        return super.subscribe2();
    }

    /**
     * This flag, like the busy-tone and user-busy flags below, is only ever set; nothing here
     * clears it.
     */
    public void setAlternativeService() {
        Log2.debug("SmartChat:NgnAVSession", "setAlternativeService called");
        alternativeService = true;
    }

    public void setBusyTonePlayed() {
        Log2.debug("SmartChat:NgnAVSession", "setBusyTonePlayed called");
        busyTonePlayed = true;
    }

    public void setUserBusy() {
        Log2.debug("SmartChat:NgnAVSession", "setUserBusy called");
        userBusy = true;
    }

    /**
     * The silent flag is set on the stack before ending the call, then the same connected or
     * unconnected choice as hangup() applies.
     */
    public boolean silentHangup() {
        callSession.setSilentHangup(true);
        if (super.isConnected()) {
            return callSession.hangup();
        } else {
            return callSession.reject();
        }
    }

    public final void startVideoProducerCameraPreview() {
        Log2.debug("SmartChat:NgnAVSession", "startVideoProducerCameraPreview() : mVideoProducer : " + videoProducer);
        if (videoProducer != null) {
            videoProducer.startCameraPreview();
        }
    }

    public void stopVideoProducerCameraPreview() {
        if (videoProducer != null) {
            videoProducer.stopCameraPreview();
        }
    }

    /**
     * Marks the session outgoing and invites with audio only; the native config is deleted once
     * the call request returns.
     */
    public boolean callAudio(final String remoteUri) {
        this.outgoing = true;
        ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
        boolean ret = callSession.callAudio(remoteUri, config);
        config.delete();
        return ret;
    }

    /**
     * The camera resolution is sent before the INVITE so that the video offer can use it.
     */
    public boolean callAudioVideo(final String remoteUri) {
        this.outgoing = true;
        this.videoCall = true;
        ActionConfig config = new ActionConfig();
        config.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
        sendCameraResolution();
        boolean ret = callSession.callAudioVideo(remoteUri, config);
        config.delete();
        return ret;
    }

    @Override
    protected SipSession getSipSession() {
        return this.callSession;
    }

    /**
     * Sets echo suppression on the audio session as 1 or 0; returns false when there is no media
     * manager.
     */
    public boolean setEchoSuppression(boolean supp) {
        final MediaSessionMgr mMgr = getMediaMgr2();
        if (mMgr != null) {
            return mMgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-supp", supp ? 1 : 0);
        } else {
            return false;
        }
    }

    public boolean transfer(String referTo) {
        return callSession.transfer(referTo);
    }

    public void setCallMode(int mode) {
        callMode = mode;
    }

    /**
     * muteOn is read back from the producer instead of copying the argument; without a producer,
     * the flag is unchanged.
     */
    public void setMicrophoneMute(boolean mute) {
        Log2.info("SmartChat:NgnAVSession", "setMicrophoneMute : mute : " + mute);
        if (audioProducer != null) {
            audioProducer.setMuted(mute);
            muteOn = audioProducer.isMuted();
        }
        Log2.info("SmartChat:NgnAVSession", "mMuteOn : " + muteOn);
    }

    /**
     * Sets the audio producer's gain; returns false when no media manager exists.
     */
    public boolean setAudioGain(int gain) {
        boolean retVal = false;
        MediaSessionMgr mediaMgr = this.getMediaMgr2();
        if (mediaMgr != null)
            retVal = mediaMgr.producerSetInt32(twrap_media_type_t.twrap_media_audio, "gain", gain);

        return retVal;
    }

    /**
     * false restores MODE_NORMAL. Otherwise, a configured value of exactly "IN-CALL" selects
     * MODE_IN_CALL and any other value selects MODE_IN_COMMUNICATION. On one specific device
     * check, an explicit earpiece routing is added.
     */
    public void setAudioMode(boolean inCallMode) {
        int callMode = 0;

        AudioManager audioManager = AppContext.getAudioManager();

        if (!inCallMode) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Log2.debug("SmartChat:NgnAVSession", "Audio Call Mode set to MODE_NORMAL");
            return;
        }

        String audioMode = this.configStore.getString("configAcs_AUDIO_MODE", NgnConfig.audioModeDefault);
        if (audioMode.equals("IN-CALL")) {
            callMode = AudioManager.MODE_IN_CALL;
            audioManager.setMode(callMode);
            if (PhoneUtils.isSamsungGtI9300()) {
                audioManager.setRouting(AudioManager.MODE_IN_CALL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            }
        } else {
            callMode = AudioManager.MODE_IN_COMMUNICATION;
            audioManager.setMode(callMode);
        }
        Log2.debug("SmartChat:NgnAVSession", "Audio Call Mode set to " + audioMode);
    }

    public boolean sendRssiChanged(int rssi) {
        Log2.info("SmartChat:NgnAVSession", "sendRSSIChanged rssi value is" + rssi);
        return callSession.sendRSSIChanged(rssi);
    }

    /**
     * Sends the dialog as "C;to-tag=T;from-tag=F" to the remote party; null fields appear as the
     * text "null".
     */
    public static void sendSessionUpdate(AvSession session) {
        String callParams = session.callId + ";to-tag=" + session.toTag + ";from-tag=" + session.fromTag;
        SipStack2.sendRequest(callParams, session.remotePartyUri);
    }

    public static AvSession getSessionAt(int pos) {
        return sessionRegistry.getAt(pos);
    }

    /**
     * Returns false for an unknown session or an unknown media type. For a known session, the
     * plugins are looked up again even when the media type was left unchanged.
     */
    public static boolean setMediaTypeForSession(long sessionId, twrap_media_type_t _mediaType) {
        boolean isMediaSet = false;

        AvSession session = findSessionById(sessionId);

        if (session != null) {
            final MediaType mediaType = MediaType.fromTwrap(_mediaType);
            if (mediaType == MediaType.None) {
               isMediaSet = false;
               } else {
                   session.mediaType = mediaType;
                   isMediaSet = true;

            }

            Log2.info("SmartChat:NgnAVSession", "handleMediaUpdate");
            session.producersReady = false;
            session.initializeMediaPlugins();
        }

        return isMediaSet;
    }

    public final View getVideoProducerPreview(final Context context) {
        Log2.debug("SmartChat:NgnAVSession", "startVideoProducerPreview() : mVideoProducer : " + videoProducer);
        if (videoProducer != null) {
            return videoProducer.getPreview(context);
        }
        return null;
    }

    /**
     * Changes the device-wide speaker route and remembers it, so refreshAudioRoute can apply it
     * again later.
     */
    public void setSpeakerphoneOn2(boolean on) {
        Log2.info("SmartChat:NgnAVSession", "setSpeakerphoneOn : speakerOn : " + on);
        AudioManager audioManager = AppContext.getAudioManager();
        audioManager.setSpeakerphoneOn(on);
        speakerphoneOn = on;
    }

    @Override
    public void setMediaChanged(boolean mediaChanged) {
        final boolean mediaChangedOld = this.mediaChanged;
        super.setMediaChanged(mediaChanged);
        if (videoProducer != null) videoProducer.setActive(localHold || this.mediaChanged);
        if (audioProducer != null) audioProducer.setActive(localHold || this.mediaChanged);
        if (audioConsumer != null) audioConsumer.setActive(localHold || this.mediaChanged);

        if (mediaChangedOld != mediaChanged) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    public boolean setVideoCallOrientation(int orientation)
    {
        int numOfCameras = CameraInfo.getNumberOfCameras();
        Log2.info("SmartChat:NgnAVSession", "setVideoCallOrientation:numOfCameras: " + numOfCameras);

        int cameraId = 0;
        if(numOfCameras > 1 && CameraInfo.isFrontCameraAvailable())
        {
            cameraId = numOfCameras - 1;
        }
        Log2.info("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId: " + cameraId);

        Log2.info("SmartChat:NgnAVSession", "setVideoCallOrientation:videoCallOrientation " + orientation);

        int updated = (cameraId != 1) ? 1 : 0;
        Log2.info("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId-updated: " + updated);

        this.getMediaMgr2();
        return true;
    }

    /**
     * Passes a null CallSession so the constructor creates a new one. The session is registered
     * before its local identity is set, with the lock held throughout.
     */
    public static AvSession createInProgressSession(
            final NgnSipStack sipStack, MediaType mediaType, int calltype) {
        synchronized (sessionRegistry) {
            final AvSession avSession = new AvSession(sipStack, null, mediaType, CallState.INPROGRESS, calltype);
            sessionRegistry.put(avSession.getSessionId(), avSession);
 	        avSession.setLocalIdentity(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.identityImpuDefault));
            return avSession;
        }
    }

    /**
     * Releases the session and its linked entry, removes both from both registries, then checks
     * whether the call set became idle. A null or unregistered session skips the first block, but
     * the idle check still runs.
     */
    public static void releaseSession(AvSession session) {
        Log2.debug("SmartChat:NgnAVSession", "Enter releaseSession size: " + sessionRegistry.size());
        synchronized (sessionRegistry) {
            if ((session != null) && sessionRegistry.containsKey(session.getSessionId())) {
                long id = session.getSessionId();
                Log2.debug("SmartChat:NgnAVSession", "While remove session ID" + id);
                session.release();
                sessionRegistry.remove(id);
                synchronized (AvSession.stnSessionRegistry) {
                    Log2.debug("SmartChat:NgnAVSession", "synchronized STN session");
                    if (stnSessionRegistry != null) {
                        Log2.debug("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
                        stnSessionRegistry.remove(id);
                        Log2.debug("SmartChat:NgnAVSession", "entry cleared from sSessionSTN");
                    }
                }
            }
        }

        synchronized (sessionRegistry) {
        // The linked entry is looked up under linkedSessionId, which the constructor fills with a
        // fresh id. If an entry exists, it is released and removed as well.
        AvSession linked = (session != null && session.linkedSessionId != -1L) ? sessionRegistry.get(session.linkedSessionId) : null;
        if (linked != null) {
            linked.release();
            sessionRegistry.remove(session.linkedSessionId);
            synchronized (AvSession.stnSessionRegistry) {
                Log2.debug("SmartChat:NgnAVSession", "synchronized STN session");
                if (stnSessionRegistry != null) {
                    Log2.debug("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
                    stnSessionRegistry.remove(session.linkedSessionId);
                    Log2.debug("SmartChat:NgnAVSession", "entry cleared from sSessionSTN");
                }
            }
        }
        }
        Log2.debug("SmartChat:NgnAVSession", "Exit releaseSession size: " + sessionRegistry.size());
        // Once no session remains, the phone manager is marked idle. A pending deactivation then
        // completes on a new thread, either as a deactivation notice or as a restart of
        // registration.
        if (sessionRegistry.size() == 0) {
            SmartChatEngine.getInstance().getPhoneManager().setCallsIdle(true);
            if (RegistrationRules.isDeactivatePending()) {
                Log2.debug("SmartChat:NgnAVSession", "Wifi Call is released after deactivate is received");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (RegistrationRules.appDeactivated)
                            RegistrationRules.handleNotifyDeactivated();
                        else
                            RegistrationRules.restartRegistration();
                    }
                }).start();

            }
        }
    }

    public void setVideoMute(boolean muteVideo) {
        Log2.info("SmartChat:NgnAVSession", "setVideoMute : mute : " + muteVideo);
        this.getMediaMgr2();
        if (videoMuteOn) {
            Log2.info("SmartChat:NgnAVSession", "setVideoMute : Unmuting the video call ");

            videoMuteOn = false;
        } else {
            Log2.info("SmartChat:NgnAVSession", "setVideoMute : Unmuting the video call ");
            videoMuteOn = true;
        }

        Log2.info("SmartChat:NgnAVSession", "mVideoMuteOn : " + videoMuteOn);
    }

    /**
     * Builds the request URI, identity, body and extra headers, then sends the INVITE. The
     * temporary Route header is always removed afterwards, and analytics are recorded only when
     * the send succeeds.
     */
    public boolean makeCall(String uri, int callType) {
        this.outgoing = true;
	CarrierRules mAppRules = AppLibBridge.getAppLib();
        // Without a local URI, a loose-routing Route to the default route is added for this INVITE
        // only; it is removed at the end.
        if (SipService.localUri == null) {
            addHeader("Route", SipService.defaultRoute + ";lr");
        }

        final String confFact = SmartChatEngine.getInstance().getPreferences().getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", NgnConfig.wifiCallingConferenceFactUriDefault);
        // Dialling the configured conference-factory URI (case-insensitive) redirects to
        // PhoneUtils.getConferenceURI(). Any other string is turned into a tel-style SIP URI by
        // processDialedString.
        String remoteUri = (confFact != null && uri.equalsIgnoreCase(confFact)) ? PhoneUtils.getConferenceURI() : processDialedString(uri, ussdMode);
        Log2.info("SmartChat:NgnAVSession", "MakeCall toUri: " + remoteUri);
        super.setRequestUri(remoteUri);
        if(uri.contentEquals("sip:conference-factory@voice.example")){
             addHeader("Supported", "precondtion,100rel");
             addFeatureTag("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
        }

        String from = null, selfNumUri = null;
        // The flag triggers identity suppression: a Privacy header, an anonymous From, and the
        // caller's own number passed to the stack separately. It is cleared here, so only this one
        // call is affected.
        if (CallController.isCallInProgress) {
            Log2.debug("SmartChat:NgnAVSession", "CLIR is enabled need to supress the identity");
            super.addHeader("Privacy", "Id");
            String selfUri = SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.identityImpuDefault);
            Log2.debug("SmartChat:NgnAVSession", "selfNumUri is" + selfUri);
            selfNumUri = GeolocationUtils.getGeolocationData(selfUri);
            Log2.debug("SmartChat:NgnAVSession", "selfNumUri is" + selfUri);
            CallController.isCallInProgress = false;
            from = "sip:anonymous@anonymous.invalid";
        } else {
            from = SmartChatEngine.getInstance().getAccountInfo().getAccountName();
        }
        super.setFromUri(from);
        boolean ret;
        final ActionConfig config = new ActionConfig();
        // The stored bandwidth level is converted through the tinyWRAP enum and applied to both
        // audio and video.
        final int bwLevel = this.configStore.getInt2("QOS_PRECOND_BANDWIDTH_LEVEL", NgnConfig.qosPrecondBandwidthLevelDefault);
        tmedia_bandwidth_level_t pcBW = tmedia_bandwidth_level_t.swigToEnum(bwLevel);
        config.setMediaInt(twrap_media_type_t.twrap_media_audiovideo, "bandwidth-level", pcBW.swigValue());
        boolean isInviteHasRequiredParameters = mAppRules.isWifiCallingEnabled();
        // Geolocation data goes into the INVITE body
        if (isInviteHasRequiredParameters == true && geolocationData != null) {
            byte[] MimeData = null;
            if (ussdMode) {
                super.addHeader("Recv-Info", "g.3gpp.ussd");
                super.removeHeader("Accept");
                super.addHeader("Accept", "application/sdp,application/vnd.3gpp.ussd+xml");
                String ussdxmldata = PhoneUtils.formUSSDXml(uri);
                MimeData = (geolocationData + ";" + ussdxmldata).getBytes();
            } else {
                MimeData = (geolocationData).getBytes();
            }
            // The payload is copied into a direct buffer, and its capacity equals the byte count
            // passed to the stack.
            ByteBuffer payload = ByteBuffer.allocateDirect(MimeData.length);
            payload.put(MimeData);
            config.addPayload(payload, payload.capacity());
        } else if (ussdMode) {
            super.addHeader("Recv-Info", "g.3gpp.ussd");
            super.removeHeader("Accept");
            super.addHeader("Accept", "application/sdp,application/vnd.3gpp.ussd+xml");
            String ussdxmldata = PhoneUtils.formUSSDXml(uri);
            byte[] MimeData = (ussdxmldata).getBytes();
            ByteBuffer payload = ByteBuffer.allocateDirect(MimeData.length);
            payload.put(MimeData);
            config.addPayload(payload, payload.capacity());
        }

        Log2.info("SmartChat:NgnAVSession", "toURI: " + remoteUri);
        this.setToUri(remoteUri);
	// Replaces is added only when the stack supports it and the carrier configuration has loaded.
	if (SipStack2.isReplacesSupported() && mAppRules.isCarrierConfigLoaded()) {
		String ReplacesHdrValues = SipStack2.getReplacesHeader();
       	    	super.addHeader("Replaces", ReplacesHdrValues);
	}

        if (mAppRules.isDebugMode() == true) {
            config.setResponseLine((short) 0, "silencesupp");
        }
        ret = callSession.call(remoteUri, from, MediaType.toTwrap(super.getMediaType()), config, selfNumUri);
        if (ret == true) {
            if (callType == 1) {
                Analytics.recordEcallAttempt();
            } else if (callType == 2) {
                Analytics.recordWifiCallAttempt();
            }
        }
        config.delete();

        super.removeHeader("Route");
        return ret;
    }
    /**
     * Strips spaces, parentheses and dashes, and escapes '#' as %23. With realm R, "+1 (555)
     * 12-34" becomes "sip:+15551234@R;user=phone", and "*99#" with isDialString true becomes
     * "sip:*99%23;phone-context=R@R;user=dialstring". A null input returns null.
     */
    public String processDialedString(String incomingdialedstring, boolean isDialString) {
        Log2.debug("SmartChat:NgnAVSession", "In processDialedString");
        String dialedstring = null;
        String realm = SmartChatEngine.getInstance().getPreferences().getString("configAcs_NETWORK_REALM", NgnConfig.networkRealmDefault);
        if (incomingdialedstring != null) {
            if (incomingdialedstring.startsWith("+")) {
                dialedstring = String.format("sip:%s@%s;user=phone", incomingdialedstring.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#", "%23"), realm);
                Log2.debug("SmartChat:NgnAVSession", "In processDialedString ,Modified dialedstring to International format is " + dialedstring);
            } else {
                if (isDialString) {
                    dialedstring = String.format("sip:%s;phone-context=%s@%s;user=dialstring", incomingdialedstring.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#", "%23"), realm, realm);
                } else {
                    dialedstring = String.format("sip:%s;phone-context=%s@%s;user=phone", incomingdialedstring.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#", "%23"), realm, realm);
                }
                Log2.debug("SmartChat:NgnAVSession", "In processDialedString , Modified dialedstring to National format is " + dialedstring);

            }
        } else {
            Log2.debug("SmartChat:NgnAVSession", "In processDialedString , dialedstring is null");
        }
        return dialedstring;
    }

    public final View getVideoConsumerPreview(final Context context) {
        if (videoConsumer != null) {
            return videoConsumer.getPreview(context);
        }
        return null;
    }

    /**
     * Steps the volume by one in the given direction and always returns true: mode 2 adjusts
     * stream 6, and any other mode adjusts the voice-call stream. The resulting voice-call volume
     * is read back afterwards.
     */
    public boolean handleVolumeChange(boolean decrease, int mode){
            Log2.info("SmartChat:NgnAVSession", "VolumeChanged bDown : " + decrease + "Audio Mode ==>" +mode);
            {
            	AudioManager audioManager = AppContext.getAudioManager();
            	if (audioManager != null) {
                	Log2.info("SmartChat:NgnAVSession", "beforeSetVolume : " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                	// mode 2 is the Bluetooth audio route
                	if(mode == 2) {
	                    Log2.info("SmartChat:NgnAVSession", "VolumeChanged bDown : AudioState.ROUTE_BLUETOOTH" + decrease + "Audio Mode ==>" + mode);
		            // stream 6 is the Bluetooth SCO stream
		            int streamVolume = audioManager.getStreamVolume(6);
			    if(decrease) {
			        streamVolume--;
			    }else {
			        streamVolume++;
                	    }
                	    audioManager.setStreamVolume(6, streamVolume , AudioManager.FLAG_SHOW_UI);
		    } else {
		    	int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                	Log2.info("SmartChat:NgnAVSession", "VolumeChanged bDown : Not AudioState.ROUTE_BLUETOOTH" + decrease + "Audio Mode ==>" + mode);
        	    	if (decrease){
	                	streamVolume--;
		    	}else {
		    	     	streamVolume++;
                	} 		
         	    	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamVolume , AudioManager.FLAG_SHOW_UI);
		    }
		    int fixAfterSetVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                	Log2.info("SmartChat:NgnAVSession", "afterSetVolume : " + fixAfterSetVolume);
                                if (fixAfterSetVolume >= 0) {
                                        configStore.hasInt("DL_AUDIO_GAIN", fixAfterSetVolume);
                                        if (!configStore.isSaved()) {
                                                Log2.error("SmartChat:NgnAVSession", "Failed to Commit() dl audio gain");
                                        }
            	    	}
        	}
	    }
        	return true;
    }

    /**
     * The only writer of sessionTimeMs; the value is stored as given, with no unit check.
     */
    public void setSessionTime(long time) {
        Log2.info("SmartChat:NgnAVSession", "Set session time: " + time);
        sessionTimeMs = time;
    }

    @Override
    public void setState(CallState callState) {
           if (audioFocusHeld) {
                   // release
                   if (callState == CallState.TERMINATED || callState == CallState.TERMINATING) {
                   	abandonAudioFocus2();
           	    }

	    } else {
                   // request
                   if (callState == CallState.INCOMING || callState == CallState.RINGING) {
                        	requestAudioFocus();
        	    }
        }

        // A repeated state stops here: no media work is done and no observers are notified.
        if (state == callState) {
            return;
        }

        super.setState(callState);
        Log2.info("SmartChat:NgnAVSession", "InviteState: " + callState.toString());
        // Ringing and incoming states only bind plugins. Progress, in-call and early media also
        // switch the audio mode to in-call, and early media sets the echo tail once plugins exist.
        // TERMINATED restores the normal mode and frees the media manager.
        switch (callState) {
            case RINGING:
            case INCOMING: {
                Log2.info("SmartChat:NgnAVSession", "InviteState: " + callState.toString());
                initializeMediaPlugins();
                break;
            }
            case INPROGRESS: {
                setAudioMode(true);
                initializeMediaPlugins();
                break;
            }
            case INCALL: {
                setAudioMode(true);
                initializeMediaPlugins();
                if (RemoteTestState.isRemoteTestEnabled()) {
                    RemoteTestState.onCallStarted(GeolocationUtils.getGeolocationData(getRemotePartyUri()));
                }
                break;
            }
            case EARLY_MEDIA: {
                setAudioMode(true);
                initializeMediaPlugins();
                applyEchoTail();
                break;
            }
            case HOLD:
            case REMOTEHOLD: {
                if (RemoteTestState.isRemoteTestEnabled()) {
                    RemoteTestNotifier.notifyCallState(GeolocationUtils.getGeolocationData(getRemotePartyUri()), "holding");
                }
                break;
            }
            case TERMINATED: {
                setAudioMode(false);
                if (RemoteTestState.isRemoteTestEnabled()) {
                    RemoteTestNotifier.notifyCallTerminated(GeolocationUtils.getGeolocationData(getRemotePartyUri()), "remote termination");
                }
                releaseMediaSessionMgr();
                break;
            }
            default:
                break;
        }
        // Observers are notified for every real state change, after the state-specific media work.
        super.setChangedAndNotifyObservers(this);
    }
    
    /** Rejects the call with the given response line (e.g. 480 when a waiting call times out). */
    public boolean reject(int sipCode, String sipPhrase) {
        final ActionConfig config = new ActionConfig();
        config.setResponseLine((short) sipCode, sipPhrase);
        boolean ret = callSession.reject(config);
        config.delete();
        return ret;
    }

    /** The caller's number, the user part of the remote URI; empty for an anonymous caller. */
    public String getCallerId() {
        String uri = getRemotePartyUri();
        if (uri == null || uri.contains("anonymous")) {
            return "";
        }
        String user = uri.replaceFirst("^(sips?|tel):", "");
        // The user part ends at the first ';' if it comes before '@', otherwise at '@'.
        // "sip:12;p=x@h" gives "12", "sip:al@h;t=u" gives "al", and "tel:+34" has neither
        // character, so it is returned whole.
        int end = user.indexOf(';') >= 0 && (user.indexOf('@') < 0 || user.indexOf(';') < user.indexOf('@')) ? user.indexOf(';') : user.indexOf('@');
        return end < 0 ? user : user.substring(0, end);
    }

    /** The remote party plays its early media (P-Early-Media), so the call is in early media. */
    public void startEarlyMedia() {
        setState(CallState.EARLY_MEDIA);
    }

    /** The QoS preconditions were not met in time, so the call is ended. */
    public void handleQosTimeout() {
        hangup();
    }

    public boolean rejectCall(int sipCode, String sipPhrase) {
           boolean ret=false;
           sipCode=486;
           sipPhrase="User Busy";
        Log2.info("SmartChat:NgnAVSession", "rejectCall : sipCode : " + sipCode + " sipPhrase : " + sipPhrase);
            // A connected call is ended with a BYE carrying the response line; an unconnected one
            // is declined with it. Both paths delete the native config after use.
            if(super.isConnected()) {
                   Log2.debug("SmartChat:NgnAVSession", "rejectCall from connected state");
                   final ActionConfig config = new ActionConfig();
                   config.setResponseLine((short)sipCode, sipPhrase);
                   ret=(callSession.hangup(config));
                   config.delete();
           }
           else {

		   Log2.debug("SmartChat:NgnAVSession", "rejectCall from unconnected state");
		   final ActionConfig config = new ActionConfig();
                   config.setResponseLine((short)sipCode, sipPhrase);
		   ret=(callSession.reject(config));
                   config.delete();
	   }
       return ret;
    }

    @Override
    public void setLocalHold(boolean localHold) {
        final boolean localHoldOld = this.localHold;
        super.setLocalHold(localHold);
        if (videoProducer != null) videoProducer.setActive(this.localHold || mediaChanged);
        if (audioProducer != null) audioProducer.setActive(this.localHold || mediaChanged);
        if (audioConsumer != null) audioConsumer.setHold(this.localHold);

        if (localHoldOld != localHold) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    /**
     * Passes the digit to the stack unchanged; its return value is the result.
     */
    public boolean sendDtmf(int digit) {
        return callSession.sendDTMF(digit);
    }

    /**
     * T.140 data handler.
     */
    static class T140DataHandler extends T140Callback {
        final AvSession session;

        T140DataHandler(final AvSession session) {
            this.session = session;
        }

        @Override
        public int ondata(final T140CallbackData data) {
            tmedia_t140_data_type_t type = data.getType();
            final Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
            byte[] content = null;
            String mimeType = null;
            switch (type) {
                case tmedia_t140_data_type_utf8:
                    content = data.getData();
                    mimeType = "text/plain";
                    break;
                default:
                    mimeType = "fenvavia/t140-command";
                    break;
            }
            final NgnMessagingEventArgs eargs = new NgnMessagingEventArgs(session.getSessionId(),
                    MessagingResultType.INCOMING, "T.140", content, mimeType);

            intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", session.getRemotePartyUri());
            intent.putExtra("SmartChat:NgnMessagingEventArgsdate", DateTimeUtils.now()/* Datetime of reception */);
            intent.putExtra(NgnMessagingEventArgs.EXTRA_ARGS, eargs);
            intent.putExtra("SmartChat:NgnMessagingEventArgst140_data_type", type);
            AppContext.getContext().sendBroadcast(intent);
            return 0;
        }
    }
}
