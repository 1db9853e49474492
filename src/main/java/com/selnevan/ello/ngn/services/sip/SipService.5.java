package com.selnevan.ello.ngn.services.sip;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.text.TextUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.call.NgnPublicationSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationStatus;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.OperationState;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.io.ByteArrayOutputStream;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

/**
 * Registration, call and connection state is kept in static fields, so it is shared by every
 * instance.
 */
public class SipService implements AccountInfo, tinyWRAPConstants {
    public static boolean enabled = true;
    private static int currentState = -1;
    private final AlarmHandler handler = new AlarmHandler(this);
    public static boolean forceRegister = false;
    private static PowerManager.WakeLock registrationWakeLock;
    private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();
    public static String conferenceRemoteUri = "";
    public static int callCount = 0;
    public static int expectedNotifyCount = 5;
    private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();
    private static CarrierRules activeSmsCodec;
    private static String defaultIdentity;
    private static int configPullErrorCount;
    private static long configPull401StartTime;
    private static int configPull401Count;
    private static long configPull403StartTime;
    private static int configPull403Count;
    private static int configPullRetries;
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int retryCount;
    private static int refreshInterval;
    private static int connectAttempts;
    private static int g403Count;
    private static int backoffCount;
    private static int g4xx6xxCount;
    public static NgnSubscriptionSession currentSession;
    public static boolean registered;
    public static boolean deregistering;
    public static boolean mtCallAnswered;
    public static String contactHeader;
    public static String localUri;
    public static String defaultRoute;
    public static boolean wifiRegistered;
    public static boolean cellularRegistered;
    public static String keepAlivePayload;
    public static boolean registered2;
    public static boolean handoverEnabled;
    public static boolean unregisterRequested;
    public static boolean mwiEnabled;

    /**
     * Takes dialog events from the SIP stack and updates the matching session, the registration
     * flags and the analytics for it.
     */
    public static class AlarmHandler {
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
				boolean useKeepAlive = SmartChatEngine.getInstance().getPreferences().putBoolean("NETWORK_USE_KEEPALIVE", NgnConfig.USE_KEEPALIVE_DEFAULT);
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

					RegistrationRules.updateRegistrationStatus3();
					mService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
							id, RegistrationStatus.REGISTRATION_OK, responseCode, phrase));

                    onRegistrationComplete();

					//Set the refresh timer and store contact header
					refreshInterval = sipMessage.getRefreshValue();
					TimerHandler.getInstance().setRegisterRefreshTimer(true, refreshInterval*1000);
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
						TimerHandler.getInstance().setKeepAliveTimer(true, retryCount*1000);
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
					RegistrationRules.updateRegistrationStatus3();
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

					final String conferenceUri = PhoneUtils.getConferenceUri();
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
						AvSession.removeSession(myAVSession);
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
                            NgnApplication.getContext().sendBroadcast(intent);
                        } else {
							Log2.Logger2.info("SmartChat:NgnSipService", "  music no need to resume ");
                        }
					}
					if (RemoteTestState.isRemoteTestEnabled()) {
						AvSession.removeSession(myAVSession);
					}
					// USSD sessions get a USSD response broadcast instead of the TERMINATED invite
					// event, and are removed first.
					if (myAVSession.ussdMode) {
						Log2.Logger2.info("SmartChat:NgnSipService", "Terminated came for USSD code: " + responseCode);
						AvSession.removeSession(myAVSession);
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

    }

}
