package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.CellularPrefs;
import com.ixvolia.ello.config2.HandoverConfig;
import com.ixvolia.ello.config2.AppStatus;
import com.ixvolia.ello.config2.WifiCallingMenu;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.impl.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;

import org.fenvavia.tinyWRAP.SipMessage;

/**
 * Registration rules for rove-in, handover and registration feature tags.
 */
@SuppressLint ( "NewApi" )
public class RegistrationRules
{
	// Read once at class load, so the engine instance must exist before this class is first
	// touched; a later engine replacement is not seen here.
	private static final Preferences config = SmartChatEngine.getInstance().getPreferences();
	// Taken from the app resources at class load and public, so other classes may count it down.
	public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
	public static boolean hysteresisTimerRunning = false;
	public static boolean socTimerRunning = false;
	public static boolean handoutEnabled = false;
	private static long registrationStartTime = 0;

	private static boolean apEnabled;

	public static long lastRegTime;
	private static boolean appDefaultChecked;
	public static String mmiNumber;
	public static boolean appDeactivated;
	public static int handoutHoldCount;
	public static boolean csProcedureDone;

	public static int lastHandoutState;

	private static NetworkType currentNetworkType;

	public static RegistrationListener registrationCallback;
	private static SafetyNetHandler registrationListener;

	public enum NetworkType
	{
		TYPE_WLAN,
		TYPE_MOBILE
	}

	public static class FeatureCaps
	{
		public boolean chatEnabled = false;
		public boolean wifiCallingEnabled = false;
		public boolean elloCallingEnabled = false;
		public boolean deregistered = false;
	}

	// Feature tags found in the Contact header of the last registration response.
	public static class FeatureTags
	{
		public static boolean mmtelRegistered;
		public static boolean chatRegistered;
		public static boolean ipCallRegistered;
		public static boolean wifiSmsRegistered;
	}

	public static class CallFlags
	{
		public static boolean csPending;
	}

