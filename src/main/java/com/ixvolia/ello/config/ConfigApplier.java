/*
 * Copies a map of configuration entries into the app's shared preferences through one editor from
 * SharedConfig, commits it once at the end and reports a ConfigLoadTask status code. Each entry
 * goes through applyEntry, which writes most keys unchanged but also derives extra preferences for
 * some of them: a roaming flag, Wi-Fi calling bits and command routing. For the identity display
 * name it moves the stored secure passwords over to the new identity. Several branches write
 * through SharedConfig.getInstance() or commit the editor partway through, instead of waiting for
 * the final commit.
 */
package com.ixvolia.ello.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;
import com.ixvolia.ello.config2.AppConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * Apply the updateConfiguration to local shared preference
 *
 */
public class ConfigApplier {

	/**
	 * Stops at the first entry whose applyEntry throws IllegalArgumentException and returns
	 * STATUS_PARSE_ERROR, leaving the later entries unapplied; this method then does not commit
	 * the editor. Otherwise it returns STATUS_FAILED if the commit fails and STATUS_OK if it
	 * succeeds.
	 */
	public static int applyAll(@NonNull Map<String, ?> preferences) {
		SharedPreferences.Editor editor = SharedConfig.getEditor();

		// apply updateConfiguration data into shared preference to make it
		// persist
		Iterator<?> it = preferences.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			try {
				// fill the shared preference with the updateConfig entries 1 by
				// 1
				// no previous preferences cleanup
				applyEntry(editor, (String)pairs.getKey(), pairs.getValue(), preferences);
			} catch (IllegalArgumentException e) {
				Logger.error("UpdateConfiguration",
						"ERROR unknown type " + pairs.getValue().getClass().getSimpleName() + " for key = "
								+ (String) pairs.getKey());
				return ConfigLoadTask.STATUS_PARSE_ERROR;
			}

		}

		// commit() writes synchronously and returns false when the write fails.
		if (!editor.commit()) {
			return ConfigLoadTask.STATUS_FAILED;
		}

