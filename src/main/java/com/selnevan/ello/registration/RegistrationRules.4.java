package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.CellularPrefs;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.model.RegistrationResult;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;

@SuppressLint("NewApi")
public class RegistrationRules {
	
	/**
	 * Captured when the class loads, so SmartChatEngine must be initialized before this class is
	 * first used.
	 */
	private static final Preferences config = SmartChatEngine.getInstance().getPreferences();

	private static boolean appDefaultChecked;
	private static boolean cellularRoaming;
	private static boolean deregistered;
	public static boolean hysteresisTimerRunning = false;
	public static boolean socTimerRunning = false;
	public static boolean coexActive = false;
	public static RegistrationStatus registrationStatus;
	public static String mmiNumber;
	public static boolean activationInProgress;
	public static boolean csProcedureDone;
	public static long lastRegTime;
	private static long registrationStartTime = 0L;
	private static NetworkType currentNetworkType;
	/**
	 * getAverageRssi always averages exactly these five slots. While every slot still holds -199,
	 * the average is -199.
	 */
	public static int[] rssiSamples = {-199, -199, -199, -199, -199};
	/**
	 * Read from resources when the class loads.
	 */
	public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
	private static NotificationCompat.Builder notificationBuilder;
	public static enum WfcAvailabilityState {
		WFC_AVAILABILITY_STATE_UNKNOWN,
		WFC_AVAILABILITY_STATE_UNAVAILABLE,
		WFC_AVAILABILITY_STATE_AVAILABLE,
		WFC_AVAILABILITY_STATE_WAITING,
		WFC_AVAILABILITY_STATE_ACTIVE
	};
	public static enum NetworkType {
		TYPE_WLAN,
		TYPE_MOBILE
	};
	
