package com.selnevan.ello.ngn.util;

/**
 * String helpers of the engine: empty checks, comparisons with optional case, and SIP parameter
 * reading.
 */
public class StringUtils {

	public static String emptyValue() {
		return "";
	}

	/** Shown for a contact that has no name. */
	public static String defaultName() {
		return "(No name)";
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEmpty(String value) {
		return isNullOrEmpty(value) || value.trim().length() == 0;
	}

	public static boolean equals(String first, String second, boolean ignoreCase) {
		if (first == null || second == null) {
			return first == second;
		}
		return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
	}

	public static boolean contains(String value, String part, boolean ignoreCase) {
		if (value == null || part == null) {
			return false;
		}
		return ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part);
	}

	/** Whether value starts with prefix (a content type with parameters still matches). */
	public static boolean matches(String value, String prefix, boolean ignoreCase) {
		if (value == null || prefix == null) {
			return false;
		}
		return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/** Whether the setting value names the given option, e.g. an IP version "IPv6" for "ipv6". */
	public static boolean getBooleanParam(String value, String option, boolean ignoreCase) {
		return equals(value == null ? null : value.trim(), option, ignoreCase);
	}

	/** Removes the given characters from both ends of value. */
	public static String strip(String value, String chars) {
		if (value == null) {
			return null;
		}
		int start = 0;
		int end = value.length();
		while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
			end--;
		}
		return value.substring(start, end);
	}
}