		return ConfigLoadTask.STATUS_OK;
	}

	/**
	 * apply the given (key value) pair into the given editor
	 * 
	 * @param editor
	 *            editor currently editing the shared preferences
	 * @param key
	 *            key to apply
	 * @param value
	 *            value to apply
	 * @param allValues
	 *            all preference map
	 *
	 */
	public static void applyEntry(@NonNull SharedPreferences.Editor editor, @NonNull String key, Object value,
								   @NonNull Map<String, ?> allValues) {
		// The value must be an Integer; the cast unboxes it.
		if ("configAcs_HO_ROAMING_AUTH_VAL".equals(key)) {
			editor.putInt("configAcs_HO_ROAMING_AUTH_VAL", (int) value);
			boolean hoRoamingPref;
			// A value of 0, 1 or 3 sets HO_ROAMING_PREF to true; any other value, such as 2, sets
			// it to false.
			if ((((int) value) == 0) || (((int) value) == 1) || (((int) value) == 3)) {
				hoRoamingPref = true;
			} else {
				hoRoamingPref = false;
			}
			editor.putBoolean("HO_ROAMING_PREF", hoRoamingPref);
		} else if ("configAcs_WIFI_CALLING_SERVICE".equals(key)) {
			editor.putString("configAcs_WIFI_CALLING_SERVICE", (String) value);
			// The string is a decimal number read as bit flags. Integer.parseInt throws
			// NumberFormatException, a subclass of IllegalArgumentException, so a non-numeric
			// value makes applyAll return STATUS_PARSE_ERROR.
			int flag = Integer.parseInt((String) value);
			// Set Wifi calling status.
			boolean wifiCallingStatus = (flag & 1) == 1;
			editor.putBoolean("WIFI_CALLING_CONFIG_PREFS", wifiCallingStatus);
			// When bit 0 is clear, the per-network flags keep their stored values. Example: "9"
			// (binary 1001) sets Wi-Fi and LTE true and 3G and HSPA false.
			if (wifiCallingStatus) {
				// Engineering Menu configurations.
				editor.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", (flag & 1) == 1);
				editor.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", (flag & 1) == 1);

				editor.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", (flag & 2) == 2);
				editor.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", (flag & 2) == 2);

				editor.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", (flag & 4) == 4);
				editor.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", (flag & 4) == 4);

				editor.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", (flag & 8) == 8);
				editor.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", (flag & 8) == 8);
			}
		} else if ("configAcs_MMICOMMAND_ROUTING".equals(key)) {
			editor.putInt("configAcs_MMICOMMAND_ROUTING", (int) value);
			// The MMI value is copied to USSD and supplementary-service routing only when the
			// batch carries neither of those keys; if only one of them is present, the other is
			// not filled in either.
			if (!allValues.containsKey("configAcs_USSDCOMMAND_ROUTING")
					&& !allValues.containsKey("configAcs_SUPPSERVCOMMAND_ROUTING")) {
				editor.putInt("configAcs_USSDCOMMAND_ROUTING", (int) value);
				editor.putInt("configAcs_SUPPSERVCOMMAND_ROUTING", (int) value);
			}
		}


		// This chain is separate from the one above, so keys handled there still fall through to
		// the final else. For example, configAcs_HO_ROAMING_AUTH_VAL is also passed to
		// SharedConfig.putValue.
		if (AppConfig.identityDisplayNameKey.equals(key)) {
			String existingPwd = SharedConfig.getInstance().readString(AppConfig.identityDisplayNameKey, null);
			String newPwd = (String) value;
			// An unchanged identity returns early, without writing anything.
			if (TextUtils.equals(newPwd, existingPwd)) {
				return;
			}
			// For the first identity there are no secure values to move. editor.commit() here also
			// persists every entry put into the editor so far in this batch.
			if (null == existingPwd) {
				SharedConfig.getInstance().putString(AppConfig.identityDisplayNameKey, newPwd);
				editor.commit();
			} else {
				// Each of the four secure values is read and removed from the store named by the
				// old identity before the new identity is saved, then written back into the new
				// store further down.
				String olduserpassword = SharedConfig.getInstance().getSecureValue("configAcs_IDENTITY_PASSWORD", (String)null);
				if (olduserpassword != null) {
					SharedConfig.getInstance().getSecureStore(existingPwd)
							.remove2("configAcs_IDENTITY_PASSWORD");
				}
				String oldeappassword = SharedConfig.getInstance().getSecureValue("configAcs_EAPPwd", (String)null);
				if (oldeappassword != null) {
					SharedConfig.getInstance().getSecureStore(existingPwd)
							.remove2("configAcs_EAPPwd");
				}
				String oldWifiMmsPassword = SharedConfig.getInstance().getSecureValue("configAcs_WIFI_MMS_PWD", (String)null);
				if (oldWifiMmsPassword != null) {
					SharedConfig.getInstance().getSecureStore(existingPwd)
							.remove2("configAcs_WIFI_MMS_PWD");
				}

				String oldDiscoverPassword = SharedConfig.getInstance().getSecureValue("configAcs_DISCOVER_PASSWORD", (String)null);
				if (oldDiscoverPassword != null) {
					SharedConfig.getInstance().getSecureStore(existingPwd)
							.remove2("configAcs_DISCOVER_PASSWORD");
				}

				SharedConfig.getInstance().putString(AppConfig.identityDisplayNameKey, newPwd);
				editor.commit();

				// The store for the new identity is initialised before the saved values are
				// written back under newPwd.
				SharedConfig.getInstance().initSecureStore(newPwd);
				if (olduserpassword != null) {
					SharedConfig.getInstance().putSecureValue("configAcs_IDENTITY_PASSWORD",
							olduserpassword, newPwd);
				}
				if (oldeappassword != null) {
					SharedConfig.getInstance().putSecureValue("configAcs_EAPPwd",
							oldeappassword, newPwd);
				}
				if (oldWifiMmsPassword != null) {
					SharedConfig.getInstance().putSecureValue("configAcs_WIFI_MMS_PWD",
							oldWifiMmsPassword, newPwd);
				}

				if (oldDiscoverPassword != null) {
					SharedConfig.getInstance().putSecureValue("configAcs_DISCOVER_PASSWORD",
							oldDiscoverPassword, newPwd);
				}
			}
		} else if ("configAcs_IDENTITY_PASSWORD".equals(key)
				|| "configAcs_EAPPwd".equals(key)
				|| "configAcs_WIFI_MMS_PWD".equals(key)
				|| "configAcs_DISCOVER_PASSWORD".equals(key)) {
			// do nothing if the password did not change
			String oldValue = SharedConfig.getInstance().getSecureValue(key, (String)null);
			String newPwd = (String) value;
			// An unchanged password is skipped.
			if (TextUtils.equals(oldValue, newPwd)) {
				return;
			}

			// Map iteration order is not fixed, so the identity may arrive later in the same
			// batch; in that case it is taken from allValues.
			String identity = SharedConfig.getInstance().readString(AppConfig.identityDisplayNameKey, null);
			if (TextUtils.isEmpty(identity)) {
				identity = (String) allValues.get(AppConfig.identityDisplayNameKey);
				if (TextUtils.isEmpty(identity)) {
					// With no identity stored and none in the batch, the password is dropped.
					// applyAll still reports success.
					Logger.error("UpdateConfiguration", "ERROR: Invalid secure prefs key");
					return;
				}
			}
			SharedConfig.getInstance().putSecureValue(key, (String) value, identity);
		} else if ("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER".equals(key)) {
			// also store the absolute time at which the validity ends
			SharedConfig.getInstance().putLong("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
					(long) value);
			// The timer is in seconds, added to the current time in milliseconds; with timer 3600
			// at time T the stored value is T + 3,600,000. The value must be a Long.
			editor.putLong("ABSOLUTETIME_VERSIONVAL", System.currentTimeMillis()
					+ 1000 * (long) allValues.get("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER"));
		} else if ("configAcs_NETWORK_TLS_PORT".equals(key)) {
			SharedConfig.getInstance().putInt("configAcs_NETWORK_TLS_PORT", (int) value);

			String netTransport = (String) allValues.get("configAcs_NETWORK_TRANSPORT");
			// The flag follows the transport in this batch, or the stored transport when the
			// batch carries none.
			if (netTransport == null)
				netTransport = SharedConfig.getInstance().readString("configAcs_NETWORK_TRANSPORT", AppConfig.networkTransport);
			// The flag is true only when the transport equals "TLS" ignoring case: "tls" gives
			// true and "TCP" gives false.
			SharedConfig.getInstance().putBoolean("NETWORK_USE_SECAGREE_TLS", "TLS".equalsIgnoreCase(netTransport));
		} else if ("PREFERRED_ACTIVATION_MODE".equals(key)) {
			String method = (String) value;
			SharedConfig.getInstance().putString("PREFERRED_ACTIVATION_MODE", method);
		} else if ("LOG_LEVEL_SETTINGS".equals(key)) {
			// store in shared prefs and apply the new log level right away
			SharedConfig.getInstance().putInt("LOG_LEVEL_SETTINGS", (Integer) value);
			Logger.setLogLevel((int) value);
		} else {
			SharedConfig.putValue(editor, key, value);
		}

	}

}
