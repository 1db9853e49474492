package app.handover.callerid;

import com.ixvolia.android.incallui.InCallLogger;

/**
 * Logging of Call Log rows.
 */
public class CallLogUtils {

    /** Logs the current row of the cursor. */
    public static void logCursor(String tag, CallLogCursor cursor) {
        InCallLogger.getLogger().info(tag, "CallLog row: type=" + cursor.getCallType()
                + " cachedNumberType=" + cursor.getCachedNumberType()
                + " cachedNumberLabel=" + cursor.getCachedNumberLabel()
                + " cachedName=" + cursor.getCachedName() + " number=" + cursor.getNumber());
    }
}
