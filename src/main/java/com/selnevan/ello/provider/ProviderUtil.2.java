package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import com.selnevan.ello.common.log.Log;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;

public class ProviderUtil {
    public static boolean enabled = false;
    private static String unknownSsid = "unknown ssid";
    static int count;

    public static void markAllEventForGrpAsRead(Context context, int groupId) {
        Log.info("SmartChat:ProviderUtil", "Enter markAllEventForGrpAsRead grpId: " + groupId);

        // The same group_id clause is reused on all four tables, so each of them must have a
        // group_id column. groupId is an int, so the clause stays purely numeric.
        StringBuffer where = new StringBuffer();
        where.append("group_id");
        where.append("= ");
        where.append(groupId);

        ContentValues chatValues = new ContentValues();
        chatValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, chatValues, where.toString(), null);

        ContentValues longChatValues = new ContentValues();
        longChatValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, longChatValues, where.toString(), null);

        ContentValues mmsValues = new ContentValues();
        mmsValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, mmsValues, where.toString(), null);

        ContentValues smsValues = new ContentValues();
        smsValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, smsValues, where.toString(), null);

        Log.info("SmartChat:ProviderUtil", "Exit markAllEventForGrpAsRead grpId");
    }

    private static void markMmsAsReadForConversation(Context context, int conversationId) {
        ContentValues mmsValues = new ContentValues();
        mmsValues.put("read", Integer.valueOf(1));

        // This selects this app's MMS rows for the conversation through conversation_detail. The 3
        // is the same event_type that updateConversation reads from the MMS table.
        String where = "_id in (select event_id from conversation_detail cd where cd.event_type = 3 and cd.conversation_id = ?)";
        Cursor mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, where, new String[]{"" + conversationId}, null);
        if (mmsCursor != null) {
            try {
                // Requiring at least one row guarantees update_where is non-empty, so the update
                // below never runs with an empty selection.
                if (mmsCursor.getCount() > 0) {

                    StringBuffer update_where = new StringBuffer();
                    while (mmsCursor.moveToNext()) {
                        // pdu_id holds the _id of the matching row in the platform MMS store. The
                        // ids are OR-joined, so ids 5 and 9 give "_id = 5 OR _id = 9".
                        int pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("pdu_id"));
                        if (update_where.length() > 0) {
                            update_where.append(" OR ");
                        }
                        update_where.append("_id = ").append(pduId);
                    }
                    // This marks the rows read in the system MMS provider, not in this app's
                    // table.
                    context.getContentResolver().update(Uri.parse("content://mms"), mmsValues, update_where.toString(), null);
                }
            } finally {
                if (mmsCursor != null) {
                    mmsCursor.close();
                    mmsCursor = null;
                }
            }
        }
    }

    public static void updateConversation(Context context, int conversationId) {
        Log.info("SmartChat:ProviderUtil", "Enter updateConversation on conversationId : " + conversationId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "conversation_id = ?", new String[]{new StringBuilder().append("").append(conversationId).toString()}, "timestamp DESC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                Log.debug("SmartChat:ProviderUtil", "Update conversation");

                // The details are sorted by timestamp DESC, so this first row is the newest event.
                // Only that event is looked at. If its row is missing from its own table, older
                // events are not tried and the conversation is reset below.
                cursor.moveToNext();
                int eventType = cursor.getInt(cursor.getColumnIndex("event_type"));

                // These are the same defaults the not-found branch restores, so a conversation
                // with no usable event stores -1, an empty snippet, attachment 0 and direction 0.
                long timestamp = -1;
                String text = "";
                int attachmentType = 0;
                int direction = 0;
                // Set once the latest event's own row was found with a valid timestamp
                boolean found = false;

                // Types 1 and 10 both read the SMS table, 4 reads chat, 3 reads MMS and 7 reads
                // long chat. Every case that finds a usable row sets found, so a new case must do
                // the same or it will be blanked.
                switch (eventType) {
                    case 1:
                    case 10:

                        Cursor smsCursor = null;
                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] SMS_projection = new String[3];
                            SMS_projection[0] = "timestamp";
                            SMS_projection[1] = "sms_text";
                            SMS_projection[2] = "sms_type";
                            String where = "_id = ?";
                            smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, SMS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (smsCursor != null && smsCursor.getCount() > 0) {
                                smsCursor.moveToNext();
                                timestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));

                                // A timestamp of -1 or below marks the row as unusable, so only
                                // timestamps of 0 or more fill in the snippet.
                                if (timestamp > -1L) {
                                    text = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));


                                    // A type of 1 maps to direction 1 and any other value to 2, so
                                    // direction 0 is left only for the not-found state.
                                    if (smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (smsCursor != null) {
                                smsCursor.close();
                            }
                        }


                        break;
                    case 4:

                        Cursor chatCursor = null;

                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] RCS_projection = new String[3];
                            RCS_projection[0] = "timestamp";
                            RCS_projection[1] = "chat_type";
                            RCS_projection[2] = "chat_text";
                            String where = "_id = ?";
                            chatCursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, RCS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (chatCursor != null && chatCursor.getCount() > 0) {
                                chatCursor.moveToNext();
                                timestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    text = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));


                                    if (chatCursor.getInt(chatCursor.getColumnIndex("chat_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (chatCursor != null) {
                                chatCursor.close();
                            }
                        }
                        break;
                    case 3:

                        Cursor mmsCursor = null;

                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));

                            String[] RCS_projection = new String[5];
                            RCS_projection[0] = "timestamp";
                            RCS_projection[1] = "mms_sub";
                            RCS_projection[2] = "mms_text";
                            RCS_projection[3] = "mms_type";
                            RCS_projection[4] = "attachment_ct";

                            String where = "_id = ?";
                            mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, RCS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (mmsCursor != null && mmsCursor.getCount() > 0) {
                                mmsCursor.moveToNext();
                                timestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    String mmsSubject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
                                    text = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));

                                    // A non-empty subject replaces the body text as the snippet. A
                                    // null or empty subject leaves mms_text in place.
                                    if (mmsSubject != null && !mmsSubject.isEmpty()) {
                                        text = mmsSubject;
                                    }

                                    String mimeType = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct"));

                                    // Only the MMS and long chat cases set an attachment type, so
                                    // SMS and chat snippets always keep attachment_type 0.
                                    attachmentType = AttachmentInfo.getAttachmentType(mimeType);

                                    int mmsType = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type"));

                                    if (mmsType == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (mmsCursor != null) {
                                mmsCursor.close();
                            }
                        }
                        break;
                    case 7:

                        Cursor longChatCursor = null;
                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] longChatProjection = new String[4];
                            longChatProjection[0] = "timestamp";
                            longChatProjection[1] = "chat_type";
                            longChatProjection[2] = "content_type";
                            longChatProjection[3] = "chat_text";

                            String where = "_id = ?";
                            longChatCursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, longChatProjection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (longChatCursor != null && longChatCursor.getCount() > 0) {
                                longChatCursor.moveToNext();
                                timestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    text = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));


                                    if (longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }

                                    String mimeType = longChatCursor.getString(longChatCursor.getColumnIndex("content_type"));

                                    attachmentType = AttachmentInfo.getAttachmentType(mimeType);
                                    found = true;
                                }
                            }
                        } finally {
                            if (longChatCursor != null) {
                                longChatCursor.close();
                            }
                        }
                        break;
                }

                // This branch runs when the newest event's row was not found, when its timestamp
                // was negative, or when its event_type is none of 1, 10, 4, 3 or 7. The
                // conversation row is then kept but blanked, with event_type and timestamp set to
                // -1, rather than deleted.
                if (!found) {
                    text = "";
                    attachmentType = 0;
                    eventType = -1;
                    timestamp = -1;
                    direction = 0;
                }

                ContentValues values = new ContentValues();


                values.put("attachment_type", Integer.valueOf(attachmentType));
                values.put("event_type", Integer.valueOf(eventType));
                values.put("timestamp", Long.valueOf(timestamp));
                values.put("snippet", text);
                values.put("event_direction", Integer.valueOf(direction));
                context.getContentResolver().update(ProviderUris.ConversationUris.CONTENT_URI, values, "_id = ?", new String[]{"" + conversationId});
            } else {
                Log.debug("SmartChat:ProviderUtil", "No conversation detail, delete entire conversation");
                // This branch also runs when the query returns a null cursor, so a failed query
                // deletes the conversation row as well.
                context.getContentResolver().delete(ProviderUris.ConversationUris.CONTENT_URI, "_id = ?", new String[]{"" + conversationId});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Recomputes the group's conversation snippet from its latest event and returns that event
     * whether or not it was stored.
     */
    public static ConversationEvent updateConversationForGroup(Context context, int groupId) {
        Log.info("SmartChat:ProviderUtil", "Enter updateConversationForGroup : " + groupId);
        ConversationEvent event = getLastConversationForGroup(context, groupId);
        // Only an event with a positive timestamp counts as a real latest event. Otherwise every
        // conversation row for the group is deleted, though the event is still returned to the
        // caller.
        if (event.timestamp > 0L) {
            ContentValues values = new ContentValues();

            // The ConversationEvent fields go to the same columns as in insertGroupConversation:
            // errorType to attachment_type, subscriptionId to event_direction, and address to
            // snippet.
            values.put("attachment_type", Integer.valueOf(event.errorType));
            values.put("event_type", Integer.valueOf(event.type));
            values.put("timestamp", Long.valueOf(event.timestamp));
            values.put("snippet", event.address);
            values.put("event_direction", Integer.valueOf(event.subscriptionId));
            context.getContentResolver().update(ProviderUris.ConversationUris.CONTENT_URI, values, "group_id = ?", new String[]{"" + groupId});
        } else {
            context.getContentResolver().delete(ProviderUris.ConversationUris.CONTENT_URI, "group_id = ?", new String[]{"" + groupId});
        }
        return event;
    }

    private static void markNativeCallAsRead(Context context, int conversationId, int eventType) {
        Log.info("SmartChat:ProviderUtil", "Enter markNativeCallAsRead conversationId: " + conversationId);

        ContentValues missed_call_values = new ContentValues();
        missed_call_values.put("new", Integer.valueOf(0));
        // The caller's eventType picks which conversation_detail rows count as calls. Only the
        // system call log's "new" flag is cleared.
        String missed_call_where = "_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)";
        String[] missed_call_selectionArgs = {"" + eventType, "" + conversationId};

        Cursor cursor = context.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, null, missed_call_where, missed_call_selectionArgs, null);

        if (cursor != null) {
            try {
                // As with MMS, this guard keeps the call log update from running with an empty
                // selection.
                if (cursor.getCount() > 0) {
                    StringBuffer update_where = new StringBuffer();
                    while (cursor.moveToNext()) {
                        // call_id is the _id of the entry in the system call log, which is the row
                        // the update below targets.
                        int native_id = cursor.getInt(cursor.getColumnIndex("call_id"));
                        if (update_where.length() > 0) {
                            update_where.append(" OR ");
                        }
                        update_where.append("_id").append(" = ").append(native_id);
                    }

                    context.getContentResolver().update(CallLog.Calls.CONTENT_URI, missed_call_values, update_where.toString(), null);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Creates the group's conversation row if there is none, and otherwise advances any existing
     * row to this event only when the event is newer.
     */
    public static void insertGroupConversation(Context context, int groupId, ConversationEvent event) {
        Log.info("SmartChat:ProviderUtil", "Enter insertGroupConversationToDB groupId : " + groupId);
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ProviderUris.ConversationUris.CONTENT_URI, new String[]{"_id", "timestamp"}, "group_id = ?", new String[]{new StringBuilder().append("").append(groupId).toString()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                    // A conversation row is only overwritten by a strictly newer event. An older
                    // or same-timestamp event leaves the stored snippet as it is.
                    if (timestamp < event.timestamp) {
                        ContentValues values = new ContentValues();
                        values.put("attachment_type", Integer.valueOf(event.errorType));
                        values.put("event_direction", Integer.valueOf(event.subscriptionId));
                        values.put("event_type", Integer.valueOf(event.type));
                        values.put("snippet", event.address);
                        values.put("timestamp", Long.valueOf(event.timestamp));

                        context.getContentResolver().update(ProviderUris.ConversationUris.CONTENT_URI, values, "_id = ?", new String[]{"" + id});

                    }
                }

            } else {
                // No conversation exists for the group yet, so one is created with address_id -1
                // in place of an address.
                ContentValues values = new ContentValues();
                values.put("address_id", Integer.valueOf(-1));
                values.put("group_id", Integer.valueOf(groupId));
                values.put("attachment_type", Integer.valueOf(event.errorType));
                values.put("event_direction", Integer.valueOf(event.subscriptionId));
                values.put("event_type", Integer.valueOf(event.type));
                values.put("snippet", event.address);
                values.put("timestamp", Long.valueOf(event.timestamp));

                context.getContentResolver().insert(ProviderUris.ConversationUris.CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    public static void insertGroupMessageDeliveryStatus(Context context, int groupId, ConversationEvent event) {
        Log.debug("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
        // This one ContentValues is reused for every member. All three keys are rewritten on each
        // pass, so nothing carries over from the previous member.
        ContentValues values = new ContentValues();

        Cursor groupMemberCursor = null;

        try {
            groupMemberCursor = context.getContentResolver().query(ProviderUris.GroupMemberUris.CONTENT_URI, new String[]{"_id"}, "group_id = ?", new String[]{new StringBuilder().append("").append(groupId).toString()}, null);

            if (groupMemberCursor != null) {
                Log.debug("SmartChat:ProviderUtil", "groupMemberCursor.getCount() : " + groupMemberCursor.getCount());
            }

            if (groupMemberCursor != null && groupMemberCursor.getCount() > 0) {
                while (groupMemberCursor.moveToNext()) {
                    int member_id = groupMemberCursor.getInt(groupMemberCursor.getColumnIndex("_id"));
                    Log.info("SmartChat:ProviderUtil", "memberId : " + member_id + " event.messageId : " + event.messageId);

                    // Each group member gets one row for this message, starting at delivery_status
                    // 0. A group with no members inserts nothing.
                    values.put("message_id", event.messageId);
                    values.put("delivery_status", Integer.valueOf(0));
                    values.put("member_id", Integer.valueOf(member_id));
                    context.getContentResolver().insert(ProviderUris.DeliveryStatusUris.CONTENT_URI, values);
                }
            }
        } finally {
            if (groupMemberCursor != null) {
                groupMemberCursor.close();
                groupMemberCursor = null;
            }
        }
    }

    public static Bitmap getGroupPhotoById(Context context, int groupId) {
        Log.debug("SmartChat:ProviderUtil", "Enter  getGroupPhotoById: groupId: " + groupId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.GroupUris.CONTENT_URI, null, "_id = ?", new String[]{"" + groupId}, null);
        Bitmap bitmap = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    String data = cursor.getString(cursor.getColumnIndex("_data"));
                    // _data is only checked for presence. The image itself is loaded through the
                    // group's content URI with the id appended.
                    if (data != null && !data.isEmpty()) {
                        Uri uri = Uri.withAppendedPath(ProviderUris.GroupUris.CONTENT_URI, "" + groupId);
                        bitmap = new ImageAttachmentModel(context, uri, true).getBitmap();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // This is null when the group is missing, has no _data, or the query fails.
        return bitmap;
    }

    public static int getConversationIdForAddress(Context context, int addressId) {
        Log.info("SmartChat:ProviderUtil", "Enter getConversationIdForAddress addressId: " + addressId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationUris.CONTENT_URI, new String[]{"_id"}, "address_id = ?", new String[]{"" + addressId}, null);
        // -1 means no conversation exists for the address. If several exist, the first row
        // returned is used, since no sort order is given.
        int conversationId = -1;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        Log.info("SmartChat:ProviderUtil", "conversationId: " + conversationId);
        return conversationId;
    }

    public static int getAddressIdForContact(Context context, int contactId) {
        Log.info("SmartChat:ProviderUtil", "Enter getAddressIdForContact : " + contactId);
        return getAddressId(context, null, contactId);
    }

    /**
     * Looks through every address of the contact; for each one takes either its first number
     * or, when {@code defaultOnly} is set, its default messaging number. A later address
     * overrides an earlier match.
     */
    public static String getDefaultNumberForContact(Context context, int contactId, boolean defaultOnly) {
        Log.info("SmartChat:ProviderUtil", "Enter getDefaultgNumberForContact contactId: " + contactId);
        String number = null;
        Cursor addressCursor = null;
        try {
            addressCursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null, "contact_id = ?", new String[]{"" + contactId}, null);
            if (addressCursor != null && addressCursor.getCount() > 0) {
                Log.info("SmartChat:ProviderUtil", "addressCursor.getCount() : " + addressCursor.getCount());
                while (addressCursor.moveToNext()) {
                    int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                    Log.info("SmartChat:ProviderUtil", "addressId : " + addressId);
                    Cursor numberCursor = null;
                    try {
                        numberCursor = context.getContentResolver().query(ProviderUris.PhoneNumberUris.CONTENT_URI, null, "address_id = ? ", new String[]{"" + addressId}, null);
                        if (numberCursor != null && numberCursor.getCount() > 0) {
                            while (numberCursor.moveToNext()) {
                                if (!defaultOnly) {
                                    number = numberCursor.getString(numberCursor.getColumnIndex("number"));
                                    break;
                                }
                                // An address without a default number leaves any earlier match in
                                // place. The result is null when no address yields a number.
                                if (numberCursor.getInt(numberCursor.getColumnIndex("is_default_msg_num")) == 1) {
                                    number = numberCursor.getString(numberCursor.getColumnIndex("number"));
                                    break;
                                }
                            }
                        }
                    } finally {
                        if (numberCursor != null) {
                            numberCursor.close();
                        }
                    }
                }
            }
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
        return number;
    }

    public static String getNumberByEventId(Context context, int eventId, int conversationDetailType) {
        Log.info("SmartChat:ProviderUtil", "Enter getNumberByEventId smartChatEventId: " + eventId + " conversationDetailType : " + conversationDetailType);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "event_id = ? AND event_type = ?", new String[]{"" + eventId, "" + conversationDetailType}, null);
        String number = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    int detailCount = cursor.getCount();
                    boolean moveToNext = cursor.moveToNext();
                    // Only the first matching detail row is used. Its user_id is looked up as the
                    // _id in the phone number table.
                    int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                    Log.info("SmartChat:ProviderUtil", "userId=" + userId + " moveNext=" + moveToNext + " cdCount=" + detailCount);
                    Cursor numberCursor = context.getContentResolver().query(ProviderUris.PhoneNumberUris.CONTENT_URI, null, "_id = ?", new String[]{"" + userId}, null);
                    if (numberCursor != null) {
                        try {
                            if (numberCursor.getCount() > 0) {
                                numberCursor.moveToNext();
                                // The E.164 form is returned, not the "number" column. The result
                                // stays null when the detail or the number row is missing.
                                number = numberCursor.getString(numberCursor.getColumnIndex("e164_number"));
                            }
                        } finally {
                            numberCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Log.info("SmartChat:ProviderUtil", "Exit getNumberByEventId number: " + number);
        return number;
    }
}
