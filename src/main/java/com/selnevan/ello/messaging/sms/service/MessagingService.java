package com.selnevan.ello.messaging.sms.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.provider.ProviderUris;

/**
 * The Wi-Fi SMS queue as SmsSender keeps it in the system SMS store: the message being sent is
 * an outbox row (type 4) with status 32, the messages waiting behind it are queued rows (type 6)
 * with status 64.
 */
public class MessagingService {

    private static final String TAG = "SmartChat:MessagingService";
    private static final Uri SMS = Uri.parse("content://sms/");
    private static final String SENDING = "type = 4 AND status = 32";
    private static final String QUEUED = "type = 6 AND status = 64";

    /** The id of the message being sent over Wi-Fi, or -1. */
    public static int getMsgIDForSendingMessage(Context context) {
        Cursor c = context.getContentResolver().query(SMS, new String[] {"_id"}, SENDING, null, "date ASC");
        try {
            return (c != null && c.moveToFirst()) ? c.getInt(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Whether a Wi-Fi message is being sent or waits in the queue. */
    public static boolean isMessageInSendingOrPendingState() {
        Cursor c = AppContext.getContext().getContentResolver().query(SMS, new String[] {"_id"},
                "(" + SENDING + ") OR (" + QUEUED + ")", null, null);
        try {
            return c != null && c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The oldest queued Wi-Fi message with its retry count, or null. */
    public static NgnEventSMS getNextPendingSms() {
        Context context = AppContext.getContext();
        Cursor c = context.getContentResolver().query(SMS, new String[] {"_id", "address", "body", "thread_id"},
                QUEUED, null, "date ASC");
        NgnEventSMS sms = null;
        try {
            if (c != null && c.moveToFirst()) {
                sms = new NgnEventSMS();
                sms.msgId = c.getInt(0);
                sms.address = c.getString(1);
                sms.number = sms.address;
                sms.body = c.getString(2);
                sms.threadId = c.getInt(3);
                sms.groupId = sms.threadId;
                sms.status = 6;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (sms != null) {
            Cursor r = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI,
                    new String[] {"retrycnt"}, "message_id = ?", new String[] {String.valueOf(sms.msgId)}, null);
            try {
                if (r != null && r.moveToFirst()) {
                    sms.retryCount = r.getInt(0);
                }
            } finally {
                if (r != null) {
                    r.close();
                }
            }
            Log2.debug(TAG, "next pending Wi-Fi SMS " + sms.msgId + " retries " + sms.retryCount);
        }
        return sms;
    }
}
