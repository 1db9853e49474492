package com.selnevan.ello.ngn.services.sip;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import com.selnevan.ello.calllog.CallLogEntry.CallLogType;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.call.NgnInviteSession.ReferState;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession;
import com.selnevan.ello.ngn.call.NgnSubscriptionSession.SubscribeType;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventTypes;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.RegistrationRules;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.tsip_subscribe_event_type_t;

/**
 * Holds SIP registration, subscription and conference state in static fields, so every instance
 * and its AlarmHandler share one registration state.
 */
public class SipService implements com.selnevan.ello.ngn.services.AccountInfo, tinyWRAPConstants{
	public static boolean enabled = true;
	private static int currentState = -1;
	private static PowerManager.WakeLock registrationWakeLock;
	private static com.selnevan.ello.CarrierRules activeSmsCodec;
	private static String defaultIdentity;
	private static long last401StartTime;
	private static int last401Count;

	private static long last403StartTime;
	private static int last403Count;
	public static ConnectivityManager.NetworkCallback networkCallback;
	private static int registrationRetries;

	private static int retryCount;
	private static int refreshInterval;
	private static int connectAttempts;
	private static int throttleHandlerCount;
	private static int backoffCount;
	private static int consecutiveErrCode4XXor6XX;
	public static NgnSubscriptionSession subscriptionSession;
	public static boolean registered;
	public static boolean deregistering;
	public static String contactHeader;
	public static String localUri;
	public static String defaultRoute;
	public static String cscfAddress;
	public static int cscfPort = -1;
	public static boolean dialogActive;
	public static boolean cellularRegistered;
	public static String keepAlivePayload;
	public static boolean forceRegister;
	public static boolean registrationPending;
	public static boolean handoverEnabled;

	// <<Events listeners
	private final AlarmHandler handler = new AlarmHandler(this);

	private final com.selnevan.ello.ngn.services.Preferences configStore = com.selnevan.ello.Engine.getInstance().getPreferences();
	private final com.selnevan.ello.ngn.services.WakeLockManager connectionManager = com.selnevan.ello.Engine.getInstance().getWakeLockManager();

	public static class AlarmHandler {
		private final SipService service;
		private static final LruCache2<Integer, String> cache = new LruCache2<Integer, String>(true);
		private static boolean initialized = false;

