/*
 * Handles alarm and airplane-mode intents one at a time on the IntentService worker thread. Each
 * intent's action string is matched against a fixed set, and the matching static handler is called
 * in RegistrationRules, SipService.AlarmHandler, ResendHandler or ConfigPullManager.
 * onStartCommand records every start id in a shared queue before the intent is queued for
 * handling. After each intent, onHandleIntent takes the oldest recorded id and stops the service
 * with it, so the service keeps running while later intents are still pending.
 */
package com.selnevan.ello.ngn;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.ResendHandler;

/**
 * Handles the registration related alarm intents and dispatches each to the component in charge.
 */
public class NgnRegistrationService extends IntentService {
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence a concurrent queue. Ids are added in the same order the intents are
	 * handled, so each poll returns the id of the intent just processed.
	 */
	private final ConcurrentLinkedQueue<Integer> mStartIds = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Creates the service and enables redelivery of intents.
	 */
	public NgnRegistrationService(){
		super(NgnRegistrationService.class.getName());
		// With redelivery on, an intent whose onHandleIntent has not returned when the process is
		// killed is delivered again on restart.
		setIntentRedelivery(true);
	}
	@Override
	public void onDestroy(){
		Log2.debug("SmartChat:NgnRegistrationService", "Enter onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// The id is queued before super posts the intent to the worker thread. If it were added
		// afterwards, the worker could poll an empty queue and fall back to the unconditional
		// stopSelf().
		mStartIds.add(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Log2.debug("SmartChat:NgnRegistrationService", "intent != null");
			// Only the first matching action runs. An unmatched action does no work but still
			// reaches the stop logic below.
			if(intent.getAction().equals("android.intent.action.AIRPLANE_MODE")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = " +
						"AIRPLANE_MODE");
				// No extras are read from the airplane-mode intent; the branch always calls
				// onAirplaneModeOff.
				RegistrationRules.onAirplaneModeOff();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_HYSTERESIS_TIMER");
				Log2.info("SmartChat:NgnRegistrationService", "Hysteresis fired");
				RegistrationRules.handleHysteresisTimerExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = " +
						"com.kinetolib.ims.ALARM_REGISTRATION_RETRY");
				Log2.info("SmartChat:NgnRegistrationService", "RegRetry fired");
				SipService.AlarmHandler.handleRegRetryAlarmExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = " +
						"com.kinetolib.ims.ALARM_KEEP_ALIVE");
				Log2.info("SmartChat:NgnRegistrationService", "KeepAlive fired");
				SipService.AlarmHandler.handleKeepAliveAlarmExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = " +
						"com.kinetolib.ims.ALARM_KEEP_ALIVE_MISSED");
				Log2.info("SmartChat:NgnRegistrationService", "KeepAlivePongTimer " +
						"fired");
				SipService.AlarmHandler.handleKeepAliveTimeoutExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = " +
						"com.kinetolib.ims.ALARM_RECEIVED_REFRESH");
				Log2.info("SmartChat:NgnRegistrationService", "RegRefresh fired");
				SipService.AlarmHandler.handleRefreshAlarmExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_SOC_TIMER");
				Log2.info("SmartChat:NgnRegistrationService",
						"MmsDownload/MmIRoveOut/SmsSoc fired");
				RegistrationRules.onSocTimerExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
				Log2.info("SmartChat:NgnRegistrationService", "SubscribeRefresh fired");
				SipService.AlarmHandler.handleSubscribeAlarmExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_QOS_UPDATE_MISSED");
				Log2.info("SmartChat:NgnRegistrationService", "QosUpdate fired");
				SipService.AlarmHandler.handleQosUpdateTimeoutExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
				Log2.info("SmartChat:NgnRegistrationService", "RPAck fired");
				ResendHandler.getInstance().resendWifiMessages();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_IPSEC_DPD")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_IPSEC_DPD");
				Log2.info("SmartChat:NgnRegistrationService", "IpsecDpd fired");
				SipService.AlarmHandler.handleDPDAlarmExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_ACTIVATION_TOKEN_VALIDITY_TIMER");
				Log2.info("SmartChat:NgnRegistrationService", "TokenValidity fired");
				ConfigPullManager.getInstance().onActivationTokenValidityTimerExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.CALL_WAITING_TIMER")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_CALL_WAITING_TIMER");
				Log2.info("SmartChat:NgnRegistrationService", "CallWaiting fired");
				SipService.AlarmHandler.handleCWTimerExpiry();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")){
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_ACTIVATION_VERSION_VALIDITY_TIMER");
				Log2.info("SmartChat:NgnRegistrationService", "VersionValidity fired");
				// The flag is set before the pull is triggered on the next line, so that pull
				// already runs with the flag set.
				ConfigPullManager.getInstance().setVersionValidityFlag(true);
				ConfigPullManager.getInstance().triggerConfigPullDefault();
			}else if(intent.getAction().equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
				Log2.debug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils" +
						".INTENT_ALARM_DEFAULT_MSG_CHK");
				// Unlike the other branches, this one only logs at debug level before running the
				// check.
				RegistrationRules.runDefaultMessagingCheckTimer();
			}
		}
		// Runs for null intents and unmatched actions too, so every handled intent consumes
		// exactly one recorded id.
		Integer startId = mStartIds.poll();
		if(startId != null) {
			// stopSelf(int) stops the service only if this id is the latest start id. With ids 1,
			// 2 and 3 queued, handling the first intent polls 1 and the service stays alive for 2
			// and 3.
			stopSelf(startId);
		} else {
			// An empty queue leads to an unconditional stop.
			stopSelf();
		}
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
