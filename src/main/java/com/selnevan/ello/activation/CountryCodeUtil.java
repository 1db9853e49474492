package com.selnevan.ello.activation;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Country calling codes for the stored region.
 */
public class CountryCodeUtil {

    /**
     * @param regionCode two-letter region, e.g. "US"
     * @return the calling code without "+", e.g. "1", or null for an unknown or missing region
     */
    public static String resolveCountryCode(String regionCode) {
        if (regionCode == null) {
            return null;
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode.toUpperCase(Locale.US));
        return code == 0 ? null : String.valueOf(code);
    }
}
