package com.selnevan.ello.ngn.util;

import com.selnevan.ello.SmartChatEngine;

/**
 * The subscriber's identities from the provisioned IMS identities.
 */
public class IdentityUtils {

    /**
     * The IMSI of an IMPI of the form IMSI@ims.mncXXX.mccYYY.3gppnetwork.org: its user part.
     */
    public static String getImsiFromImpi(String impi) {
        if (impi == null) {
            return null;
        }
        int at = impi.indexOf('@');
        return at < 0 ? impi : impi.substring(0, at);
    }

    /**
     * The user's own number: the user part of the provisioned IMPU (sip:number@domain or
     * tel:number).
     */
    public static String getSelfNumber() {
        String impu = SmartChatEngine.getInstance().getPreferences()
                .getString("configAcs_IDENTITY_IMPU", NgnConfig.IDENTITY_IMPU_DEFAULT);
        if (impu == null) {
            return null;
        }
        int colon = impu.indexOf(':');
        String number = colon < 0 ? impu : impu.substring(colon + 1);
        int end = number.length();
        for (char separator : new char[] {'@', ';'}) {
            int i = number.indexOf(separator);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return number.substring(0, end);
    }
}
