package com.selnevan.ello.ngn.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers for the SIP identities (IMSI, numbers in sip:/tel: URIs), times and unique ids the
 * engine puts into requests and rows.
 */
public class GeolocationUtils {
	private static final AtomicLong lastUniqueId = new AtomicLong();

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The IMSI of the SIM, or null when it cannot be read. */
	public static String getImsi() {
		try {
			return getTelephonyManager().getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getGeolocation() {
		return getImsi();
	}

	public static String getCurrentLocation() {
		return getImsi();
	}

	public static String getCarrierName() {
		return getTelephonyManager().getNetworkOperatorName();
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return getCurrentTime();
	}

	/** A call-log time in milliseconds; times in seconds are scaled up. */
	public static long normalizeTimestamp(long timestamp) {
		return timestamp < 100000000000L ? timestamp * 1000 : timestamp;
	}

	public static String formatTime(long time) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
	}

	/** Ids that are unique in this process and grow with time (file names, attachment ids). */
	public static long nextUniqueId() {
		while (true) {
			long now = System.currentTimeMillis();
			long last = lastUniqueId.get();
			long next = now > last ? now : last + 1;
			if (lastUniqueId.compareAndSet(last, next)) {
				return next;
			}
		}
	}

	public static long generateFileId() {
		return nextUniqueId();
	}

	/**
	 * The user part of a SIP or tel URI ("sip:+15551234@realm;user=phone" and "tel:+15551234" give
	 * "+15551234"); a value that is not a URI comes back unchanged.
	 */
	public static String getUserName(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return uri;
		}
		String value = uri.trim();
		int start = value.indexOf('<');
		if (start >= 0) {
			int end = value.indexOf('>', start);
			value = value.substring(start + 1, end > start ? end : value.length());
		}
		int colon = value.indexOf(':');
		if (value.startsWith("sip:") || value.startsWith("sips:") || value.startsWith("tel:")) {
			value = value.substring(colon + 1);
		}
		int end = value.length();
		for (char c : new char[] { '@', ';', '?' }) {
			int index = value.indexOf(c);
			if (index >= 0 && index < end) {
				end = index;
			}
		}
		return value.substring(0, end);
	}

	public static String getUserPart(String uri) {
		return getUserName(uri);
	}

	public static String getNumberFromUri(String uri) {
		return getUserName(uri);
	}

	public static String getPhoneNumberFromUri(String uri) {
		return getUserName(uri);
	}

	public static String extractNumber(String uri) {
		return getUserName(uri);
	}

	public static String extractPhoneNumber(String uri) {
		return getUserName(uri);
	}

	public static String getGeolocationData(String uri) {
		return getUserName(uri);
	}

	public static String toDisplayUri(String uri) {
		return getUserName(uri);
	}

	/** A number without separators (spaces, dashes, brackets). */
	public static String normalizeNumber(String number) {
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}

	/** A number formatted for display in the SIM's country. */
	public static String formatNumber(String number) {
		if (number == null) {
			return null;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, getTelephonyManager().getSimCountryIso().toUpperCase());
		return formatted == null ? number : formatted;
	}

	/**
	 * A SIP URI for a number or URI: a number becomes sip:number@realm with the configured network
	 * realm and user=phone; a sip:, sips: or tel: URI is kept.
	 */
	public static String toSipUri(String number) {
		if (number == null || number.startsWith("sip:") || number.startsWith("sips:") || number.startsWith("tel:")) {
			return number;
		}
		String realm = SmartChatEngine.getInstance().getPreferences().getString("configAcs_NETWORK_REALM",
				NgnConfig.DEFAULT_NETWORK_REALM);
		return "sip:" + normalizeNumber(number) + "@" + realm + ";user=phone";
	}

	/** A Call-ID escaped for the Replaces header of a Refer-To URI. */
	public static String encodeCallId(String callId) {
		try {
			return URLEncoder.encode(callId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return callId;
		}
	}
}
