package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import java.util.ArrayList;
import java.util.List;

// Provider helpers: call-log updates after a handover, address and SSID lookups,
// and writing chat, SMS and long-chat events to the provider.
public class ProviderUtil {

    private static String unknownSsid = "unknown ssid";
    static int count;
    public static boolean enabled;
    public static int pendingCount;

    /**
     * Holds the group flag, isContact and count that updateLongChatMessageStatus uses to decide on
     * and fill its broadcast.
     */
    static class ChatMessageInfo {
        boolean group;
        boolean isContact;
        int count;

        ChatMessageInfo(boolean group, boolean isContact, int count) {
            this.group = group;
            this.isContact = isContact;
            this.count = count;
        }
    }

    /**
     * Adds the stored Wi-Fi call duration to the newest native call-log row and sets that row's
     * type from the stored direction. It then clears the stored handover state.
     */
    public static void updateRecentCallLog(){
        Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO called");
        Preferences prefernces = SmartChatEngine.getInstance().getPreferences();
        ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        long wifiDurationHo = 0l;
        Cursor cursor = null;

        try {

            /**
             * update native call history
             */
            wifiDurationHo = prefernces.getLong2("CALL_DURATION", 0L);
            boolean isMTCall = prefernces.putBoolean("CALL_DIRECTION", NgnConfig.DEFAULT_CALL_DIRECTION);
            String stnRemoteNumber = prefernces.getString("CALL_STN_REMOTENUMBER", NgnConfig.DEFAULT_STN_REMOTE_NUMBER);
            // Converting #wifiDuration from millisecond to second
            wifiDurationHo = (wifiDurationHo == 0) ? 0 : (wifiDurationHo / 1000);

            Log2.Logger2.debug("SmartChat:ProviderUtil", "wifiDurationHo : " + wifiDurationHo + " isMTCall: " + isMTCall + " stnRemoteNumber: " + stnRemoteNumber);

            // DEFAULT_SORT_ORDER puts the newest call first, and the appended LIMIT 1 keeps only
            // that row. The most recent native call-log entry is taken to be the call that was
            // handed over, so it is the one rewritten.
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");

            if(cursor != null && cursor.getCount()>0) {
                cursor.moveToNext();
                String durationFromDB = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                int idOfRowToUpdate = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO durationFromDB: " + durationFromDB + " idOfRowToUpdate: " + idOfRowToUpdate + " number: " + cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                // The stored Wi-Fi time in seconds is added to the native duration. For example,
                // 125400 ms becomes 125 s, and a row holding "40" becomes 165. A null or
                // non-numeric duration throws here, and the catch below then skips the update.
                long totalDuration = Long.parseLong(durationFromDB) + wifiDurationHo;

                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO totalDuration: " + totalDuration);

                ContentValues cv = new ContentValues();
                cv.put(CallLog.Calls.DURATION, totalDuration);
                // The call type is always replaced, using the stored direction.
                cv.put(CallLog.Calls.TYPE, isMTCall ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
                String privateNumber = AppLibBridge.appInterface.getPrivateNumber();
                // The number is rewritten only when the remote number matches the private number,
                // ignoring case. The presentation column is written only when
                // PhoneUtils.isKitKatOrLater() holds.
                if (stnRemoteNumber.equalsIgnoreCase(privateNumber)) {
                    Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO adding private number to native call log");
                    cv.put(CallLog.Calls.NUMBER, privateNumber);
                    if (PhoneUtils.isKitKatOrLater()) {
                        cv.put(CallLog.Calls.PRESENTATION, CallLog.Calls.PRESENTATION_RESTRICTED);
                    }
                }

                Uri uri = Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, Long.toString(idOfRowToUpdate));
                int updated = contentResolver.update(uri, cv, null, null);
                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO updated rows=" + updated + "  for _ID=" + idOfRowToUpdate);
            }
            // This reset runs whether or not a row was found, so a stored handover duration is
            // added at most once. If an exception is thrown before this line, the stored values
            // are left in place.
            clearCallDurationState();

        }catch(Exception e){
            Log2.Logger2.error("SmartChat:ProviderUtil","updateRecentCallLogAfterHO Exception: "+e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }

        }
    }

