/*
 * Offers static calls that look up an AvSession by id and hold, mute, switch media, accept, reject
 * or hang it up. Each logs and returns false or 0 when no session matches. Outgoing calls are
 * created at once but dialled 100 ms later through a main-looper handler, so the returned id
 * exists before dialling begins. Incoming calls are rejected as busy while the cellular phone is
 * off-hook or ringing; otherwise they go to the app or to the remote tester.
 * handlePhoneStateChanged keeps the shared phoneState and the hand-over, rove-out and pending-call
 * flags in step with cellular call state, and holds a connected Wi-Fi call when a cellular call
 * starts.
 */
package com.selnevan.ello.registration;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import com.selnevan.ello.CarrierRules;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.FailureInfo;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;

/**
 * Static entry points for placing and controlling audio/video calls.
 */
public class CallController {
	/**
	 * Id of the latest session placed by makeCall2 or passed on by receiveCall2. It starts at -1,
	 * before either has run.
	 */
	private static long lastSessionId = -1;	
	public static int phoneStateOffHook = 2;
	/**
	 * The configAcs_HANDOUT_STATUS preference must equal this value for handlePhoneStateChanged to
	 * play the handout prompt tone.
	 */
	public static int handoutStatusEnabled = 1;
	public static final int HANDOUT_UNKNOWN = 0;
	public static final int HANDOUT_AUTOMATIC = 1;
	public static final int HANDOUT_MANUAL = 2;	
	/** Handout status under which a Wi-Fi call runs over cellular data. */
	public static final int HANDOUT_OVER_CELLULAR = 3;
	/** Calls the in-call model holds; merge state of its conference. */
	public static int callCount = 0;
	public static boolean addingToConference = false;
	public static boolean mergeInProgress = false;

	public static int pendingCallCount = 0;
	public static boolean isCallInProgress = false;

	/**
	 * Cached cellular state, written only by handlePhoneStateChanged. It holds IDLE, or OFFHOOK
	 * for both off-hook and ringing.
	 */
	private static int phoneState = TelephonyManager.CALL_STATE_IDLE;
	public static boolean isRoamingOut = false;
	public static int callRoutingMode = 0;
	public static boolean isHandoverPending = false;
	/**
	 * Set true by the delayed rove-out check when a cellular call is still not idle after 2 s.
	 * Cleared when the phone goes idle.
	 */
	public static boolean isRoveOutPending = false;
	public static boolean isConferenceActive = false;

	/**
	 * Together with pendingCallUri, lets the idle branch of handlePhoneStateChanged place a
	 * deferred call once the cellular call ends.
	 */
	public static boolean wasCallHeldByPhone = false;
	public static String pendingCallUri = "";
	/**
	 * Created on the first handout tone and reused after that.
	 */
	private static ToneGenerator handoutToneGenerator;

	static {
		NgnInviteSession.CallState initialState = NgnInviteSession.CallState.NONE;
	}

	public static long getActiveCallSessionId2() {
		long activeSessionId = AvSession.getActiveSessionId();
		Log2.Logger2.debug("SmartChat:AVChat","getActiveCallSessionId() : " +activeSessionId);
		return activeSessionId;
	}


	/**
	 * Returns 0 when there is no held call. handlePhoneStateChanged treats 0 as nothing to hang
	 * up.
	 */
	public static long getHoldCallSessionId2() {
		long holdCallSessionId = 0;
		NgnCallSession callSession  = AvSession.getHoldCallSession();
		if (callSession != null) {
			holdCallSessionId = callSession.getId();
			Log2.Logger2.debug("SmartChat:AVChat","getHoldCallSessionId() : " +holdCallSessionId);
			return holdCallSessionId;
		} else 
			return 0;
	}



