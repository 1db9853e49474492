package com.selnevan.ello.ussd;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.activation.Log2.Logger2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses dial strings into MMI / supplementary service codes.
 */
public class GsmMmiCodeParser {

    /**
     * Groups 5, 7, 9 and 11 are optional fields separated by '*', and none may contain '*' or '#'.
     * For example, "*21*123#rest" gives action "*", service code "21", group 5 "123", full code
     * "*21*123#" and remainder "rest". "*1234#" does not match, because the service code is only
     * two or three digits.
     */
    static Pattern mmiPattern = Pattern
            .compile("((\\*|#|\\*#|\\*\\*|##)(\\d{2,3})(\\*([^*#]*)(\\*([^*#]*)" +
                    "(\\*([^*#]*)(\\*([^*#]*))?)?)?)?#)(.*)");
    /*
     * Groups: 1 full string up to and including #, 2 action, 3 service code,
     * 5, 7, 9, 11 supplementary information, 12 remainder after the code
     */

    private String action; // *, #, *#, ** or ##, or null
    private String serviceCode; // Two or three decimal digits
    private String fullCode; // string up to and including the '#' char
    private String remainder; // text after the code, or the whole short code
    private static String[] twoDigitShortCodes = null;

    private GsmMmiCodeParser() {
    }

    /**
     * Parses a dial string.
     *
     * @param dialString dial address.
     * @param context    the context.
     * @param callOn     whether a call is in progress.
     * @return a parser for an MMI code, a code ending in '#' or a short code;
     *         null if the dial string is none of these.
     */
    public static GsmMmiCodeParser newFromDialString(String dialString, Context context,
                                                     boolean callOn) {
        Logger2.info(TAG, "Enter newFromDialString inputDialString: " + dialString);
        Matcher m;
        GsmMmiCodeParser ret = null;
        // dialString must not be null, because splitDialString dereferences it. Only the part
        // before the first ',' (or, failing that, ';') is parsed.
        String inputDialString = splitDialString(dialString)[0];
        m = mmiPattern.matcher(inputDialString);

        // Is this formatted like a standard supplementary service code?
        if (m.matches()) {
            Logger2.info(TAG, "newFromDialString m.matches");
            ret = new GsmMmiCodeParser();
            // Optional groups that did not take part yield null, while groups that matched nothing
            // yield "". emptyToNull maps both to null, so an empty group 12 leaves remainder null.
            ret.fullCode = emptyToNull(m.group(1));
            ret.action = emptyToNull(m.group(2));
            ret.serviceCode = emptyToNull(m.group(3));
            emptyToNull(m.group(5));
            ret.remainder = emptyToNull(m.group(12));
            // If the remainder ends in '#' as well, treat the whole string as one code
            if (ret.remainder != null && ret.remainder.endsWith("#") && inputDialString.
                    endsWith("#")) {
                ret = new GsmMmiCodeParser();
                ret.fullCode = inputDialString;
            }
        } else if (inputDialString.endsWith("#")) {
            Logger2.info(TAG, "newFromDialString endsWith #");
            ret = new GsmMmiCodeParser();
            ret.fullCode = inputDialString;
        } else if (isTwoDigitShortCode(context, inputDialString)) {
            Logger2.info(TAG, "newFromDialString isTwoDigitShortCode");
            ret = null;
        } else if (isShortCode(inputDialString, context, callOn)) {
            Logger2.info(TAG, "newFromDialString isShortCode");
            // this may be a short code
            ret = new GsmMmiCodeParser();
            // A short-code parser has only remainder set, with fullCode, action and serviceCode
            // null.
            ret.remainder = inputDialString;
        }
        Logger2.info(TAG, "Exit newFromDialString");
        return ret;
    }

    public boolean isActivation() {
        return action != null && action.equals("*");
    }

    public boolean isCallForwarding() {
        return serviceCode != null && (serviceCode.equals("21") || serviceCode.equals("67")
                || serviceCode.equals("61") || serviceCode.equals("62")
                || serviceCode.equals("002") || serviceCode.equals("004"));
    }

    public boolean isCallWaiting() {
        return serviceCode != null && serviceCode.equals("43");
    }

    public boolean isDeactivation() {
        return action != null && action.equals("#");
    }

    public boolean isMiscService() {
        return serviceCode != null && (serviceCode.equals("75") || serviceCode.equals("750")
                || serviceCode.equals("751") || serviceCode.equals("752")
                || serviceCode.equals("753") || serviceCode.equals("754"));
    }

    public boolean isInterrogation() {
        return action != null && action.equals("*#");
    }

    public boolean isCallerIdService() {
        return serviceCode != null && (serviceCode.equals("30") || serviceCode.equals("31")
                || serviceCode.equals("76") || serviceCode.equals("77"));
    }


    public boolean isSpecialFacility() {
        return serviceCode != null && (serviceCode.equals("591") || serviceCode.equals("592")
                || serviceCode.equals("593") || serviceCode.equals("594"));
    }


    /**
     * Each check needs serviceCode, so a parser without a service code is never a known service.
     */
    public boolean isKnownService() {
        return isMiscService() || isCallerIdService()
                || isCallForwarding() || isCallWaiting()
                || isMobileAccessService() || isSpecialFacility()
                || isCallBarring();
    }

