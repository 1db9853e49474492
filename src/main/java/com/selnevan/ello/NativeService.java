/*
 * Runs as the app's long-lived engine service. onStartCommand checks permissions, whitelist and
 * start state, then starts the engine on a background task; once activation is complete, that task
 * goes on to start analytics, set up MMS and register. Two receivers drive everything after that.
 * SessionEventReceiver takes SIP registration and INVITE broadcasts and moves tones, the wake
 * lock, speaker state and call-log records through each call's states. NotificationReceiver takes
 * local broadcasts, including ones this class sends itself, and rebuilds the status notification.
 * That notification always uses id 3, so each new one replaces the last, and the static
 * serviceStarted flag guards against starting the engine twice.
 */
package com.selnevan.ello;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.BlacklistErrorCode;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent.CallLogType;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;
import com.selnevan.ello.registration.SafetyNetHandler;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.BaseEngine;
import com.selnevan.ello.ngn.EngineService;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.services.CallStore;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestState;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The central application service. It receives the registration and call
 * events and processes them, and keeps the status notification up to date.
 */

public class NativeService extends EngineService {
	// Events
	public final static String stateEventAction = NativeService.class.getCanonicalName() + ".ACTION_STATE_EVENT";

	/**
	 * Static, so it outlives a single service instance. It is set before the engine task is
	 * launched, makes later onStartCommand calls return early, and is cleared in onDestroy and on
	 * the null-intent shutdown path.
	 */
	private static boolean serviceStarted = false;

	/**
	 * Engine singleton fetched once in the constructor. The start task and both receivers use it
	 * for start state, preferences and the sound service.
	 */
	private final BaseEngine ngnEngine;

	// Broadcast receivers
	private SessionEventReceiver sessionReceiver;
	/**
	 * Registered through LocalBroadcastManager, so it only hears broadcasts sent inside this
	 * process, such as the ones from sendCallNotificationUpdate.
	 */
	private NotificationReceiver notificationReceiver;

	/**
	 * Set to the wall-clock time when a call terminates, and used as the end point of the
	 * duration. It is reset to 0 once no session is left active.
	 */
	private long startTime = 0;
	/**
	 * Row ids returned by the call-log provider for each Wi-Fi call record inserted in
	 * insertVoiceChatEvent2. The set is created on the first successful insert, and adds lock on
	 * the set itself.
	 */
	public static Set<Integer> callLogIds;

	/**
	 * Created once in onCreate. Acquired with no timeout for incoming and ringing calls, and with
	 * a 10 millisecond timeout for chat, file transfer, connect and terminate events.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Signal listener singleton. It is kept here so onDestroy can stop its event listening.
	 */
	private CellularSignalListener engine;

