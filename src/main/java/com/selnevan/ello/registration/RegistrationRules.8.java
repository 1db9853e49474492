package com.selnevan.ello.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Rules that decide the WFC registration state of the UE.
 */
@SuppressLint("NewApi")
public class RegistrationRules {

	/**
	 * Read at class load, so SmartChatEngine must be initialised before this class is first used.
	 */
	private static final Preferences config = SmartChatEngine.getInstance().getPreferences();
	public static int delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
	public static boolean hysteresisTimerRunning = false;
	public static boolean socTimerRunning = false;
	public static boolean handoutEnabled = false;
	public static int deregisterDelay = 3000;

	public static int retryIntervalMs = 1000;

	// When set, a newly established mobile data connection is ignored
	public static boolean wlanActive;
	private static boolean registrationPending;
	public static String mmiNumber;
	private static boolean mmiCommandPending;
	public static RegistrationStatus currentRegStatus;

	/**
	 * Called once a mobile data connection has been established.
	 */
	public static void onMobileDataConnectionEstablished(Context context) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "onMobileDataConnectionEstablished.");
		// While WLAN is active, the interface type is kept and no registration starts.
		if (wlanActive) {
			return;
		}
		setIntfType(NetworkType.TYPE_MOBILE);
		startRegistration();
	}

	/**
	 * Shows a toast for the given registration feature (only at the matching log level).
	 */
	public static void showToastForRegFeat(final int regFeat, final Context context) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "showToastForRegFeat regFeat Enter");
		if (Log2.Logger2.getLogLevel() != Log2.Logger2.LOG_LEVEL_DEBUG) {
			return;
		}
		// Posted to the main looper so showToast runs on the UI thread. mAppInstance is read when
		// the runnable runs, not when it is posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppLibIntf.AppCallback appInstance = AppLibIntf.mAppInstance;
				if (appInstance != null) {
					appInstance.showToast(regFeat, context);
				} else {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
							"AppLibIntf.mAppInstance == null, cannot display toast");
				}
			}
		});
	}

	/**
	 * Sets the current registration status, unless a call is active.
	 */
	public static void setCurrentRegStatus(RegistrationStatus status) {
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "setCurrentRegStatus enter: " + status);
		// An unchanged status is skipped, except STATUS_NOT_REGISTERED_AP_NOT_ENABLED, which is
		// applied every time it is set.
		if (currentRegStatus == status && status != RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED) {
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
					"current and previous RegStatus are same, and it is not STATUS_NOT_REGISTERED_AP_NOT_ENABLED state, so no need to set currentRegistrationStatus again");
			return;
		}
		// While CallMonitor reports a call or SipStack2 an active session, the new status is
		// dropped, not stored, and currentRegStatus keeps its old value.
		if (!CallMonitor.isCallActive() && !SipStack2.hasActiveSession()) {
			applyRegStatus(status);
			return;
		}
		Log2.Logger2.info("SmartChat:RegistrationRulesUtil",
				"Don't change the status as call is active will take care on wifi call end.");
	}

	/**
	 * Inverts every bit of a binary string and adds one to the result.
	 */
	public static String convertToComplement(String binary) {
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "convertToComplement");
		StringBuilder inverted = new StringBuilder();
		int oneIndex = 0;
		for (int i = 0; i < binary.length(); i++) {
			// Each char is XORed with '1' as an int, so '0' gives 1 and '1' gives 0. The mask has
			// 34 characters, so input longer than 34 throws StringIndexOutOfBoundsException.
			inverted.append(binary.charAt(i) ^ "1111111111111111111111111111111111".charAt(i));
		}
		String invertedBits = inverted.toString();
		System.out.println("result    :" + invertedBits);
		int bitIndex = invertedBits.length() - 1;
		StringBuilder sum = new StringBuilder();
		int carry = 0;
		// Adds one to the inverted bits from the right, e.g. "0101" inverts to "1010" and becomes
		// "1011".
		while (bitIndex >= 0 || oneIndex >= 0) {
			if (bitIndex >= 0) {
				carry += invertedBits.charAt(bitIndex) - '0';
				bitIndex--;
			}
			if (oneIndex >= 0) {
				carry += "1".charAt(oneIndex) - '0';
				oneIndex--;
			}
			sum.append((carry & 1) == 0 ? '0' : '1');
			carry >>= 1;
		}
		// A carry out of the top bit adds a digit, so "0000" inverts to "1111" and returns
		// "10000". An empty input returns "1".
		if (carry > 0) {
			sum.append('1');
		}
		sum.reverse();
		return String.valueOf(sum);
	}

	/**
	 * Converts the integer and fractional parts of a value to binary digits.
	 */
	public static String doubleToBinary(double value) {
		long integerPart = (long) value;
		double integerValue = integerPart;
		// The sign is dropped and the integer part is taken toward zero. So -2.5 and 2.5 both give
		// "000000010" followed by the fraction digits of 0.5.
		return longToBinary(Math.abs(integerPart)) + fractionToBinary(Double.valueOf(Math.abs(value - integerValue)));
	}

	/**
	 * Converts a value to its binary digits, zero padded to nine places.
	 */
	public static String longToBinary(long value) {
		long place = 1L;
		long binary = 0L;
		// Builds a decimal long whose digits are the binary digits, e.g. 5 becomes the number 101.
		// Only values below 2^19 (524288) fit in a long this way.
		while (value > 0L) {
			long bit = value % 2L;
			value /= 2L;
			binary += bit * place;
			place *= 10L;
		}
		// Pads to at least nine digits, so 5 gives "000000101". Zero or a negative value gives
		// "000000000", and longer results are not cut.
		return String.format(String.format("%%0%dd", Integer.valueOf(9)), Long.valueOf(binary));
	}

	/**
	 * Converts a fraction to binary, scaled by 2^25.
	 */
	public static String fractionToBinary(Double fraction) {
		// new BigDecimal(double) keeps the exact binary value and toBigInteger truncates, so only
		// the first 25 fraction bits survive. For example, 0.5 gives 2^24.
		BigInteger scaled = new BigDecimal(fraction.doubleValue()).multiply(new BigDecimal(2).pow(25)).toBigInteger();
		// toString(2) drops leading zeros, so the width varies: 0.5 gives 25 digits, 0.25 gives 24
		// and 0 gives "0". A null fraction throws NullPointerException at doubleValue.
		return new StringBuilder(scaled.toString(2)).toString();
	}

	/**
	 * Converts a value to its binary digits.
	 */
	public static String intToBinary(int value) {
		int binary = 0;
		int place = 1;
		// Uses the same digit trick on an int, which holds binary forms only for values below 2^10
		// (1024). For example, 6 gives "110", and zero or a negative value gives "0".
		while (value > 0) {
			int bit = value % 2;
			value /= 2;
			binary += bit * place;
			place *= 10;
		}
		return Integer.toString(binary);
	}

	/**
	 * Left pads a string with zeros up to the given length.
	 */
	public static String padWithZeros(String value, int length) {
		if (value.length() >= length) {
			return value;
		}
		// Formats the integer 0 with a width equal to the shortfall, which gives that many zeros,
		// so ("101", 5) gives "00101".
		return String.format("%0" + (length - value.length()) + "d%s", Integer.valueOf(0), value);
	}

	public static void tryToRegisterIfReady(boolean force) {
		RegistrationStatus status = getRegistrationStatus();
		// Only STATUS_READY_TO_REGISTER starts registration. Any other status goes through
		// setCurrentRegStatus and its skip rules.
		if (status == RegistrationStatus.STATUS_READY_TO_REGISTER) {
			startRegistration();
		} else {
			setCurrentRegStatus(status);
			Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + status);
		}
	}

	public static void onMMICommandProcessingStarted(String number, boolean commandPending) {
		Log2.Logger2.debug("SmartChat:RegistrationRulesUtil",
				"Enter onMMICommandProcessingStarted mNumber: " + number);
		mmiNumber = number;
		mmiCommandPending = commandPending;
		// The rove-out timer starts only while WFC registered; roveOut runs either way.
		if (isWfcRegistered()) {
			long roveOutTime = SmartChatEngine.getInstance().getPreferences()
					.getInt2("configAcs_MMICOMMAND_ROVEOUT_TIME", NgnConfig.DEFAULT_MMICOMMAND_ROVEOUT_TIME) * 1000;
			TimerHandler.getInstance().startRoveOutTimer(true, roveOutTime);
		}
		roveOut();
	}

	/**
	 * Checks whether the native client offers Wi-Fi calling or VoLTE on the current RAT.
	 */
	private static class NativeClientCheckThread extends Thread {
		@Override
		public void run() {
			boolean imsRegistered = NativeClientUtil.isImsRegistered();
			if (AppLogger.LOG_ENABLED) {
				AppLogger.debug("SmartChat:RegistrationRulesUtil", "isImsRegistered: " + imsRegistered);
			}
			boolean wifiCallingAvailable;
			boolean volteAvailable;
			if (imsRegistered) {
				wifiCallingAvailable = NativeClientUtil.isImsWifiCallingAvailable();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil",
							"isNativeWifiCallingAvailable: " + wifiCallingAvailable);
				}
				volteAvailable = NativeClientUtil.isImsVolteAvailable();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "isVolteAvailable: " + volteAvailable);
				}
			} else {
				boolean nativeClientDetected = NativeClientUtil.isNativeClientDetected();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "Native client detected: " + nativeClientDetected);
				}
				if (nativeClientDetected) {
					wifiCallingAvailable = NativeClientUtil.isNativeWifiCallingAvailable();
					if (AppLogger.LOG_ENABLED) {
						AppLogger.debug("SmartChat:RegistrationRulesUtil",
								"isNativeWifiCallingAvailable: " + wifiCallingAvailable);
					}
					volteAvailable = NativeClientUtil.isNativeVolteAvailable();
					if (AppLogger.LOG_ENABLED) {
						AppLogger.debug("SmartChat:RegistrationRulesUtil", "isVolteAvailable: " + volteAvailable);
					}
					// Reported only on the native client path, not when IMS is registered.
					if (!wifiCallingAvailable && !volteAvailable) {
						AnalyticsUtil.reportNativeClientUnavailable();
					}
				} else {
					wifiCallingAvailable = false;
					volteAvailable = false;
				}
			}
			boolean voWifiRat;
			if (wifiCallingAvailable) {
				voWifiRat = ConfigStore.Radio.Rat.isAvailable() && ConfigStore.Radio.Rat.isWifi();
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "voWifiRAT: " + voWifiRat);
				}
			} else {
				voWifiRat = false;
			}
			boolean voLteRat;
			if (volteAvailable) {
				voLteRat = ConfigStore.Radio.Rat.isAvailable() && (ConfigStore.Radio.Rat.isLte()
						|| ConfigStore.Radio.Rat.isLteCa() || ConfigStore.Radio.Rat.isNr());
				if (AppLogger.LOG_ENABLED) {
					AppLogger.debug("SmartChat:RegistrationRulesUtil", "voLteRAT: " + voLteRat);
				}
			} else {
				voLteRat = false;
			}
			// With both services offered, the RAT is not checked. With only one, the current RAT
			// must match it: Wi-Fi for Wi-Fi calling, or LTE, LTE-CA or NR for VoLTE.
			if ((wifiCallingAvailable && volteAvailable)
					|| (wifiCallingAvailable && !volteAvailable && voWifiRat)
					|| (!wifiCallingAvailable && volteAvailable && voLteRat)) {
				RegistrationRules.onNativeClientServiceAvailable();
			}
		}
	}

	/**
	 * Tracks the fields that decide WFC availability and broadcasts
	 * an update whenever the availability may have changed.
	 */
	public static class RegistrationListener {
		private boolean airportModeDisabled;
		private boolean wifiEnabled;
		private boolean wifiConnected;
		private boolean IpConnected;
		private boolean wifiNetworkAvailable;
		private boolean wfcEnabled;
		private boolean wifiSignalStrong;
		private boolean cellSignalStrong;
		private boolean wfcRequested;

		/**
		 * Constructor.
		 */
		public RegistrationListener() {
			try {
				// True when airplane mode is on and not ignored by configuration; false if the
				// setting can't be read.
				airportModeDisabled = ( ! ConfigStore.Network2.isAirplaneModeIgnored() ) && ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
			} catch(Settings.SettingNotFoundException e) {
				airportModeDisabled = false;
			}

			wifiEnabled            = NetworkUtils.isWifiEnabled();
			wifiConnected         = NetworkUtils.isNetworkConnected();
			IpConnected          = SipService.registered;
			wifiNetworkAvailable = FeaturesUtil.getCurrentWifiApStatus(AppContext.getContext());
			wfcEnabled 	          = FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext());
			wifiSignalStrong       = false;  // Assume weak initial
			cellSignalStrong       = false;
			wfcRequested           = false;
		}

		/**
		 * Handle case where the WFC network path availability changes.
		 *
		 * @param beforeInstanceAvailable  path availability before the change
		 */
		private void handleWfcChange(boolean beforeInstanceAvailable) {
			boolean newStateAvailable = isWfcNetworkPathAvailable();

			// Only a flip of path availability broadcasts; a flag change that leaves the path as
			// it was sends nothing. A flip in either direction clears the registered and requested
			// flags.
			if (newStateAvailable != beforeInstanceAvailable) {
				IpConnected = false;
				wfcRequested = false;
				if(!newStateAvailable){ // network path lost
					// On losing the path, the delay counter goes back to its resource value, the
					// same value it gets at class load.
					RegistrationRules.delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
				}
				sendWfcUpdateTrigger();
			}
		}

		private void sendWfcUpdateTrigger() {
			Intent i = new Intent("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE");
			LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).sendBroadcast((i));
		}

		/**
		 * Indicates if network interfaces are in a state where a
		 * WFC registration status could exist.
		 *
		 * @return true if a WFC status is applicable
		 */
		private boolean isWfcNetworkPathAvailable() {
			// All five flags must hold. wifiSignalStrong starts false, so the path stays
			// unavailable until setWifiSignalStrong(true) is called.
			boolean result = (wfcEnabled && wifiEnabled && wifiConnected
					&& wifiNetworkAvailable && wifiSignalStrong);

			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "doesWfcStatusNetworkPathExist: "   + result
					+ ", isWfcEnabled (" + wfcEnabled
					+ "), isWifiEnabled ("  + wifiEnabled
					+ "), isWifiConnected (" + wifiConnected
					+ "), isWifiNetworkAvailable (" + wifiNetworkAvailable
					+ "), isWifiSignalStrong (" + wifiSignalStrong
					+ ")");

			return (result);
		}

		/**
		 * Determine the WFC availability state based on current WFC status fields.
		 *
		 * The WFC availability state reflects an aggregation of the WFC status
		 * field values, along with the current registration.
		 *
		 * @return WFC availability state
		 */
		public WfcAvailabilityState determineWfcAvailabilityState() {
			WfcAvailabilityState retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNKNOWN;

			if (isWfcNetworkPathAvailable() == false) {
				retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNAVAILABLE;
			} else if (IpConnected == false) {
				// When not registered, the state is AVAILABLE only if WFC was not requested and
				// the cell signal is strong. cellSignalStrong starts false, so this stays WAITING
				// until updateCellSignalStrong finds a strong signal.
				if (wfcRequested == false && cellSignalStrong) {
					retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_AVAILABLE;
				} else {
					retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_WAITING;
				}
			} else {
				retState = WfcAvailabilityState.WFC_AVAILABILITY_STATE_ACTIVE;
			}

			Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "determineWfcAvailabilityState: " + retState);

			return retState;
		}

		/**
		 * Get the cell signal strength variable.
		 */
		public boolean isCellSignalStrong() {
			return cellSignalStrong;
		}

		/**
		 * Set the WFC requested flag (for the app).
		 *
		 * @param state  new state
		 */
		public void setWfcRequested(boolean state) {
			// Broadcasts only on change; setting the same value again sends nothing.
			if (state != wfcRequested) {
				wfcRequested = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWfcRequested: " + state);
				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update the airplane mode status.
		 */
		public void updateAirportModeStatus() {
			boolean state = false;

			// If the setting can't be read, state stays false, so a stored true is cleared and
			// broadcast.
			try {
				state = ! ConfigStore.Network2.isAirplaneModeIgnored() && ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
			} catch (Settings.SettingNotFoundException e) {
				// Leave state unchanged if unable to read state
			}

			if (state != airportModeDisabled) {
				airportModeDisabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusAirportMode: " + state);
				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update WiFi connected flag.
		 */
		public void updateWifiConnected() {
			boolean state = NetworkUtils.isNetworkConnected();
			// Path availability must be read before the field changes, since handleWfcChange
			// compares it with the value after the change. The other setters keep the same order.
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiConnected) {
				wifiConnected = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiConnected: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Update WiFi enabled status.
		 */
		public void updateWifiEnabled() {
			boolean state = NetworkUtils.isWifiEnabled();
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiEnabled) {
				wifiEnabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiEnabled: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Update WiFi network available status.
		 */
		public void updateWifiNetworkAvailable() {
			boolean state = FeaturesUtil.getCurrentWifiApStatus(AppContext.getContext());
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiNetworkAvailable) {
				wifiNetworkAvailable = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusWifiNetworkAvailable: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Set the WFC enabled flag (one of the network availability flags).
		 */
		public void setWfcEnabled(boolean state) {
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wfcEnabled) {
				wfcEnabled = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWfcEnabled: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Get the WFC requested flag.
		 */
		public boolean isWfcRequested() {
			return wfcRequested;
		}

		/**
		 * Update the cellular signal strength state.
		 */
		public void updateCellSignalStrong() {
			int cellularRssi = CellularSignalListener.getCellularRssi();
			int threshold    = RegistrationRules.adjustRssiThreshold(SmartChatEngine.getInstance().getPreferences()
					.getInt2("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfig.DEFAULT_THRESHOLD_ROVEIN_CELLULAR));

			// -200 is treated as an unknown RSSI and counted as strong. A value equal to the
			// threshold is also strong and is logged as above it.
			boolean isCellSignalStrong = (cellularRssi == -200 || cellularRssi >= threshold);

			if (isCellSignalStrong != cellSignalStrong) {
				cellSignalStrong = isCellSignalStrong;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: " + isCellSignalStrong);

				if (cellularRssi == -200) {
					Log2.Logger2.warning("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: Unknown RSSI");
				} else if(cellularRssi < threshold) {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: rssi " + cellularRssi + " below threshold: " + threshold);
				} else {
					Log2.Logger2.info("SmartChat:RegistrationRulesUtil", "updateWfcStatusCellSignalStrong: rssi " + cellularRssi + " above threshold: " + threshold);
				}

				// Cell strength is not part of the network path, so this broadcasts directly
				// instead of going through handleWfcChange.
				sendWfcUpdateTrigger();
			}
		}

		/**
		 * Update the WLAN signal strength state.
		 */
		public void setWifiSignalStrong(boolean state) {
			boolean currState = isWfcNetworkPathAvailable();

			if (state != wifiSignalStrong) {
				wifiSignalStrong = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusWifiSignalStrong: " + state);

				handleWfcChange(currState);
			}
		}

		/**
		 * Set the WFC registration status.
		 */
		public void setWfcRegistered(boolean state) {
			if (state != IpConnected) {
				// On deregistration, reset the WFC requested flag
				if(state == false) {
					wfcRequested = false;
					// The delay counter is reset here just as when the network path is lost.
					RegistrationRules.delayRegCounter = SmartChatApplication.getIntegerResource(R.integer.config_NativeClientDelayRegCounter);
				}

				IpConnected = state;

				Log2.Logger2.debug("SmartChat:RegistrationRulesUtil", "setWfcStatusRegistered: " + state);

				sendWfcUpdateTrigger();
			}
		}
	}

	/**
	 * WfcAvailabilityState enum contents.
	 */
	public enum WfcAvailabilityState {
		WFC_AVAILABILITY_STATE_UNKNOWN,
		WFC_AVAILABILITY_STATE_UNAVAILABLE,
		WFC_AVAILABILITY_STATE_AVAILABLE,
		WFC_AVAILABILITY_STATE_WAITING,
		WFC_AVAILABILITY_STATE_ACTIVE
	}

	public enum NetworkType {
		TYPE_WLAN,
		TYPE_MOBILE
	}

	public enum RegistrationStatus {
		STATUS_WIFI_CALLING_NOT_ENABLED,
		STATUS_APP_NOT_DEFAULT,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE,
		STATUS_NOT_REGISTERED,
		STATUS_REGISTERED,
		STATUS_NOT_REGISTERED_FORBIDDEN,
		STATUS_NOT_REGISTERED_MSG_PROCESSING,
		STATUS_CONNECTING,
		STATUS_NOT_REGISTERED_WEAK_RSSI,
		STATUS_NOT_REGISTERED_AP_NOT_ENABLED,
		STATUS_DEREGISTERED_WIFI_NOT_CONNECTED,
		STATUS_DEREGISTERED_WIFI_NOT_ENABLED,
		STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED,
		STATUS_CELLULAR_FIRST_NEEDED,
		STATUS_NOT_ACTIVATED,
		STATUS_READY_TO_REGISTER,
		STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE,
		STATUS_CONNECTING_WIFI_OR_LTE,
		STATUS_REGISTERED_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_WIFI_OR_LTE,
		STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT,
		STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED,
		STATUS_APP_PERMISSIONS_DENIED,
		STATUS_APP_NOT_IN_WHITELIST,
		STATUS_DEACTIVATED_UNTIL_REINSTALL,
		STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED,
		STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI,
		STATUS_ATTESTATION_SECURITY_FAILURE,
		STATUS_SAFETYNET_SECURITY_FAILURE
	}

	/**
	 * Feature capability flags.
	 */
	public static class FeatureCaps {
		public boolean chatEnabled      = false;
		public boolean wifiCallingEnabled   = false;
		public boolean elloCallingEnabled = false;
		public boolean deregistered     = false;
	}

	/**
	 * Feature registration flags.
	 */
	public static class FeatureTags {
		/**
		 * These flags are static, so all FeatureTags share them, unlike the per-instance fields of
		 * FeatureCaps.
		 */
		public static boolean chatRegistered;
		public static boolean wifiCallingRegistered;
		public static boolean elloRegistered;
		public static boolean deregistered;
	}

	public static class CallFlags {
		public static boolean csPending;
	}
}