	public static boolean isCellularPreferred()
	{
		if (!CellularPrefs.getCellularPreferredControl())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled in CCQ");
			return false;
		}
		else if (SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfig.CELLULAR_ROVEIN_THRESHOLD_DEFAULT) == 0)
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled rssiThreshold zero");
			return false;
		}

		boolean isAirplaneModeOn;
		try
		{
			isAirplaneModeOn = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		}
		catch (Settings.SettingNotFoundException E)
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Exception " + E);
			isAirplaneModeOn = false;
		}

		if (isAirplaneModeOn)
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Airplane mode On");
			return false;
		}
		else if (CellularSignalListener.isRoaming() && !CellularPrefs.getCellularPreferredRoaming())
		{
			// Roaming without cellular preferred roaming support
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Roaming state On");
			return false;
		}
		else if (registrationCallback.isWifiRegistrationRequested())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Request to register over Wi-Fi");
			return false;
		}

		if (registrationCallback.isRssiAboveThreshold())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi above threshold");
			return true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi below threshold");
			return false;
		}
	}

	/**
	 * Starts the rove-in process by registering with the IMS core once all preconditions are met.
	 */
	private static synchronized void startRoveIn()
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter startRoveIn isRegistered = " + SipService.registered);

		// Rove in only if all precondition are met.
		if (!areAllRoveInPreconditionsMet())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn: Rove-in preconditions NOT met. Not roveing-in. Stopping RSSI polling");
			stopRssiPollingTimer();
			return;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn: All rove-in preconditions met.");
		}

		Context context = AppContext.getContext();
		// This local int from ConnectivityManager hides the NetworkType field of the same name;
		// the field is set only through setIntfType.
		int currentNetworkType = ConnectivityState.getNetworkType();
		if (SafetyNetHandler.needsPostActivationCheck(context))
		{
			// The handler is created lazily on the first check that needs it and then reused.
			if (registrationListener == null)
			{
				registrationListener = new SafetyNetHandler(context);
			}
			registrationListener.checkSafetyNet();
		}

		// The Wi-Fi path is skipped in VoDC-only mode, which falls through to the cellular-data
		// branch below.
		if ((currentNetworkType == ConnectivityManager.TYPE_WIFI) && !FeaturesUtil.isVoDCOnlyMode())
		{
			runRssiTimer();

			if (!SipService.registered)
			{
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
				Logger.debug("SmartChat:RegistrationRulesUtil", "Setting registration status as STATUS_CONNECTING");

				if (isCallingAvailable())
				{
					PhoneManager pm = SmartChatEngine.getInstance().getPhoneManager();
					if (pm != null)
					{
						FeatureCaps caps = RegistrationRules.getCellularRcsFeatureTags();
						Logger.info("SmartChat:RegistrationRulesUtil", "onHysteresisTimerExpiry cellular first registering from Cellular ");

						if (caps != null)
						{
							// Zero means unset, so only the first attempt is timed; nothing in
							// this class clears it again.
							if (registrationStartTime == 0)
							{
								registrationStartTime = System.currentTimeMillis();
							}
							// Inside this branch SipService.registered is always false.
							pm.connect(SipService.registered, context, caps);
						}
						else
						{
							Logger.debug("SmartChat:RegistrationRulesUtil", "Unable to register for RCS , no feature tags");
						}
					}
				}
			}
			else
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "startRoveIn. Connected to Wifi and registered");
				if (SipService.cellularRegistered)
				{
					runRssiTimer();
				}
			}

		}
		else if (FeaturesUtil.isWiFiCallingEnabledOverCellular() && (!SipService.registered || ConnectivityState.isCellularConnected()))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Trying to Register on cellular Data");
			RegistrationRules.setIntfType(NetworkType.TYPE_MOBILE);

			if (!SipService.registered)
			{
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
				if (!FeaturesUtil.isVoDCOnlyMode())
				{
					runRssiTimer();
				}
			}

			// RSSI averaging for rove-in runs only while there is no registration over cellular.
			if (!SipService.cellularRegistered)
			{
				handleAvgRssiRoveIn();
			}
		}
	}

	public static boolean isPullBackServiceEnabled()
	{
		boolean enableNativeClientServices = SmartChatEngine.getInstance().getPreferences().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfig.PULL_BACK_SERVICE_DEFAULT);

		if (enableNativeClientServices)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Stops the alarm responsible for the hysteresis timer.
	 */
	private static void stopAlarmForHysteresisTimer()
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter stopAlarmForHysteresisTimer");
		// The running flag takes whatever the timer handler returns, not a fixed false.
		hysteresisTimerRunning = TimerHandler.getInstance().setHysteresisTimer(false);
	}

	public static boolean isWifiSmsEnabled()
	{
		return RegistrationRules.FeatureTags.wifiSmsRegistered;
	}

	/**
	 * Stops the RSSI polling, hysteresis and registration retry timers.
	 */
	private static void stopAllTimers()
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "Enter stopAllTimers()");
		stopRssiPollingTimer();
		stopAlarmForHysteresisTimer();
		SipService.alarmHandler.stopRegRetryTimer();
	}

	// Sets the network interface type used for registration.
	public static void setIntfType(NetworkType networkType)
	{
		RegistrationRules.currentNetworkType = networkType;
		Logger.debug("SmartChat:RegistrationRulesUtil", "setIntfType as " + currentNetworkType);
	}

	/**
	 * Applies the carrier registration rules; a value below zero means registration is skipped.
	 *
	 * @return the result of the carrier registration rules
	 */
	private static int applyCarrierRules(final Context context)
	{
		int carrierRulesValue = applyCarrierRegistrationRules();

		// Any negative value means skip; zero and above mean registration may go on.
		if (carrierRulesValue < 0)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "applyCarrierRules Skipping registration because Carrier rules returned " + carrierRulesValue);
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Yippppeeee! applyCarrierRegistrationRules returned OK_TO_REGISTER");
		}
		return carrierRulesValue;
	}

	/**
	 * Checks whether all preconditions for rove-in are met, updating the registration status when they are not.
	 *
	 * @return true if rove-in may proceed
	 */
	private static boolean areAllRoveInPreconditionsMet()
	{
		Logger.info("SmartChat:RegistrationRulesUtil", "in areAllRoveInPreconditionsMet()");

		// check if blacklisted
		int appBlacklisted = AppStatus.getAppBlacklistStatus();
		if (appBlacklisted != AppConfig.appNotBlacklisted)
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Device is blacklisted");
			setCurrentRegStatus(blacklistStatus(appBlacklisted));
			return false;
		}

		if (PhoneUtils.isRuntimePermissionModel() && !PhoneUtils.isAppInBatteryWhitelist())
		{
			Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): App is not in whitelist.");
			// On the runtime-permission model, not being in the battery whitelist ends the app,
			// not just this rove-in.
			AppLibBridge.appInterface.terminate(AppContext.getContext(), false);
			return false;
		}

		Context context = AppContext.getContext();

		if (appDeactivated)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  app is deactivated, not registering");
			return false;
		}

		RegistrationStatus currentRegStatus = computeRegistrationStatus();
		if (currentRegStatus == RegistrationStatus.STATUS_NOT_ACTIVATED)
		{
			// perform SIM check - terminate app if it is an unknown SIM
			if (PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK, null) == -1)
			{
				Logger.error("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Terminating app as it is an unknown SIM. This is a bad user experience.");
				AppLibBridge.appInterface.terminate(context, false);
				return false;
			}

			SipService.regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
			return false;
		}

		// A pending deactivation is carried out here but does not return, so the later checks
		// still run.
		if (AppLibBridge.appInterface.isAppDeactivationPending())
		{
			AppLibBridge.appInterface.deactivateApp();
		}
		else if (AppLibBridge.appInterface.isClientVersionExpired())
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Client version expired. Not roving-in");
			AppLibBridge.appInterface.handleClientVersionExpired();
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED);
			return false;
		}
		else
		{
			AppLibBridge.appInterface.clearPendingState();
		}

		if (!PhoneUtils.isDefaultSmsApp())
		{
			if (AppLibBridge.getAppLib().onApDisabled() && isPullBackServiceEnabled())
			{
				// The not-default status replaces only a ready status; other statuses are kept and
				// handled below.
				if (currentRegStatus == RegistrationStatus.STATUS_READY_TO_REGISTER)
				{
					Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): APP is not default hence return");
					setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
					return false;
				}
			}
		}

		if (currentRegStatus != RegistrationStatus.STATUS_READY_TO_REGISTER)
		{
			setCurrentRegStatus(currentRegStatus);
			// From API 26 on, a status other than ready is recorded but does not block rove-in by
			// itself.
			if (Build.VERSION.SDK_INT < 26)
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not roving-in. regstatus is " + currentRegStatus);
				return false;
			}
		}

		int networkType = ConnectivityState.getNetworkType();

		if (!ServiceActivationUtil.isServiceActivationComplete(context))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Service Activation not done. Not roving-in");
			return false;
		}

		if (socTimerRunning)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isSocTimerRunning true. Do not rove-in");
			// 114 is passed as the toast identifier to showRegFeatToast.
			RegistrationRules.showRegFeatToast(114, context);
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
			return false;
		}

		// A stored token-expired flag blocks rove-in until it is cleared in preferences.
		if (config.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Token validity timer expired. Do not rove-in");
			return false;
		}

		// The feature and connectivity checks below apply only while unregistered; an existing
		// registration skips them.
		if (!SipService.registered)
		{
			// With the Wi-Fi calling feature off, every path in this block records a reason status
			// and returns false.
			if (!FeaturesUtil.isWiFiCallingFeatureEnabled(context))
			{
				if (!UiUtils.isLocationServiceEnabled(AppContext.getContext()))
				{
					setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED);
					Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isLocationServiceEnabled is not enabled, " + "setting registration status as " + "STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED");
					return false;
				}

				if (networkType == ConnectivityManager.TYPE_WIFI)
				{
					if (!FeaturesUtil.isWiFiCallingEnabled(context))
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isWiFiCallingFeatureEnabled is not enabled, " + "setting registration status as " + "STATUS_WIFI_CALLING_NOT_ENABLED");
					}
					else if (!FeaturesUtil.getCurrentWifiApStatus(context))
					{
						// The Wi-Fi AP being off is reported as a more specific cause when one
						// applies: first not-default app, then WFC turned off in the Wi-Fi menu.
						if (!PhoneUtils.isDefaultSmsApp())
						{
							setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
							Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not Default APP, " + "setting registration status as " + "STATUS_APP_NOT_DEFAULT ");
						}
						else if (!WifiCallingMenu.isWifiCallingWifiEngMenuEnabled())
						{
							Logger.debug("SmartChat:RegistrationRulesUtil", "WFC not enabled on WiFi RAT, " + "setting registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI);
						}
						else
						{
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
							Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): AP is not enabled, " + "setting registration status as " + "STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
						}
					}
				}
				else
				{
					if (!NetworkUtils.isWifiEnabled())
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): wifi is disabled, so setting " + "Registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
					}
					else
					{
						setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
						Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  wifi is disconnected, " + "so setting " + "Registration status as " + "STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
					}
				}
				Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  OK to rove-in");
				return false;
			}
			Logger.debug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Wificalling is enabled. Ok to rove-in.");
		}

		return true;
	}

	/**
	 * Triggers the rove-in process.
	 */
	public static void triggerRoveIn()
	{
		startRoveIn();
	}

	/**
	 * Handles the end of a cellular call. If the call ended as part of a handover the hysteresis timer is started,
	 * otherwise rove-in is triggered.
	 */
	public static void onCellularCallEnd(String newState)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate = " + newState);
		ConnectivityState.cellularCallActive = false;

		// Only a return to idle while a handover is under way starts the hysteresis timer. Any
		// other call end triggers rove-in at once.
		if (newState != null && TelephonyManager.EXTRA_STATE_IDLE.equals(newState) && HandoverUtil.isHandoverTriggered())
		{
			Logger.info("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate.HandOverUtil.isWifiHandover: " + HandoverUtil.isWifiHandover);
			SmartChatEngine.getInstance().getPhoneManager().onCellularCallEnd();
			Logger.debug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd: Starting the hysteresis timer");
			hysteresisTimerRunning = TimerHandler.getInstance().setHysteresisTimer(true);
			return;
		}

		startRoveIn();
	}

	/**
	 * Updates the manual handover button state from the cellular RSSI and the handout settings.
	 */
	public static void checkManualHOButton(int cellRssiValue)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "checkManualHOButtonNeedsUpdate" + apEnabled);
		int handoutStatus = SmartChatEngine.getInstance().getPreferences().getInt("configAcs_HANDOUT_STATUS", NgnConfig.HANDOUT_STATUS_DEFAULT);
		// All four conditions must hold: handover type 2 or higher, registered over mobile, the
		// handout status unequal to the pending call count, and cell RSSI at or above the
		// configured rove-in threshold.
		if (HandoverConfig.getSupportedHoType() >= 2 && RegistrationRules.getIntfType() == NetworkType.TYPE_MOBILE && handoutStatus != CallController.pendingCallCount && cellRssiValue >= SmartChatEngine.getInstance().getPreferences().getInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfig.ROVEIN_CONFIG_THRESHOLD_DEFAULT))
		{
			if (AppLibBridge.appInterface != null)
			{
				// lastHandoutState works as an edge detector. The status is reported only when it
				// goes from 0 to 1 with mobile data present, not on every RSSI update.
				if (lastHandoutState == 0 && ConnectivityState.hasMobileDataAvailable())
				{
					AppLibBridge.appInterface.reportHandoverStatus(HandoverUtil.statusCellLost);
				}
				// With no app interface, the state stays as it was, so the report can still fire
				// on a later update.
				lastHandoutState = 1;
			}
		}
		else
		{
			lastHandoutState = 0;
		}
	}

	/**
	 * Starts handover of established calls to an alternate network type if possible.
	 *
	 * @return true if the handover has been triggered
	 */
	public static boolean startHandover(int HoType)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover enter");

		boolean handoverEnabled = false;

		if (ConnectivityState.hasActiveConnection())
		{
			if (SmartChatEngine.getInstance().getConnectionManager().getConnections() != null)
			{

				// A handover needs at least two connections. With fewer, the connection manager is
				// asked to refresh and the count is checked again.
				if (SmartChatEngine.getInstance().getConnectionManager().getConnections().getConnectionList().size() < 2)
				{
					Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover: calling handleNetworkConnectedEvent");
					SmartChatEngine.getInstance().getConnectionManager().handleNetworkConnected();

					if (SmartChatEngine.getInstance().getConnectionManager().getConnections() != null && (SmartChatEngine.getInstance().getConnectionManager().getConnections().getConnectionList().size() >= 2))
					{
						handoverEnabled = true;
					}
					else
					{
						handoverEnabled = false;
					}
				}
				else
				{
					handoverEnabled = true;
				}
			}
			else
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "startHandover getConnections is null. ignored");
			}

			// When unregistered, the connection count alone decides. When registered, the SIP
			// service state has the final word.
			if (handoverEnabled && SipService.registered)
			{
				// A handover type equal to the hold count needs the SIP service ready; any other
				// type needs it registered.
				if (HoType == handoutHoldCount)
				{
					handoverEnabled = SmartChatEngine.getInstance().getSipService().isReady();
				}
				else
				{
					handoverEnabled = SmartChatEngine.getInstance().getSipService().isRegistered();
				}
			}
		}
		// This is false when there is no active connection or no connection list.
		return handoverEnabled;
	}

	/**
	 * Updates the feature tag flags from the Contact header of a registration response.
	 */
	public static void updateRegResFeatureTags(SipMessage message)
	{
		Logger.debug("SmartChat:RegistrationRulesUtil", "updateRegResFeatureTags");

		// A null message leaves all feature flags as they were from the previous response.
		if (message == null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Contact Header is null. Returning from here");
			return;
		}
		else
		{
			// A pending CS call clears the done flag, so the CS procedure is run again after this
			// registration.
			if (CallFlags.csPending)
			{
				Logger.debug("SmartChat:RegistrationRulesUtil", "Resetting CS procedure done flag");
				csProcedureDone = false;
			}
		}

		// Every flag below is set true or false on each call, so together they describe only the
		// latest response. The URNs are matched as substrings in percent-encoded form, with ':'
		// written as %3A.
		if ((message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref") != null) && message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref").contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel"))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with MMTEL Feature Tag");
			FeatureTags.mmtelRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without MMTEL Feature Tag");
			FeatureTags.mmtelRegistered = false;
		}

		if (message.getSipHeaderParamValue("Contact", "+g.gsma.rcs.ipcall") != null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with IPCALL Feature Tag");
			FeatureTags.ipCallRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without IPCALL Feature Tag");
			FeatureTags.ipCallRegistered = false;
		}

		// Added check for feature-tag Chat
		if ((message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref") != null) && message.getSipHeaderParamValue("Contact", "+g.3gpp.icsi-ref").contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred"))
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with Chat Feature Tag");
			FeatureTags.chatRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without Chat Feature Tag");
			FeatureTags.chatRegistered = false;
		}

		// Check for the +g.3gpp.smsip feature tag
		if (message.getSipHeaderParamValue("Contact", "+g.3gpp.smsip") != null)
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered with WIFI SMS Feature Tag");
			FeatureTags.wifiSmsRegistered = true;
		}
		else
		{
			Logger.debug("SmartChat:RegistrationRulesUtil", "Registered without WIFI SMS Feature Tag");
			FeatureTags.wifiSmsRegistered = false;
		}
	}

	public static void updateRSSIPollInterval(int interval)
	{
		Logger.info("SmartChat:RegistrationRulesUtil", "Enter updateRSSIPollInterval");

		// The new interval is handed straight to the timer handler; this method does no range
		// check.
		TimerHandler.getInstance().updatePollInterval(interval);
	}
}
