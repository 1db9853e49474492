package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Tracker;
import com.selnevan.ello.registration.PhoneUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProviderUtil {
    private static final String TAG = "SmartChat:ProviderUtil";

    /**
     * Maps a native message or call id to the app's own row _id. Types 1/10 look up SMS by
     * message_id, 2/8 calls by call_id, 3 MMS by pdu_id; any other type, a null cursor or no match
     * gives -1. With several matches only the first row counts.
     */
    public static int getEventIdByNativeId2(Context ctx, int nativeEventId,
            int eventType) {
        int eventId = -1;
        Logger.debug(TAG, "Enter getEventIdByNativeId() : nativeEventId : "
                + nativeEventId + " eventType: " + eventType);
        Cursor msgCountcursor = null;
        switch (eventType) {
        case 1:
        case 10:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.SmsUris.uri, new String[] {
                        "_id"
                    }, "message_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        case 2:
        case 8:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.CallUris.uri, new String[] {
                        "_id"
                    }, "call_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        case 3:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.MmsUris.uri, new String[] {
                        "_id"
                    }, "pdu_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        default:
            break;
        }
        if (msgCountcursor != null) {
            try {
                if (msgCountcursor.getCount() > 0) {
                    msgCountcursor.moveToFirst();
                    switch (eventType) {
                    case 1:
                    case 10:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    case 2:
                    case 8:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    case 3:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    }
                }
            } finally {
                if (msgCountcursor != null) {
                    msgCountcursor.close();
                }
            }
        }
        return eventId;

    }

    /**
     * Resolves an E.164 number to the number stored in the user info table, from the first
     * matching row, or null when none matches. The query goes through AppContext rather than the
     * given context, and getColumnIndexOrThrow throws if the number column is absent.
     */
    public static String getNumberFromE1642(Context context, String e164Num) {
        Logger.debug(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
        String number = null;
        Cursor conversationCursor = null;
        conversationCursor = AppContext.getContext().getContentResolver()
                .query(ProviderUris.UserInfoUris.uri, null,
                        "e164_number = ? ",
                        new String[] {
                            e164Num
                        }, null);
        try {
            if (conversationCursor != null && conversationCursor.getCount() > 0) {
                conversationCursor.moveToFirst();
                number = conversationCursor
                        .getString(conversationCursor
                                .getColumnIndexOrThrow("number"));
            }
        } finally {
            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
        Logger.debug(TAG, "Exit getNumberFromE164() : number : " + " : "
                + number);
        return number;
    }

    /**
     * A non-null number takes precedence; contactId is used only when number is null and contactId
     * is positive.
     */
    public static int eraseHistory(Context context, int contactId, String number) {
        Logger.debug(TAG, "Enter eraseHistory for number: " + number + " contactId: "
                + " " + contactId);
        int delCount = 0;
        if (number != null) {
            PhoneUtils.deleteHistoryForNumber(number);
        } else if (contactId > 0) {
            PhoneUtils.deleteHistoryForContact(context, contactId);
        }
        Logger.debug(TAG, "Exit eraseHistory for delCount: " + delCount);
        return delCount;
    }

    // Event types: 1/10 SMS, 2/8 call, 3 MMS.
    public static int deleteEventFromDB(Context context, int contactId,
            String tempNumber, int eventId, int eventType,
            boolean isEraseHistory, boolean isUpdateNative)
    {
        Logger.debug(TAG, "Enter deleteEventFromDB for contactId: " + contactId
                + " tempNumber: " + tempNumber + " eventId: " + eventId
                + " eventType: " + eventType);
        Logger.debug(TAG, "deleteEventFromDB for isEraseHistory: "
                + isEraseHistory + " isUpdateNative: " + isUpdateNative);
        // Returns how many app rows were deleted for eventId. The lock check reads that app row
        // first; types 4, 5 and 7 have no native counterpart here, so only SMS, calls and MMS can
        // be removed from the native stores.
        Cursor cursor = null;
        String number = new NgnPhoneNumber(tempNumber).getNumber();
        boolean isLocked = false;
        switch (eventType) {
            case 1:
            case 10:
                cursor = context.getContentResolver().query(
                        ProviderUris.SmsUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = (cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 2:
            case 8:
                cursor = context.getContentResolver().query(
                        ProviderUris.CallUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 3:
                cursor = context.getContentResolver().query(
                        ProviderUris.MmsUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 4:
                cursor = context.getContentResolver().query(
                        ProviderUris.ChatUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 5:
                cursor = context.getContentResolver().query(
                        ProviderUris.StickerUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 7:
                cursor = context.getContentResolver().query(
                        ProviderUris.LongChatUris.uri, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        Logger.debug(TAG, "isEraseHistory: " + isEraseHistory
                + " isLocked: " + isLocked);
        // Locked events are never deleted, whatever isEraseHistory says; neither the native store
        // nor conversation detail is touched, and 0 is returned.
        if ((isEraseHistory && isLocked) || (isLocked)) {
            Logger.info(TAG, "Exit deleteEventFromDB isdeleted:" + 0);
            return 0;
        }
        // The native id is resolved from the app event while that row still exists, since the app
        // row is deleted further down.
        if (isUpdateNative) {
            Logger.info(TAG, "isUpdateNative");
            int nativeEventId = getNativeIdFromSmartChatEventId(context,
                    eventId, eventType);
            switch (eventType) {
                case 1:
                case 10:
                    Logger.debug(TAG, "delete Sms for sms id: " + nativeEventId);
                    if (isUpdateNative) {
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://sms"), nativeEventId);
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                    break;

                case 2:

                case 8:
                    Logger.debug(TAG, "delete call for call id: " + nativeEventId);
                    if (isUpdateNative) {
                        context.getContentResolver().delete(
                                CallLog.Calls.CONTENT_URI,
                                "_id = ?",
                                new String[] {
                                    nativeEventId + ""
                                });
                    }
                    break;
                case 3:
                    Logger.debug(TAG, "delete Mms for pdu id: " + nativeEventId);
                    if (isUpdateNative) {
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://mms"), nativeEventId);
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                    break;

                default:
                    break;

            }
        }
        // Conversation detail is cleaned before the event row is deleted because, for long chat
        // events (type 7), deleteConversationDetail reads the file path from the LongChat row by
        // this same eventId, so that row must still exist.
        deleteConversationDetail(context, getAddressId(context, number, contactId), eventId, eventType);
        int isdeleted = 0;
        Logger.info(TAG, "deleteEventFromDB eventType:" + eventType);
        // An eventType outside these cases deletes no event row and returns 0, although its
        // conversation detail was still cleaned above.
        switch (eventType) {
            case 1:
            case 10:
                Logger.info(TAG, "deleteEventFromDB SMS before delete:" + eventType);
                isdeleted = context.getContentResolver().delete(ProviderUris.SmsUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 2:
            case 8:
                isdeleted = context.getContentResolver().delete(ProviderUris.CallUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 3:
                isdeleted = context.getContentResolver().delete(ProviderUris.MmsUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 4:
                isdeleted = context.getContentResolver().delete(ProviderUris.ChatUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 5:
                isdeleted = context.getContentResolver().delete(ProviderUris.StickerUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 7:
                isdeleted = context.getContentResolver().delete(ProviderUris.LongChatUris.uri,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
        }
        Logger.info(TAG, "Exit deleteEventFromDB isdeleted:" + isdeleted);
        return isdeleted;
    }

    /**
     * Every SMS row whose message_id equals messageId gets the new retrycnt; when none matches
     * nothing fails, and rowsUpdated in the log shows 0.
     */
    public static void updateWiFiSmsRetryCount(String number, int messageId,
            int count) {
        Logger.debug(TAG, "Enter updateWiFiSmsRetryCount : " + messageId + " count: "
                + count);
        ContentValues msgValue = new ContentValues();
        msgValue.put("retrycnt", count);
        int rowsUpdated = AppContext.getContext().getContentResolver()
                .update(
                        ProviderUris.SmsUris.uri,

                        msgValue,
                        "message_id = ?",
                        new String[] {
                            "" + messageId
                        });
        Logger.debug(TAG, "Exit updateWiFiSmsRetryCount : rowsUpdated : "
                + rowsUpdated);
    }

    /**
     * Writes read only when it differs from the stored value, so 1 means an update was issued and
     * 0 means it was already equal or no call row matched. The comparison uses the first matching
     * row, but the update covers every row with that call_id.
     */
    public static int updateCallReadStatus(final Context context,
                                           final NgnEventCall callEvent) {
        int isUpdate = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CallUris.uri,
                    new String[] {
                        "read"
                    },
                    "call_id = ?",
                    new String[] {
                        callEvent.callId + ""
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int isReaded = cursor.getInt(cursor
                        .getColumnIndex("read"));
                if (callEvent.readStatus != isReaded) {
                    ContentValues cValues = new ContentValues();
                    cValues.put("read", callEvent.readStatus);
                    context.getContentResolver().update(
                            ProviderUris.CallUris.uri,
                            cValues,
                            "call_id = ?",
                            new String[] {
                                callEvent.callId + ""
                            });
                    isUpdate = 1;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isUpdate;
    }
    
    public static void deleteConversationDetail(Context context, int addressid, int cdvId, int eventType)
    {
        Logger.info(TAG, "Enter deleteConversationDetail");
        String whereBuffer = null;
        // User ids of the removed detail rows; it stays empty if the event had no detail rows, and
        // is passed on as is.
        HashSet<Integer> usersId = new HashSet<Integer>();
        
        Cursor convDetailCursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.uri, null,
                "event_id = ? AND event_type = ? ", new String[] { cdvId + "", eventType + "" }, null);
        try {
            if (convDetailCursor != null && convDetailCursor.getCount() > 0)
            {
                // A conversation can hold several detail rows for the event, so ids go into a set
                // and each conversation is refreshed once.
                Set<Integer> conversationIds = new HashSet<Integer>();
                while (convDetailCursor.moveToNext()) {
                    int conversationId = convDetailCursor.getInt(convDetailCursor.getColumnIndex("conversation_id"));
                    usersId.add(convDetailCursor.getInt(convDetailCursor.getColumnIndex("user_id")));
                    conversationIds.add(conversationId);
                    int conversationDetailId = convDetailCursor.getInt(convDetailCursor.getColumnIndex("_id"));

                    // Long chat events keep their content in a file that is removed with the event.
                    if (convDetailCursor.getInt(convDetailCursor.getColumnIndex("event_type")) == 7) {

                        whereBuffer = "_id= ?";
                        Logger.verbose(TAG, " whereBuffer : " + whereBuffer);
                        // The long chat row is found by the event id (cdvId), not by the detail
                        // row id, and must still exist when this runs.
                        Cursor chatCursor = context.getContentResolver()
                                .query(
                                        ProviderUris.LongChatUris.uri, new String[] { "_data" },
                                        whereBuffer,
                                        new String[] {
                                            cdvId + ""
                                        }, null);
                        chatCursor.moveToNext();
                        Logger.verbose(TAG, " chatCursor : " + chatCursor);
                        String _data = chatCursor
                                .getString(chatCursor
                                        .getColumnIndex("_data"));
                        chatCursor.close();
                        Logger.verbose(TAG, " filePath : " + _data);
                        if (_data != null) {
                            File file = new File(_data);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                                        
                    
                    context.getContentResolver().delete(ProviderUris.ConversationDetailUris.uri, "_id = ?", new String[] { conversationDetailId + "" });
                }
                // Runs only when detail rows were found, after all of them are deleted, so the
                // remaining-detail check sees the final state.
                updateConversations2(context, conversationIds);
            }
        }finally {
            if (convDetailCursor != null) {
                convDetailCursor.close();
            }
        }
        
        int myAddressId = addressid;
        Logger.info(TAG, "Update ambiguous conversation for the address if any exists");
        
        Cursor conversationCursor = null;
        // These conversations have neither an address nor a group (both -1) and list their
        // candidate addresses in multi_con_addrs instead.
        conversationCursor = AppContext.getContext()
                .getContentResolver()
                .query(
                        ProviderUris.ConversationUris.uri,
                        null,
                        "address_id = -1 AND group_id = -1",
                        null, null);

        try {
            if (conversationCursor != null && conversationCursor.getCount() > 0) {

                while (conversationCursor.moveToNext()) {
                    int amb_id = conversationCursor.getInt(conversationCursor
                            .getColumnIndex("_id"));
                    // multi_con_addrs holds comma-separated address ids, e.g. "12,34" splits into
                    // "12" and "34"; each token must parse as an integer or Integer.valueOf throws
                    // NumberFormatException.
                    for (String id : conversationCursor.getString(conversationCursor
                            .getColumnIndex("multi_con_addrs")).split(",")) {
                        // The boxed Integer is unboxed against the int, so ids compare by value.
                        if ((Integer.valueOf(id)) == myAddressId) {

                            updateAmbiguousConversation(context, amb_id, usersId);
                        }

                    }
                }
            }
        } finally {
            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
    }
    
    public static void updateAmbiguousConversation(Context context, int conversationId, HashSet<Integer> usersId)
    {
        Logger.debug(TAG, "Enter updateAmbiguousConversations for conversationId : " + conversationId);
        Cursor convDetailCursor = null;
        StringBuffer buffer = new StringBuffer();

        Iterator<Integer> iterator = usersId.iterator();

        // Builds an OR of equality clauses, e.g. {3, 8} gives "user_id = 3 OR user_id = 8"; the
        // values are integers, so nothing is quoted.
        while (iterator.hasNext()) {
            if (buffer.length() > 0)
                buffer.append(" OR ");
            buffer.append("user_id").append(" = ")
                    .append(iterator.next());

        }

        convDetailCursor = context.getContentResolver().query(
                ProviderUris.ConversationDetailUris.uri, null,
                buffer.toString(), null, null);
        
        try {
            if (convDetailCursor != null && convDetailCursor.getCount() > 0) {
                Logger.info(TAG, "Conversation detail is present for conversation");
                iterator = usersId.iterator();
                // Only one user from the set drives the refresh, and HashSet iteration order is
                // unspecified, so with several users which one is used is not fixed.
                if (iterator.hasNext()) {
                    ConversationEvent event = getLastConversationForUser(context, iterator.next());
                    ContentValues values = new ContentValues();
                    values.put("event_type", event.type);
                    values.put("timestamp", event.timestamp);
                    values.put("snippet", event.address);
                    values.put("attachment_type", event.errorType);
                    values.put("event_direction", event.subscriptionId);
                    context.getContentResolver().update(ProviderUris.ConversationUris.uri, values, "_id = ?", new String[] { conversationId + "" });
                }
            }else{
                Logger.info(TAG,"Delete conversation if no reference of conversation in Conversation detail");
                context.getContentResolver().delete(ProviderUris.ConversationUris.uri, "_id = ?", new String[] { conversationId + "" });
                
            }
        }finally {
            if (convDetailCursor != null) {
                convDetailCursor.close();
            }
        }
        
    }
    
    public static void updateConversations2(Context context, Set<Integer> conversationIds)
    {
        Logger.info(TAG, "Enter updateConversations(Set<Integer> conversationIds)");
        Cursor convDetailCursor = null;
        // Each conversation touched by the deletion is kept and recomputed while any detail row
        // still refers to it, and deleted otherwise; an empty set does nothing.
        for (int convId : conversationIds)
        {
            Logger.debug(TAG, "convId: " + convId);
            convDetailCursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.uri, null, "conversation_id = ?", new String[] { convId + "" }, null);
            try {
                if (convDetailCursor != null && convDetailCursor.getCount() > 0)
                {
                    Logger.verbose(TAG, "Conversation detail is present for conversation");
                    Logger.verbose(TAG, "Calling updateConversation");
                    updateConversation(context, convId);
                }else{
                    Logger.verbose(TAG,"Delete conversation if no reference of conversation in Conversation detail");
                    context.getContentResolver().delete(ProviderUris.ConversationUris.uri, "_id = ?", new String[] { convId + "" });
                    
                }
            }finally {
                if (convDetailCursor != null) {
                    convDetailCursor.close();
                }
            }
        }
    }
    
    /**
     * Provider failures are logged and swallowed, giving 0, the same result as when no row has
     * tracker.id.
     */
    public static int updateTrackerById2(Context context, Tracker tracker)
    {
        Logger.info(TAG, "Enter updateTrackerById()");
        int rowsUpdated = 0;
        ContentValues values = trackerToValues(tracker);
        try {
            rowsUpdated = context.getContentResolver().update(ProviderUris.TrackerUris.uri, values, "_id = ?", new String[] { tracker.id + "" });
        } catch (Exception e) {
            Logger.error(TAG, "Exception in updateTrackerById " + e.getMessage());
        }
        return rowsUpdated;
    }
    
    private static String unknownSsid = "unknown ssid";

    /**
     * Rejects null, empty, "0x" in either case, and anything containing "unknown ssid" ignoring
     * case, such as "<unknown ssid>".
     */
    public static boolean isValidSsid(String ssid) {

        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x")
                || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)) {
            Logger.debug(TAG, "returning ssid as bad " + ssid);
            return false;
        }
        return true;
    }
    
    public static int pendingCount;
    public static boolean enabled;
}