    /**
     * returns addressId of given contact or number
     * @param context
     * @param msisdn
     * @param contactId
     * @return
     */
    public static int getAddressId(Context context, String msisdn, int contactId) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter getAddressId for " + "contactId: " + contactId + " msisdn : " + msisdn);
        // Stays -1 when nothing matches, and also when contactId <= 0 and msisdn is null.
        int addressId = -1;
        Cursor cursor = null;
        // A positive contactId takes precedence. If its address row is missing, the method returns
        // -1 and does not fall back to the msisdn lookup.
        if (contactId > 0) {
            cursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null,
                    "contact_id = ?",
                    new String[]{"" + contactId},
                    null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                if (cursor != null) {
                    cursor.close(); // Close the cursor
                }
            }
        } else if (msisdn != null) {
            Log2.Logger2.debug("SmartChat:ProviderUtil", "isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn));

            // The number is passed through NgnPhoneNumber before matching e164_number. The result
            // is read from the address_id column, not from this table's _id.
            cursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null,
                    "e164_number = ? ",
                    new String[]{new NgnPhoneNumber(msisdn).getNumber()},
                    null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow("address_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close(); // Close the cursor
                }
            }
        }

        Log2.Logger2.debug("SmartChat:ProviderUtil", "addressId : " + addressId);
        return addressId;
    }

    /**
     * insert a chat event in provider
     * @param context
     * @param chatEvent
     * @return
     */
    private static int insertChatEvent(Context context, NgnEventChat chatEvent) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter insertChatEvent");
        ContentValues values = new ContentValues();
        values.put("message_id", chatEvent.messageId);
        values.put("chat_text", chatEvent.chatText);
        values.put("chat_type", chatEvent.chatType);
        values.put("group_id", chatEvent.groupId);
        values.put("status", chatEvent.status);
        values.put("number", chatEvent.number);
        values.put("timestamp", chatEvent.timestamp);
        values.put("timestamp_network", chatEvent.networkTimestamp);
        values.put("delivery_required", (chatEvent.deliveryRequired));
        values.put("delivery_sent", (chatEvent.deliverySent));
        values.put("displayed_required", (chatEvent.displayedRequired));
        values.put("displayed_sent", (chatEvent.displayedSent));
        values.put("read", (chatEvent.read));
        values.put("retrycnt", (chatEvent.retryCount));
        Uri insertURI = context.getContentResolver().insert(ProviderUris.ChatUris.CONTENT_URI, values);
        Log2.Logger2.info("SmartChat:ProviderUtil", "insertChatEvent insertURI: " + insertURI);
        // The returned id is the provider row id taken from the inserted URI's last path segment,
        // not the event's message_id.
        int messageId = Integer.parseInt(insertURI.getLastPathSegment());
        return messageId;
    }

    public static void markAllSendingMessagesAsFailed(Context context) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter markAllSendingMessagesAsFailed");
        ContentValues values = new ContentValues();

        // status 2 is sending, status 3 is failed
        values.put("status", 3);
        context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values,
                "status = ?", new String[]{"2"});

        values.put("status", 3);
        // The same values are reused for the long-chat table. Both tables move every row in status
        // 2 to 3, and rows in other states are left alone.
        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values,
                "status = ?", new String[]{"2"});
        Log2.Logger2.info("SmartChat:ProviderUtil", "Exit markAllSendingMessagesAsFailed");
    }

    private static void sendGroupDeliveryStatusUpdateBroadcast(String messageId) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "sendGroupDeliveryStatusUpdateBroadcast for messageId : " + messageId);

        // The message id travels as a string extra under "message_id".
        Intent intent = new Intent("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
        intent.putExtra("message_id", messageId);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Gets the state of ssid
     * @param context
     * @param ssid
     * @return
     */
    public static boolean getStateOfSSID(Context context, String ssid) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        // An empty SSID or "0x" in either case is treated as absent and returns false without
        // querying.
        if (TextUtils.isEmpty(ssid) ||
                ssid.equalsIgnoreCase("0x") ||
                ssid.equalsIgnoreCase("0X")) {
            return false;
        }
        int state = 0;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ProviderUris.SsidUris.CONTENT_URI, null, "ssid = ?",
                    new String[]{ssid}, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                state = cursor.getInt(cursor.getColumnIndex("state"));
            } else {
                return false;
            }
        } catch (Exception e) {
            Log2.Logger2.error("SmartChat:ProviderUtil", "Exception:getStateOfSSID " + e.toString());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only a stored state of 1 yields true. A missing row, a query error or any other state
        // yields false.
        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to the engine's messaging store, and the only added behaviour is logging.
     */
    public static ArrayList<ConversationDetail> getConversationDetail(int contactId, NgnPhoneNumber number, int groupId) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getConversationDetail : contactId : " + contactId + " number : " + number + " threadId : " + groupId);
        return SmartChatEngine.getInstance().getMessagingStore().getConversationDetail(contactId, number, groupId);
    }

    /**
     * Delegates to the engine's messaging store, and the only added behaviour is logging.
     */
    public static List<ContactItem> getRecentConversations() {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getRecentConversations");
        return SmartChatEngine.getInstance().getMessagingStore().getRecentConversations();
    }


    /**
     * For each user-info row under any of the contact's addresses, rows whose number equals the
     * given one exactly get the chosen flag set to 1, and all others get 0. Only the flag picked
     * by defaultMessagingNumber is touched. The other flag keeps its value.
     */
    public static void updateDefaultNumberForContact(Context context, String number, int contactId, boolean defaultMessagingNumber) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter updateDefaultNumberForContact number:" + number + " & contactId: " + contactId
                + " isDefaultMessagingNumber : " + defaultMessagingNumber);
        // A null number changes nothing. A contact with no address rows also returns early.
        if (number == null) {
            return;
        }

        Cursor cursor = null;
        Cursor userDetailCursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null, "contact_id = ?",
                    new String[]{"" + contactId},
                    null);
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }
            Log2.Logger2.debug("SmartChat:ProviderUtil", "addressCursor.getCount() : " + cursor.getCount());
            while (cursor.moveToNext()) {
                int userId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Log2.Logger2.debug("SmartChat:ProviderUtil", "addressId : " + userId);

                userDetailCursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null,
                        "address_id = ? ",
                        new String[]{"" + userId},
                        null);

                // The inner cursor is closed and nulled before continuing, so the finally block
                // never closes it twice.
                if (userDetailCursor == null || userDetailCursor.getCount() <= 0) {
                    if (userDetailCursor != null) {
                        userDetailCursor.close();
                        userDetailCursor = null;
                    }
                    continue;
                }
                Log2.Logger2.debug("SmartChat:ProviderUtil", "userInfoCursor.getCount() : " + userDetailCursor.getCount());
                while (userDetailCursor.moveToNext()) {
                    String tempNumber = userDetailCursor.getString(userDetailCursor.getColumnIndex("number"));
                    Log2.Logger2.debug("SmartChat:ProviderUtil", "tempnum :" + tempNumber);
                    int userDetailId = userDetailCursor.getInt(userDetailCursor.getColumnIndex(BaseColumns._ID));
                    ContentValues values = new ContentValues();
                    if (tempNumber.equals(number)) {
                        if (defaultMessagingNumber) {
                            values.put("is_default_msg_num", 1);
                        } else {
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "UserInfo.IS_DEFAULT_CALL_NUMBER, 1");
                            values.put("is_default_call_num", 1);
                        }

                        context.getContentResolver().update(ProviderUris.UserInfoUris.CONTENT_URI, values,
                                "_id = ?",
                                new String[]{"" + userDetailId});
                        continue;
                    }

                    if (defaultMessagingNumber) {
                        values.put("is_default_msg_num", 0);
                    } else {
                        Log2.Logger2.debug("SmartChat:ProviderUtil", "UserInfo.IS_DEFAULT_CALL_NUMBER, 0");
                        values.put("is_default_call_num", 0);
                    }

                    context.getContentResolver().update(ProviderUris.UserInfoUris.CONTENT_URI, values,
                            "_id = ?",
                            new String[]{"" + userDetailId});
                }
                // Closing the inner cursor after each address keeps at most one inner cursor open.
                // Nulling it stops the finally block from closing it again.
                userDetailCursor.close();
                userDetailCursor = null;
            }
        } finally {
            if (userDetailCursor != null) {
                userDetailCursor.close(); // Close the cursor
            }
            if (cursor != null) {
                cursor.close(); // Close the cursor
            }
        }
    }

    /**
     * Updates the status of an SMS event in the provider and notifies listeners
     * when the number or group is active.
     * @param context
     * @param ngnEvent
     * @param messageFailed
     */
    public static void updateSmsEvent(Context context, NgnEventSMS ngnEvent, boolean messageFailed) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter updateSmsEvent : message ID: " + ngnEvent.messageId + " status :" + ngnEvent.status);
        ContentValues values = new ContentValues();
        boolean isActive = false;
        int smsPath = 0;
        values.put("status", (ngnEvent.status));
        // A failed message keeps its locked and read values, and only the status is written.
        if (!messageFailed) {
            values.put("locked", ngnEvent.locked);
            values.put("read", ngnEvent.read);
        }

        // For status 7, the text and timestamp are replaced only when the new text is non-empty.
        if (7 == ngnEvent.status) {
            if (ngnEvent.text != null && !ngnEvent.text.isEmpty()) {
                values.put("sms_text", ngnEvent.text);
                values.put("timestamp", ngnEvent.timestamp);
            }
        }
        int eventId = getAddressId(context, ngnEvent.messageId, 1);

        Log2.Logger2.info("SmartChat:ProviderUtil", "EventId: " + eventId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI,
                    new String[]{"sms_path", "status", "number"},
                    "_id = ?",
                    new String[]{"" + eventId}, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                smsPath = (cursor.getInt(cursor.getColumnIndex("sms_path")));
                ngnEvent.number = (cursor.getString(cursor.getColumnIndex("number")));

                // A positive groupId selects the group activity check. Otherwise the activity
                // check uses the number read from the row.
                if (ngnEvent.groupId > 0) {
                    isActive = PhoneUtils.isActiveGcdvGroup(ngnEvent.groupId);
                } else {
                    isActive = PhoneUtils.isNumberFromActiveCdv(ngnEvent.number);
                }

                // Wi-Fi path (2) message going from queued (6) to sending (2)
                if ((2 == smsPath) &&
                        (6 == cursor.getInt(cursor.getColumnIndex("status"))) &&
                        (2 == ngnEvent.status)) {
                    Log2.Logger2.info("SmartChat:ProviderUtil", " updateSmsEvent Set the retry count as 1, Wi-Fi message is changed from QUEUED -> SENDING");
                    values.put("retrycnt", 1);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The update is keyed by message_id, not by the _id used in the query above. It runs even
        // when that query returned no row.
        int updatecnt = context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values,
                "message_id = ?",
                new String[]{"" + ngnEvent.messageId});
        Log2.Logger2.info("SmartChat:ProviderUtil", " updateSmsEvent updatecnt : " + updatecnt);
        // Listeners are told only about active numbers or groups. sms_path 2 sends 10, and any
        // other path sends 1.
        if (isActive) {
            if (2 == smsPath) {
                sendDbUpdateBroadcast(false, true, ngnEvent.groupId > 0, eventId, 10, DatabaseOperation.UPDATE);
            } else {
                sendDbUpdateBroadcast(false, true, ngnEvent.groupId > 0, eventId, 1, DatabaseOperation.UPDATE);
            }
        }


    }


    /**
     * Resets the stored call duration, call direction and STN remote number.
     */
    public static void clearCallDurationState() {
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putLong("CALL_DURATION", 0l);
        preferences.putBool("CALL_DIRECTION", NgnConfig.DEFAULT_CALL_DIRECTION);
        preferences.putStr("CALL_STN_REMOTENUMBER", NgnConfig.DEFAULT_STN_REMOTE_NUMBER);
        // All three resets are committed together, so later reads see the defaults NgnConfig
        // defines.
        preferences.commit();
    }


    /**
     * update the Long chat new status to the provider
     * @param context
     * @param messageId
     * @param messageStatus
     * @param retryCount
     */
    public static void updateLongChatMessageStatus(Context context, String messageId, int messageStatus, int retryCount) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter updateLongChatMessageStatus messageId : " + messageId + " and chatStatus : " + messageStatus + "retrycnt : " + retryCount);

        ContentValues values = new ContentValues();

        // A status-1 update never replaces a status of 4 or 5. In that case the method returns
        // before the update and the broadcast.
        if (1 == messageStatus) {
            Cursor cursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI,
                    new String[]{"status"}, "message_id = ?", new String[]{"" + messageId}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        // 4 is delivered, 5 is displayed
                        if (4 == status || 5 == status) {
                            Log2.Logger2.info("SmartChat:ProviderUtil", " Long Chat status is Delivered or Displayed");
                            return;
                        }

                        values.put("status", (messageStatus));
                        values.put("retrycnt", (retryCount));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        } else {

            values.put("status", (messageStatus));
            values.put("retrycnt", (retryCount));
        }
        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values,
                "message_id = ?",
                new String[]{messageId});

        // The broadcast goes out only when the chat info reports isContact. Its count is passed
        // where sendDbUpdateBroadcast takes the id.
        ChatMessageInfo chatMessageInfo = getChatMessageInfo(context, messageId, true);
        if (chatMessageInfo.isContact) {
            sendDbUpdateBroadcast(false, true, chatMessageInfo.group, chatMessageInfo.count,
                    7, DatabaseOperation.UPDATE);
        }

        Log2.Logger2.info("SmartChat:ProviderUtil", "Exit updateLongChatMessageStatus");
    }

    private static int insertLongChatEvent(Context context, NgnEventLongChat chatItem) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter insertLongChatEvent");
        ContentValues values = new ContentValues();
        values.put("message_id", chatItem.messageId);
        values.put("chat_type", chatItem.chatType);
        values.put("content_type", chatItem.contentType);
        // The file path is stored in the standard MediaStore DATA column name.
        values.put(MediaStore.MediaColumns.DATA, chatItem.dataPath);
        values.put("group_id", chatItem.groupId);
        values.put("status", (chatItem.status));
        values.put("number", chatItem.number);
        values.put("chat_text", chatItem.chatText);
        values.put("timestamp", chatItem.timestamp);
        values.put("timestamp_network", chatItem.networkTimestamp);
        values.put("delivery_required", (chatItem.deliveryRequired));
        values.put("delivery_sent", (chatItem.deliverySent));
        values.put("displayed_required", (chatItem.displayedRequired));
        values.put("displayed_sent", (chatItem.displayedSent));
        values.put("read", (chatItem.read));
        values.put("retrycnt", (chatItem.retryCount));
        Uri inserturi = context.getContentResolver().insert(ProviderUris.LongChatUris.CONTENT_URI, values);
        Log2.Logger2.info("SmartChat:ProviderUtil", "insertLongChatEvent insertURI: " + inserturi);
        // As with chat events, the returned value is the provider row id parsed from the insert
        // URI.
        int messageId = Integer.parseInt(inserturi.getLastPathSegment());
        return messageId;
    }


}
