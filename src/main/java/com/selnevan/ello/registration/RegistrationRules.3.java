package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;

@SuppressLint("NewApi")
public class RegistrationRules {
	private static boolean cellularRoaming = false;
	public static RegistrationListener registrationCallback;

	private static SafetyNetHandler registrationListener;
	/**
	 * Static initializers run when the class is first touched, so SmartChatEngine and its
	 * preferences must already be available. handoutNumOfSamples is read from them only once, at
	 * that moment.
	 */
	private static final Preferences config = SmartChatEngine.getInstance().getPreferences();
	public static int delayRegCounter = SmartChatApplication.getInteger(R.integer.config_NativeClientDelayRegCounter);
	public static boolean hysteresisTimerRunning = false;
	public static boolean socTimerRunning = false;
	public static boolean eventPending = false;
	/**
	 * Passed to updateRSSIPollInterval when a Wi-Fi call ends. It is a plain mutable static, so
	 * any change applies to every later call end.
	 */
	public static int deregisterDelay = 3000;
	public static int handoutNumOfSamples = config.getInt("HANDOUT_NUM_OF_SAMPLES", NgnConfig.HANDOUT_NUM_OF_SAMPLES_DEFAULT);
	private static long registrationStartTime = 0L;
	/**
	 * Five slots, each seeded with -199. resetRssiSamples restores the same value and hard-codes
	 * the count of five, so resizing this array means changing both places.
	 */
	public static int[] rssiSamples = {-199, -199, -199, -199, -199};
	public static int rssiSampleIndex = 0;
	/**
	 * Not allocated here. They must exist with at least handoutNumOfSamples slots before
	 * resetStatsIndices runs, or it throws.
	 */
	public static int[] jitterSamples;
	public static int[] packetLossSamples;
	public static int sampleIndex;
	public static int pollCount;
	private static boolean rssiSamplesReset;
	public static int currentRssi;
	public static boolean activationInProgress;
	private static boolean appDefaultChecked;
	public static String statusMessage;
	public static boolean coexActive;
	public static boolean blacklistedFlag;
	public static boolean activationFlag;
	private static ServiceState serviceState;

	public enum WfcAvailabilityState  {
		WFC_AVAILABILITY_STATE_UNKNOWN,
		WFC_AVAILABILITY_STATE_UNAVAILABLE,
		WFC_AVAILABILITY_STATE_AVAILABLE,
		WFC_AVAILABILITY_STATE_WAITING,
		WFC_AVAILABILITY_STATE_ACTIVE;
	}
	/**
	 * Feature tags the client is currently registered with.
	 */
	public static class FeatureTags{
		public static boolean mmtelRegistered = false;
		public static boolean wifiCallingRegistered = false;
		public static boolean elloRegistered = false;
		public static boolean wifiSmsRegistered = false;
	}
	public static class CallFlags {
		public static boolean csPending = false;
	}
	public static class FeatureCaps {
		public boolean chatEnabled = false;
		public boolean wifiCallingEnabled = false;
		public boolean elloCallingEnabled = false;
		public boolean deregistered = false;
	}

	/**
	 * Registers once the SIP stack has started, if the client is ready to register.
	 */
	public static void onSipStackStarted()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onSipStackStarted Enter");

		RegistrationStatus regStatus   = computeRegistrationStatus();
		FeatureCaps        featureCaps = getFeatureCaps();