	public static void routeCallOverCellular() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter routeCallOverCellular");
		if(mmiNumber != null) {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular call AppLibIntf.mAppInstance.routeCallOverCellular mmiNumber :" +mmiNumber);
			if(PhoneUtils.isDualSim()) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular is called for dual SIM");
				// In the dual-SIM case, the message is sent, an expiry alarm is scheduled and
				// route state 0 is set, in that order.
				DeviceManager.getInstance(AppContext.getContext()).sendMessage(AppContext.getContext(), mmiNumber, 0);
				PhoneUtils.scheduleExpiryAlarm(AppContext.getContext());
				PhoneUtils.setRouteState(0);
			} else
				AppLibBridge.appInterface.routeMmiCall(mmiNumber, true);
			// Cleared after routing, so each number is routed once. A later call without a new
			// number only logs.
			mmiNumber = null;
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Not able to route the call over cellular because mmiNumber is " + mmiNumber);
		}
	}

	public  static class CallFlags {
	    public static boolean csPending;
	}
	public static class FeatureCaps{
	    public boolean chatEnabled = false;
	    public boolean wifiCallingEnabled = false;
	    public boolean elloCallingEnabled = false;
	    public boolean wifiSmsEnabled = false;

	}
	public static class  FeatureTags{

	    public static boolean mmtelRegistered;
	    public static boolean wifiCallingRegistered;
	    public static boolean elloRegistered;
	    public static boolean wifiSmsRegistered;
	}
	public static int getAverageJitter() {
		int jitterIndexLoop = 0;
		int avgJitter;
		int resultAvgJitter = 0;
		// handoutNumOfSamples is read once when the class loads. jitterSamples must already be
		// allocated with at least that many entries.
		for (jitterIndexLoop = 0; jitterIndexLoop < RegistrationRules.handoutNumOfSamples; jitterIndexLoop++) {
			Logger2.info("SmartChat:RegistrationRulesUtil",
					"jitterIndexLoop : "
							+ jitterIndexLoop
							+ " AverageJitter[jitterIndexLoop] :"
							+ jitterSamples[jitterIndexLoop]);
			resultAvgJitter = resultAvgJitter + jitterSamples[jitterIndexLoop];
		}
		// Integer division truncates toward zero, so samples summing to 107 over 5 give 21. If
		// handoutNumOfSamples is 0, this line throws ArithmeticException.
		avgJitter = (int) (resultAvgJitter / RegistrationRules.handoutNumOfSamples);
		Logger2.info("SmartChat:RegistrationRulesUtil","avgJitter : " + avgJitter);
		return avgJitter;
	}
	private static boolean isRoveInGateOpen() {

		// The gate stays closed while a registration, a deregistration or a retry alarm is in
		// progress.
		if (SipService.registering || SipService.deregistering
				|| SipService.regRetryAlarmRunning) {
			Logger2
					.debug("SmartChat:RegistrationRulesUtil",
							"roveInRoveOutGate is not opened isRegistering= "
									+ SipService.registering
									+ "isDeRegistering= "
									+ SipService.deregistering
									+ "bRegRetryAlarmRunning= "
									+ SipService.regRetryAlarmRunning);
			return false;
		} else {
			return true;
		}
	}
	public static int getAveragePacketLoss() {
		int pkLossIndexLoop = 0;
		int avgPkLoss;

		int resultAvgPkLoss = 0;
		// Same rule as the jitter average: packetLossSamples must hold at least
		// handoutNumOfSamples entries, and a sample count of 0 makes the division throw.
		for (pkLossIndexLoop = 0; pkLossIndexLoop < RegistrationRules.handoutNumOfSamples; pkLossIndexLoop++) {
			Logger2.info("SmartChat:RegistrationRulesUtil",
					"PkLossIndexLoop : "
							+ pkLossIndexLoop
							+ " AveragePkLoss[PkLossIndexLoop] : "
							+ packetLossSamples[pkLossIndexLoop]);

			resultAvgPkLoss = resultAvgPkLoss
					+ packetLossSamples[pkLossIndexLoop];
		}
		avgPkLoss = (int) (resultAvgPkLoss / RegistrationRules.handoutNumOfSamples);
		Logger2.info("SmartChat:RegistrationRulesUtil","avgpkLoss : " + avgPkLoss);
		return avgPkLoss;
	}

	public static void  onRoveInWithoutSmsoIp() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "roveInWhenSMSoIPNotEnabled");
		startRoveIn2();
	}


    public static int getAverageRssi() {
        int rssiIndexLoop = 0;
        int avgRSSI;
        int resultAvgRSSI = 0;
        for (rssiIndexLoop = 0; rssiIndexLoop < 5; rssiIndexLoop++) {
            Logger2.info("SmartChat:RegistrationRulesUtil","rssiIndexLoop : " + rssiIndexLoop + " rssiReading[rssiIndexLoop] : " + rssiSamples[rssiIndexLoop]);
            resultAvgRSSI = resultAvgRSSI + rssiSamples[rssiIndexLoop];
        }
        // The divisor is fixed at 5 to match rssiSamples. Division truncates toward zero: four
        // samples of -199 plus one of -70 sum to -866, which gives -173, not -174.
        avgRSSI = (int) (resultAvgRSSI / 5);
        Logger2.info("SmartChat:RegistrationRulesUtil","avgRSSI : " + avgRSSI);
        return avgRSSI;
    }

	public static void handleRoveOut() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter roveOut");
		Context context = AppContext.getContext();

		Logger2.info("SmartChat:RegistrationRulesUtil","roveOut Is Registered over MMTEL : " + FeatureTags.mmtelRegistered);
		Logger2.info("SmartChat:RegistrationRulesUtil","roveOut Is Registered over wifiSMS : "+ FeatureTags.wifiSmsRegistered);

		// Rove-out is acted on only while neither deregistered nor deregistering, which keeps it
		// from running twice.
		if(!SipService.deregistered && !SipService.deregistering) {
			// The RSSI poll interval is set to deregisterDelay before any registration change is
			// attempted.
			updateRSSIPollInterval(deregisterDelay);
			if (FeatureTags.mmtelRegistered) {
				Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut we were Registered with mmtel");
				FeatureCaps featureca = getCellularRcsFeatureTags();
				if(featureca!=null && (featureca.chatEnabled || featureca.elloCallingEnabled))
				{
					Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut RCS Services are enabled. Trigger Registration for RCS/IPCall Services");
					//trigger RCS registration here
					PhoneManager mPhoneMgr = SmartChatEngine.getInstance().getPhoneManager();
					if(mPhoneMgr!=null)
					{
						if(Logger2.getLogLevel() == Logger2.LEVEL_VERBOSE)
						{
							// The toast appears only at verbose log level and only when no
							// registration, deregistration or retry alarm is active.
							if(!SipService.registering && !SipService.deregistering && !SipService.regRetryAlarmRunning) {
								showRegFeatToast(
										102,
										context);
							}

						}

						Logger2.info("SmartChat:RegistrationRulesUtil","Registration for RCS/IPCall Services only");
						// A nonzero result stops rove-out here. The hysteresis timer is not
						// started and the registration status is not updated.
						if(onPreRegistration(context)!=0)
						{
							return;
						}
						else
						{
							// Set only while still 0, so the time of the first attempt is kept.
							if(registrationStartTime == 0)
								registrationStartTime = System.currentTimeMillis();
							mPhoneMgr.connect(SipService.registered,context,featureca);
						}
					}
				}
				else
				{
					Logger2.info("SmartChat:RegistrationRulesUtil","roveOut  RCS/IPCall Services are not enabled.");
					if (!SipService.deregistered){
						Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut Trigger for De-Registration");

						if(Logger2.getLogLevel() == Logger2.LEVEL_VERBOSE)
						{
							if(!SipService.registering &&
									!SipService.deregistering && !SipService.regRetryAlarmRunning) {
								showRegFeatToast(102,context);
							}

						}
						Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut  RCS/IPCall Services are not enabled. deregistering");
						if(registrationStartTime == 0)
							registrationStartTime = System.currentTimeMillis();
						PhoneManager phonemgr = SmartChatEngine.getInstance().getPhoneManager();
						// On a false result, rove-out returns before starting the hysteresis timer
						// or updating the status.
						if (!phonemgr.deregister()){
							Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut  deregister returned false");
							return;
						}
						else {
							// When the token-expired flag is set, the hysteresis timer, the CS
							// procedure and the status update are all skipped after deregistering.
							if(config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false)==true)
							{
								Logger2.debug("SmartChat:RegistrationRulesUtil","Returning after deregister since token validity flag expired");
								return;
							}
						}
					}
					else{
						Logger2.debug("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. App is already deregistered");
					}
				}
				Logger2.info("SmartChat:RegistrationRulesUtil","roveOut : Starting the hysteresis timer");
				// The flag holds whatever setHysteresisTimer returns, so it stays false if the
				// timer could not be set.
				hysteresisTimerRunning = TimerHandler.getInstance().setHysteresisTimer(true);

				if( isPullBackServiceEnabled()) {
					Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut Pull Back Service enabled, trigger for CS Procedure");
					startCsProcedure();
					// The pending CS flag is cleared whether or not forceLocationUpdate succeeded.
					CallFlags.csPending=false;
				}
			} else { /// Deregistration need not be performed in this case.
				Logger2.debug("SmartChat:RegistrationRulesUtil","roveOut : Not registered for MMTEL or Not registered for wifisms Ignoring roveout");
			}
			RegistrationStatus regstatus = computeRegistrationStatus();

			// STATUS_READY_TO_REGISTER is never stored here. The previous status stays in place.
			if (regstatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
				setCurrentRegStatus(regstatus);
			}
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil","Ignore roveout as we are deregistered");
		}
	}

	public static RegistrationStatus getCurrentRegStatus() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "getCurrentRegStatus enter");
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Current registration status returned "+registrationStatus);
		return registrationStatus;
	}

	//Decides whether to initiate Registration.
	public static void handleRoveInOnCellularData() {

		Logger2.debug("SmartChat:RegistrationRulesUtil", "roveinOnCellularData ");

		// Registration starts only when cellular data registration is allowed and some feature set
		// is available.
		if (isAllowedRegisterOverCellularData()) {
			FeatureCaps featCapsSupp = getFeatureCaps();
			if (featCapsSupp != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil",
						"roveinOnCellularData : Registering as HSPA/LTE/3G");
				onMobileDataConnectionEstablished(AppContext
						.getContext());
			}

			else {
				Logger2.debug("SmartChat:RegistrationRulesUtil",
						"roveinOnCellularData : featureCapsSupp is null");
			}
		}

	}

	public static FeatureCaps getFeatureCaps() {
		Logger2
				.debug("SmartChat:RegistrationRulesUtil","getFeatureCapsSupportedStatus");

		int newAvgRssi = RegistrationRules.getAverageRssi();
		Logger2.info("SmartChat:RegistrationRulesUtil","newAvgRssi : " + newAvgRssi);
		FeatureCaps featureCapsSupp = null;
		int networkType = ConnectivityState.getNetworkType();

		// Any one of three cases allows the WiFi feature set. Type 5 always allows it. So does
		// WiFi calling over cellular. Type 1 allows it only when the average RSSI is at or above
		// the configured rove-in threshold and cellular-first is not advised.
		if (networkType == 5
				|| FeaturesUtil.isWiFiCallingEnabledOverCellular()
				|| (networkType == 1
						&& newAvgRssi >= SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
								NgnConfig.DEFAULT_ROVEIN_THRESHOLD_SETTINGS)
						&& !isCellularFirstNeeded())) {

			featureCapsSupp = new FeatureCaps();
			fetchFeatureCaps(featureCapsSupp);
			// When no capability is set, this returns null instead of an empty FeatureCaps.
			if (!(featureCapsSupp.wifiCallingEnabled
					|| featureCapsSupp.wifiSmsEnabled
					|| featureCapsSupp.elloCallingEnabled
					|| featureCapsSupp.chatEnabled)) {
				Logger2.info(
						"SmartChat:RegistrationRulesUtil",
						"After calling getWifiOrCelluarDataCaps(),No feature tags, Skipped Registration");
				featureCapsSupp = null;

			} else {

				Logger2.info(
						"SmartChat:RegistrationRulesUtil",
						" After calling getWifiOrCelluarDataCaps()"
								+ "featCapsSupp.isWiFiCallingFeatureEnabled : "
								+ featureCapsSupp.wifiCallingEnabled
								+ " featCapsSupp.isElloCallingFeatureEnabled : "
								+ featureCapsSupp.elloCallingEnabled
								+ " featCapsSupp.isWiFiSMSEnabled : "
								+ featureCapsSupp.wifiSmsEnabled
								+ " featCapsSupp.isChatFeatureEnabled : "
								+ featureCapsSupp.chatEnabled);

			}
		}

		else {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"Not registering for wifi related caps either because isCellularFirstNeeded = "+isCellularFirstNeeded() +" or connection is = "+
									ConnectivityState.getNetworkType() + "avgRSSI= "+newAvgRssi);
			// The fallback can also return null when neither chat nor ello calling is enabled.
			// Callers treat null as "skip registration".
			featureCapsSupp = getCellularRcsFeatureTags();
		}
		return featureCapsSupp;

	}
	

	public static void runDefaultMessagingCheckTimer() {
		Logger2.info("SmartChat:RegistrationRulesUtil", "Enter runDefaultMessagingCheckTimer");

		TimerHandler.getInstance().setDefaultMessageCheckTimer(true);
	}

	public static NetworkType getIntfType() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "getIntfType = " + currentNetworkType);
		return currentNetworkType;
	}
	public static void runRssiTimer() {
		Logger2.info("SmartChat:RegistrationRulesUtil","Enter runRSSITimer");

		TimerHandler.getInstance().setRssiTimer(true);

	}

	public static boolean isDeregistered() {
		return deregistered;
	}

	public static int currentRssi;
	public static int deregisterDelay = 3000;

	public static void reportDeregReason() {
        // Reason precedence: a user who disabled WiFi calling gives DEREG_USER, then lost
        // connectivity gives DEREG_LOSS, and otherwise it is DEREG_ROVE.
        if(!SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS",NgnConfig.DEFAULT_WIFI_CALLING_SETTINGS_PREFS)) {
            //WIFI_CALLING_PREFS = false, so user has disabled WIFI Calling
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                    RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_USER");
        }

        else {
            if(!ConnectivityState.isConnected()) {//user has lost connection
                AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                        RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_LOSS");
            }
            else {  //case of rove out while still connected
                AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime,
                        RegistrationResult.SUCCESS, RegistrationRules.currentRssi, "DEREG_ROVE");
            }

        }
	}

	/**
	 * The WiFi capabilities are always false here. A FeatureCaps is returned only when chat or
	 * ello calling is enabled, and null otherwise.
	 */
	public static FeatureCaps getCellularRcsFeatureTags() {

		Logger2
				.debug("SmartChat:RegistrationRulesUtil","getRegReqCellularRCSFeatureTags");
		Context context =AppContext.getContext();
		FeatureCaps featCapsSupp = new FeatureCaps();
		featCapsSupp.wifiCallingEnabled = false;
		featCapsSupp.wifiCallingEnabled = false;
		featCapsSupp.wifiSmsEnabled = false;

		if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
			featCapsSupp.elloCallingEnabled = true;
		} else {
			featCapsSupp.elloCallingEnabled = false;
		}

		if (FeaturesUtil.isChatFeatureEnabled(context)) {
			featCapsSupp.chatEnabled = true;
		} else {
			featCapsSupp.chatEnabled = false;
		}


		if (!(featCapsSupp.chatEnabled
				|| featCapsSupp.elloCallingEnabled)) {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"getRegReqCellularRCSFeatureTags(),No feature tags, Skipped Registration");
			featCapsSupp = null;

		} else {
			Logger2
					.info("SmartChat:RegistrationRulesUtil",
							"getRegReqCellularRCSFeatureTags()"
									+ "featCapsSupp.isWiFiCallingFeatureEnabled : "
									+ featCapsSupp.wifiCallingEnabled
									+ " featCapsSupp.isElloCallingFeatureEnabled : "
									+ featCapsSupp.elloCallingEnabled
									+ " featCapsSupp.isWiFiSMSEnabled : "
									+ featCapsSupp.wifiSmsEnabled
									+ " featCapsSupp.isChatFeatureEnabled : "
									+ featCapsSupp.chatEnabled);
		}

		return featCapsSupp;
	}

	public static void reportDeregistration() {
        // While coexistence is active the reason is DEREG_COEX, and otherwise DEREG_LOSS.
        if(coexActive)
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime, RegistrationResult.SUCCESS,
                RegistrationRules.currentRssi,"DEREG_COEX");
        else
            AnalyticsUtil.onDeRegistration(RegistrationRules.lastRegTime, RegistrationResult.SUCCESS,
                RegistrationRules.currentRssi,"DEREG_LOSS");
	}

	public static int getRoveOutThreshold() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "get roveOutThreshold ");
		// The threshold is the sum of two settings. A rove-out setting of -80 plus a sensitivity
		// level of 3 gives -77.
		int roveOutConfig = (SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS",
				NgnConfig.DEFAULT_ROVEOUT_THRESHOLD_SETTINGS))+(SmartChatEngine.getInstance().getPreferences().getInt("HO_SENSITIVITY_LEVEL",NgnConfig.DEFAULT_HO_SENSITIVITY_LEVEL));

		Logger2.info("SmartChat:RegistrationRulesUtil", "roveOutThreshold = " + roveOutConfig);
		return roveOutConfig;

	}



	public static void onSocTimerExpiry() {
		Logger2.debug("SmartChat:RegistrationRulesUtil", "Enter socTimerExpiry");

		// Cleared before rove-in runs, so the flag already shows the timer as stopped during
		// startRoveIn2.
		socTimerRunning = false;

		startRoveIn2();
	}

	public static boolean isAllowedRegisterOverCellularData() {
		boolean isRegAllowed = false;
		int networkType = ConnectivityState.getNetworkType();

		Preferences pref = SmartChatEngine.getInstance().getPreferences();
		boolean Engmenu3G =pref.getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_3G_ENGMENU_PREFS);
				boolean EngmenuLTE = pref.getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",NgnConfig.DEFAULT_WIFI_CALLING_LTE_ENGMENU_PREFS);
		boolean EngmenuHSPA = pref.getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",NgnConfig.DEFAULT_WIFI_CALLING_HSPA_ENGMENU_PREFS);
		boolean isVoDC =pref.getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC);
		boolean isVoDCRoaming = pref.getBoolean("VOICE_OVER_DC_ROAMING",NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING);

		Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData isVoDC and isVoDCRoaming "+isVoDC+isVoDCRoaming);

		// network types: 2 = 3G, 3 = LTE, 4 = HSPA
		if ((isVoDC || (isVoDC && isVoDCRoaming && CellularSignalListener.isRoaming()))
				&& (networkType == 2
						&& Engmenu3G || networkType == 3
						&& EngmenuLTE || networkType == 4
						&& EngmenuHSPA))

		{
			isRegAllowed = true;
			Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData is true");
		} else {
			isRegAllowed = false;
			Logger2.debug("SmartChat:RegistrationRulesUtil","isAllowedRegisterOverCellularData is false");
		}

		return isRegAllowed;
	}

	public static void startCsProcedure()
	{
		Logger2.debug("SmartChat:RegistrationRulesUtil","startCSProcedure()");
		if(!csProcedureDone)
		{
			Logger2.debug("SmartChat:RegistrationRulesUtil","Trigger CS Procedure");
			// The flag takes the result of forceLocationUpdate. After a false result, a later call
			// tries again.
			csProcedureDone = SmsSender.forceLocationUpdate();
		}
		else
			Logger2.debug("SmartChat:RegistrationRulesUtil","CS Procedure already done");
	}

	public static boolean handoutEnabled = false;
	/**
	 * Read once when the class loads. Later changes to the setting are not picked up unless this
	 * field is reassigned.
	 */
	public static int handoutNumOfSamples = config.getInt("HANDOUT_NUM_OF_SAMPLES",NgnConfig.DEFAULT_HANDOUT_NUM_OF_SAMPLES);
	public static int[] jitterSamples;
	public static int[] packetLossSamples;
	public static int sampleIndex;
	/**
	 * Returns true only when the control is off, the phone is not roaming, and the cellular RSSI
	 * is at least the threshold. An RSSI equal to the threshold counts as strong enough.
	 */
	public static boolean isCellularFirstNeeded() {
		boolean isCellularPrefCheckEnabled = CellularPrefs.getCellularPreferredControl();
		if(isCellularPrefCheckEnabled)
			return false;
		int rssi;
		if(CellularSignalListener.isRoaming()) {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "isCellularFirstNeeded: Advising not to go on cellular because phone is roaming");
			return false;
		}

		rssi  = CellularSignalListener.getCellularRssi();
		int threshold = SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU",
						NgnConfig.DEFAULT_ROVEIN_CELLULAR_ENGMENU);
		if(rssi < threshold) {
			return false;
		} else {
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Advising to go cellular first because current Cellular RSSI = "+rssi+" threshhold is = "+threshold);

		}

		return true;

	}
	private static void startCellularData() {

		Logger2.debug("SmartChat:RegistrationRulesUtil","startCellularData");
		Boolean isRegister=false;

		// The interface type becomes mobile even when no cell location is found below.
		setIntfType(NetworkType.TYPE_MOBILE);

		TelephonyInfo telphonyInfo = TelephonyInfo
				.getInstance(AppContext.getContext());
		int phoneType = telphonyInfo.getPhoneType();

		Logger2.info("SmartChat:RegistrationRulesUtil","phonetype : " + phoneType);

		switch (phoneType) {

		case TelephonyManager.PHONE_TYPE_CDMA:

			// The cast matches the phone type. A null location means no cell info, and that leads
			// to the retry timer.
			CdmaCellLocation location1 = (CdmaCellLocation) telphonyInfo
					.getCellLocation();

			if (location1 != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "CDMA Regsitered");
				isRegister = true;
			}

			break;
		case TelephonyManager.PHONE_TYPE_GSM:

			GsmCellLocation location = (GsmCellLocation) telphonyInfo
					.getCellLocation();
			if (location != null) {
				Logger2.debug("SmartChat:RegistrationRulesUtil", "GSM Regsitered");
				isRegister = true;
			}

			break;
		// Any other phone type is treated like a missing cell location.
		default:
			Logger2.debug("SmartChat:RegistrationRulesUtil", "Network Not Available or Unknown");
		}

		if(isRegister)
			SmartChatEngine.getInstance().getDataManager().enableCellularData();

		else {
			Logger2.error("SmartChat:RegistrationRulesUtil","Failed to get Cell Info, Retry after next retry timer expiry");
			// The flag takes the timer's result. While it is true, isRoveInGateOpen returns false.
			SipService.regRetryAlarmRunning = TimerHandler.getInstance().setRegRetryTimer(true);
		}

	}

}
