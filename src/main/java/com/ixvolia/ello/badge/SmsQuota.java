package com.ixvolia.ello.badge;

import android.content.Context;
import android.content.SharedPreferences;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;

/**
 * The number of messages the app keeps while it is the default SMS app. The quota is read from
 * the resources into the app's preferences on refresh, and a message count at or above it exceeds
 * the quota.
 */
public class SmsQuota {

    private static final String PREFS_NAME = "sms_quota";
    private static final String KEY_QUOTA = "SMS_QUOTA";

    /** Re-reads the quota at start-up. */
    public static void refresh(Context context) {
        refreshQuota(context);
    }

    public static void refreshQuota(Context context) {
        int quota = context.getResources().getInteger(R.integer.sms_quota_max_messages);
        prefs(context).edit().putInt(KEY_QUOTA, quota).apply();
        Log2.debug("SmartChat:SmsQuota", "refreshQuota quota=" + quota);
    }

    public static boolean isQuotaExceeded(Context context, int numMessages) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_QUOTA)) {
            refreshQuota(context);
        }
        int quota = prefs.getInt(KEY_QUOTA, 0);
        return quota > 0 && numMessages >= quota;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