		// A null capability set blocks registration even when the status is ready.
		if(regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER && featureCaps != null)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","reg_status: "+regStatus);
			boolean isRegistered = 
					SmartChatEngine.getInstance().getSipManager().register(false, AppContext.getContext(), featureCaps);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","register: "+isRegistered);
			// regRetryScheduled holds whether the retry timer actually started. The status moves
			// to CONNECTING only when register succeeds.
			if(!isRegistered)
				SipService.regRetryScheduled = TimerHandler.getInstance().startRegRetryTimer(true);
			else {
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil","register so update the status in RegistrationRulesUtil");
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
			}
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onSipStackStarted Leave");
		}
		else
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","unable to register.  reg_status: "+regStatus);
	} 

	public static void onWifiCallEnd()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil","Enter regDregOnWiFiCallEnd");
		Context context = AppContext.getContext();

		// Leaving here skips every reset below. blacklistedFlag, activationFlag and the rove-out
		// flag stay set for the next call end.
		if(CallController.hasActiveSession())
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil","Second call is active so Did not try for deregister");
			return;
		}

		updateRSSIPollInterval(deregisterDelay);
		activationFlag = false;

		// Only one branch of this chain runs. A blacklisted call end takes precedence over a
		// pending rove-out, coexistence, and the stack-stop check.
		if(blacklistedFlag)
		{
			blacklistedFlag = false;
			if(SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT))
			{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil","onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
					startCsProcedure();
					if(!SipService.enabled)
					{
						// Set only while still zero, so repeated deregister requests keep the time
						// of the first one. Nothing shown resets it to zero.
						if(registrationStartTime == 0)
							registrationStartTime = System.currentTimeMillis();
						SmartChatEngine.getInstance().getSipManager().deregister();

										    Log2.Logger2.info("SmartChat:RegistrationRulesUtil","on wifi call end ,SMSRO is true, so starting soctimer. ");
											// The config value is multiplied by 1000 as an int and
											// then widened to long, e.g. 30 becomes 30000. Values
											// above about 2,147,483 overflow before widening.
											long delay = SmartChatEngine.getInstance().getPreferences().getInt("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT)*1000;
											socTimerRunning = TimerHandler.getInstance().startSocTimer(true, delay);
					}
					else
						Log2.Logger2.info("SmartChat:RegistrationRulesUtil","App is already De-Registered");
			}
			if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			{
				if(!SipService.deregistering && !SipService.handoverEnabled && !SipService.regRetryScheduled)
					showRegFeatToast(106, context);
			}
		}
		else if(ConnectivityState.roveOutOnCallEnd)
		{
			// Cleared before the status check, so the rove-out request is consumed even when the
			// early return below is taken.
			ConnectivityState.roveOutOnCallEnd = false;

			RegistrationStatus regStatus = computeRegistrationStatus();
			if(regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER && SipService.registered)
			{
				// With pull-back off, losing default-app status alone does not deregister, and the
				// status is left unchanged.
				if(!isPullBackServiceEnabled() && regStatus == RegistrationStatus.STATUS_APP_NOT_DEFAULT)
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil",  "Pull back is disabled, it may registered on wificalling , so did not roveout");
					return;
				}
				setCurrentRegStatus(regStatus);
				SmartChatEngine.getInstance().getSipManager().deregister();
			}
		}
		else if(coexActive)
		{
			if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			{
				if(!SipService.deregistering && !SipService.handoverEnabled && !SipService.regRetryScheduled)
					showRegFeatToast(105, context);
			}
			SmartChatEngine.getInstance().getSipManager().deregister();
		}
		else if(!SipService.areConnectionsUp())
		{
			SmartChatEngine.getInstance().getSipManager().stopStack();
		}
	}

	private static int onPreRegistration(Context context){

		CarrierRules carrierRules = AppLibBridge.getAppLib();
		int retCode;
		// A null carrier rules object counts as retry count 0, which is treated as OK to register.
		// Only a negative count blocks registration.
		if(carrierRules != null){
			retCode = carrierRules.getRetryCount();
		} else {
			retCode = 0;
		}
		if(retCode < 0){
			showRegFeatToast(114, context);	
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onPreRegistration Skipping registration because Carrier rules returned "+retCode);
		}
		else
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Yippppeeee! onPreRegistration returned OK_TO_REGISTER");
		}
		return retCode;
	}

	/**
	 * This method will be called on Wi-Fi disconnect event
	 */
	public static void onWiFiDisconnected(){		
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onWiFiDisconnected");
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	/**
	 * Returns -1 when airplane mode is on and not ignored, else 0.
	 */
	private static int applyCarrierRegistrationRules(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter applyCarrierRegistrationRules()");

		boolean airplaneMode;
		try
		{
				airplaneMode = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		}
		catch (Settings.SettingNotFoundException e) 
		{
			Log2.Logger2.error("SmartChat:RegistrationRulesUtil", "applyCarrierRegistrationRules SettingNotFoundException " + e);
			airplaneMode = false;
		}

		// With airplane mode on, the result is still 0 when ConfigStore says airplane mode is
		// ignored.
		if (airplaneMode) 
		{
			if(!ConfigStore.Network.isAirplaneModeIgnored())
			{
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Returning error as airplane mode is on.");
			return -1;
			}
			return 0;
		}
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Returning OK as airplane mode is off.");
		return 0;
	}

	/**
	 * This method will be called when network type is disconnected
	 */
	public static void onWiFiLost()
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWiFiLost");

		coexActive = false;
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Wi-Fi Disconnected so Stopping RSSI Polling");
		stopRssiPollingTimer();
		// Using below API to update the registration status and change the text
		setCurrentRegStatus(computeRegistrationStatus());
		AnalyticsUtil.onNetworkDisconnected(currentRssi);
		Context context = AppContext.getContext();

		boolean wifiCallingSettingsMenuPrefs = 
				SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.WIFI_CALLING_SETTINGS_PREFS_DEFAULT);
		boolean wifiCallingEngMenuPrefs = 
				SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.WIFI_CALLING_ENGMENU_PREFS_DEFAULT);

		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "onWiFiLost Is Registered over MMTEL : "+
				FeatureTags.mmtelRegistered+"wifiCallingSettingsMenuPrefs"+wifiCallingSettingsMenuPrefs+"wifiCallingEngMenuPrefs"+wifiCallingEngMenuPrefs);

		// These flags are cleared before the rove-in decision below, so neither branch sees stale
		// handover or blacklist state.
		blacklistedFlag = false;
		activationFlag = false;
		SipService.handoverEnabled = false;

		// A pending rove-in takes priority. The MMTEL branch, and its hysteresis timer, is skipped
		// in that case.
		if(ConnectivityState.isRoveInPending())
		{
			startPendingRoveIn();
		} 
		else if(FeatureTags.mmtelRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Wi-Fi Calling is Registered and Enabled");

			if(SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT)){
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Pull Back Service enabled, trigger for CS Procedure");
				
					startCsProcedure();
					// Cleared immediately after starting the CS procedure, and only on the
					// pull-back path.
					CallFlags.csPending = false;
							
			} 

			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onWiFiLost Starting the hysteresis timer");
			// Started whenever MMTEL was registered, whether or not pull-back is enabled.
			hysteresisTimerRunning = TimerHandler.getInstance().startHysteresisTimer(true);
		}

		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
		{
			showRegFeatToast(113, context);
			cancelNotification();
		}
		// registrationCallback is dereferenced unconditionally here and in the other Wi-Fi
		// handlers. It must be assigned before any Wi-Fi event is delivered.
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	/**
	 * This method will be called when default messaging option is disabled
	 */
	public static void onDefaultMessagingDisabled(Context context)
	{
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingDisabled");
		if(!isPullBackServiceEnabled())
		{
		 AppLibBridge.appInterface.notifyNotDefaultApp(context);
		}
		// Cleared before any of the early returns below, so it is always false after this method.
		PhoneUtils.defaultMessagingApp = false;
		Context appContext = AppContext.getContext();
		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG)
			showRegFeatToast(108, appContext);
		boolean activeSession = hasActiveService();
		if(isPullBackServiceEnabled()){
			// With pull-back on and no MMTEL registration, this returns without changing the
			// registration status.
			if(!FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App not registered for mmtel. Terminate App");
				return;
			} 
			if(activeSession){
				setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
				appDefaultChecked = true;
				handleRoveOut();
			}
		} else if(FeatureTags.wifiSmsRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onDefaultMessagingDisabled ,reregister on other featurecaps supported");
			if(!FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL but registered for wifi messaging. Waiting for Rove Out before Terminate");
				appDefaultChecked = true;
			}

			handleAvgRssiRoveIn();
		}else if(!FeaturesUtil.isWiFiCallingEnabled(appContext))
		{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL. Terminate");
		}
	}

	/**
	 * This method will be called when user enables Wi-Fi Calling feature.
	 */
	public static void onWifiCallingSelected(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingSelected()");
		// The callback and the timer handler are told first, then registration restarts.
		registrationCallback.setWfcEnabled(true);
		TimerHandler.getInstance().setWifiCallingSelected(true);
		restartRegistration();
	}

	/**
	 * Maps a blacklist reason code to the matching registration status.
	 */
	private static RegistrationStatus getBlacklistStatus(int reason) {
		// Reasons are compared by their numeric code. Any other code, including an unrecognised
		// one, maps to the generic blacklisted status.
		if(reason == ServiceActivationUtil.BlacklistReason.BLACKLIST_ATTESTESTION.getCode()) {
			return RegistrationStatus.STATUS_ATTESTATION_SECURITY_FAILURE;
		}
		if(reason == ServiceActivationUtil.BlacklistReason.BLACKLIST_SAFETYNETAPI.getCode()) {
			return RegistrationStatus.STATUS_SAFETYNET_SECURITY_FAILURE;
		}
		return RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED;
	}

	public static void reattemptRegistration(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter reattemptRegistration()");
		if(SipService.registered){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "No reattemptRegistration - App is already registered");
			return;
		}
		// isServiceActivated returns a Boolean that is unboxed in the condition below, so a null
		// result would throw.
		Boolean activated = ServiceActivationUtil.isServiceActivated(AppContext.getContext());
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Service activations Status " + activated);
		// A retry needs both conditions: no activation in progress and the service already
		// activated.
		if(!activationInProgress && activated){
			startRoveIn();
		} else {
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Do Not Reattempt Registration, ConfigPull / Activation is in process");
		}
	}

	public static void onWiFiEstablish(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWiFiEstablish");
		if(Log2.Logger2.getLevel() == Log2.Logger2.DEBUG && !SipService.deregistering
				&& !SipService.handoverEnabled)
		{
			showRegFeatToast(112, context);
		}
		reattemptRegistration();
		registrationCallback.updateWifiEnabled();
		registrationCallback.updateWifiConnected();
	}

	public static boolean isWifiCallingOrElloRegistered(){
		return FeatureTags.elloRegistered || FeatureTags.wifiCallingRegistered;
	}

	public static void onWifiCallingDeselected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingDeselected()");
		TimerHandler.getInstance().setWifiCallingSelected(false);
		if(FeatureTags.mmtelRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Wificalling");
			if(isPullBackServiceEnabled())
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
				boolean activeSession = hasActiveService();
				// On the pull-back path appDefaultChecked is always overwritten, true or false. On
				// the non-pull-back KitKat path below it is only ever set to true, otherwise
				// keeping its previous value.
				if(PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp() && activeSession)
					appDefaultChecked = true;
				else
					appDefaultChecked = false;
				handleRoveOut();
			}
			else
			{
				boolean activeSession = hasActiveService();
				if(PhoneUtils.isKitKatOrAbove())
				{
					if(!PhoneUtils.isDefaultSmsApp() && activeSession)
					{
						Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Kit-Kat device and Non default APP");
						appDefaultChecked = true;
					}
				}
				else
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Wi-Fi Calling is disabled in  Non-kitkat device. Trigger for Terminate");
					appDefaultChecked = false;
				}
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Pull back is disabled so roving out only for wificalling");
				setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
				handleAvgRssiRoveIn();
			}
		}
		else
		{
			// The computed status is discarded and replaced on the next line.
			computeRegistrationStatus();
			setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, No need to  take any action");
			boolean activeSession = hasActiveService();
			if(PhoneUtils.isKitKatOrAbove() && !PhoneUtils.isDefaultSmsApp() && activeSession)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Non Default messaging app. Terminate App");
			}
			else
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, For Non-kitkat device No need to Terminate APP");
				// The stack is stopped only while a deregistration is in progress. Otherwise
				// nothing further happens here.
				if(SipService.deregistering)
				{
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "wificalling is disabled, when app is registering, so stack stop is called");
					SmartChatEngine.getInstance().getSipManager().stopStack();
				}
			}
		}
		registrationCallback.setWfcEnabled(false);
	}

	private static void resetRssiSamples(){
		for(int i = 0; i < 5; i++){
			rssiSamples[i] = -199;
		}
		rssiSampleIndex = 0;
		rssiSamplesReset = true;
	}

	public static void onWifiSMSDeselected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSDeselected");
		if(FeatureTags.wifiSmsRegistered)
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Sms");
			// The wait-then-terminate marking applies only below KitKat and only without MMTEL
			// registration.
			if(!PhoneUtils.isKitKatOrAbove() && !FeatureTags.mmtelRegistered)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with mmtel wait for De-Register and Terminate");
				appDefaultChecked = true;
			}
			handleAvgRssiRoveIn();
		}
		else
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Sms, No need to roveout for wifi sms");
			if(!PhoneUtils.isKitKatOrAbove() && !FeaturesUtil.isWiFiCallingEnabled(context))
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Not Kit Kat and not registered for MMTEL. Terminate APP");
			}
		}
	}

	public static void resetCellularRoaming(){
		cellularRoaming = false;
	}

	public static void onWifiSMSSelected(Context context){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSSelected()");
		// From KitKat on, Wi-Fi SMS registers only if this is the default SMS app. Otherwise it
		// takes the not-default path. Older versions go straight to the RSSI-based rove-in.
		if(PhoneUtils.isKitKatOrAbove())
		{
			if(PhoneUtils.isDefaultSmsApp())
			{
				registerForWifiSms();
			}
			else
			{
				onDefaultMessagingDisabled(context);
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", " Not default app");
			}
		}
		else
		{
			handleAvgRssiRoveIn();
		}
	}

	/**
	 * The CS procedure starts only when MMTEL was registered and pull-back is on. All four tags
	 * end up false in every case.
	 */
	public static void resetFeatureTags() {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "resetRegResFeatureTags");
		if(FeatureTags.mmtelRegistered){
			if(isPullBackServiceEnabled()){
			startCsProcedure();
			}
		FeatureTags.mmtelRegistered = false;
	}
	FeatureTags.elloRegistered = false;
	FeatureTags.wifiCallingRegistered = false;
	FeatureTags.wifiSmsRegistered =false;
	}

	public static void deregisterAppOnTokenExpiry(){
		// A missing TOKEN_EXPIRED entry counts as not expired, so no rove-out happens.
		if(config.getBoolean(NgnConfig.TOKEN_EXPIRED, false)){
			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter deregisterAppOnTokenExpiry. App will dereg");
			handleRoveOut();
		}
	}

	public static void resetStatsIndices(){
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "resetStatsIndices");
		// Clears exactly handoutNumOfSamples entries of each array. Both counters then restart
		// from zero.
		for(int i = 0; i < handoutNumOfSamples; i++){
			jitterSamples[i] = 0; packetLossSamples[i] = 0;
		}
		sampleIndex = 0; pollCount = 0;
	}

	public static void deregisterOnCsCall() {
		CarrierRules carrierRules = AppLibBridge.getAppLib();
		// Short-circuit order matters here. When pull-back is enabled, carrierRules is never
		// dereferenced. The condition reduces to "pull-back on, or the carrier rule allows
		// deregistration on a CS call".
		if(isPullBackServiceEnabled() || (!isPullBackServiceEnabled() && carrierRules.isDeRegOnCsCallInScfMode())){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Received cellular call, Deregistering, so setting as registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE");
			handleRoveOut();
		} else{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Device not deregistering as mode is SCF and IsDeRegOnCsCallInScfMode is false");
		}	
	}

	public static void restartRegistration(){

		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter restartRegistration(), stopping timers and starting again");
		stopAllTimers();

		// Checked after stopAllTimers, so it reflects whatever state remains once that call
		// returns. If still set, rove-in is skipped and a processing status is shown.
		if(socTimerRunning){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "restartRegistration(), MWI timer is running, not starting rssi polling");
			showRegFeatToast(114, AppContext.getContext());
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
			return;
		}

		startRoveIn();
	}

	public static void deregisterMmtell() {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "Enter deregisterMmtell");

		// Do not deregister while a Wi-Fi call is active
		if(CallController.hasActiveSession())
		{
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "wificall is active so deregisterMmtell on call end");
			return;
		}

		if(isPullBackServiceEnabled() ){
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "deregisterMmtell Pull Back Service enabled. Trigger for CS Procedure and Send deregister");
			startCsProcedure();
			// The deregister request and its start time are recorded only when SipService.enabled
			// is false.
			if(!SipService.enabled)
			{
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App is not De-Registered, trigger for De-Registration");
				if(registrationStartTime == 0)
					registrationStartTime = System.currentTimeMillis();
				
				SmartChatEngine.getInstance().getSipManager().deregister();
			}
			else
				Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
			
			// Timers are stopped on the pull-back path only, after the CS procedure and any
			// deregister request.
			stopAllTimers();
		} else{
			// With pull-back off, the only action is routing over cellular, and only while
			// roaming.
			if(cellularRoaming){
				routeCallOverCellular();
			}
		}	
	}
}
