/*
 * Static helpers for service activation. The IMSI checks read the slot 0 SIM and compare it with
 * the primary and secondary IMSIs stored in preferences under ACTIVATION_IMSI and
 * configAcs_ACTIVATION_SECONDARY_IMSI. deactivateService resets the primary IMSI to its default.
 * The number helpers strip, trim and format numbers with the CountryCodes tables and PhoneUtils.
 * getMsisdnForAlert chains getRegionCode, getNumberInE164Format and then formatNumber or
 * formatWithDashes. Other helpers read connectivity and airplane mode, detect a blacklist JSON
 * reply and store blacklist codes in SharedConfig, download a file into app storage, build an
 * activation key and pull a one-time code out of a message.
 */
package com.selnevan.ello.activation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivationUtil {

	/**
	 * Result type of checkInternetConnectivity: only an active and connected network gives
	 * ICT_CONNECTED.
	 */
	public static enum ConnectivityState {
		ICT_CONNECTED, ICT_FAILED;
	}

	public static String stored = "";
	/**
	 * Cache for getIndexFromCountryCode, where -1 means not looked up yet. Once it is set, every
	 * later call returns the cached index whatever code it is passed.
	 */
	private static int countryCodeIndex = -1;

	/**
	 * Each reason has a numeric code, and setBlacklistErrorCode persists that number. For example,
	 * BLACKLIST_SIP_403 stores 202.
	 */
	public static enum BlacklistErrorCode {
		BLACKLIST_ACTIVATION_SERVER(101), BLACKLIST_PROVISIONING_GW(102), BLACKLIST_ATTESTESTION(
				103), BLACKLIST_SAFETYNETAPI(104), BLACKLIST_NETSTAT(201), BLACKLIST_SIP_403(202);

		private final int code;

		private BlacklistErrorCode(int errorCode) {
			this.code = errorCode;
		}

		public int getCode() {
			return this.code;
		}

	}

	/**
	 * Checks whether the SIM card is absent.
	 *
	 * @param context
	 *            Context of the Activity
	 * @return True if SIM is not found or the app is not registered <br>
	 *         False if SIM is present and the app is registered OR
	 *         the phone type is CDMA
	 */

	public static boolean isSimAbsent(Context context) {
		TelephonyInfo iPhonemanager = TelephonyInfo.getInstance(context);
		// CDMA returns before any IMSI read, so a CDMA phone is never reported as SIM absent.
		if (iPhonemanager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			Log2.debug("SmartChat:ServiceActivationUtil", "checkSimAbsent  phone sim mode is CDMA");
			return false;
		}
		// A SIM counts as present only when slot 0 gives an IMSI and the app is also registered. A
		// null IMSI or an unregistered app both give true.
		String imsi = iPhonemanager.getSubscriberId2(0);
		if (null != imsi && AppLibBridge.appInterface.isAppRegistered())
			return false;
		else {
			Log2.debug("SmartChat:ServiceActivationUtil", "SIM IMSI null/invalid SIM");
			return true;
		}
	}

	/**
	 * Returns true for CDMA, for an unreadable slot 0 IMSI, or when the IMSI equals either stored
	 * IMSI. Returns false when nothing was activated or neither stored value matches.
	 */
	static public boolean isSimNotChanged(Context context) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter checkSimNotChanged");
		TelephonyInfo iPhonemanager = TelephonyInfo.getInstance(context);
		if (iPhonemanager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			Log2.debug("SmartChat:ServiceActivationUtil", "checkOnSimChange  phone sim mode is CDMA");
			return true;
		}
		boolean ret = false;

		String imsi = iPhonemanager.getSubscriberId2(0);

		if (imsi == null) {
			Log2.debug("SmartChat:ServiceActivationUtil",
					"SIM imsi null in checkOnSimChange so always true ,go to stand alone mode");
			ret = true;
			return ret;
		}

		String storedIMSI = SmartChatEngine.getInstance().getPreferences().getString(
				"ACTIVATION_IMSI", NgnConfig.DEFAULT_ACTIVATION_IMSI);
		String storedSecondaryIMSI = SmartChatEngine.getInstance().getPreferences().getString(
				"configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT);

		Log2.debug("SmartChat:ServiceActivationUtil", "imsi : " + imsi + " stored IMSI : " + storedIMSI
				+ " storedSecondaryImsi : " + storedSecondaryIMSI);
		// If both stored values are still their defaults, no activation was recorded. ret is still
		// false here, so the SIM is treated as changed.
		if (storedIMSI.equalsIgnoreCase(NgnConfig.DEFAULT_ACTIVATION_IMSI)
				&& storedSecondaryIMSI.equalsIgnoreCase(NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT)) {
			Log2.warn("SmartChat:ServiceActivationUtil", "checkOnSimChange stored IMSI from CONFIG is empty");
			return ret;
		}

		// A match on either slot counts. The comparison uses equals and is case-sensitive, while
		// the default check above ignores case.
		if (imsi != null && (storedIMSI.equals(imsi) || storedSecondaryIMSI.equals(imsi))) {
			ret = true;
		}
		Log2.debug("SmartChat:ServiceActivationUtil", "Exit checkSimNotChanged");
		return ret;
	}

	/** IMEI sent and used for the activation key when the device gives none. */
	public static String getFallbackImei() {
		return "352762050050532";
	}

	public static String getManufacturer(Context context) {
		String manuf = android.os.Build.MANUFACTURER;
		Log2.info("SmartChat:ServiceActivationUtil", "Manufature Name = " + manuf);
		return manuf;

	}

	/**
	 * Accepts a string of at most four characters that Integer.parseInt can read. For example,
	 * "0042" gives true, while "12345" (too long), "12a" and "" (parse fails) give false.
	 */
	public static boolean isAccessCodeValid(String accessCode) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter isAccessCodeValid ");
		if (accessCode == null) {
			return false;
		}
		try {
			if (accessCode.length() > 4) {
				Log2.info("SmartChat:ServiceActivationUtil", "OTP too long");
				return false;
			}
			Integer.parseInt(accessCode);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}

	}

	/**
	 * Cuts the manufacturer name to its first four characters, so "samsung" becomes "sams". Names
	 * of four characters or fewer pass through unchanged.
	 */
	public static String getTerminalVendor(Context context) {
		String vendor = getManufacturer(context);
		if (vendor.length() > 4) {
			vendor = vendor.substring(0, 4);
		}
		Log2.info("SmartChat:ServiceActivationUtil", "terminal_vendor = " + vendor);
		return vendor;

	}

	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context) throws Settings.SettingNotFoundException {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter isAirplaneModeOn");
		boolean isAirplaneModeOn = false;

		// Before Jelly Bean MR1 the flag is read from Settings.System, and from that version on
		// from Settings.Global. The same key name is used in both cases.
		if (!PhoneUtils.isJellyBeanMr1OrHigher()) {
			if (Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON) != 0)
				isAirplaneModeOn = true;
		} else {
			if (Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON) != 0)
				isAirplaneModeOn = true;

		}
		return isAirplaneModeOn;
	}

	/**
	 * Checks whether the device has an active, connected network.
	 * 
	 * @param contx
	 *            Context of the Activity, the application context is used when null
	 * @return ICT_CONNECTED if connected, ICT_FAILED otherwise
	 */

	public static ConnectivityState checkInternetConnectivity(Context contx) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter isInternetConnectivity");

		// Getting the Connectivity Service.
		if (contx == null) {
			// A null context falls back to the application-wide context from AppContext, so
			// callers without an Activity still work.
			contx = AppContext.getContext();
		}

		ConnectivityManager conMgr = (ConnectivityManager) contx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo actNetInfo = conMgr.getActiveNetworkInfo();
		if (actNetInfo != null) {
			Log2.debug("SmartChat:ServiceActivationUtil",
					"isInternetConnectivity details: " + actNetInfo.toString());
		}
		if (actNetInfo == null) {
			Log2.debug("SmartChat:ServiceActivationUtil", "InternetConnectivity FAILED : No Active Network");
			return ConnectivityState.ICT_FAILED;
		}
		// An active network that is not yet connected, for example one still connecting, counts as
		// ICT_FAILED.
		if (actNetInfo.isConnected()) {
			Log2.debug("SmartChat:ServiceActivationUtil",
					"isInternetConnectivity details: " + actNetInfo.toString());
			actNetInfo.toString();
			Log2.debug("SmartChat:ServiceActivationUtil", "isInternetConnectivity return connected");
			return ConnectivityState.ICT_CONNECTED;
		} else {
			return ConnectivityState.ICT_FAILED;
		}

	}

	/**
	 * Returns false if the stored activation version equals the deactivated value or if the
	 * config-pull access error flag is set. Otherwise it returns true when either stored IMSI is
	 * non-empty. The current SIM is never read here.
	 */
	public static boolean isServiceActivationComplete(Context context) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter isServiceActivationComplete");
		Preferences pref = SmartChatEngine.getInstance().getPreferences();
		String activationVer = pref.getString(
				"configAcs_ACTIVATION_VERSION", NgnConfig.DEFAULT_ACTIVATION_VERSION);
		boolean isConfig = pref.getBoolean("CONFIG_PULL_ACCESS_ERROR",
				NgnConfig.DEFAULT_CONFIG_PULL_ACCESS_ERROR);
		Log2.info("SmartChat:ServiceActivationUtil", "activationVer : " + activationVer
				+ " isConfigPullAccessError : " + isConfig);

		// The version is stored as a string, so the int constant is converted with String.valueOf
		// before comparing.
		if (activationVer.equals(String.valueOf(NgnConfig.ACTIVATION_VERSION_DEACTIVATED)) || isConfig) {
			return false;
		}

		String storedIMSI = SmartChatEngine.getInstance().getPreferences()
				.getString("ACTIVATION_IMSI", NgnConfig.DEFAULT_ACTIVATION_IMSI);
		String storedSecondaryIMSI = SmartChatEngine.getInstance().getPreferences().getString(
				"configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT);

		// This check compares with the empty string rather than the NgnConfig defaults used by
		// isServiceActive.
		if (storedIMSI.equalsIgnoreCase("") && storedSecondaryIMSI.equalsIgnoreCase("")) {

			Log2.debug("SmartChat:ServiceActivationUtil",
					"Exit return value  false isServiceActivationComplete");

			return false;
		} else {
			Log2.info("SmartChat:ServiceActivationUtil",
					"Service isServiceActivationComplete" + " isActive : " + true + " complete");
			return true;
		}

	}

	/**
	 * Returns true when the current SIM matches an activated IMSI and the app
	 * is registered, or when the SIM cannot be read. Returns false when no
	 * IMSI was activated, the SIM does not match or the context is null.
	 *
	 * @return boolean: isActive
	 */

	public static boolean isServiceActive(Context context) {
		Log2.debug("SmartChat:ServiceActivationUtil", "isServiceActive");
		boolean isActive = false;
		String storedIMSI = SmartChatEngine.getInstance().getPreferences()
				.getString("ACTIVATION_IMSI", NgnConfig.DEFAULT_ACTIVATION_IMSI);
		String storedSecondaryIMSI = SmartChatEngine.getInstance().getPreferences().getString(
				"configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT);
		Log2.debug("SmartChat:ServiceActivationUtil", "storedImsi : " + storedIMSI
				+ " storedSecondaryImsi : " + storedSecondaryIMSI);

		if (storedIMSI.equalsIgnoreCase(NgnConfig.DEFAULT_ACTIVATION_IMSI)
				&& storedSecondaryIMSI.equalsIgnoreCase(NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT)) {
			Log2.debug("SmartChat:ServiceActivationUtil", "No activated IMSI. Service is not activated.");
			return false;
		}

		if (context != null) {
			TelephonyInfo iPhonemanager = TelephonyInfo.getInstance(context);
			String imsi = iPhonemanager.getSubscriberId2(0);
			if (imsi != null) {
				Log2.info("SmartChat:ServiceActivationUtil", "imsi is : " + imsi);
				// Registration is checked before the IMSI match, so an unregistered app returns
				// false even when its SIM matches a stored IMSI.
				if (!AppLibBridge.appInterface.isAppRegistered()) {
					return false;
				}
				if (storedIMSI != null && storedIMSI.equals(imsi)) {
					isActive = true;
				} else if (storedSecondaryIMSI != null && storedSecondaryIMSI.equals(imsi)) {
					isActive = true;
				}
				Log2.info("SmartChat:ServiceActivationUtil", "Service activation isActive : " + isActive);
			} else {
				// An unreadable SIM is treated as active, provided an IMSI was activated earlier.
				isActive = true;
				Log2.info("SmartChat:ServiceActivationUtil", "SIM is not readable. return true ");
			}
		}
		return isActive;
	}

	/**
	 * Removes only spaces, dashes and parentheses and keeps every other character, a leading plus
	 * included. For example, "(022) 555-01 23" becomes "0225550123". Null or empty input gives "".
	 */
	public static String stripPhoneFormatting(String contact_no) {

		String formattedNum = "";

		if (contact_no != null) {
			if (!contact_no.equals("")) {

				for (int i = 0; i < contact_no.length(); i++) {
					if (contact_no.charAt(i) != ' ' && contact_no.charAt(i) != '-'
							&& contact_no.charAt(i) != '(' && contact_no.charAt(i) != ')') {
						formattedNum += contact_no.charAt(i);
					}
				}
			}
		}
		return formattedNum;
	}

	/**
	 * Returns true only when errorCode reads as "101" and message equals "Device is not
	 * supported", ignoring case. If either key is missing, getString throws a JSONException, which
	 * is logged and gives false.
	 */
	public static boolean isJsonBlacklisted(String jsonString) {
		Log2.info("SmartChat:ServiceActivationUtil", "Enter isJSONContainingBlackListMsg jsonString: "
				+ jsonString);
		boolean isDeviceBlacklisted = false;

		if (jsonString != null && !jsonString.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				String errorCode = jsonObject.getString("errorCode");
				Log2.info("SmartChat:ServiceActivationUtil", "errorCode: " + errorCode);
				String message = jsonObject.getString("message");
				Log2.info("SmartChat:ServiceActivationUtil", "message: " + message);
				if (errorCode != null && errorCode.equals("101")) {
					if (message != null && message.equalsIgnoreCase("Device is not supported")) {
						isDeviceBlacklisted = true;
					}
				}

			} catch (JSONException e) {
				Log2.error("SmartChat:ServiceActivationUtil", "JSONException error: " + e.getMessage());
			}
		}
		Log2.info("SmartChat:ServiceActivationUtil",
				"isJSONContainingBlackListMsg isDeviceBlacklisted: " + isDeviceBlacklisted);
		return isDeviceBlacklisted;
	}

	/**
	 * The key is the first two IMEI characters, then "BLu:", then characters 8 and 9. For example,
	 * "123456789012345" gives "12BLu:90". The ID must have at least 10 characters, or substring
	 * throws.
	 */
	public static String getActivationKey(Context appContext) {

		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(appContext);
		String imei = telephonyInfo.getDeviceIdBySlotId(0);

		Log2.info("SmartChat:ServiceActivationUtil", "imei = " + imei);

		if (imei == null) {
			imei = getFallbackImei();
		}

		String key = imei.substring(0, 2) + "BLu:" + imei.substring(8, 10);
		Log2.info("SmartChat:ServiceActivationUtil", "key generated");
		return key;
	}

	/**
	 * Only the primary IMSI is reset. The secondary IMSI key is left as it is, so checks that
	 * accept either stored IMSI can still match it.
	 */
	public static void deactivateService() {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter deactivateService");
		SmartChatEngine.getInstance().getPreferences()
				.putStringFlag("ACTIVATION_IMSI", NgnConfig.DEFAULT_ACTIVATION_IMSI, true);
	}

	/**
	 * Region codes in this list give false, and getNumberInE164Format then joins the country code
	 * and digits itself instead of calling PhoneUtils. The comparison ignores case, and a null
	 * code throws.
	 */
	private static boolean isRegionCodeForCountry(String countryRegionCode) {
		Log2.info("SmartChat:ServiceActivationUtil", "isRegionCodeForCountry : regionCode : "
				+ countryRegionCode);

		if (countryRegionCode.equalsIgnoreCase("XG") || countryRegionCode.equalsIgnoreCase("AQ")
				|| countryRegionCode.equalsIgnoreCase("XV")
				|| countryRegionCode.equalsIgnoreCase("XT")
				|| countryRegionCode.equalsIgnoreCase("XS")
				|| countryRegionCode.equalsIgnoreCase("MI")
				|| countryRegionCode.equalsIgnoreCase("GS")
				|| countryRegionCode.equalsIgnoreCase("XP")
				|| countryRegionCode.equalsIgnoreCase("XN"))
			return false;
		return true;
	}

	/**
	 * A number starting with "+" is returned unchanged. Otherwise all non-digits are dropped and
	 * the last 10 digits are kept, or the last 9 when the flag is set. For example, "0091
	 * 98765-43210" gives "9876543210", or "876543210" with the flag. Shorter digit strings are
	 * kept whole.
	 */
	public static String getMsisdn(String msisdn, boolean isOnewardEnabled) {
		int MSISDN_MIN_LENGTH = 10;

		Log2.info("SmartChat:ServiceActivationUtil", "Enter getMsisdn completeNumber: " + msisdn);
		if (msisdn == null) {
			return null;
		}
		if (msisdn.startsWith("+")) {
			return msisdn;
		}

		if (isOnewardEnabled) {
			MSISDN_MIN_LENGTH = 9;
		}

		msisdn = msisdn.replaceAll("\\D+", "");
		Log2.info("SmartChat:ServiceActivationUtil", "Digits only from MSISDN : " + msisdn);
		if (msisdn.length() >= MSISDN_MIN_LENGTH) {
			msisdn = msisdn.substring(msisdn.length() - MSISDN_MIN_LENGTH);
			Log2.info("SmartChat:ServiceActivationUtil", "Extracted MSISDN portion : " + msisdn);
		} else {
			Log2.info("SmartChat:ServiceActivationUtil", "MSISDN length <10 : " + msisdn);
		}
		return msisdn;
	}

	public static String formatNumber(String msisdn, String regionCode) {
		String formattedNumber = "";
		if (msisdn != null) {
			if (!msisdn.equals("")) {
				// regionCode must be non-null here, because it is upper-cased before PhoneUtils
				// reformats the number for that region.
				formattedNumber = new PhoneUtils().reformatString(msisdn, regionCode.toUpperCase());

			}
		}
		return formattedNumber;
	}

	/**
	 * Joins the country code and number with nothing in between, so "44" and "2071234567" give
	 * "442071234567". The region code is only logged.
	 */
	private static String buildE164Number(String number, String code, String regionCode) {
		Log2.info("SmartChat:ServiceActivationUtil", "getE164NumberForRegionCode : number : " + number
				+ " countryCode : " + code + " regionCode : " + regionCode);
		String formatedNumber = code + number;
		Log2.info("SmartChat:ServiceActivationUtil", "e164Number : " + formatedNumber);
		return formatedNumber;
	}

	/**
	 * Formats a number for the country selected by index.
	 * 
	 * @param number
	 *            : Recepient number
	 * @param selectedCC
	 *            : one-based index of the selected country code
	 * @return : String - formattedNumber
	 */
	public static String getMsisdnForAlert(String number, int selectedCC) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter getMsisdnForAlert");

		String formattedNumber = number;

		Log2.info("SmartChat:ServiceActivationUtil", " selectedIndex: " + selectedCC);
		// selectedCC is one-based, so it is shifted to the zero-based index that CountryCodes
		// expects.
		String countryCode = CountryCodes.getCountryCodeByIndex(selectedCC - 1);
		Log2.info("SmartChat:ServiceActivationUtil", " countryCode: " + countryCode);
		String countryRegionCode = getRegionCode(number, selectedCC);
		Log2.info("SmartChat:ServiceActivationUtil", " countryRegionCode: " + countryRegionCode);
		// getRegionCode must find a region, because its null result would throw here. It returns
		// upper case, and "be" matches because the comparison ignores case.
		boolean isBelGiam = countryRegionCode.equalsIgnoreCase("be");
		String formattedNumberWithE164Format = getNumberInE164Format(number, countryCode,
				countryRegionCode, isBelGiam);
		if (isBelGiam) {
			// The Belgian path returns the dash-grouped result directly and skips formatNumber. A
			// null E.164 result gives null here.
			return formatWithDashes(formattedNumberWithE164Format);
		}

		if (formattedNumberWithE164Format != null) {
			Log2.info("SmartChat:ServiceActivationUtil", "numberInE164Format is Not null");
			formattedNumber = formatNumber(formattedNumberWithE164Format, countryRegionCode);
		} else {
			Log2.info("SmartChat:ServiceActivationUtil", "numberInE164Format is null");
			// The E.164 step returns null only when the number or the country code is null. In
			// that case the original number is formatted as it was given.
			formattedNumber = formatNumber(formattedNumber, countryRegionCode);
		}

		return formattedNumber;

	}

	/**
	 * Formats a number to E164 format for the given country.
	 * 
	 * @param completeNumber
	 *            : number to format
	 * @param countryCode
	 *            : Country Code
	 * @param countryRegionCode
	 *            : Country region code
	 * @return : the formatted number, or null if the number or country code is null
	 */
	public static String getNumberInE164Format(String completeNumber, String countryCode,
			String countryRegionCode, boolean isEnabled) {
		String numberInE164Format = null;
		String numberToFormat = null;

		Log2.info("SmartChat:ServiceActivationUtil", "Enter getNumberInE164Format completeNumber : "
				+ completeNumber + " coutryCode : " + countryCode + " coutryRegionCode : "
				+ countryRegionCode);

		if (completeNumber != null && countryCode != null) {

			numberToFormat = stripPhoneFormatting(completeNumber);

			// The stripped number must be all digits, or it is returned as it is instead of null.
			// For example, "+32 470" gives "+32470", and an input that strips to nothing gives "".
			if (!numberToFormat.matches("[0-9]+")) {
				Log2.info("SmartChat:ServiceActivationUtil",
						"1.1 Cannot parse numberToFormat returning.., " + numberToFormat);
				return numberToFormat;
			}

			if (numberToFormat.startsWith("+")) {
				numberInE164Format = numberToFormat;
			} else {

				if (isRegionCodeForCountry(countryRegionCode)) {
					// PhoneUtils receives the original completeNumber, not the stripped digits.
					numberInE164Format = PhoneUtils.getE164NumberWithRegCode(completeNumber,
							countryRegionCode);

				} else {
					numberInE164Format = buildE164Number(numberToFormat, countryCode,
							countryRegionCode);
				}

			}

		}

		return numberInE164Format;
	}

	private static void removeDashes(Editable ed) {
		Log2.debug("SmartChat:ServiceActivationUtil", "Enter removeDashes");
		// The index advances only when nothing was deleted, so runs of dashes are removed
		// entirely: "1--2" becomes "12".
		for (int i = 0; i < ed.length();) {
			if (ed.charAt(i) == '-') {
				ed.delete(i, i + 1);
			} else {
				i++;
			}
		}
	}

	public static int getIndexFromCountryCode(String cntryCode) {
		Log2.info("SmartChat:ServiceActivationUtil", "Enter getIndexFromCountryCode countryCode: "
				+ cntryCode + " countryCodeIndex: " + countryCodeIndex);
		if (countryCodeIndex == -1) {
			countryCodeIndex = CountryCodes.getIndexByCountryCode(cntryCode);
		}
		Log2.info("SmartChat:ServiceActivationUtil", "Exit getIndexFromCountryCode countryCodeIndex: "
				+ countryCodeIndex);
		return countryCodeIndex;
	}
	/**
	 * Dashes are removed from the buffer, but the length test uses the original input, and a
	 * shorter input is returned with its dashes. Each insert shifts the later characters, so
	 * "+32412345678" becomes "+32-412-34-56-78" (groups 3-3-2-2-rest).
	 */
	public static String formatWithDashes(String number) {
		if(number == null) {
			return null;
		}
		SpannableStringBuilder formattedNumber = new SpannableStringBuilder();
		formattedNumber.clear();
		formattedNumber.append(number);
		removeDashes(formattedNumber);
		if (number.length() < 12) {
			return number;
		}
		formattedNumber.insert(3, "-");
		formattedNumber.insert(7, "-");
		formattedNumber.insert(10, "-");
		formattedNumber.insert(13, "-");
		return formattedNumber.toString();
	}

	/**
	 * Returns COMBO2 when both cellular and internet activation address lists are non-empty, and
	 * AOC when only the cellular list is. It returns AOI otherwise, including when both lists are
	 * empty.
	 */
	public static String getPreferredActivationMode() {
		String activationMode = "AOI";
		Log2.info("SmartChat:ServiceActivationUtil", "getPreferredActivationMode: AoC size: "
				+ ConfigStore.Activation.getActivationCellularAddresses().size()
				+ " AoI size: " + ConfigStore.Activation.getActivationInternetAddresses().size());
		if (ConfigStore.Activation.getActivationCellularAddresses().size() > 0
				&& ConfigStore.Activation.getActivationInternetAddresses().size() > 0) {
			activationMode = "COMBO2";
		} else if (ConfigStore.Activation.getActivationCellularAddresses().size() > 0) {
			activationMode = "AOC";
		} else {
			activationMode = "AOI";
		}
		return activationMode;
	}

	/**
	 * Streams the URL into the app's files directory under the given name, using 2-second connect
	 * and read timeouts and a 100000-byte buffer. Returns null for an empty URL or a failure
	 * before the path is set. The path is assigned before the file is opened, so a failure while
	 * copying still returns it. IO errors are logged, not thrown.
	 */
	public static String downloadFile(Context context, String certPathUrl, String Certfilename) {

		String LocalFilePath = null;
		try {

			Log2.info("SmartChat:ServiceActivationUtil", "Enter DownloadFile Certurl: " + certPathUrl + " filename: " + Certfilename);

			try {
				if (!certPathUrl.isEmpty()) {
					URL url = new URL(certPathUrl);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(2000);
					conn.setReadTimeout(2000);
					conn.setAllowUserInteraction(false);
					conn.setDoInput(true);
					DataInputStream in = new DataInputStream(conn.getInputStream());
					BufferedOutputStream outStream = null;
					try {
					LocalFilePath = context.getFilesDir().getPath() + "/" + Certfilename;
					outStream = new BufferedOutputStream(new FileOutputStream(LocalFilePath));
					byte data[] = new byte[100000];
					int count;
					while ((count = in.read(data)) != -1) {
						// writing data to file
						outStream.write(data, 0, count);
						Log2.info("SmartChat:ServiceActivationUtil", "DownloadFile output written to path :" + LocalFilePath);
					}
					outStream.flush();
					} finally {
						// closing streams
						try {
							if (outStream != null) {
								outStream.close();
							}
						} finally {
							in.close();
						}
					}
				}
			} catch (MalformedURLException e) {
				Log2.error("SmartChat:ServiceActivationUtil", "MalformedURLException " + e.getMessage());
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Log2.error("SmartChat:ServiceActivationUtil", "FileNotFoundException " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log2.error("SmartChat:ServiceActivationUtil", "IOException " + e.getMessage());
				e.printStackTrace();
			}

		} finally {
			Log2.info("SmartChat:ServiceActivationUtil", "DownloadFile Certurl: Finally");
		}

		return LocalFilePath;
	}

	public static String extractCode(String msg, String msgFormatInput) {

		 Log2.info("SmartChat:ServiceActivationUtil", "Enter Extract Code");

		 if (msg == null || (msgFormatInput == null)) {
		 Log2.info("SmartChat:ServiceActivationUtil",
		 "returning null because either message is null or msgFormatInput is null");
		 return null;
		 }

		 // The prefix check ignores case. The code is everything after the prefix with all
		 // whitespace removed, so with format "Code:" the message "code: 12 34" gives "1234". The
		 // extracted characters are not checked further.
		 if (!msg.toLowerCase().startsWith(msgFormatInput.toLowerCase())) {
		 Log2.info(
		 "SmartChat:ServiceActivationUtil",
		 "returning null because either message " + msg
		 + " does not contain either standard format "
		 + msgFormatInput);

		 return null;

		 }

		 int startIndex = msgFormatInput.length();
		 Log2.info("SmartChat:ServiceActivationUtil", "Checking for OTP PWD in message at : " +
		 startIndex);

		 String oneTimePassword = msg.substring(startIndex);

		 oneTimePassword = oneTimePassword.replaceAll("\\s", "");
		 Log2.info("SmartChat:ServiceActivationUtil", "oneTimePassword extracted");
		 return oneTimePassword;

	}

	/**
	 * A country found from the number itself through CountryCodeFinder takes precedence. Otherwise
	 * the one-based countryCodeIndex parameter (which shadows the static field) is shifted down by
	 * one. An index of 0 or less with no match gives null.
	 */
	public static String getRegionCode(String msisdn, int countryCodeIndex) {
		String code = null;
		int ccode = CountryCodeFinder.getCountryIndex(msisdn);
		if (ccode > -1) {
			code = CountryCodes.getRegionCode(ccode);
		} else {
			if (countryCodeIndex > 0) {
				code = CountryCodes.getRegionCode(countryCodeIndex - 1);
			}
		}

		if (code != null) {
			return code.toUpperCase();
		} else {
			return null;
		}
	}

	public static void setBlacklistErrorCode(BlacklistErrorCode errorCode) {
		Log2.info("SmartChat:ServiceActivationUtil", "setBlackListErrorCode " + errorCode);
		// commit writes the code at once under IS_APP_BLACKLISTED, and a later call overwrites it.
		// A null errorCode throws.
		SharedConfig.getInstance().putInt("IS_APP_BLACKLISTED", errorCode.getCode()).commit();
	}

}
