package com.selnevan.ello.activation;

import com.selnevan.ello.activation.Countries.Country;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Index lookups over the country list (index = Countries.Country ordinal; the spinners show the
 * list one position lower, after "Select Country").
 */
public class CountryCodes {

    /** Lower-case ISO region code ("be") to the index of its first country. */
    public static Map<String, Integer> codeIndexMap;

    public static synchronized void init() {
        if (codeIndexMap != null) {
            return;
        }
        Map<String, Integer> map = new HashMap<>();
        for (Country country : Country.values()) {
            String region = country.regionCode.toLowerCase(Locale.US);
            if (!map.containsKey(region)) {
                map.put(region, country.ordinal());
            }
        }
        codeIndexMap = map;
    }

    /** ISO region code of the country at index, or "" outside the list. */
    public static String getRegionCode(int index) {
        if (index < 0 || index >= Country.values().length) {
            return "";
        }
        return Country.values()[index].regionCode;
    }

    /** Calling code (digits, no "+") of the country at index, or null outside the list. */
    public static String getCountryCodeByIndex(int index) {
        if (index < 0 || index >= Country.values().length) {
            return null;
        }
        return Country.values()[index].dialingCode;
    }

    /** ISO region code (lower case) of the first country with this calling code, or null. */
    public static String toIsoCode(String countryCode) {
        int index = getIndexByCountryCode(countryCode);
        return index < 0 ? null : getRegionCode(index).toLowerCase(Locale.US);
    }

    /** Index of the first country with this calling code (digits, "+" allowed), or -1. */
    public static int getIndexByCountryCode(String countryCode) {
        if (countryCode == null) {
            return -1;
        }
        String digits = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        for (Country country : Country.values()) {
            if (country.dialingCode.equals(digits)) {
                return country.ordinal();
            }
        }
        return -1;
    }
}