	/**
	 * Returns the new session id, or 0 when destUri is null. Dialling happens later on the main
	 * looper, so a non-zero result only means the session was created.
	 */
	public static long makeCall2(String destUri, MediaType mediaType, int mode, boolean isUssd) {
		Log2.Logger2.debug("SmartChat:AVChat","makeCall() : remoteNumber : " +destUri+ " mediaType : " +mediaType + " isUssd: " + isUssd);
		PhoneManager phoneManager = SmartChatEngine.getInstance().getPhoneManager();
		Preferences preferences = SmartChatEngine.getInstance().getPreferences();

		// a missing uri cannot be normalised
		final String mRemoteUri = destUri;
		if (mRemoteUri == null) {
			Log2.Logger2.error("SmartChat:AVChat","Failed to normalised sip uri as its coming null");
			return 0;            	
		}

		// If E.164 number translate to sip uri: from tel:... to sip:...
		final String mSipUri  = (mRemoteUri.startsWith("tel:") && SipStack2.isEnumEnabled()) ? 
				PhoneUtils.getE164Number(GeolocationUtils.extractPhoneNumber(mRemoteUri)) : null;
				// Only tel: URIs with ENUM enabled get here. The DNS ENUM lookup uses the
				// GENERAL_ENUM_DOMAIN preference; if it finds nothing, destUri keeps its original
				// tel: form.
				if(mSipUri != null){				
					final String defaultDomain1 =  preferences.getString("GENERAL_ENUM_DOMAIN", NgnConfig.DEFAULT_ENUM_DOMAIN);
					final String validUri = SipStack2.stack.dnsENUM("E2U+SIP", mSipUri, defaultDomain1);
					if (validUri != null) {
						destUri = validUri;
					}
				}
				AvSession avSession = AvSession.createInProgressSession(SipStack2.stack, mediaType, mode);
				// Stored before dialling, so the returned id and lastSessionId agree while the
				// call is still queued.
				lastSessionId = avSession.getId();

				Log2.Logger2.debug("SmartChat:AVChat","makeCall : sessionID : " +lastSessionId);
				avSession.setRemotePartyUri(destUri);
				avSession.setCallMode(mode);
				avSession.ussdMode = isUssd;
				// An existing other session is only logged; it does not stop this call from being
				// queued.
				AvSession  session = AvSession.findOtherSession(lastSessionId);
				Log2.Logger2.debug("SmartChat:AVChat","get active session");
				if(session != null ){
					Log2.Logger2.error("SmartChat:AVChat","Already inCall");
				}
				// Message 1 carries the session to mMakeCallHandler. The 100 ms delay means
				// makeCall2 returns the id before dialling starts.
				Message message = mMakeCallHandler.obtainMessage(1);
				message.obj = avSession;
				mMakeCallHandler.sendMessageDelayed(message, 100);
				return lastSessionId;
	}

