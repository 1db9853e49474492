package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import java.util.ArrayList;

/**
 * Static helpers that read SmartChat rows from the ProviderContract tables into ConversationDetail
 * objects, map native ids to provider ids and clear group data. Every cursor is closed in a
 * finally block, including when reading a column throws.
 */
public class ProviderUtil {
    public static int pendingCount;

    /**
     * Loads one event by its provider _id from the table chosen by eventType: 1 and 10 read SMS, 2
     * and 8 read calls, 3 MMS, 4 chat, 7 long chat and 5 voice chat. A missing row or an unknown
     * type still returns a non-null object with only eventId and eventType set. If more than one
     * row matches, the last row's values remain.
     */
    public static ConversationDetail getEventById(Context context, int eventType, int eventId) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getEventById eventType: " + eventType +
                " eventId : " + eventId);
        ConversationDetail eventData = new ConversationDetail();
        eventData.eventId = eventId;
        eventData.eventType = eventType;
        Cursor cursor;

        switch (eventType) {

            case 1:
            case 10:
                // A null cursor or an empty result skips the loop and leaves the defaults in
                // place.
                cursor = context.getContentResolver().query(ProviderContract.SmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "smsId id: " + smsId);
                            eventData.nativeId = cursor.getInt(cursor.getColumnIndex("message_id"));
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("sms_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            eventData.text = cursor.getString(cursor.getColumnIndex("sms_text"));
                            eventData.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            // conversationDetailEventType keeps the caller's 1 or 10 while
                            // eventType was forced to 1 above, so this field is the only place the
                            // two SMS kinds stay apart.
                            eventData.conversationDetailEventType = eventType;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            String failedUri = cursor.getString(cursor.getColumnIndex("failed_uri"));
                            // Group messages that carry a failed_uri use it as both failedUri and
                            // number, and the number column is then ignored. A groupId of 0 or a
                            // null failed_uri falls back to the number column.
                            if(eventData.groupId > 0 && failedUri != null){
                                Log2.Logger2.info("SmartChat:ProviderUtil", "getEventById mFailedUri" + failedUri);
                                eventData.failedUri = failedUri;
                                eventData.number = failedUri;
                            }
                            else {
                                eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "sms id: " + eventId);
                break;

            case 2:
            case 8:
                cursor = context.getContentResolver().query(ProviderContract.CallUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int callId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "call id: " + callId);

                            eventData.nativeId = cursor.getInt(cursor.getColumnIndex("call_id"));
                            cursor.getInt(cursor.getColumnIndex("call_duration"));
                            eventData.timestamp = cursor.getLong(cursor
                                    .getColumnIndex("call_start_timestamp"));

                            int cType = cursor.getInt(cursor.getColumnIndex("call_type"));
                            // call_type 3, 4 and 5 become eventType 3, 4 and 5 with messageType 2,
                            // 1 and 2. Any other value gives eventType 2, with messageType 1 only
                            // when call_type is 2. For example, call_type 2 gives eventType 2 and
                            // messageType 1, and call_type 1 gives eventType 2 and messageType 2.
                            if (cType == 3) {
                                eventData.eventType = 3;
                                eventData.messageType = 2;
                            } else if (cType == 4) {
                                eventData.eventType = 4;
                                eventData.messageType = 1;
                            } else if (cType == 5) {
                                eventData.eventType = 5;
                                eventData.messageType = 2;
                            } else {
                                eventData.eventType = 2;
                                eventData.messageType = cursor.getInt(cursor.getColumnIndex("call_type")) == 2 ? 1
                                        : 2;
                            }
                            eventData.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            int callPath = cursor.getInt(cursor.getColumnIndex("call_path"));
                            // Here the row's call_path decides the detail type, not the eventType
                            // argument: 1 gives 2 and 2 gives 8. Any other path leaves
                            // conversationDetailEventType as ConversationDetail left it, so a type
                            // 8 request can come back marked 2.
                            if (callPath == 1) {
                                eventData.conversationDetailEventType = 2;
                            } else if (callPath == 2) {
                                eventData.conversationDetailEventType = 8;
                            }
                            Log2.Logger2.debug("SmartChat:ProviderUtil",
                                    "detail.conversationDetailEventType : " + eventData.conversationDetailEventType);
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "call id: " + eventId);
                break;

            case 3:
                cursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);

                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "mms id: " + mmsId);
                            eventData.nativeId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("mms_type"));
                            // MMS rows report eventType 1 like SMS and chat; the MMS kind is
                            // carried only by conversationDetailEventType 3 below.
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String subject = cursor.getString(cursor.getColumnIndex("mms_sub"));
                            String text = cursor.getString(cursor.getColumnIndex("mms_text"));
                            eventData.subject = subject;
                            eventData.text = text;
                            eventData.rowId = mmsId;
                            eventData.contentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                            String image = cursor.getString(cursor.getColumnIndex("attachment_uri"));
                            // A null attachment_uri leaves attachmentUri unset instead of parsing
                            // null.
                            if (image != null) {
                                eventData.attachmentUri = Uri.parse(image);
                            }
                            eventData.conversationDetailEventType = 3;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "mms id: " + eventId);
                break;
            case 4:
                cursor = context.getContentResolver().query(ProviderContract.ChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "chatId id: " + chatId);
                            eventData.rowId = chatId;
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            long timeStampNetwork = cursor.getLong(cursor
                                    .getColumnIndex("timestamp_network"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String text = cursor.getString(cursor.getColumnIndex("chat_text"));
                            eventData.text = text;
                            eventData.conversationDetailEventType = 4;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "chat id: " + eventId);
                break;
            case 7:
                cursor = context.getContentResolver().query(ProviderContract.LongChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "long chatId id: " + chatId);
                            eventData.rowId = chatId;
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            long timeStampNetwork = cursor.getLong(cursor.getColumnIndex("timestamp_network"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String text = cursor.getString(cursor.getColumnIndex("chat_text"));
                            eventData.text = text;
                            eventData.conversationDetailEventType = 7;
                            int contentTypeIndex = cursor.getColumnIndex("content_type");
                            String contentType = cursor.getString(contentTypeIndex);
                            eventData.contentType = contentType;
                            String image = cursor.getString(cursor.getColumnIndex("_data"));
                            // The _data column holds the attachment location. When it is null,
                            // attachmentUri is left unset.
                            if (image != null) {
                                eventData.attachmentUri = Uri.parse(image);
                            }
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "long chat id: " + eventId);
                break;
            case 5:
                cursor = context.getContentResolver().query(ProviderContract.VoiceChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "voiceChatCursor id: " + chatId);

                            eventData.rowId = chatId;

                            int callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"));
                            eventData.timestamp = cursor.getLong(cursor
                                    .getColumnIndex("call_start_timestamp"));
                            // This default from call_type 2 holds only when none of the checks
                            // below match. Types 3 and 4 still set eventType and messageType
                            // together, the same way the calls case does.
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("call_type")) == 2 ? 1
                                    : 2;
                            int cType = 2;
                            if (cursor.getInt(cursor.getColumnIndex("call_type")) == 3) {
                                cType = 3;
                                eventData.messageType = 2;
                            } else if (cursor.getInt(cursor.getColumnIndex("call_type")) == 4) {
                                cType = 4;
                                eventData.messageType = 1;
                            } else if (cursor.getInt(cursor.getColumnIndex("call_type")) == 5) {
                                cType = 5;
                                eventData.messageType = 2;
                            }

                            eventData.eventType = cType;
                            // The voice chat row keeps the caller's eventType (5) as its detail
                            // type, while eventType itself now comes from call_type.
                            eventData.conversationDetailEventType = eventType;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "voice chat id: " + eventId);
                break;
        // eventType values 6, 9 and others reach here and return the object without any query.
        default:
            break;
        }
        return eventData;
    }

    /**
     * Maps a native message, call or PDU id to the provider _id for eventType 1/10 (message_id),
     * 2/8 (call_id) or 3 (pdu_id). number is only logged.
     */
    public static int getSmartChatEventIdFromNativeId(Context context, int nativeEventId,
            int eventType, String number) {
        Log2.Logger2.info("SmartChat:ProviderUtil","Enter getSmartChatEventIdFromNativeId nativeEventId: " + nativeEventId +
                " eventType: " + eventType + " number: " + number);
        // The native id is also the fallback result, so a missing row or an unsupported eventType
        // returns nativeEventId unchanged. Callers cannot tell from the value alone whether it is
        // a provider _id.
        int smartChatEventId = nativeEventId;
        Cursor cursor;
        switch (eventType) {
            case 1:
            case 10:
                cursor = context.getContentResolver().query(ProviderContract.SmsUris.CONTENT_URI, new String[] {"_id"},
                        "message_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        // If several rows share the native id, the first row the provider returns
                        // wins.
                        cursor.moveToFirst();
                        int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = smsId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            case 2:
            case 8:

                cursor = context.getContentResolver().query(ProviderContract.CallUris.CONTENT_URI, new String[] {"_id"},
                        "call_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int callId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = callId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            case 3:

                cursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI, new String[] {"_id"},
                        "pdu_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = mmsId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        Log2.Logger2.trace("SmartChat:ProviderUtil","Exit getSmartChatEventIdFromNativeId");
        return smartChatEventId;
    }

        /**
         * checks if an mms message with the given pdu id, number and status exists
         */
    public static boolean mmsMessageExistsWithStatus(Context context, int messageId,
            String number, int status) {
        // The stripped form is what gets compared, so a row matches only if its number column
        // holds the stripped form too.
        String strippedNumber = new NgnPhoneNumber(number).getStrippedNumber();
        StringBuilder wherestring = new StringBuilder();
        // messageId and status are ints, so only digits are spliced into the quotes. The number
        // goes in as a bound argument. For example, messageId 42 and status 1 give "pdu_id='42'
        // AND number=? AND status='1'".
        wherestring.append("pdu_id='").append(messageId + "'");
        wherestring.append(" AND ").append("number=?");
        wherestring.append(" AND ").append("status='").append(status + "'");

        Log2.Logger2.info("SmartChat:ProviderUtil",
                "messageIdExistsInMmsTableWithSameStatus : wherestring: " + wherestring.toString());

        boolean doesExists = false;
        Cursor cursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI, new String[] {"pdu_id"},
                wherestring.toString(), new String[] {strippedNumber}, "timestamp ASC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                doesExists = true;
                Log2.Logger2.info("SmartChat:ProviderUtil",
                        "messageIdExistsInMmsTableWithSameStatus already exists in DB");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return doesExists;
    }

    /**
     * deletes from content://mms the pdus of the group's unlocked mms messages
     */
    private static void eraseGroupMms(Context context, int groupId) {
        Cursor mmsCursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI, null, "group_id = ? AND locked = ? ",
                new String[]{"" + groupId, "" + 0 + ""}, null);
        try {
            if ((mmsCursor != null) && (mmsCursor.getCount() > 0)) {
                Log2.Logger2.info("SmartChat:ProviderUtil", "eraseGroupHistoryMMSfromNative mmsCursor.getCount(): " + mmsCursor.getCount());
                while (mmsCursor.moveToNext()) {
                    String pduId = mmsCursor.getString(mmsCursor.getColumnIndex("pdu_id"));
                    Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms"),
                            Long.parseLong(pduId));
                    // The deleted count is only logged. A count of 0, for a PDU that is already
                    // gone, is not treated as an error.
                    int pduRowDeleted = context.getContentResolver().delete(uri, null, null);
                    Log2.Logger2.info("SmartChat:ProviderUtil", "eraseGroupHistoryMMSfromNative pduRowDeleted: " + pduRowDeleted);
                }
            }
        }
        finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }
    }


    /**
     * collects the message ids of a group's chat, long chat, mms and sms events
     * (only unlocked ones unless isDelGroup) and deletes the entries for them
     */
    private static void deleteGroupMessageDeliveryStatus(Context context, int groupId,
            boolean isDelGroup) {
        Log2.Logger2.info("SmartChat:ProviderUtil",
                "Enter deleteGroupMessageDeliveryStatus for groupId : " + groupId +
                        " isDelGroup : " + isDelGroup);
        // All four tables feed one list. MMS contributes pdu_id values rather than message_id, so
        // its delivery entries must be keyed by pdu_id. An id found in two tables is deleted
        // twice, and the second delete removes nothing.
        ArrayList<String> messageIds = new ArrayList<String>();
        Cursor chatCursor = null;
        if(isDelGroup)
        {
            chatCursor = context.getContentResolver().query(ProviderContract.ChatUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ?", new String[] {"" + groupId}, null);
        }
        else
        {
            chatCursor = context.getContentResolver().query(ProviderContract.ChatUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (chatCursor != null && chatCursor.getCount() > 0) {
                while (chatCursor.moveToNext()) {
                    messageIds.add(chatCursor
                            .getString(chatCursor.getColumnIndex("message_id")));
                }
            }
        } finally {
            if (chatCursor != null) {
                chatCursor.close();
            }
        }

        Cursor longChatCursor = null;
        if(isDelGroup)
        {
            longChatCursor = context.getContentResolver().query(ProviderContract.LongChatUris.CONTENT_URI,
                    new String[] {"message_id"}, "group_id = ?", new String[] {
                            "" + groupId
                    }, null);
        }
        else
        {
            longChatCursor = context.getContentResolver().query(ProviderContract.LongChatUris.CONTENT_URI,
                    new String[] {"message_id"}, "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (longChatCursor != null && longChatCursor.getCount() > 0) {
                while (longChatCursor.moveToNext()) {
                    messageIds.add(longChatCursor.getString(longChatCursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (longChatCursor != null) {
                longChatCursor.close();
            }
        }

        Cursor mmsCursor = null;
        if(isDelGroup)
        {
            mmsCursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI,
                    new String[] {"pdu_id"}, "group_id = ?", new String[] {
                            "" + groupId
                    }, null);
        }
        else
        {
            mmsCursor = context.getContentResolver().query(ProviderContract.MmsUris.CONTENT_URI,
                    new String[] {"pdu_id"}, "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (mmsCursor != null && mmsCursor.getCount() > 0) {
                while (mmsCursor.moveToNext()) {
                    messageIds.add(mmsCursor.getString(mmsCursor
                            .getColumnIndex("pdu_id")));
                }
            }
        } finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }

        Cursor smsCursor = null;
        if(isDelGroup)
        {
            smsCursor = context.getContentResolver().query(ProviderContract.SmsUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ?", new String[] {"" + groupId}, null);
        }
        else
        {
            smsCursor = context.getContentResolver().query(ProviderContract.SmsUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (smsCursor != null && smsCursor.getCount() > 0) {
                while (smsCursor.moveToNext()) {
                    messageIds.add(smsCursor.getString(smsCursor.getColumnIndex("message_id")));
                }
            }
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }

        // An empty list issues no deletes.
        Log2.Logger2.trace("SmartChat:ProviderUtil","Events to be deleted with messageId's : ");
        for (String messageId : messageIds) {
            Log2.Logger2.info("SmartChat:ProviderUtil",messageId);
            // Entries are matched on message_id alone, so any entry sharing one of these ids is
            // removed, whatever group it belongs to.
            context.getContentResolver().delete(ProviderContract.ConversationDetailUris.CONTENT_URI, "message_id = ?",
                    new String[] {
                        "" + messageId
                    });
        }

    }

}