		AlarmHandler(SipService service) {
			this.service = service;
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
						cursor = AppContext.getContext().getContentResolver().query(ProviderUris.RegisteredUris.CONTENT_URI, null, null, null, null);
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
						com.selnevan.ello.ngn.events.RegistrationNotification regNotificationMessage = parseRegistrationNotify(notifyContent, contact);
						// If parsing gives a partial result, registration rules are not called,
						// but the NOTIFY is still broadcast below.
						if(regNotificationMessage == null || regNotificationMessage.event== null || regNotificationMessage.contactState == null  || regNotificationMessage.registrationState == null){
							Log2.Logger2.info("SmartChat:NgnSipService","After pasrsingNotifyXML message info or some of the parameters are null");
						}else{
							Log2.Logger2.debug("SmartChat:NgnSipService", "Notification message detail : ContactState : "+regNotificationMessage.contactState+ " Event : " + regNotificationMessage.event + " ExpiryTime : " + regNotificationMessage.expiryTime);
							//cellular call is running and we got a non zero expire value
							if(ConnectivityState.isCellularCallActive(AppContext.getContext()) && regNotificationMessage.expiryTime!=0){
								Log2.Logger2.debug("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
							}

							// A shortened event starts handover only when handover is enabled and
							// allowed. When handover is disabled, the same event reaches
							// onRegistrationShortened further down instead.
							if(regNotificationMessage.event.equalsIgnoreCase("shortened")){
								Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for shortened");
								if(com.selnevan.ello.remotetester.RemoteTestState.isRunning()){
									com.selnevan.ello.remotetester.RemoteTestNotifier.report("Shortened");
								}
								if(com.selnevan.ello.registration.HandoverUtil.isHandoverEnabled() && RegistrationRules.canHandover()){
									com.selnevan.ello.registration.HandoverUtil.handoverPending = true;
									if(!com.selnevan.ello.registration.HandoverUtil.isHandoverRunning()) com.selnevan.ello.registration.HandoverUtil.startHandover();
								}
							}

							// While VoLTE coexists and any call is active, terminated, shortened
							// and deactivated notifications are not acted on.
							if(RegistrationRules.volteCoexistence && NgnAVSession.getActiveCallCount() != 0){
								Log2.Logger2.info("SmartChat:NgnSipService","volte registration detected, but not deregistering as wifi call is in progress");
							}else if(!com.selnevan.ello.registration.HandoverUtil.isHandoverEnabled()){
								// A terminated contact or registration state takes precedence over
								// the event value. A shortened event with a terminated state is
								// handled as terminated.
								if(regNotificationMessage.contactState.equalsIgnoreCase("terminated") || regNotificationMessage.registrationState.equalsIgnoreCase("terminated")){
									Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for terminated");
									RegistrationRules.onRegistrationTerminated();
								}else{
									if(regNotificationMessage.event.equalsIgnoreCase("shortened")){
										Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for shortened");
										RegistrationRules.onRegistrationShortened();
									}else if(regNotificationMessage.event.equalsIgnoreCase("deactivated")){
										Log2.Logger2.info("SmartChat:NgnSipService", "Notify received for deactivated");
										RegistrationRules.onRegistrationTerminated();
									}
								}
							}
						}
					}else if (StringUtils.matches(contentTnype, "application/watcherinfo+xml", true)) {
						// watcher info notifications need no handling here
					} else if(StringUtils.matches(contentTnype, "application/conference-info+xml", true)){
						Log2.Logger2.debug("SmartChat:NgnSipService", "Receive notify request for Conference");

						int conferenceResponseTime = RegistrationRules.getConferenceResponseTime();
						parseConferenceXml(notifyContent, RegistrationRules.getConferenceParticipants(), conferenceResponseTime);
						//Sending REFER to conference participants
						if(initialized){
							Log2.Logger2.debug("SmartChat:NgnSipService", "Seding REFER to conference participants OnSubscriptionEvent case tsip_i_notify");
							NgnCallSession currentActiveSession = NgnAVSession.getCurrentSession();
							if(currentActiveSession!=null){
								NgnAVSession.referConferenceParticipants(currentActiveSession.getId());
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
					arg = new NgnSubscriptionEventArgs(session.getId(), NgnSubscriptionEventTypes.INCOMING_NOTIFY,code, phrase, baContent, contentTnype, subscription == null ? SubscribeType.None : subscription.getSubscribeType());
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
								com.selnevan.ello.rssi.services.TimerHandler.getInstance().setSubscriptionRefreshTimer(true, expiryInterval);
							}
						}
						// Conference legs are updated and the call marked REFERRED only while the
						// one-shot conference flag is still set.
						if(event!=null && event.equalsIgnoreCase("conference") && initialized){
							Log2.Logger2.info("SmartChat:NgnSipService", "Received 200 OK for Conference Subscribe");
							Log2.Logger2.debug("SmartChat:NgnSipService", "NgnAVSession.isConferenceCallRunning(): "+NgnAVSession.isConferenceCallRunning());
							if(NgnAVSession.isConferenceCallRunning()){
								Log2.Logger2.debug("SmartChat:NgnSipService", "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_subscribe");
								NgnAVSession.updateConferenceLegs();
							}

							NgnInviteSession currentActiveSession = NgnAVSession.getCurrentSession();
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
									NgnCallSession currentSession = NgnAVSession.getCurrentSession();
									if(currentSession != null){
										activeSmsCodec.registerListener("FAILED_"+code, ConnectivityState.getNetworkType(), CallLogType.THREE_WC);
										SipService.clearConferenceCall(currentSession.getId());
										NgnAVSession.releaseConference();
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
			NgnAVSession.releaseAll();
			// Checking isHeld avoids releasing a lock that is not held, which Android's WakeLock
			// rejects with an exception.
			if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
				Log2.Logger2.info("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
				registrationWakeLock.release();
			}
			if(com.selnevan.ello.registration.HandoverUtil.isHandoverEnabled()){
				com.selnevan.ello.registration.HandoverUtil.stopHandover();
				com.selnevan.ello.registration.HandoverUtil.handoverStarted = false;
				com.selnevan.ello.registration.HandoverUtil.handoverPending = false;
			}
			// Under VoLTE coexistence, periodic re-registration is also turned off, so the client
			// stays unregistered.
			if(RegistrationRules.volteCoexistence){
				Log2.Logger2.warn("SmartChat:NgnSipService","VoLTE Co-Existence detected, we are not registering back");
				com.selnevan.ello.rssi.services.TimerHandler.getInstance().setReRegistrationEnabled(false);
			}else{
				RegistrationRules.register(RegistrationRules.registrationType);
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
			com.selnevan.ello.rssi.services.TimerHandler.getInstance().scheduleRegistrationCheck(5000);

			SipStack2.onRegistered();
			stopRegRetryTimer();
			// With no message, registration state is still updated, but no refresh timer, contact
			// header or keep-alive is set.
			if(message == null)return;
			SipService.refreshInterval = message.getRefreshValue();
			// Refreshes at the full interval, converted from seconds to milliseconds: 3600 gives
			// 3600000. The int product overflows for values above 2147483 seconds.
			com.selnevan.ello.rssi.services.TimerHandler.getInstance().setRegistrationRefreshTimer(true, ((refreshInterval)*1000));

			SipService.contactHeader = "";
			if(SipService.localUri!=null){
				SipService.contactHeader += SipStack2.proxy.getHost()+":"+SipStack2.proxy.getPort()+";"+SipService.localUri;
			}else{
				SipService.contactHeader += SipStack2.proxy.getHost()+":"+SipStack2.proxy.getPort()+";lr";
			}
			// keep alive
			if (com.selnevan.ello.Engine.getInstance().getPreferences().getBoolean("NETWORK_USE_KEEPALIVE", com.selnevan.ello.ngn.util.NgnConfig.DEFAULT_USE_KEEPALIVE)&& !SipStack2.proxy.getTransport().contains("UDP")) {

				// retryCount holds the ping interval in seconds here, which is converted to
				// milliseconds below.
				SipService.retryCount = service.configStore.getInt("NETWORK_PING_TIMER", com.selnevan.ello.ngn.util.NgnConfig.DEFAULT_PING_TIMER);
				Log2.Logger2.info("SmartChat:NgnSipService","Sending keep alive = " + SipService.retryCount);
				com.selnevan.ello.rssi.services.TimerHandler.getInstance().setKeepAliveTimer(true, SipService.retryCount * 1000);
			}
		}
	}
}