	/**
	 * Runs on the main looper. Code 1 dials using the uri and mode that makeCall2 stored on the
	 * session; other codes go to the default handling.
	 */
	private static Handler mMakeCallHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log2.Logger2.debug("SmartChat:AVChat","mMakeCallHandler called : msg.what : " +msg.what);
			switch (msg.what) {
			// make call
			case 1: 
				Log2.Logger2.info("SmartChat:AVChat","handleMessage : MAKE_CALL");
				AvSession avSession = (AvSession) msg.obj;					
				if (avSession != null) {
					avSession.makeCall(avSession.getRemotePartyUri(), avSession.getCallMode());
				} else {
					Log2.Logger2.error("SmartChat:AVChat","avSession == null");
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};


	/**
	 * A state of true holds and false resumes. Returns false when no connected session matches,
	 * else the result of hold or resume.
	 */
	public static boolean holdCall2(final long mSessionId, final boolean state) {
		Log2.Logger2.debug("SmartChat:AVChat","holdCall() : mSessionId : " +mSessionId + " isHold : " +state);
		boolean holdStatus = false;
		AvSession avSession = AvSession.findSessionById(mSessionId);

		// When the id finds nothing and a PS-to-PS hand-over has succeeded, the hand-over session
		// is used instead.
		if (SipStack2.psToPsHandoverSuccess && (avSession == null)) {
			avSession = AvSession.findSessionById(SipStack2.getHandoverSessionId());
		}
		if (avSession != null && avSession.isConnected()) {
			if(state)
				holdStatus = avSession.hold();
			else
				holdStatus = avSession.resume();
		} else { 	
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return holdStatus;
	}

	/**
	 * Returns true when a session was found and the mute flag passed to it, false otherwise. The
	 * session is not checked for being connected.
	 */
	public static boolean setVideoMute2(final long mSessionId, final boolean state) {
		Log2.Logger2.debug("SmartChat:AVChat","setVideoMute() : mSessionId : " +mSessionId + " isMute : "+state);

		AvSession avSession = AvSession.findSessionById(mSessionId);
		if (avSession != null) {
			if (state) {
				avSession.setVideoMute(true);
			} else {
				avSession.setVideoMute(false);
			}
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return true;
	}

	/**
	 * Same pattern as setVideoMute2, applied to the microphone; no connection check is made.
	 */
	public static boolean setMicrophoneMute2(final long mSessionId, final boolean state) {
		Log2.Logger2.debug("SmartChat:AVChat","setMicrophoneMute() : mSessionId : " +mSessionId + " isMute : " +state);

		AvSession avSession = AvSession.findSessionById(mSessionId);

		if (avSession != null) {
			if (state) {
				avSession.setMicrophoneMute(true);
			} else {
				avSession.setMicrophoneMute(false);
			}
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return true;
	}

	/**
	 * Takes the speaker flag first and the session id second, the reverse of the other setters.
	 */
	public static boolean setSpeakerPhoneOn2(boolean mSpeakerOn, long tempSession) {
		Log2.Logger2.debug("SmartChat:AVChat","setSpeakerPhoneOn() : tempSession : " +tempSession+ " isSpeakerOn : " +mSpeakerOn);

		AvSession avSession = AvSession.findSessionById(tempSession);

		if (avSession != null) {
			if (mSpeakerOn)
				avSession.setSpeakerphoneOn2(true);
			else
				avSession.setSpeakerphoneOn2(false);
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when a live session was found and hang-up was issued. Only then are ring
	 * tones stopped and call notifications cleared.
	 */
	public static boolean hangUpCall2(final long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","hangUpCall() : sessionID : " +mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);

		Log2.Logger2.debug("SmartChat:AVChat","hangUpCall() : PStoPSHOOngoing=: " +SipStack2.psToPsHandoverOngoing);
		Log2.Logger2.debug("SmartChat:AVChat","hangUpCall() : PStoPSHOSuccess=: " +SipStack2.psToPsHandoverSuccess);

		// An ongoing PS-to-PS hand-over is aborted even when the id matches no session.
		if (SipStack2.psToPsHandoverOngoing) {
			SipStack2.abortPsToPsHandover();
		}

		if (avSession != null) {
			Log2.Logger2.debug("SmartChat:AVChat","hangUpCall() : toUri : " +GeolocationUtils.toDisplayUri(avSession.getRemotePartyUri()));
			CarrierRules appLib = AppLibBridge.getAppLib();
			// Stops the call-waiting timer before ending a call that is still waiting.
			if (avSession.getState() == NgnInviteSession.CallState.CALLWAITING) {
				SipService.AlarmHandler.stopCwTimer();		
			}
			if (avSession.getState() != NgnInviteSession.CallState.TERMINATED && avSession.getState() != NgnInviteSession.CallState.TERMINATING) {
				// The equipment-info header is added only when hanging up a ringing call while the
				// carrier library reports connected.
				if ((avSession.getState() == NgnInviteSession.CallState.RINGING) && (appLib.isConnected())) {
					avSession.addHeader("P-com.User-Equipment-Info", AppContext.getUserEquipmentInfo());
				}			
				// Marking TERMINATING makes a repeated hang-up on the same id take the false
				// branch below; it is marked before the hang-up, so the stack's answer moves it on.
				avSession.setState(NgnInviteSession.CallState.TERMINATING);			
				avSession.hangup();
			} else {
				Log2.Logger2.debug("SmartChat:AVChat","hangUpCall() : INVITE already in Terminating or TERMINATED State" );
				return false;
			}
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		SmartChatEngine.getInstance().getSoundService().stopRingTone();
		SmartChatEngine.getInstance().getSoundService().stopRinging();
		SmartChatNotifications.clearActiveCallNotifications(AppContext.getContext());
		return true;
	}


	/**
	 * Rejects with 486 User Busy. An unknown id is ignored and notifications are left as they are,
	 * unlike rejectCall2.
	 */
	public static void rejectIncomingCall(final long mSessionId) {
		Log2.Logger2.info("SmartChat:AVChat","rejectIncomingCall");	
		AvSession avSession = AvSession.findSessionById(mSessionId);			
		if (avSession != null) {	
			avSession.rejectCall(486, "User Busy");
		}		
	}
	/**
	 * This and the query methods that follow return false when the id matches no session.
	 */
	public static boolean isSpeakerOn2(long tempSession) {
		Log2.Logger2.info("SmartChat:AVChat","isSpeakerOn() :" + tempSession);
		boolean isSpeaker = false;
		AvSession avSession = AvSession.findSessionById(tempSession);

		if (avSession != null) {
			return avSession.isSpeakerphoneOn();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return isSpeaker;
		}
	}
	public static boolean isVideoOnMute2(long tempSession) {
		Log2.Logger2.info("SmartChat:AVChat","isVideoOnMute() mSessionId:" +tempSession);
		boolean isVideoOnMute = false;
		AvSession avSession = AvSession.findSessionById(tempSession);

		if (avSession != null) {
			return avSession.isVideoMuteOn();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return isVideoOnMute;
		}
	}

	public static boolean isMicrophoneOnMute2(long tempSession) {
		Log2.Logger2.info("SmartChat:AVChat","isMicrophoneOnMute() mSessionId:" +tempSession);
		boolean isMicrophoneOnMute = false;
		AvSession avSession = AvSession.findSessionById(tempSession);

		if (avSession != null) {
			return avSession.isMuteOn();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return isMicrophoneOnMute;
		}
	}

	public static boolean isLocalCallOnHold2(long tempSession) {
		Log2.Logger2.debug("SmartChat:AVChat","isLocalCallOnHold() : avSessionId : " +tempSession);
		boolean isLocalOnHold = false;

		AvSession avSession = AvSession.findSessionById(tempSession);

		if (avSession != null) {
			isLocalOnHold = avSession.isLocalHold();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return isLocalOnHold;
		}
		return isLocalOnHold;
	}

	/**
	 * Reports AvSession.hasMutedSession; no ringing state is checked here.
	 */
	public static boolean isRemoteRingingSession() {

		boolean isMuted = AvSession.hasMutedSession();
		Log2.Logger2.debug("SmartChat:AVChat","isRemoteRingingingSession : " +isMuted);
		return isMuted;
	} 

	/**
	 * Reports AvSession.hasConnectedSession.
	 */
	public static boolean hasCallRingingSession() {
		boolean hasConnectedSessions = AvSession.hasConnectedSession();
		Log2.Logger2.debug("SmartChat:AVChat","hasCallRingingSession : " +hasConnectedSessions);
		return hasConnectedSessions;
	}     

	/**
	 * Backed by AvSession.hasSessionInProgress, whereas hasInProgressSession below is backed by
	 * AvSession.hasActiveSession.
	 */
	public static boolean hasActiveSession() {
		Log2.Logger2.info("SmartChat:AVChat","isActiveSession()");
		boolean hasActiveSessions = AvSession.hasSessionInProgress();
		Log2.Logger2.debug("SmartChat:AVChat","hasActiveSession : " +hasActiveSessions);
		return hasActiveSessions;
	}

	public static boolean hasInProgressSession() {
		boolean hasCallInProgress = AvSession.hasActiveSession();
		Log2.Logger2.debug("SmartChat:AVChat","isInProgressSession : "+hasCallInProgress );
		return hasCallInProgress ;
	}

	/**
	 * Backed by AvSession.hasHeldSession.
	 */
	public static boolean hasCallWaitingSession() {
		boolean CallWaitingSession = AvSession.hasHeldSession();
		Log2.Logger2.debug("SmartChat:AVChat","hasCallWaitingSession : " +CallWaitingSession);
		return CallWaitingSession;
	}

	/**
	 * Backed by AvSession.hasEstablishedSession.
	 */
	public static boolean hasIncomingSession() {
		boolean incomingSession = AvSession.hasEstablishedSession();
		Log2.Logger2.debug("SmartChat:AVChat","isIncomingSession : "+incomingSession);
		return incomingSession;
	}

	/**
	 * Needs a connected session. It marks the session audio-video, clears mtVoiceCall and offers
	 * media with video. It then resets orientation to 0 on whichever session is active, which need
	 * not be mSessionId.
	 */
	public static boolean switchToVideoCall(long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","switchToVideoCall : mSessionId : "+mSessionId);
		boolean videoStatus = false;
		AvSession avSession = AvSession.findSessionById(mSessionId);

		if (avSession != null && avSession.isConnected()) {
			avSession.setMediaType(MediaType.AudioVideo);
			avSession.mtVoiceCall = false;
			videoStatus =  avSession.callAudioVideo(avSession.getRemotePartyUri());
			setVideoCallOrientation(0);
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return videoStatus;
		}
		return videoStatus;
	}

	/**
	 * Mirrors switchToVideoCall back to audio, without the orientation reset. Returns false when
	 * the session is missing or not connected.
	 */
	public static boolean switchVideoToAudioCall(long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","switchVideoToAudioCall : mSessionId : "+mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);
		boolean audioStatus = false;
		if (avSession != null && avSession.isConnected()) {
			avSession.setMediaType(MediaType.Audio);
			avSession.mtVoiceCall = false;
			audioStatus = avSession.callAudio(avSession.getRemotePartyUri());
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
		}
		return audioStatus;
	}


	/**
	 * Accepting a video upgrade sets mtVoiceCall true, whereas switching media from this side sets
	 * it false.
	 */
	public static boolean acceptVideoCall(long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","acceptVideoCall : mSessionId : "+mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);
		boolean videoCallAnswer = false;
		if (avSession != null && avSession.isConnected()) {			
			avSession.setMediaType(MediaType.AudioVideo);
			avSession.mtVoiceCall = true;
			videoCallAnswer =  avSession.acceptVideoCall();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return videoCallAnswer;
		}
		return videoCallAnswer;
	}

	/**
	 * The media type is set back to audio before the upgrade is declined.
	 */
	public static boolean rejectVideoCall(long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","rejectVideoCall : mSessionId : "+mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);
		boolean rejectVideo = false;
		if (avSession != null && avSession.isConnected()) {
			avSession.setMediaType(MediaType.Audio);
			rejectVideo =	avSession.rejectVideoCall();
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return rejectVideo;
		}
		return rejectVideo;
	}

	/**
	 * Acts on the active session rather than on a given id. Returns false when no session is
	 * active.
	 */
	public static boolean setVideoCallOrientation(int videoCallOrientation) {
		Log2.Logger2.debug("SmartChat:AVChat","setVideoCallOrientation : videoCallOrientation : " +videoCallOrientation);

		AvSession avSession = AvSession.findSessionById(AvSession.getActiveSessionId());
		boolean callOrientationStatus = false;

		if (avSession != null) {
			callOrientationStatus = avSession.setVideoCallOrientation(videoCallOrientation);
		}
		return callOrientationStatus;
	}

	/**
	 * The caller picks the SIP status code and reason. Notifications are cleared only when the
	 * session was found.
	 */
	public static boolean rejectCall2(int statusCode, String reason, long mSessionId) {
		Log2.Logger2.debug("SmartChat:AVChat","rejectCall() : mSessionId : " +mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);
		if (avSession != null) {
			avSession.rejectCall(statusCode, reason);
			SmartChatNotifications.clearActiveCallNotifications(AppContext.getContext());
		} else {
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return true;
	}

	/**
	 * A waiting call's timer is stopped before accepting, and ringing is stopped afterwards.
	 * Returns false for an unknown id.
	 */
	public static boolean acceptCall2(long mSessionId) {

		Log2.Logger2.debug("SmartChat:AVChat","acceptCall() : sessionID : " +mSessionId);
		AvSession avSession = AvSession.findSessionById(mSessionId);
		if (avSession != null) {	
			avSession.mtVoiceCall = true;
			if (avSession.getState() == NgnInviteSession.CallState.CALLWAITING) {
				SipService.AlarmHandler.stopCwTimer();		
			}
			avSession.acceptCall();
			SmartChatEngine.getInstance().getSoundService().stopRingTone();
			SmartChatEngine.getInstance().getSoundService().stopRinging();
		} else { 
			Log2.Logger2.error("SmartChat:AVChat","avSession == null");
			return false;
		}
		return true;
	}

	/**
	 * Returns the value cached by handlePhoneStateChanged, not a fresh query of the telephony
	 * service.
	 */
	public static int getPhoneState2() {
		Log2.Logger2.debug("SmartChat:AVChat","getPhoneState() : " +phoneState);
		return phoneState;

	}  

	public static void conferenceCallConnected(long l) {
		Log2.Logger2.info("SmartChat:AVChat","conferenceCallConnected mSessionID: "+l);
		AppLibBridge.appInterface.onConferenceCallConnected(l);
	}   
	/**
	 * Reads the configured conference factory URI, falling back to
	 * NgnConfig.wifiCallingConferenceFactUri.
	 */
	public static String getConferenceFactoryUri() {
		return SmartChatEngine.getInstance().getPreferences().getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", NgnConfig.wifiCallingConferenceFactUri);	    	
	}


	/**
	 * If the cellular call at index 0 is off-hook or ringing, the incoming session is rejected
	 * with 486 User Busy. Otherwise its id becomes lastSessionId and it goes to the remote tester
	 * when that is enabled, else to the app interface.
	 */
	public static void receiveCall2(Context context, AvSession avSession2) {
		Log2.Logger2.debug("SmartChat:AVChat","receiveCall() : remote party URI : " + avSession2.getRemotePartyUri() +" avSession.getId() : " +avSession2.getId());
		boolean isCellularCall = false;
		TelephonyInfo mTelephonyInfo = TelephonyInfo.getInstance(context); 

		if (mTelephonyInfo.getCallState(0) == TelephonyManager.CALL_STATE_OFFHOOK
				|| mTelephonyInfo.getCallState(0) == TelephonyManager.CALL_STATE_RINGING) {
			isCellularCall = true;
		} 
		Log2.Logger2.debug("SmartChat:AVChat","isCellularcall : " +isCellularCall);

		if (!isCellularCall) {
			Log2.Logger2.info("SmartChat:AVChat","No Active Call exists");
			lastSessionId = avSession2.getId();
			avSession2.setRemotePartyUri(avSession2.getRemotePartyUri());

			if (RemoteTestState.isRemoteTestEnabled()) {
				RemoteTestState.receiveCall(context, avSession2, lastSessionId);	
			} else {
				AppLibBridge.appInterface.onIncomingCall(context, avSession2, lastSessionId);
			}
		} else {
			Log2.Logger2.info("SmartChat:AVChat","Call is Active hangup the call");
			// The session is looked up again by its own id; if that finds nothing, nothing is
			// rejected.
			AvSession currentSession = AvSession.findSessionById(avSession2.getId());
			if (currentSession != null)
				currentSession.rejectCall(486, "User Busy");
		}
	}

	/**
	 * Only the EXTRA_STATE_IDLE, OFFHOOK and RINGING strings have any effect. Any other string, or
	 * null, leaves all state untouched.
	 */
	public static void handlePhoneStateChanged(String state) {
		Log2.Logger2.debug("SmartChat:AVChat","handlePhoneStateChanged : " +state);

		if((state != null) && (TelephonyManager.EXTRA_STATE_IDLE.equals(state))) {
			phoneState = TelephonyManager.CALL_STATE_IDLE;
			PhoneUtils.setActive(false);
			Log2.Logger2.debug("SmartChat:AVChat","HandOverUtil.isHOTrigger: " +HandoverUtil.isHandoverTriggered() 
					+ " HandOverUtil.isCellularHandover: " +HandoverUtil.handoverCompleted + " HandOverUtil.isWifiHandover: " 
					+HandoverUtil.handoverStarted);
			// After a completed hand-over, the call log is refreshed 1000 ms later.
			// handoverCompleted is cleared now so that a second IDLE does not schedule the refresh
			// again.
			if (HandoverUtil.isHandoverTriggered() && HandoverUtil.handoverCompleted) {
				Log2.Logger2.debug("SmartChat:AVChat","handler started for updating call logs after HO");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log2.Logger2.debug("SmartChat:AVChat","updating updateRecentCallLogAfterHO after a delay of 1 sec");
						ProviderUtil.updateRecentCallLog();

						if (HandoverUtil.isHandoverTriggered()) {
							HandoverUtil.setHandoverTriggered(false);
						}
					}		
				}, 1000);

				HandoverUtil.handoverCompleted = false;
			}	 
			RegistrationRules.onCellularCallEnd(state);
			isRoveOutPending = false; 

			// phoneState was just set to IDLE, so this only waits for no session in progress and
			// no cellular service before placing the call deferred by wasCallHeldByPhone. The flag
			// is cleared even when canPlaceCall refuses.
			if (!CallController.hasActiveSession() && CallController.getPhoneState2() == TelephonyManager.CALL_STATE_IDLE && !CellularSignalListener.serviceAvailable) {
				if (CallController.wasCallHeldByPhone) {
					CallController.wasCallHeldByPhone = false;
					if (AppLibBridge.appInterface.canPlaceCall()) {
						AppLibBridge.appInterface.placeCall(CallController.pendingCallUri);	
					}
				}
			}
		} else if((state != null) && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) || (TelephonyManager.EXTRA_STATE_RINGING.equals(state))) { 
			phoneState = TelephonyManager.CALL_STATE_OFFHOOK;
			// During a triggered hand-over, only the prompt tone plays (when the handout status
			// preference equals handoutStatusEnabled) and the method returns. No Wi-Fi call is
			// held and the app is not told of the cellular call.
			if (HandoverUtil.isHandoverTriggered()) {
				Log2.Logger2.info("SmartChat:AVChat","Place Cellular call because of Handout");			
				Preferences preferences = SmartChatEngine.getInstance().getPreferences();
				if(preferences.getInt("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS) == handoutStatusEnabled) {					
					if (handoutToneGenerator == null) {
						handoutToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
					}
					handoutToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);				
				}					
				return;	
			}
			// Applies only while SIP-registered and for an incoming cellular call. new Handler()
			// binds to the calling thread's looper, so this branch must run on a thread that has
			// one.
			if (SipService.registered) {
				if (state != null && TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					Log2.Logger2.info("SmartChat:AVChat","handlePhoneStateChanged Incoming Cellular"
							+ "call during WiFi Registration so roving out with " 
							+ 2000 + " ms delay");
					new Handler().postDelayed(new Runnable() {
						public void run() {

							// Rechecked after 2000 ms. If the cellular call at index 0 is still
							// not idle, the active, held and in-progress sessions with non-zero
							// ids are hung up and rove-out starts.
							if (TelephonyInfo.getInstance(AppContext.getContext()).getCallState(0) != TelephonyManager.CALL_STATE_IDLE) {
								Log2.Logger2.info("SmartChat:AVChat","Call state is not in IDLE state after a delay"
										+ " so roving out");							
								long activeSessionId = getActiveCallSessionId2();
								long callInProgress = getHoldCallSessionId2();
								long inProgressSessionId = AvSession.getCallInProgressSessionId();
								Log2.Logger2.debug("SmartChat:AVChat","Call callInprogressId : " +inProgressSessionId );

								if (activeSessionId != 0) {
									hangUpCall2(activeSessionId);
								}
								if (callInProgress != 0) {
									hangUpCall2(callInProgress);
								}
								if(inProgressSessionId != 0) {
									hangUpCall2(inProgressSessionId);
								}									
								
								RegistrationRules.handleRoveOut();
								Preferences preferences = SmartChatEngine.getInstance().getPreferences();
								// Device info is sent with a broadcast-intent failure type unless
								// the UPLOADED_DEVICEINFO_BIF preference says it was already
								// uploaded.
								if (!preferences.getBoolean("UPLOADED_DEVICEINFO_BIF", NgnConfig.uploadedDeviceInfoBif)) {
									AnalyticsUtil.sendDeviceInfo(FailureInfo.FailureType.BROADCAST_INTENT_FAILURE, "BroadcastIntentFailure");
								}

								isRoveOutPending = true;
							} else { 
								isRoveOutPending = false;
								Log2.Logger2.info("SmartChat:AVChat","Call in idle state do not trigger rove out");
							}
						}
					}, 2000);
				}
			}

			// Runs for both off-hook and ringing, before the delayed rove-out check. A connected
			// Wi-Fi call that is not already locally held is put on hold.
			long activeSessionId = AvSession.getConnectedSessionId();
			Log2.Logger2.debug("SmartChat:AVChat","connectedCallId : " +activeSessionId );

			if (activeSessionId != 0) {				
				if (!isLocalCallOnHold2(activeSessionId)) {
					holdCall2(activeSessionId, true);
				} else {
					Log2.Logger2.debug("SmartChat:AVChat","Call is already onHold");
				}
			} else { 
				Log2.Logger2.debug("SmartChat:AVChat","No Connected Call");
			}
			// The app is notified and the call UI refreshed whether or not a Wi-Fi call was held.
			AppLibBridge.appInterface.onCellularCallStarted();
			AppLibBridge.appInterface.refreshCallUi();				
		} 
	}

}
