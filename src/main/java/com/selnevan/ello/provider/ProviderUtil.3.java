package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.AccessPointItem;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.intents.MessagingUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that write messaging events, conversations and remembered Wi-Fi access points
 * through the app's content provider and keep conversation rows in step with the event tables.
 */
public class ProviderUtil {
    public static int value;
    static int count = 0;

    // A stored conversation matches when its address set equals the given comma separated addresses.
    private static int updateMultiContactConversation(Context context, String multipleContactAddress, ConversationEvent event) {
        Logger2.info("SmartChat:ProviderUtil", "Enter updateMultiContactConversation");
        int conId = 0;
        Cursor cursor = null;
        boolean matchFound = false;
        try {
            // Only rows with both address_id and group_id at -1 are searched, since those are the
            // conversations that store their members in multi_con_addrs.
            cursor = context.getContentResolver().query(ProviderUris.ConversationUris.CONTENT_URI, null, "address_id = ? AND group_id = ?", new String[]{"-1", "-1"}, null);
            // A null or empty cursor means no such conversation exists yet, so one is created
            // straight away.
            if (cursor == null || cursor.getCount() <= 0) {
                Logger2.info("SmartChat:ProviderUtil", "No conversation exists for multiple contact scenario");
                conId = createConversationForMultipleContact(context, multipleContactAddress, event);
            } else {
                Logger2.debug("SmartChat:ProviderUtil", "cursor.getCount(): " + cursor.getCount());
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    conId = cursor.getInt(cursor.getColumnIndex("_id"));
                    boolean notEqual = false;
                    // The stored list must hold only integers separated by commas, because each
                    // entry is parsed with Integer.parseInt and a non-numeric entry throws
                    // NumberFormatException out of this method.
                    String[] conAddrs = cursor.getString(cursor.getColumnIndex("multi_con_addrs")).split(",");
                    // Each stored address is crossed off this list as a given address matches it.
                    // Whatever is left over shows the stored set has members the given set lacks.
                    List<Integer> cAddrList = new ArrayList<>();
                    for (String contactAddressFromCursor : conAddrs) {
                        cAddrList.add(Integer.valueOf(Integer.parseInt(contactAddressFromCursor)));
                    }
                    String[] split = multipleContactAddress.split(",");
                    int length = split.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        String multiContactAddress = split[i];
                        int length2 = conAddrs.length;
                        int i2 = 0;
                        boolean matchFoundWrapper = false;
                        while (true) {
                            if (i2 >= length2) {
                                break;
                            }
                            String conAddr = conAddrs[i2];
                            if (Integer.parseInt(multiContactAddress) == Integer.parseInt(conAddr)) {
                                matchFoundWrapper = true;
                                // Integer.valueOf makes this remove the matching element rather
                                // than the element at that index.
                                cAddrList.remove(Integer.valueOf(conAddr));
                                break;
                            } else {
                                i2++;
                            }
                        }
                        // A given address with no stored counterpart rules this row out, so the
                        // rest of the given addresses are not checked.
                        if (!matchFoundWrapper) {
                            notEqual = true;
                            break;
                        }
                        i++;
                    }
                    // Both directions must hold: every given address was found, and no stored
                    // address is left over. For example, stored "3,5" against given "5,3" matches,
                    // while given "3" leaves [5] in the list and does not match.
                    if (!notEqual && cAddrList.size() <= 0) {
                        matchFound = true;
                        // The conversation summary is only replaced by a strictly newer event, so
                        // an older event arriving late does not overwrite the latest snippet.
                        if (cursor.getLong(cursor.getColumnIndex("timestamp")) < event.timestamp) {
                            ContentValues conversation = new ContentValues();
                            conversation.put("attachment_type", Integer.valueOf(event.errorType));
                            conversation.put("event_direction", Integer.valueOf(event.subscriptionId));
                            conversation.put("event_type", Integer.valueOf(event.type));
                            conversation.put("snippet", event.address);
                            conversation.put("timestamp", Long.valueOf(event.timestamp));
                            context.getContentResolver().update(ProviderUris.ConversationUris.CONTENT_URI, conversation, "_id = ?", new String[]{"" + conId});
                        }
                        // The first matching row wins and its id is returned.
                        break;
                    }
                }
                // Without this, conId would still hold the id of the last row scanned even though
                // none matched.
                if (!matchFound) {
                    conId = createConversationForMultipleContact(context, multipleContactAddress, event);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.debug("SmartChat:ProviderUtil", "conversationId returned = " + conId);
        return conId;
    }

    /**
     * Returns the new row's _id, taken from the last path segment of the URI that insert returns.
     */
    private static int insertSmsEvent(Context context, NgnEventSMS eventSMS) {
        Logger2.info("SmartChat:ProviderUtil", "Enter insertSmsEvent  groupId : " + eventSMS.groupId);
        ContentValues values = new ContentValues();
        values.put("sms_text", eventSMS.smsText);
        values.put("message_id", Integer.valueOf(eventSMS.messageId));
        values.put("sms_type", Integer.valueOf(eventSMS.smsType));
        values.put("timestamp", Long.valueOf(eventSMS.timestamp));
        values.put("status", Integer.valueOf(eventSMS.status));
        values.put("locked", Integer.valueOf(eventSMS.locked));
        values.put("sms_path", Integer.valueOf(eventSMS.smsPath));
        values.put("read", Integer.valueOf(eventSMS.read));
        values.put("group_id", Integer.valueOf(eventSMS.groupId));
        // The number is stored in the form NgnPhoneNumber.getNumber produces, not as received.
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventSMS.number);
        values.put("number", phoneNumber.getNumber());
        // For the combination the log line below describes, the row starts with retrycnt 1 because
        // the insert itself counts as the first attempt.
        if (eventSMS.status == 2 && eventSMS.smsPath == 2) {
            Logger2.debug("SmartChat:ProviderUtil", "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            values.put("retrycnt", 1);
        }
        return Integer.parseInt(context.getContentResolver().insert(ProviderUris.SmsUris.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Maps a local event row id to the id that row keeps in the matching native store. Types 1 and
     * 10 read message_id, 2 and 8 read call_id, and 3 reads pdu_id.
     */
    public static int getNativeIdFromSmartChatEventId(Context old, int smartChatEventId, int eventType) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter getNativeIdFromSmartChatEventId " + "smartChatEventId: " + smartChatEventId + " eventType: " + eventType);
        // Other event types, or a row that is not found, return the given id unchanged.
        int nativeId = smartChatEventId;
        Cursor cursor = null;
        if (eventType == 1 || eventType == 10) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[]{"message_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("message_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (eventType == 2 || eventType == 8) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, new String[]{"call_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("call_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (eventType == 3) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[]{"pdu_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return nativeId;
    }

    // Set while the remembered access point list is being synchronised.
    public static boolean enabled = false;

    public static void updateRememberedApListInDb(Context context) {
        // Calls made while a sync is already running return without touching the SSID table.
        if (!enabled) {
            Logger2.debug("SmartChat:ProviderUtil", "Enter updateRemberedAPListInDb");
            enabled = true;
            WifiManager wifiMgr = (WifiManager) AppContext.getContext().getSystemService("wifi");
            List<WifiConfiguration> wifiConfigList = wifiMgr.getConfiguredNetworks();
            if (wifiConfigList != null) {
                try {
                    // An empty configured list leaves the stored SSIDs as they are, so a temporary
                    // empty answer from WifiManager does not wipe them.
                    if (wifiConfigList.size() > 0) {
                        Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid wifiConfigList");
                        ArrayList<AccessPointItem> items = getApListFromDb(context);
                        // addAllNetworks runs only when the table already held entries. With an
                        // empty table nothing is added here.
                        if (items != null && items.size() > 0) {
                            Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid items " + items);
                            for (AccessPointItem dbItem : items) {
                                boolean isFound = false;
                                Iterator<WifiConfiguration> it = wifiConfigList.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    WifiConfiguration wifiConfig = it.next();
                                    if (wifiConfig != null) {
                                        Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid wifiConfigLoopCount");
                                        // WifiConfiguration.SSID wraps UTF-8 names in double
                                        // quotes, so they are removed before comparing with the
                                        // stored names.
                                        if (FeaturesUtil.removeDoubleQuotes(wifiConfig.SSID).equals(dbItem.getAccessPointName())) {
                                            Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "isFound = true");
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isFound) {
                                    Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "!isFound");
                                    // A stored SSID the device no longer remembers is deleted.
                                    context.getContentResolver().delete(ProviderUris.SsidUris.CONTENT_URI, "ssid = ?", new String[]{dbItem.getAccessPointName()});
                                }
                            }
                            addAllNetworks(wifiConfigList);
                        }
                        Logger2.debug("SmartChat:ProviderUtil", "Exit updateRemberedAPListInDb");
                    }
                } catch (Exception e) {
                    Logger2.error("SmartChat:ProviderUtil", "Exception:updateRemberedAPListInDb() " + e.toString());
                }
            }
        }
        enabled = false;
    }

    private static String unknownSsid = "unknown ssid";

    public static void insertChatEventToDB(Context context, NgnEventChat eventChat, boolean isBroadcastEnabled) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + isBroadcastEnabled + " group ID:" + eventChat.groupId);
        // The number is normalised first so that the CDV checks, the stored row and the
        // conversation lookup all use the same form.
        eventChat.number = normalizePhoneNumber(eventChat.number);
        boolean isActiveCdv = false;
        boolean isVisibleCdv = false;
        // A positive groupId marks a group chat. An event for a group the messaging manager does
        // not know is dropped before anything is written.
        if (eventChat.groupId > 0) {
            if (SmartChatEngine.getInstance().getMessagingManager().getGroupInfo(eventChat.groupId) == null) {
                Logger2.warn("SmartChat:ProviderUtil", "groupInfo == null, return from here, and dropping this event");
                return;
            }
            isActiveCdv = PhoneUtils.isActiveGcdvGroup(eventChat.groupId);
            isVisibleCdv = PhoneUtils.isVisibleGcdvGroup(eventChat.groupId);
        } else {
            isActiveCdv = PhoneUtils.isNumberFromActiveCdv(eventChat.number);
            isVisibleCdv = PhoneUtils.isVisibleGcdvNumber(eventChat.number);
        }
        // An event is stored as unread only when it is not visible in CDV and its direction is not
        // 1. Outgoing events and visible ones are stored as read.
        if (!isVisibleCdv && eventChat.direction != 1) {
            eventChat.read = 0;
        } else {
            eventChat.read = 1;
        }
        Logger2.debug("SmartChat:ProviderUtil", "Enter eventChat.read: " + eventChat.read);
        // The sender's timestamp is kept in originalTimestamp, and timestamp is set to local time
        // before the insert so that the stored row and the conversation entry share the same time.
        eventChat.originalTimestamp = eventChat.timestamp;
        eventChat.timestamp = System.currentTimeMillis();
        int nativeId = insertChatEvent(context, eventChat);
        ConversationEvent conversationEvent = new ConversationEvent();
        String address = eventChat.text;
        conversationEvent.type = 1;
        conversationEvent.readFlag = 4;
        // Direction 1 maps to 1 and every other direction maps to 2.
        conversationEvent.subscriptionId = eventChat.direction == 1 ? 1 : 2;
        conversationEvent.timestamp = eventChat.timestamp;
        conversationEvent.address = address;
        conversationEvent.snippet = eventChat.messageId;
        // Delivery status rows are only created for outgoing messages in a group.
        if (1 == conversationEvent.subscriptionId && eventChat.groupId > 0) {
            Logger2.info("SmartChat:ProviderUtil", "Event Type is MO update into group delivery status table");
            insertGroupMessageDeliveryStatus(context, eventChat.groupId, conversationEvent);
        } else {
            Logger2.info("SmartChat:ProviderUtil", "Event Type is MT do not update into group delivery status table");
        }
        // With isBroadcastEnabled false, no conversation row is written and no notification is
        // sent. The messaging manager and the CDV broadcast are still informed.
        if (!isBroadcastEnabled) {
            SmartChatEngine.getInstance().getMessagingManager().onChatEvent(eventChat, eventChat.number);
            if (isActiveCdv) {
                sendDbUpdateBroadcast(true, false, eventChat.groupId > 0, nativeId, 4, DatabaseOperation.INSERT);
            }
            return;
        }
        if (eventChat.groupId > 0) {
            insertGroupConversation(context, eventChat.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, nativeId, eventChat.number, conversationEvent);
        }
        if (isActiveCdv) {
            sendDbUpdateBroadcast(true, false, eventChat.groupId > 0, nativeId, 4, DatabaseOperation.INSERT);
        }
        // Only an incoming unread chat refreshes notifications.
        if (eventChat.direction == 2 && eventChat.read == 0) {
            MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
        }
        // The messaging manager is told last, after the event and conversation rows are written.
        SmartChatEngine.getInstance().getMessagingManager().onChatEvent(eventChat, eventChat.number);
    }

    public static void markAllAsRead(Context context, String contact, int contactId) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter markAllAsRead number: " + contact + " contactId: " + contactId);
        int addressId = 0;
        contact = new NgnPhoneNumber(contact).getNumber();
        // A positive contactId takes precedence over the number. With several address ids for a
        // number, the last one returned is used.
        if (contactId > 0) {
            addressId = getAddressIdForContact(context, contactId);
        } else if (contact != null) {
            for (Integer id : getAddressIdsForNumber(context, new NgnPhoneNumber(contact).getNormalizedNumber())) {
                addressId = id;
            }
        }
        // Nothing is changed unless an address id above zero was found.
        if (addressId > 0) {
            int conId = getConversationIdForAddress(context, addressId);
            Logger2.debug("SmartChat:ProviderUtil", "conversationId: " + conId);
            List<Integer> eventTypes = getEventTypesForConversation(context, conId);
            if (eventTypes.size() > 0) {
                for (Integer eventType : eventTypes) {
                    ContentValues values = new ContentValues();
                    switch (eventType) {
                        case 1:
                        case 10:
                            values.put("read", 1);
                            // The subquery picks out only the events of this type that are linked
                            // to this conversation through conversation_detail.
                            context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            // SMS, call and MMS events are also marked read in their native
                            // stores. Chat, long chat and file transfer events are only marked in
                            // the app's own tables.
                            markSmsReadForConversation(context, conId, eventType.intValue());
                            continue;
                        case 2:
                        case 8:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.CallUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            markNativeCallAsRead(context, conId, eventType.intValue());
                            continue;
                        case 3:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"3", "" + conId});
                            markMmsAsReadForConversation(context, conId);
                            break;
                        case 4:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"4", "" + conId});
                            break;
                        case 7:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"7", "" + conId});
                            break;
                        case 5:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.FileTransferUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            continue;
                    }
                }
            } else {
                Logger2.debug("SmartChat:ProviderUtil", "No events found for address");
            }
        } else {
            Logger2.info("SmartChat:ProviderUtil", "address id is <=0");
        }
    }

    /**
     * Sets the state of every stored row with this SSID.
     */
    public static void updateApState(Context context, String ssid, int state) {
        Logger2.debug("SmartChat:ProviderUtil", " Enter updateAPState");
        ContentValues values = new ContentValues(1);
        values.put("state", Integer.valueOf(state));
        try {
            int updated = context.getContentResolver().update(ProviderUris.SsidUris.CONTENT_URI, values, "ssid = ?", new String[]{ssid});
            Logger2.debug("SmartChat:ProviderUtil", "AP state of " + ssid + " updated : " + updated);
            // The list-changed broadcast is sent only when at least one row changed, so an SSID
            // that is not stored triggers no UI refresh.
            if (updated > 0) {
                Logger2.debug("SmartChat:ProviderUtil", "refresh AP list in WiFiCallingSettingsScreen");
                Intent broadcastIntent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
                broadcastIntent.putExtra("ssid", ssid);
                broadcastIntent.putExtra("state", state);
                context.sendBroadcast(broadcastIntent);
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ProviderUtil", "Exception: updateAPState " + e.toString());
        }
        Logger2.debug("SmartChat:ProviderUtil", "Exit updateAPState");
    }

    public static void updateLockUnlockToEvent(Context context, int eventId, int type, boolean isLocked, boolean isNativeId) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : " + eventId + " eventType : " + type);
        int eventIdSecond = eventId;
        // A native id is first turned into the local row id, because every table below is keyed by
        // local _id.
        if (isNativeId) {
            eventIdSecond = getEventIdByNativeId2(context, eventId, type);
        }
        // The detail is read before the lock change and is used afterwards only for its group id
        // and number, which decide whether the CDV broadcast is sent.
        ConversationDetail detail = getEventById(context, type, eventIdSecond);
        ContentValues conversation = new ContentValues();
        switch (type) {
            case 1:
            case 10:
                ContentValues values = new ContentValues();
                // locked is stored as 1 or 0.
                values.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                int updateCnt = context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values, "_id = ? ", new String[]{"" + eventIdSecond});
                Logger2.debug("SmartChat:ProviderUtil", "updateCnt : " + updateCnt);
                break;
            case 2:
            case 8:
                ContentValues values2 = new ContentValues();
                values2.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.CallUris.CONTENT_URI, values2, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 3:
                ContentValues values3 = new ContentValues();
                values3.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, values3, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 4:
                ContentValues values4 = new ContentValues();
                values4.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values4, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 7:
                ContentValues values5 = new ContentValues();
                values5.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values5, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 5:
                ContentValues values6 = new ContentValues();
                values6.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.FileTransferUris.CONTENT_URI, values6, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
        }
        // An event type not listed above updates no table, but the CDV broadcast check below still
        // runs.
        boolean isActiveCdvNumber = false;
        if (detail.groupId > 0) {
            isActiveCdvNumber = PhoneUtils.isActiveGcdvGroup(detail.groupId);
        } else {
            isActiveCdvNumber = PhoneUtils.isNumberFromActiveCdv(detail.number);
        }
        if (isActiveCdvNumber) {
            sendDbUpdateBroadcast(false, true, detail.groupId > 0, eventIdSecond, type, DatabaseOperation.UPDATE);
        }
    }

    /**
     * Returns true when at least one stored row has this SSID, and false on an empty result, a
     * null cursor or any exception.
     */
    public static boolean isSsidSavedInDb(Context context, String ssid) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter isSSIDSavedInDB ");
        boolean isSaved = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ProviderUris.SsidUris.CONTENT_URI, null, "ssid = ?", new String[]{ssid}, null);
            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
            } else {
                isSaved = true;
                if (c != null) {
                    c.close();
                }
            }
            return isSaved;
        } catch (Exception e) {
            Logger2.error("SmartChat:ProviderUtil", "Exception:isSSIDSavedInDB " + e.toString());
            if (c != null) {
                c.close();
                return false;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