    /**
     * A number after the code fills the remainder. For example, "*31#12345" gives service "31",
     * action "*" and remainder "12345".
     */
    public boolean isCallerIdRestrictionWithNumber() {
        return serviceCode != null && serviceCode.equals("31") && remainder != null
                && (isActivation() || isDeactivation());
    }


    public boolean isMobileAccessService() {
        return serviceCode != null && (serviceCode.equals("361") || serviceCode.equals("362")
                || serviceCode.equals("363") || serviceCode.equals("360"));
    }

    /**
     * Returns true if the code has no action, is a bare short code, or is not a known service.
     */
    public boolean isUnrecognized() {
        // True for a '#'-terminated string without an action, for a bare short code (remainder
        // set, fullCode null), and for any unlisted service code.
        return (fullCode != null && action == null) || (remainder != null && fullCode == null)
                || !isKnownService();
    }

    private static String emptyToNull(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }

        return s;
    }

    /**
     * Checks a two-digit dial string against the configured two-digit exceptions.
     * No exceptions are configured, so the single slot stays null.
     *
     * @param context
     * @return true if the dial string is one of the two-digit exceptions.
     */
    private static boolean isTwoDigitShortCode(Context context, String dialString) {
        Logger2.info(TAG, "Enter isTwoDigitShortCode");
        // Only strings of exactly two characters are compared.
        if (dialString == null || dialString.length() != 2) {
            return false;
        }

        // The array is built once and shared by all calls. Its only slot is null, and equals(null)
        // is always false, so no string matches.
        if (twoDigitShortCodes == null) {
            String config_twoDigitNumberPattern[] = new String[1];

            twoDigitShortCodes = config_twoDigitNumberPattern;
        }

        for (String twoDigitNumber : twoDigitShortCodes) {
            Logger2.info(TAG, "Two Digit Number Pattern " + twoDigitNumber);
            if (dialString.equals(twoDigitNumber)) {
                Logger2.info(TAG, "Two Digit Number Pattern -true");
                return true;
            }
        }
        Logger2.info(TAG, "Two Digit Number Pattern -false");
        return false;
    }

    /**
     * Checks whether the dial string is a short code.
     *
     * @param dialString the dial string.
     * @return true if it's a shortcode.
     */
    private static boolean isShortCode(String dialString, Context context, boolean callOnImsPhone) {
        Logger2.info(TAG, "Enter isShortCode");
        if (dialString == null) {
            return false;
        }

        if (dialString.length() == 0) {
            return false;
        }

        // Emergency numbers are never shortcodes
        if (PhoneNumberUtils.isEmergencyNumber(dialString)) {
            return false;
        }

        return (isShortCodeUssd(dialString, callOnImsPhone));
    }

    /**
     * Returns true for dial strings of at most two characters, when a call is in
     * progress or unless the string is two digits starting with '1'.
     */
    private static boolean isShortCodeUssd(String dialString, boolean fromUssdCapablePhone) {
        Logger2.info(TAG, "Enter isShortCodeUSSD");
        // With MAX_LENGTH_SHORT_CODE = 2: "5" and "21" are always true. "12" is true only while a
        // call is on. Anything of three or more characters is false.
        if (dialString != null && dialString.length() <= MAX_LENGTH_SHORT_CODE) {
            if (fromUssdCapablePhone) {
                Logger2.info(TAG, "isShortCodeUSSD Condition phoneIsInCall");
                return true;

            } else if (dialString.length() != 2 || dialString.charAt(0) != '1') {
                Logger2.info(TAG, "isShortCodeUSSD Condition != 1");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the service code is a call barring code.
     */
    public boolean isCallBarring() {
        return serviceCode != null && (serviceCode.equals("33") || serviceCode.equals("331")
                || serviceCode.equals("332") || serviceCode.equals("35")
                || serviceCode.equals("351") || serviceCode.equals("330")
                || serviceCode.equals("333") || serviceCode.equals("353"));
    }

    private static final String TAG = "SmartChat:GsmMmiCodeParser";
    private static final int MAX_LENGTH_SHORT_CODE = 2;

    /**
     * Split MMI String at the first ',' or, if there is none, at the first ';'.
     */
    private static String[] splitDialString(String str) {
        // A comma wins even when a ';' comes earlier. For example, "123;45,6" splits into "123;45"
        // and ",6". The second part keeps the separator.
        int dialStringLen = str.length();
        int commaIndex = str.indexOf(",");
        int semicolonIndex = str.indexOf(";");
        int splitIndex = -1;
        if (commaIndex != -1) {
            splitIndex = commaIndex;
        } else if (semicolonIndex != -1) {
            splitIndex = semicolonIndex;
        }
        String[] dialStringSplitArray = new String[2];
        if (splitIndex != -1) {
            dialStringSplitArray[0] = str.substring(0, splitIndex);
            dialStringSplitArray[1] = str.substring(splitIndex, dialStringLen);
        } else {
            dialStringSplitArray[0] = str;
            dialStringSplitArray[1] = null;
        }
        return dialStringSplitArray;
    }
}
