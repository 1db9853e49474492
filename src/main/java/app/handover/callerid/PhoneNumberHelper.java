package app.handover.callerid;

import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Static phone number helpers with no state.
 */
public class PhoneNumberHelper {
    /**
     * Returns true if the given number matches the device's voicemail number.
     */
    public static boolean isVoiceMailNumber(String number, TelephonyManager telephonyManager) {
        String vmNumber;
        try {
            // Without permission to read the voicemail number, the result is no match.
            vmNumber = telephonyManager.getVoiceMailNumber();
        } catch (SecurityException ex) {
            return false;
        }
        // Strip the separators from the number before comparing it
        // to the list.
        number = PhoneNumberHelper.normalizeNumber(number);
        // check if the provided number is the voicemail number.
        return (!TextUtils.isEmpty(number)
                && PhoneNumberUtils.compare(number, vmNumber));
    }

    /**
     *  Returns true if the given string contains an '@', plain or URL-encoded.
     */
    @SuppressWarnings("javadoc")
    public static boolean isEmailAddress(String number) {
        if (number == null) {
            return false;
        }
        return number.contains("@") || number.contains("%40");
    }
    /**
     * Normalize a phone number by keeping only its dialable characters. Only
     * the first '+' is kept, and everything from the first post-dial separator
     * on is dropped.
     *
     * @param number the number to be normalized.
     * @return the normalized number.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }

        int len = number.length();
        StringBuilder ret = new StringBuilder(len);
        boolean plusAdded = false;
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            // Example: "+1 (555) +22,9" gives "+155522". The second '+' is skipped, and everything
            // from ',' on is dropped.
            if (c == '+') {
                if (plusAdded) {
                    continue;
                }
                plusAdded = true;
            }
            if (isDialable(c)) {
                ret.append(c);
            } else if (isPostDialSeparator(c)){
                //  stop collection at the post-dial part
                break;
            }
        }
        return ret.toString();
    }
    /**
     * Returns true if ch is a dialable character.
     */
    public static final boolean isDialable(char ch) {
        // Only uppercase 'N' counts as dialable, so lowercase 'n' is dropped by normalizeNumber.
        return (ch >= '0' && ch <= '9') || ch == '*' || ch == '#' || ch == '+' || ch == 'N';
    }
    /**
     * Returns true if ch is a character which delimits a post dial string.
     */
    public static final boolean isPostDialSeparator(char ch) {
        return ch == ',' || ch == ';';
    }
}
