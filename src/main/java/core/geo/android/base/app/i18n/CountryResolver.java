package core.geo.android.base.app.i18n;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Resolves the country the device is in as an upper-case ISO 3166 code: from the serving network,
 * else from the SIM, else (when allowed) from the locale.
 */
public class CountryResolver {

	public static String getCountryIso(Context context, Locale locale, boolean useLocale) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = null;
		if (telephonyManager != null) {
			iso = telephonyManager.getNetworkCountryIso();
			if (TextUtils.isEmpty(iso)) {
				iso = telephonyManager.getSimCountryIso();
			}
		}
		if (TextUtils.isEmpty(iso) && useLocale && locale != null) {
			iso = locale.getCountry();
		}
		return TextUtils.isEmpty(iso) ? null : iso.toUpperCase(Locale.US);
	}
}