	/**
	 * Only binds the engine singleton; receivers and the wake lock are set up later in onCreate.
	 */
	public NativeService() {
		// Get Core(Engine) instance
		ngnEngine = SmartChatEngine.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (AppLogger.infoEnabled) {
			AppLogger.info("SmartChat:NativeService", "onCreate()");
		}

		// The wake lock flags turn the screen on when the lock is acquired and keep it on briefly
		// after release. The null check keeps an existing lock instead of creating a second one.
		PowerManager pwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pwrMgr != null && wakeLock == null) {
			wakeLock = pwrMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "SmartChat:NativeService");
		}

		// Both actions are handled by SessionEventReceiver, which branches on the action string.
		IntentFilter sessionEventFilter = new IntentFilter();
		sessionEventFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		sessionEventFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

		sessionReceiver = new SessionEventReceiver();
		// Registered with the app's broadcast permission, so only senders holding that permission
		// can reach this receiver.
		registerReceiver(sessionReceiver, sessionEventFilter, IntentActions.broadcastPermission, null);

		// Local-only actions: registration state changes and call notification updates, both
		// handled by NotificationReceiver.
		IntentFilter registrationFilter = new IntentFilter();
		registrationFilter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
		registrationFilter.addAction("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT");

		notificationReceiver = new NotificationReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, registrationFilter);
	}

	@Override
	public void onDestroy() {
		if (AppLogger.infoEnabled) {
			AppLogger.info("SmartChat:NativeService", "onDestroy()");
		}
		// Each receiver is nulled after unregistering, so a repeated teardown does not unregister
		// it a second time.
		if (sessionReceiver != null) {
			unregisterReceiver(sessionReceiver);
			sessionReceiver = null;
		}
		if (notificationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}

		// The lock is released only if it is held. A lock that is not held stays assigned.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if (engine != null) {
			engine.stopListeningForEvents2();
		}

		// Cleared so the next onStartCommand runs the full engine start again instead of returning
		// early.
		serviceStarted = false;
		super.onDestroy();
	}
	
	/**
	 * Cellular RSSI captured at the INPROGRESS invite event and reported as the signal value when
	 * an outgoing call connects. It holds -113 until the first INPROGRESS event.
	 */
	private int lastRssi = -113;

	/**
	 * This method will initialize the core API and start it in case it is not
	 * present
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppLogger.infoEnabled) {
			AppLogger.info("SmartChat:NativeService", "onStartCommand()");
		}
		// On Marshmallow or higher, missing permissions or a missing whitelist entry stop the
		// start here. Nothing is started, and START_STICKY is still returned.
		if (PhoneUtils.isMarshmallowOrHigher()) {
			if (!PhoneUtils.areAllPermsGranted()) {
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService", "All permissions are not granted. Do not start the service");
				}
				return START_STICKY;
			}else if(!PhoneUtils.isAppInWhiteList()) {
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService", "App is not in Whitelist. Do not start the service");
				}
				return START_STICKY;
			}
		} 

		// The signal listener is started on every start command, even repeated ones, because this
		// runs before the serviceStarted check.
		engine = CellularSignalListener.getInstance();
		engine.startWfcListening();
		if (serviceStarted) {
			if (AppLogger.infoEnabled) {
				AppLogger.info("SmartChat:NativeService", "Service already started : return from here");
			}
			return START_STICKY;
		}

		// Set before the background task is queued, so later start commands return early while the
		// engine is still starting.
		serviceStarted = true;

		boolean fromBoot = false;
		// A null intent is what Android passes when it restarts a sticky service. In that case, if
		// the engine is neither started nor starting, the flag is cleared and the app is
		// terminated instead of starting the engine.
		if (intent != null) {
			fromBoot = intent.getBooleanExtra("boot_complete", false);
		} else {
			if (AppLogger.infoEnabled) {
				AppLogger.info("SmartChat:NativeService", "OnStartCommand of NativeService intent is null");
			}
			if (!ngnEngine.isStarted() && !ngnEngine.isStarting()) {
				serviceStarted = false;
				UiUtils.terminateApp(this, true, false);
				return START_STICKY;
			}
		}
		// The Context argument is not stored; only the boot flag reaches the task.
		StartParams params = new StartParams(this, fromBoot);
		new EngineStartTask().execute(params);
		return START_STICKY;
	}

	/**
	 * Writes one finished call into a store. duration arrives in milliseconds and becomes whole
	 * seconds, and the event date is the current time minus those milliseconds. callCategory 1
	 * goes to the voice chat store. Every other category goes to the call-log provider and then
	 * the call store, and category 2 is also flagged as an IP call. Example: duration 65999 is
	 * stored as 65 seconds and dated 65999 ms before now; duration 0 is stored as 0 and dated now.
	 */
	public static void insertVoiceChatEvent2(long duration, int eventType, String phoneNumber, boolean isMTVoiceCall,
			int callCategory) {
		if (AppLogger.debugEnabled) {
			AppLogger.debug("SmartChat:NativeService", "insertVoiceChatEvent() : isMTVoiceCall : " + isMTVoiceCall
					+ " msisdn : " + phoneNumber);
		}
		long tempDuration = 0;
		CallStore callStore = SmartChatEngine.getInstance().getCallStore();
		// Integer division truncates, so any call shorter than one second is stored as 0 seconds.
		if (duration != 0) {
			tempDuration = duration / 1000;
		}
		if (AppLogger.debugEnabled) {
			AppLogger.debug("SmartChat:NativeService", "tempDuration : " + tempDuration);
		}
		long date = GeolocationUtils.getCurrentTime();
		// The duration variable is reused from here on to hold the call's start timestamp, which
		// becomes the event date.
		duration = date - duration;
		// Category 1 builds a voice chat record; every other category falls to the call record
		// branch below.
		if (callCategory == 1) {
			NgnEventVoiceChat eventVoiceChat = new NgnEventVoiceChat();
			eventVoiceChat.date = duration;
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "eventType : " + eventType);
			}
			// Maps eventType to callType: 1 to 3, 2 to 4, 3 to 5. Types 4, 6 and 7 give 1 for
			// incoming calls and 2 for outgoing ones. Any other eventType leaves callType at the
			// record's default.
			switch (eventType) {
			case 1:
				eventVoiceChat.callType = 3;
				break;
			case 2:
				eventVoiceChat.callType = 4;
				break;
			case 3:
				eventVoiceChat.callType = 5;
				break;
			case 4:
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			// Busy on an incoming call gives 5 when no waiting, incoming or ringing session
			// remains, and 3 otherwise. Outgoing busy gives 4. The call branch below maps these
			// same cases differently.
			case 5:
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService", "CALL_EVENT_BUSY_HERE");
				}
				if (isMTVoiceCall) {
					if (!CallController.hasCallWaitingSession() && !CallController.hasIncomingSession()
							&& !CallController.hasCallRingingSession()) {
						eventVoiceChat.callType = 5;
					} else {
						eventVoiceChat.callType = 3;
					}
				} else {
					eventVoiceChat.callType = 4;
				}
				break;
			// Types 6 and 7 also play the call-end tone before the direction-based callType is
			// chosen.
			case 6:
				SmartChatEngine.getInstance().getSoundService().playCallEndTone();
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			case 7:
				SmartChatEngine.getInstance().getSoundService().playCallEndTone();
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			}
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "eventVoiceChat.callType : " + eventVoiceChat.callType);
			}
			// The record always carries status 1 and the truncated seconds.
			eventVoiceChat.callCategory = callCategory;
			eventVoiceChat.phoneNumber = phoneNumber;
			eventVoiceChat.duration = tempDuration;
			eventVoiceChat.status = 1;
			callStore.addVoiceChat(eventVoiceChat);
		} else {
			/* Insert wifi call events into the call log & analytics */
			NgnEventCall eventVoiceChat = new NgnEventCall();
			// Same date value as the voice chat branch. The duration is cast to int here because
			// this record type stores an int.
			eventVoiceChat.date = duration;
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "eventType : " + eventType);
			}
			// Same mapping as above for types 1 to 4, 6 and 7.
			switch (eventType) {
			case 1:
				eventVoiceChat.callType = 3;
				break;
			case 2:
				eventVoiceChat.callType = 4;
				break;
			case 3:
				eventVoiceChat.callType = 5;
				break;
			case 4:
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			case 5:
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService", "CALL_EVENT_BUSY_HERE");
				}
				// Busy here gives 1 for an incoming call with no other pending session, 3 when one
				// remains, and 2 for outgoing.
				if (isMTVoiceCall) {
					if (!CallController.hasCallWaitingSession() && !CallController.hasIncomingSession()
							&& !CallController.hasCallRingingSession()) {
						eventVoiceChat.callType = 1;
					} else {
						eventVoiceChat.callType = 3;
					}
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			case 6:
				SmartChatEngine.getInstance().getSoundService().playCallEndTone();
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			case 7:
				SmartChatEngine.getInstance().getSoundService().playCallEndTone();
				if (isMTVoiceCall) {
					eventVoiceChat.callType = 1;
				} else {
					eventVoiceChat.callType = 2;
				}
				break;
			}
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "eventWiFiCall.callType : " + eventVoiceChat.callType);
			}
			// Only category 2 sets ipCallType; any other non-1 category keeps the default.
			if (callCategory == 2) {
				eventVoiceChat.ipCallType = 2;
			}
			eventVoiceChat.number = phoneNumber;
			eventVoiceChat.duration = (int) tempDuration;
			// Every record from this branch is written with status 0 and callPath 2.
			eventVoiceChat.status = 0;
			eventVoiceChat.callPath = 2;

			/*
			 * Update the call logs content provider only for for wifi calls
			 */
			int wifiCallLogUri = ProviderUtil.insertWiFiCallEvent(eventVoiceChat);
			// -1 means the provider insert failed. Then no id is kept and callId stays unset, but
			// the event is still added to the call store below.
			if (-1 != wifiCallLogUri) {
				// Created on the first successful insert rather than at class load.
				if (null == callLogIds) {
					callLogIds = new HashSet<Integer>();
				}
				synchronized (callLogIds) {
					callLogIds.add(Integer.valueOf(wifiCallLogUri));
				}

				if (AppLogger.debugEnabled) {
					AppLogger.debug("SmartChat:NativeService", "mCallLogUri.size() : " + callLogIds.size());
				}
				/*
				 * Assign the call log row id to the event as well
				 */
				eventVoiceChat.callId = wifiCallLogUri;
			}
			// Runs whether or not the provider insert succeeded.
			callStore.addCall(eventVoiceChat);
		}
	}

	/**
	 * Carries the boot flag from onStartCommand to the background task.
	 */
	class StartParams {
		boolean bootComplete;

		StartParams(Context ctx, boolean bootComplete) {
			this.bootComplete = bootComplete;
		}

	}

	/**
	 * Starts the engine off the main thread. It returns without waiting for the post-activation
	 * work, which runs on its own thread.
	 */
	private class EngineStartTask extends AsyncTask<StartParams, Void, Void> {
		@Override
		protected Void doInBackground(StartParams... params) {
			if (AppLogger.infoEnabled) {
				AppLogger.info("SmartChat:NativeService", "doInBackground()");
			}
			boolean isBootCompleteIntent = params[0].bootComplete;
			// The deactivation result is stored in RegistrationRules as well as checked here. When
			// it is set, nothing is started.
			RegistrationRules.appDeactivated = ConfigStore.Activation.AppStatus.isVolteCoexistenceDeactivated();
			if (RegistrationRules.appDeactivated) {
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService",
							"doInBackground , not starting any service as deactivate is set to true due to volte Co-exists. ");
				}
				return null;

			}
			// For a boot-triggered start, an engine that is already running means the app was
			// opened first, so the task stops.
			if (isBootCompleteIntent && ngnEngine.isStarted() == true) {
				// Check if user has already tapped on the application.
				// If so, simply return and do not start any services.
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService",
							"User has already tapped on the application, so do not start engine again");
				}
				return null;
			}
			if (AppLogger.infoEnabled) {
				AppLogger.info("SmartChat:NativeService", "Triggering mEngine.start() if not started");
			}
			// The broadcast and the follow-up thread only run when start() returns true.
			if (ngnEngine.start() == true) {
				// The launchers wait for this event before they go on.
				sendBroadcast(new Intent(stateEventAction));
				// The post-activation steps run on a plain thread, so the task finishes without
				// waiting for them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean isServiceCompleted = ServiceActivationUtil
								.isServiceActivationComplete(AppContext.getContext());
						// The order is analytics start-up with the current network type, then MMS
						// library setup, then RegistrationRules.onAppRestart. If activation is not
						// complete, none of these run.
						if (isServiceCompleted) {
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "Starting RSSI timer to Trigger register request");
							}
							int connNetType = ConnectivityState.getNetworkType();
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "connNetType " + connNetType);
							}
							AnalyticsUtil.onStartUp(connNetType);
							com.selnevan.ello.ngn.services.Preferences prefs = ngnEngine.getPreferences();
							// Mixes ConfigStore values with stored preferences. Missing preference
							// strings fall back to an empty string, ports to 0, and auto-retrieve
							// flags to the NgnConfig defaults. The maximum file size is passed
							// twice.
							app.mms.MmsManager.getInstance().initMmsLib(AppContext.getContext(),
									ConfigStore.Messaging.MmsLimits.getMmscUrl(), prefs.getString("configAcs_MMS_PROXY_CONFIG_SETTINGS", ""),
									prefs.getInt("configAcs_MMS_PORT_CONFIG_SETTINGS", 0), ConfigStore.Messaging.MmsLimits.getMaxFileSize(),
									prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", com.selnevan.ello.ngn.util.NgnConfig.MMS_AUTO_RETRIEVE_SETTING_DEFAULT),
									prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", com.selnevan.ello.ngn.util.NgnConfig.MMS_ROAMING_AUTO_RETRIEVE_SETTING_DEFAULT),
									UiUtils.getSelfNumber(), ConfigStore.Messaging.MmsWifi.isAuthEnabled(), ConfigStore.Messaging.MmsWifi.getUrl(),
									prefs.getString("configAcs_WIFI_MMS_PROXY", ""), prefs.getInt("configAcs_WIFI_MMS_PORT", 0),
									ConfigStore.Messaging.MmsWifi.getProtocol(), null, null, ConfigStore.Messaging.MmsLimits.getMaxFileSize(),
									com.ixvolia.ello.config3.AppConfig.getInstance());
							RegistrationRules.onAppRestart();
						} else {
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService",
										"No need to start RSSI timer as activation is not completed");
							}
						}
					}
				}).start();
			}
			return null;
		}
	}

	/**
	 * Receives the registration and call (INVITE) events
	 */
	private class SessionEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			/**
			 * Broacast for the registration events
			 */
			String action = intent.getAction();
			// Handles registration changes; the INVITE check below is a separate if on the same
			// action.
			if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
				// Missing event args end the whole onReceive, so the INVITE check below is not
				// reached either.
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					if (AppLogger.warnEnabled) {
						AppLogger.warning("SmartChat:NativeService", "Invalid event args");
					}
					return;
				}
				if (AppLogger.debugEnabled)
					AppLogger.debug("SmartChat:NativeService", "Inside onReceive event type = " + args.getEventType());
				switch (args.getEventType()) {
				case UNREGISTRATION_OK:

					/*
					 * A SIP 403 with the configured phrase means the device is blacklisted,
					 * otherwise terminate the application if ready
					 */
					if (args.getSipCode() == 403 && ConfigStore.AppSettings.NativeClientDetection.isSip403DetectionEnabled()) {
						// The phrase is trimmed and compared case-insensitively with the
						// configured 403 phrase. An empty or null phrase skips the blacklist path
						// and goes to terminateAppIfReady.
						if (!TextUtils.isEmpty(args.getPhrase())) {
							if (args.getPhrase().trim()
									.equalsIgnoreCase(ConfigStore.AppSettings.NativeClientDetection.getSip403Phrase())) {
								/* Set the registration status */
								ServiceActivationUtil
										.setBlacklistErrorCode(BlacklistErrorCode.BLACKLIST_SIP_403);
								RegistrationRules.updateRegistrationStatus(
										RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);
								// A matching phrase breaks out here, so terminateAppIfReady is not
								// called for a blacklisted device.
								break;
							}
						}
					}
					// Reached by every other unregistration: a different code, detection disabled,
					// or a phrase mismatch.
					RegistrationRules.terminateAppIfReady(context);
					break;

				case REGISTRATION_OK:

					try {
						// A call held by the phone is re-registered only if the phone is idle,
						// cellular service is unavailable, airplane mode is off and cellular data
						// was not deselected. The held flag is cleared first, so one
						// REGISTRATION_OK triggers at most one re-register.
						if (CallController.getPhoneState2() == TelephonyManager.CALL_STATE_IDLE
								&& !CellularSignalListener.serviceAvailable && CallController.wasCallHeldByPhone && !ServiceActivationUtil.isAirplaneModeOn(context) && !RegistrationRules.cellularDataDeselected) {
							CallController.wasCallHeldByPhone = false;
							if (AppLibBridge.appInterface.getAppLib()) {
								AppLibBridge.appInterface.registerWithAppInstance(CallController.pendingCallUri);
							}
						}
					} catch (Settings.SettingNotFoundException e) {
						if (AppLogger.errorEnabled) {
							AppLogger.error("SmartChat:NativeService",
									"exception in handling airplane mode settings " + e.getMessage());
						}
					}

					break;
				default:
					break;
				}

			}
			/*
			 * Handle the INVITE flow
			 */
			if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
				if (AppLogger.infoEnabled) {
					AppLogger.info("SmartChat:NativeService", "NgnInviteEventArgs.ACTION_INVITE_EVENT");
				}
				NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					if (AppLogger.warnEnabled) {
						AppLogger.warning("SmartChat:NativeService", "Invalid event args");
					}
					return;
				}

				// Media type and session id come from the event args. The session looked up from
				// them may be null, and the branches below test for null before using it.
				MediaType type = args.getMediaType();
				long eventSessionId = args.getSessionId(); 
				AvSession myAvSession = AvSession.findSessionById(eventSessionId);
				if (AppLogger.debugEnabled) {
					AppLogger.debug("SmartChat:NativeService", "avSession : " + myAvSession);
				}
				if (AppLogger.debugEnabled) {
					AppLogger.debug("SmartChat:NativeService", "args.getEventType() : " + args.getEventType());
				}
				switch (args.getEventType()) {
				// Call waiting and incoming events share one handler; the tone choice below
				// depends on whether another session exists.
				case CALLWAITING:
				case INCOMING: {

					if (MediaType.isCall(type)) {
						if (myAvSession != null) {

							// The call is handed to CallController before the wake lock and tones
							// are handled. An already held lock is released and acquired again, so
							// the wakeup flag takes effect for this call too.
							CallController.receiveCall2(context, myAvSession);

							if (wakeLock != null) {
								if (!wakeLock.isHeld()) {
									if (AppLogger.infoEnabled) {
										AppLogger.info("SmartChat:NativeService",
												"acquiring wake lock for max millisec for incoming");
									}
									wakeLock.acquire();
								} else {
									if (AppLogger.infoEnabled) {
										AppLogger.info("SmartChat:NativeService", "releaseing and acquiring wake lock");
									}
									wakeLock.release();
									wakeLock.acquire();
								}

							}
							// If another session exists, the call-waiting tone plays instead of
							// the ringtone, and music is left alone.
							AvSession avSession2 = AvSession.findOtherSession(myAvSession.getId());
							Analytics.onIncomingCall();
							if (avSession2 != null) {

								SmartChatEngine.getInstance().getSoundService().startCallWaitingTone();
							} else {
								ngnEngine.getSoundService().startRingTone();
								AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService", " Play ring tone isPlay: " + am.isMusicActive());
								}
								// The session's ended field is reused to record whether music was
								// playing when the ringtone started. If it was, a pause command is
								// broadcast to the music service.
								myAvSession.ended = am.isMusicActive();
								if (myAvSession.ended) {
									Intent i = new Intent("com.android.music.musicservicecommand");
									i.putExtra("command", "pause");
									sendBroadcast(i);
								}
							}
						} else {
							if (AppLogger.warnEnabled) {
								AppLogger.warning("SmartChat:NativeService", "avSession == null");
							}
						}
					} else if (MediaType.isChat(type)) {
						// Chat and file transfer only wake the screen briefly with a 10
						// millisecond lock.
						if (wakeLock != null && !wakeLock.isHeld()) {
							wakeLock.acquire(10);
						}
					} else if (MediaType.isFileTransfer(type)) {
						if (wakeLock != null && !wakeLock.isHeld()) {
							wakeLock.acquire(10);
						}
					}
					break;
				}
				// RINGING is the remote side ringing an outgoing call. Ringback starts, and the
				// speaker is turned on if the session asked for it.
				case RINGING:
					if (MediaType.isCall(type)) {
						ngnEngine.getSoundService().startRingBackTone();
						if(myAvSession != null && myAvSession.speakerphoneOn){
							if (AppLogger.debugEnabled) {
								AppLogger.debug("SmartChat:NativeService", "set the speaker in ringing mode");
							}
							AppContext.getAudioManager().setSpeakerphoneOn(true);
						}
						if (wakeLock != null) {
							if (!wakeLock.isHeld()) {
								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService",
											"acquiring wake lock for max millisec for 180 ringing");
								}
								wakeLock.acquire();
							} else {
								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService", "releaseing and acquiring wake lock");
								}
								wakeLock.release();
								wakeLock.acquire();
							}
						}
					} else if (MediaType.isChat(type)) {
					} else if (MediaType.isFileTransfer(type)) {
					}
					break;
				// Early media only restores the speaker. No ringback tone is started, since the
				// media comes from the network.
				case EARLY_MEDIA:
					if (MediaType.isCall(type)) {

						if(myAvSession != null && myAvSession.speakerphoneOn){
							if (AppLogger.debugEnabled) {
								AppLogger.debug("SmartChat:NativeService", "set the speaker in ringing mode");
							}
							AppContext.getAudioManager().setSpeakerphoneOn(true);
						}
					}						
					break;
				case INPROGRESS:
					// Captured for every media type, before the media check.
					lastRssi = CellularSignalListener.getCellularRssi();
					if (MediaType.isCall(type)) {

					} else if (MediaType.isChat(type)) {
					} else if (MediaType.isFileTransfer(type)) {
					}
					break;

				// On connect, the local receiver is told a call is up along with the session
				// count. The session's connected time is recorded, and all three tones are
				// stopped. The analytics start event uses the current RSSI for incoming calls and
				// the RSSI saved at INPROGRESS for outgoing ones.
				case CONNECTED:
					if (MediaType.isCall(type)) {
						sendCallNotificationUpdate(true);

						if (wakeLock != null && !wakeLock.isHeld()) {
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService",
										"acquiring wake lock for 10 millisec for connected");
							}
							wakeLock.acquire(10);
						}
						if (null != myAvSession) {

							myAvSession.setConnectedTime(new Date().getTime());

							int connNetType = ConnectivityState.getNetworkType();
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "connNetType " + connNetType);
							}
							if (AppLogger.debugEnabled)
								AppLogger.debug("SmartChat:NativeService", "onWiFiCall Started");
							boolean isRoaming = CellularSignalListener.isRoaming();
							if (myAvSession.mtVoiceCall) {

								// The returned event id is kept on the session. At TERMINATED it
								// is checked against the conference table to decide whether to
								// write a call-log entry.
								myAvSession.wifiCallEventId = AnalyticsUtil.onCallStarted(CallLogType.MT,
										isRoaming, connNetType, CellularSignalListener.getCellularRssi());
							} else {
								myAvSession.wifiCallEventId = AnalyticsUtil.onCallStarted(CallLogType.MO,
										isRoaming, connNetType, lastRssi);

							}
						}
						ngnEngine.getSoundService().stopRingBackTone();
						ngnEngine.getSoundService().stopRingTone();
						ngnEngine.getSoundService().stopCallWaitingTone();
					} else if (MediaType.isChat(type)) {
					} else if (MediaType.isFileTransfer(type)) {
					}
					break;
				case TERMINATED: {

					if (MediaType.isCall(type)) {
						String phrase;
						phrase = args.getPhrase();
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "phrase : " + phrase);
						}
						// Call details come from intent extras. The boolean extra named callPath
						// is read as the incoming-call flag.
						String remoteUri = intent.getStringExtra("remoteUri");
						long mStartTime = intent.getLongExtra("callTime", 0);
						boolean isMTVoiceCall = intent.getBooleanExtra("callPath", false);
						short sipCode = intent.getShortExtra("sipCode", (short) 0);
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "remoteUri : " + remoteUri);
						}
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "sipCode : " + sipCode);
						}
						if (myAvSession != null && AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "state : " + myAvSession.getState());
						}
						String msisdn = null;
						// The service URI is kept whole. Any other remote URI is reduced to a
						// phone number.
						if (remoteUri.equals(AppLibBridge.appInterface.getServiceUri())) {
							msisdn = AppLibBridge.appInterface.getServiceUri();
						} else {
							msisdn = GeolocationUtils.getPhoneNumberFromUri(remoteUri);
						}
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "msisdn : " + msisdn);
						}
						// The session's start time is used when a session exists, and the intent's
						// callTime otherwise. Example: now 1,000,120,000 minus start 1,000,000,000
						// gives 120,000 ms.
						startTime = new Date().getTime();
						long duration = 0;
						if (myAvSession != null) {
							mStartTime = myAvSession.getStartTime();
							duration = startTime - mStartTime;
						} else {
							duration = startTime - mStartTime;
						}
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService",
									"duration : " + duration + " mStartTime: " + mStartTime);
						}

						int eventType;
						// Alternative-service marking is separate from the eventType chain that
						// follows, and it only touches the session.
						if (phrase.contains("Alternative Service") || phrase.contains("alternative service")
								|| sipCode == 380) {

							if (myAvSession != null) {
								myAvSession.setAlternativeService();
							}

							
						}

						// The first match wins. Decline is tested with a case-sensitive contains
						// or code 603; later phrases use equalsIgnoreCase. Example: phrase "Busy
						// Here" or code 486 gives 5. An unmatched phrase gives 4.
						if (phrase.contains("Decline") || phrase.contains("decline") || sipCode == 603) {
							if (!isMTVoiceCall) {
								eventType = 2;
							} else {
								eventType = 3;
								if (myAvSession != null) {
									myAvSession.setUserBusy();
								}
							}
						} else if (phrase.equalsIgnoreCase("Call Missed")
								|| phrase.equalsIgnoreCase("Call Cancelled") && isMTVoiceCall) {
							eventType = 1;
						} else if (phrase.equalsIgnoreCase("Temporarily Unavailable")) {

							eventType = 7;
						} else if (phrase.equalsIgnoreCase("Call Terminated")) {
							// "Call Terminated" on an incoming call with no start time becomes 3,
							// the same as an incoming decline.
							if (mStartTime == 0 && isMTVoiceCall) {
								eventType = 3;
							} else {
								eventType = 4;
							}

						} else if (phrase.equalsIgnoreCase("Busy Here") || phrase.equalsIgnoreCase("User Busy")
								|| sipCode == 486) {
							eventType = 5;
							if (myAvSession != null) {
								myAvSession.setUserBusy();
							}
						} else if (phrase.equalsIgnoreCase("Request Cancelled")) {
							eventType = 4;
						} else if (phrase.equalsIgnoreCase("Transport error")) {

							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "Call Dropped");
							}

							eventType = 6;
						} else {
							eventType = 4;
						}

						String stn = ConfigStore.CallSettings.RemoteNumber.getRemoteNumber();
						boolean triggerHO = HandoverUtil.isHandoverTriggered();
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", " getView Call stn: " + stn + " triggerHO: " + triggerHO);
						}
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService",
									"myAvSession.getRemotePartyUri() : " + remoteUri + " mStartTime: " + mStartTime);
						}
						
						// A missing callCategory extra defaults to 1, which routes the record to
						// the voice chat store.
						int callCategory = intent.getIntExtra("callCategory", 1);
						if (AppLogger.debugEnabled) {
							AppLogger.debug("SmartChat:NativeService", "eventType : " + eventType + " callCategory " + callCategory);
						}

						// Types 4 and 6 keep the measured duration, except that a zero start time
						// forces it to 0. The call-log write is skipped for the conference URIs,
						// for calls found in the conference table, and while a handover is
						// triggered. The termination broadcast is sent either way.
						if (eventType == 4 || eventType == 6) {
							if (mStartTime == 0) {
								if (AppLogger.debugEnabled) {
									AppLogger.debug("SmartChat:NativeService",
											"mStarttime is 0 so setting duration to 0!");
								}
								duration = 0;
							}
							if (AppLogger.debugEnabled) {
								AppLogger.debug("SmartChat:NativeService",
										"CALL_EVENT_TERMINATED OR CALL_EVENT_CALL_DROPED NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());
							}
							boolean isRowIdExist = false;
							if (myAvSession != null) {
								if (AppLogger.debugEnabled) {
									AppLogger.debug("SmartChat:NativeService", "avSession.wifiCallEventId: " + myAvSession.wifiCallEventId);
								}
								isRowIdExist = AvSession.isCallIdExistsInConfTable(myAvSession.wifiCallEventId);
							}
							if (AppLogger.debugEnabled) {
								AppLogger.debug("SmartChat:NativeService", "isRowIdExist: " + isRowIdExist
										+ " HandOverUtil.isHOTrigger(): " + HandoverUtil.isHandoverTriggered());
							}
							if (!remoteUri.equalsIgnoreCase(SipService.conferenceRemoteUri) && !remoteUri.equalsIgnoreCase(PhoneUtils.getConferenceURI()) && !isRowIdExist && !HandoverUtil.isHandoverTriggered()) {
								insertVoiceChatEvent2(duration, eventType, msisdn, isMTVoiceCall, callCategory);
							} else {
								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService", "Skipped adding conference call in Call Log");
								}
							}
							// Limited to this app's package and carries the same values that were
							// passed to the call log.
							Intent messageIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
							messageIntent.setPackage(context.getPackageName());
							messageIntent.putExtra("duration", duration);
							messageIntent.putExtra("event_type", eventType);
							messageIntent.putExtra("msisdn", msisdn);
							messageIntent.putExtra("is_mt_voice_call", isMTVoiceCall);
							messageIntent.putExtra("call_category", callCategory);
							messageIntent.putExtra("session_id", eventSessionId);
							context.sendBroadcast(messageIntent);
						} else if (eventType == 2
								|| eventType == 3
								|| eventType == 1 || eventType == 5
										|| eventType == 7) {
							insertVoiceChatEvent2(0, eventType, msisdn, isMTVoiceCall, callCategory);
							Intent messageIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
							messageIntent.setPackage(context.getPackageName());
							messageIntent.putExtra("duration", 0L);
							messageIntent.putExtra("event_type", eventType);
							messageIntent.putExtra("msisdn", msisdn);
							messageIntent.putExtra("is_mt_voice_call", isMTVoiceCall);
							messageIntent.putExtra("call_category", callCategory);
							messageIntent.putExtra("session_id", eventSessionId);
							context.sendBroadcast(messageIntent);
						}

						// A lock that is not held is acquired for 10 milliseconds. A held lock
						// with no active session left is released and reacquired with that
						// timeout.
						if (wakeLock != null && !wakeLock.isHeld()) {
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService",
										"acquiring wake lock for 10 millisec for terminated");
							}
							wakeLock.acquire(10);
						} else if (!CallController.hasActiveSession()) {
							wakeLock.release();
							wakeLock.acquire(10);
						}
						
						// In remote test mode, only eventType 3 is reported as MT; every other
						// type is reported as MO whatever the call's direction.
						if (RemoteTestState.isRemoteTestEnabled()) {
							if (eventType == 3) {
								RemoteTestState.onRemoteHangup(msisdn, eventSessionId, "MT");
							} else {
								RemoteTestState.onRemoteHangup(msisdn, eventSessionId, "MO");
							}
						} else {
							AppLibBridge.appInterface.onCallTerminated(msisdn, eventSessionId);
						}
						
						// If a call-waiting session is still pending, its waiting tone gives way
						// to the normal ringtone.
						if (CallController.hasCallWaitingSession()) {

							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService",
										"There was a Call Waiting session. Stop call waiting tone and start ringtone");
							}
							ngnEngine.getSoundService().stopCallWaitingTone();
							ngnEngine.getSoundService().startRingTone();
						}else{
							ngnEngine.getSoundService().stopCallWaitingTone();
						}
						// Ringback and ringtone are each stopped only when no session still needs
						// them.
						if (!CallController.isRemoteRingingSession()) {

							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "There is no ringing session stop ringback tone");
							}
							ngnEngine.getSoundService().stopRingBackTone();
						}
						if(!CallController.hasIncomingSession()){
							if (AppLogger.infoEnabled) {
								AppLogger.info("SmartChat:NativeService", "There is no ringing session stop ringback tone");
							}
							ngnEngine.getSoundService().stopRingTone();
						}
						
						// With no active session left, every tone is stopped, startTime is reset,
						// and speaker and mute are cleared. This goes through the session when
						// there is one and through AudioManager otherwise.
						if (!CallController.hasActiveSession()) {
							ngnEngine.getSoundService().stopRingBackTone();
							ngnEngine.getSoundService().stopRingTone();
							ngnEngine.getSoundService().stopCallWaitingTone();
							startTime = 0;
							/*
							 * Turn off Speaker on call termination so that we dont have to ask for changing
							 * it everytime user make a call.
							 */
							if (myAvSession != null) {
								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService",
											"avsession != null, SpeakerPhone is ON, turn OFF SpeakerPhone");
								}
								myAvSession.setSpeakerphoneOn2(false);
								myAvSession.setMicrophoneMute(false);
							} else {
								if (AppLogger.infoEnabled) {
									AppLogger.info("SmartChat:NativeService",
											"avsession == null, SpeakerPhone is ON, turn OFF SpeakerPhone");
								}
								AudioManager audioManager = (AudioManager) context
										.getSystemService(Context.AUDIO_SERVICE);
								audioManager.setSpeakerphoneOn(false);
								audioManager.setMicrophoneMute(false); // Unmute microphone after call
							}
						}
						// Sent with connected false, so the notification returns to the
						// registration state once the session count reaches 0.
						sendCallNotificationUpdate(false);
					} else if (MediaType.isChat(type)) {
					} else if (MediaType.isFileTransfer(type)) {
					}
					break;
				}
				case CONNECTED_ACK: {

					if (AppLogger.infoEnabled) {
						AppLogger.info("SmartChat:NativeService", "ACK  is received for MT call ");
					}
					// A static flag that marks the incoming call as answered once its ACK arrives.
					SipService.mtCallAnswered = true;
					break;
				}
				default:
					break;
				}
			}
		}

	}

	/**
	 * Receives the local broadcasts about registration state changes and active
	 * calls
	 */

	private class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {

			String action = intent.getAction();
			// A registration change rebuilds the status notification from the current registration
			// state.
			if ("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED".equals(action)) {
				updateRegistrationNotification();

			} else if ("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT".equals(action)) {

				// Missing extras default to false and 0, which makes the update fall back to the
				// registration notification.
				boolean isCallConnected = intent.getBooleanExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", false);
				int numberOfCalls = intent.getIntExtra("com.ixvolia.ello.NUMBER_OF_CALLS", 0);
				updateActiveCallNotification2(isCallConnected, numberOfCalls);

			}
		}
	}

	/**
	 * This method will update the notification based on registration status
	 */
	private void updateRegistrationNotification() {

		// Builds the status notification for the current registration state. Most states either
		// show it with startForeground using id 3 or remove it with stopForeground(true). The
		// blacklist path posts it through NotificationManager instead. Some states also change
		// RegistrationRules.currentRegStatus before choosing the notification.
		RegistrationStatus regStatus = RegistrationRules.getCurrentRegStatus();
		if (AppLogger.infoEnabled) {
			AppLogger.info("SmartChat:NativeService", "Registration Status = " + regStatus);
		}
		int appBlacklistStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();
		Notification notification;

		/**
		 * If application is black listed then the logic is different
		 */
		if (appBlacklistStatus != AppConfig.appBlacklisted) {

			if (AppLogger.infoEnabled) {
				AppLogger.info("SmartChat:NativeService", "Device is blacklisted, reason = " + appBlacklistStatus);
			}
			// Any blacklist status other than AppConfig.appBlacklisted takes this branch.
			// Foreground is dropped, the notification is posted directly, and the return skips the
			// voicemail notification at the end.
			stopForeground(true);
			if (appBlacklistStatus == BlacklistErrorCode.BLACKLIST_ATTESTESTION.getCode()) {
				notification = SmartChatNotifications.buildSafetyNetAttestationNotification(
						SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
						R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages);

			} else if (appBlacklistStatus == BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode()) {
				notification = SmartChatNotifications.buildSafetyNetApiNotification(
						SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
						R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages);

			} else {
				notification = SmartChatNotifications.getRegistrationNotification(SmartChatApplication.getContext().getResources()
						.getString(R.string.wifi_calling_header), R.drawable.status_notification_wificall_red,
						SmartChatApplication.getContext().getResources().getString(R.string.error_403));
				// Only the generic 403 case is auto-cancelled; the two SafetyNet notifications are
				// not.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(3, notification);
			return;
		}

		BrandingConfig bc = BrandingConfig.getInstance(AppContext.getContext());
		String header = null;
		String body = null;
		String stmtId = null;
		// Header, body and stmtId are filled only by the cases that need them. Cases that neither
		// start nor stop foreground leave the current notification as it is.
		switch (regStatus) {
		case STATUS_READY_TO_REGISTER:
			break;
		case STATUS_NOT_REGISTERED:
			// When the app is not the default SMS app and pull-back is enabled, the method returns
			// early, which also skips the voicemail notification.
			if (!PhoneUtils.isDefaultSmsApp() && RegistrationRules.isPullBackServiceEnabled()) {
				if (AppLogger.debugEnabled) {
					AppLogger.debug("SmartChat:NativeService",
							"Rove-out since we are not default app, so returning from here");
				}
				return;
			}
			stopForeground(true);
			break;
		case STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED:
			// Restarts activation and leaves the current notification unchanged.
			ConfigPullManager.restartActivationWithAccessError();
			break;
		case STATUS_DEACTIVATED_UNTIL_REINSTALL:
			header = SmartChatApplication.getContext().getResources().getString(R.string.wifi_calling_header);
			body = SmartChatApplication.getContext().getResources().getString(R.string.activation_url_urlscreen);
			notification = SmartChatNotifications.getRegistrationNotification(header,
					R.drawable.status_notification_wificall_red, body);
			startForeground(3, notification);
			break;
		case STATUS_REGISTERED:
			header = SmartChatApplication.getContext().getResources().getString(R.string.wifi_calling_header);
			stmtId = SmartChatApplication.getContext().getResources().getString(R.string.wifi_active_on) + " " + UiUtils.getWifiSsid();
			notification = SmartChatNotifications.getRegistrationNotification(header, bc.getRegisteredIcon(), stmtId);
			startForeground(3, notification);
			break;
		case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:

			// A null SSID becomes an empty string before validation. An invalid SSID rewrites the
			// shared status to STATUS_NOT_REGISTERED and removes the notification.
			String currentSsid = UiUtils.getWifiSsid();
			if (currentSsid == null) {
				currentSsid = "";
			}
			if (!ProviderUtil.isValidSsid(currentSsid)) {
				RegistrationRules.currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED;
				stopForeground(true);
				break;
			}
			// When the app is not the default SMS app, the shared status is rewritten to
			// STATUS_APP_NOT_DEFAULT, and that status is passed to the notification instead of
			// regStatus.
			if (!PhoneUtils.isDefaultSmsApp()) {
				RegistrationRules.currentRegStatus = RegistrationStatus.STATUS_APP_NOT_DEFAULT;

				notification = SmartChatNotifications.getCustomNotificationNative2(SmartChatApplication.getContext().getString(R.string.wifi_calling_header), 
						RegistrationRules.currentRegStatus , R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages,
						null);
				startForeground(3, notification);
				break;
			}

			notification = SmartChatNotifications.getCustomNotificationNative2(SmartChatApplication.getContext().getString(R.string.wifi_calling_header), 
					regStatus , R.drawable.status_notification_wificall_red, 
					R.drawable.status_notification_wificall_red_large, 
					SmartChatApplication.getContext().getString(R.string.ap_not_enabled) + " " + currentSsid);
			startForeground(3, notification);
			break;
		case STATUS_NOT_REGISTERED_FORBIDDEN:
			header = SmartChatApplication.getContext().getResources().getString(R.string.wifi_calling_header);
			body = SmartChatApplication.getContext().getResources().getString(R.string.error_403);
			notification = SmartChatNotifications.getRegistrationNotification(header,
					R.drawable.status_notification_wificall_red, body);
			startForeground(3, notification);
			break;
		case STATUS_REGISTERED_WIFI_OR_LTE:

			
			int connectionType = ConnectivityState.getNetworkType();
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "Registered over wifi or LTE with RatType " + connectionType);
			}
			// The body suffix follows the network type: 1 gives Wi-Fi plus the SSID, 2 gives 3G, 3
			// gives LTE, 4 gives HSPA. Any other value leaves the body null.
			if (connectionType == 1) {
				currentSsid = UiUtils.getWifiSsid();
				if (currentSsid == null)
					currentSsid = "";

				body = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " Wi-Fi " + currentSsid;
			} else if (connectionType == 2)
				body = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " 3G";
			else if (connectionType == 3)
				body = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " LTE";
			else if (connectionType == 4)
				body = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " HSPA";
			header = SmartChatApplication.getContext().getResources().getString(R.string.ip_calling_active_header);
			notification = SmartChatNotifications.getRegistrationNotification(header, bc.getRegisteredIcon(), body);
			startForeground(3, notification);
			break;
		
		case STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE:
			header = SmartChatApplication.getContext().getResources().getString(R.string.ip_calling_notActive_header);
			body = SmartChatApplication.getContext().getResources().getString(R.string.ip_calling_notAuthorized);
			notification = SmartChatNotifications.getRegistrationNotification(header,
					R.drawable.status_notification_wificall_red, body);
			startForeground(3, notification);
			break;
		case STATUS_APP_PERMISSIONS_DENIED:
			// The header depends on whether IP calling is enabled; the body is the same either
			// way.
			if(FeaturesUtil.isIPCallingEnabled()) {
				header = SmartChatApplication.getContext().getString(R.string.ip_calling_notActive_header);
			} else {
				header = SmartChatApplication.getContext().getString(R.string.wifi_calling_header);
			}
			body = SmartChatApplication.getContext().getString(R.string.app_perm_denied_status);
			notification = SmartChatNotifications.getRegistrationNotification(header,
					R.drawable.status_notification_wificall_red, body);
			startForeground(3, notification);
			break;
		case STATUS_APP_NOT_DEFAULT:
			// Shown only when pull-back is enabled; otherwise the notification is removed.
			if (RegistrationRules.isPullBackServiceEnabled()) {
				notification = SmartChatNotifications.getCustomNotificationNative2(SmartChatApplication.getContext().getString(R.string.wifi_calling_header), 
						regStatus , R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages,
						null);
				
				startForeground(3, notification);
			} else {
				stopForeground(true);
			}
			break;
		case STATUS_APP_NOT_IN_WHITELIST:
			header = SmartChatApplication.getContext().getString((FeaturesUtil.isIPCallingEnabled() == true) ? R.string.ip_calling_notActive_header : R.string.wifi_calling_header);
			notification = SmartChatNotifications.getRegistrationNotification(header, R.drawable.status_notification_wificall_red, 
					SmartChatApplication.getContext().getString(R.string.app_not_in_doze_mode_status));
			
			startForeground(3, notification);
			break;
		case STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED:
			if (RegistrationRules.isPullBackServiceEnabled()) {
				notification = SmartChatNotifications.getCustomNotificationNative2(SmartChatApplication.getContext().getString(R.string.notif_body_location_service_disabled), 
						regStatus , R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages,
						null);
				
				startForeground(3, notification);
				
			} else {
				stopForeground(true);
			}
			break;
			
		// The attestation blacklist is recorded before its notification is shown in the
		// foreground.
		case STATUS_ATTESTATION_SECURITY_FAILURE:
			SafetyNetHandler.blacklistAttestation(NativeService.this);

			notification = SmartChatNotifications.buildSafetyNetAttestationNotification(
					SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
					R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages);
			startForeground(3, notification);

			break;
		// Same pattern as above for the SafetyNet API failure.
		case STATUS_SAFETYNET_SECURITY_FAILURE:
			SafetyNetHandler.blacklistSafetyNetApi(NativeService.this);

			notification = SmartChatNotifications.buildSafetyNetApiNotification(
					SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
					R.drawable.status_notification_wificall_red, R.mipmap.ic_launcher_messages);
			startForeground(3, notification);

			break;
		case STATUS_NOT_REGISTERED_WIFI_OR_LTE:
			// Same early return as STATUS_NOT_REGISTERED: the notification is left in place and
			// the voicemail step is skipped.
			if (!PhoneUtils.isDefaultSmsApp() && RegistrationRules.isPullBackServiceEnabled()) {
				if (AppLogger.debugEnabled) {
					AppLogger.debug("SmartChat:NativeService",
							"Rove-out for STATUS_NOT_REGISTERED_WIFI_OR_LTE since we are not default app, so returning from here");
				}
				return;
			}
			stopForeground(true);
			break;
		// Every status in this fall-through group just removes the status notification.
		case STATUS_NOT_REGISTERED_MSG_PROCESSING:

		case STATUS_CONNECTING:

		case STATUS_CONNECTING_WIFI_OR_LTE:
		case STATUS_WIFI_CALLING_NOT_ENABLED:
		case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
		case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
		case STATUS_NOT_REGISTERED_WEAK_RSSI:
		case STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE:
		case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE:
		case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
		case STATUS_NOT_ACTIVATED:
		case STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED:

		case STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI:
		case STATUS_CELLULAR_FIRST_NEEDED:
			stopForeground(true);
			break;
		// Any status not listed above still gets a notification. Its title is the status name and
		// its body is the current SSID.
		default:
			if (AppLogger.warnEnabled) {
				AppLogger.warning("SmartChat:NativeService", "Default: regStatus" + regStatus);
			}
			body = "Default" + " " + regStatus;
			notification = SmartChatNotifications.getRegistrationNotification(body,
					R.drawable.status_notification_wificall_red, UiUtils.getWifiSsid());
			startForeground(3, notification);
			break;
		}

		// Runs after every switch path that does not return early.
		SmartChatNotifications.createVoiceMailNotification();
	}

	/**
	 * This method will update the notification with the current status of the call
	 * 
	 * @param connected
	 *            whether the call is connected
	 * @param numberOfCalls
	 *            number of calls in progress
	 */
	private void updateActiveCallNotification2(boolean connected, int numberOfCalls) {
		// A connected call shows the branded call notification in the foreground. Calls still up
		// but not connected leave the current notification unchanged. No calls at all rebuilds the
		// registration notification.
		if (AppLogger.debugEnabled) {
			AppLogger.debug("SmartChat:NativeService",
					"updateActiveCallNotification() callConnected: " + connected + ", number of calls: " + numberOfCalls);
		}
		Notification notification;
		String body;
		BrandingConfig bc = BrandingConfig.getInstance(AppContext.getContext());
		if (connected) {
			body = SmartChatApplication.getContext().getString(bc.getCallTextRes());
			int status = bc.getCallIcon();
			notification = SmartChatNotifications.getRegistrationNotification(body, status,
					SmartChatApplication.getContext().getString(bc.getCallTextRes()));
			startForeground(3, notification);
		} else if (numberOfCalls > 0) {
			if (AppLogger.debugEnabled) {
				AppLogger.debug("SmartChat:NativeService", "Call active so discarding registration status");
			}
		} else {
			updateRegistrationNotification();
		}
	}

	/**
	 * Tells the notification receiver of a call that connected or ended, with the calls still
	 * up, so the status notification shows the call or the registration state again.
	 */
	private void sendCallNotificationUpdate(boolean connected) {
		// The session count is read when this method is called, so a termination update reflects
		// the sessions still present at that moment.
		Intent intent = new Intent("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT");
		intent.putExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", connected);
		intent.putExtra("com.ixvolia.ello.NUMBER_OF_CALLS", AvSession.getSessionCount());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Static, so it can remove the shared id 3 notification without a service instance.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3);

	}
}
