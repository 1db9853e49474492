/*
 * Exposes one SQLite database to other components through Android's ContentProvider interface, and
 * routes each content URI to a single table, a fixed join or an aggregate query. A static
 * UriMatcher maps path patterns under one authority to integer codes. insert, query, update and
 * delete each switch on that code, and a URI that none of their cases handle throws
 * UnsupportedOperationException. All four take a connection from the helper set in onCreate and
 * re-run its open hook before working. Most writes then notify observers on the matching base URI
 * from ProviderUris, so cursors watching that table can refresh.
 */
package com.selnevan.ello.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selnevan.ello.activation.Log2.Logger;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The platform creates the provider once and may call its CRUD methods from several binder
 * threads, so every request shares the single dbHelper field. Per-call state lives only in local
 * variables such as the query builder, the cursor and the row counts.
 */
public class SmartChatProvider extends ContentProvider {
    private static final String TAG = "SmartChat:SmartChatProvider";
    /**
     * Kept as a String because SQLiteQueryBuilder.query takes its LIMIT clause as text. The
     * recent-conversations route returns at most this many rows: with 35 matching conversations,
     * only the first 20 in sortOrder come back.
     */
    private static final String LIMIT_CONVERSATION_COUNT = "20";

    /**
     * Codes returned by uriMatcher and switched on in insert, query, update and delete. Each must
     * be unique and differ from UriMatcher.NO_MATCH (-1). A code can only be reached if one of the
     * patterns below registers it.
     */
    private static final int TYPE_ADD_CONTACT = 0;
    private static final int TYPE_ADDRESS_INFO = 1;
    private static final int TYPE_ADD_NON_CONTACT = 2;
    private static final int TYPE_USER_INFO = 3;
    private static final int TYPE_CAPABILITY_STATUS = 4;
    private static final int TYPE_CALL = 5;
    private static final int TYPE_SMS = 6;
    private static final int TYPE_CONVERSATIONS = 7;
    private static final int TYPE_CONVERSATION_DETAIL = 8;
    private static final int TYPE_ADDRESS = 10;
    private static final int TYPE_RECENT_CONVERSATIONS = 11;
    private static final int TYPE_ALL_CONTACTS = 12;
    private static final int TYPE_ALL_NON_RCS_TABLES = 13;
    private static final int TYPE_CHAT = 14;
    private static final int TYPE_VOICE_CHAT = 15;
    private static final int TYPE_MMS = 16;
    private static final int TYPE_LONG_CHAT = 17;
    private static final int TYPE_LONG_CHAT_WITH_EVENT_ID = 18;
    private static final int TYPE_GROUP_INFO_COMPLETE = 19;
    private static final int TYPE_GROUP_INFO = 20;
    private static final int TYPE_GROUP_MEMBERS = 21;
    private static final int TYPE_GROUP_INFO_WITH_GROUP_ID = 22;
    private static final int TYPE_GROUP_EVENT_INFO = 23;
    private static final int TYPE_GROUP_CHAT_UNREAD_COUNT = 24;
    private static final int TYPE_GROUP_LONGCHAT_UNREAD_COUNT = 25;
    private static final int TYPE_EVENT_INFO_BY_USER = 26;
    private static final int TYPE_DEFERRED_MESSAGE = 27;
    private static final int TYPE_TRACKER = 28;
    private static final int TYPE_ALL_TABLES = 29;
    private static final int TYPE_SMS_UNREAD_COUNT = 30;
    private static final int TYPE_MMS_UNREAD_COUNT = 31;
    private static final int TYPE_CALL_UNREAD_COUNT = 32;
    private static final int TYPE_CHAT_UNREAD_COUNT = 33;
    private static final int TYPE_LONGCHAT_UNREAD_COUNT = 34;
    private static final int TYPE_VOICECHAT_UNREAD_COUNT = 35;
    private static final int TYPE_GROUP_CONVERSATION_DETAILS = 36;
    private static final int TYPE_SOCIAL_USER = 37;
    private static final int TYPE_GROUP_DELIVERY_STATUS = 38;
    private static final int TYPE_MESSAGE_GROUP_DELIVERY_STATUS = 39;
    private static final int TYPE_CACHE_ENTRY = 40;
    private static final int TYPE_SSID = 41;
    private static final int TYPE_GROUP_MMS_UNREAD_COUNT = 42;
    private static final int TYPE_REGISTRATION_ANALYTICS_TRACKER = 43;
    private static final int TYPE_CALLS_ANALYTICS_TRACKER = 44;
    private static final int TYPE_WIFI_USAGE_ANALYTICS_TRACKER = 45;
    private static final int TYPE_GROUP_SMS_UNREAD_COUNT = 46;
    private static final int TYPE_MSGID_MAPPING = 47;
    private static final int TYPE_WIFI_EVENTS = 48;
    private static final int TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER = 49;
    private static final int TYPE_MULTIPART_SMS = 50;
    private static final int TYPE_REGCACHE = 51;
    private static final int TYPE_TERMINATE_APP_TRACKER = 52;
    private static final int TYPE_CONF_CALL_ANALYTICS_TRACKER = 53;
    private static final int TYPE_BLOCKED_NUMBER_LIST = 54;
    private static final int TYPE_SPAM_MESSAGE_LIST = 55;

    /**
     * Filled once by the static block before any request is served. A URI that fits no pattern
     * yields NO_MATCH, which every switch sends to its default branch and so to
     * UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(ProviderUris.AUTHORITY, "address/contact/#", TYPE_ADD_CONTACT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "address-info/contact/#", TYPE_ADDRESS_INFO);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "address/non-contact", TYPE_ADD_NON_CONTACT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "user-info", TYPE_USER_INFO);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "user/capability/#", TYPE_CAPABILITY_STATUS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "call", TYPE_CALL);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "sms", TYPE_SMS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "conversations", TYPE_CONVERSATIONS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "conversation-detail", TYPE_CONVERSATION_DETAIL);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "address", TYPE_ADDRESS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "recent-conversations", TYPE_RECENT_CONVERSATIONS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "all-contacts", TYPE_ALL_CONTACTS);
        // all-tables and all-non-rcs-tables are handled only by delete; insert, query and update
        // reach their default branch and throw for them.
        uriMatcher.addURI(ProviderUris.AUTHORITY, "all-tables", TYPE_ALL_TABLES);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "all-non-rcs-tables", TYPE_ALL_NON_RCS_TABLES);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "chat", TYPE_CHAT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "voice-chat", TYPE_VOICE_CHAT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "mms", TYPE_MMS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "long-chat", TYPE_LONG_CHAT);
        // long-chat and long-chat/# are separate patterns. long-chat/42 gives
        // TYPE_LONG_CHAT_WITH_EVENT_ID, which query turns into a lookup of _id 42. A bare
        // long-chat gives TYPE_LONG_CHAT, which accepts the caller's own selection.
        uriMatcher.addURI(ProviderUris.AUTHORITY, "long-chat/#", TYPE_LONG_CHAT_WITH_EVENT_ID);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "deferred-message", TYPE_DEFERRED_MESSAGE);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-info", TYPE_GROUP_INFO);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-info/#", TYPE_GROUP_INFO_WITH_GROUP_ID);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-members", TYPE_GROUP_MEMBERS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-info-complete", TYPE_GROUP_INFO_COMPLETE);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-event-info/#", TYPE_GROUP_EVENT_INFO);
        // For the group unread-count routes, query places the numeric segment directly into the
        // SQL text. The '#' pattern is what keeps that segment to digits, so changing these
        // patterns to '*' would let arbitrary text into those statements.
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-chat-unread-count/#", TYPE_GROUP_CHAT_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-longchat-unread-count/#", TYPE_GROUP_LONGCHAT_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-mms-unread-count/#", TYPE_GROUP_MMS_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "event-by-user", TYPE_EVENT_INFO_BY_USER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "tracker", TYPE_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "sms-unread-count", TYPE_SMS_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "mms-unread-count", TYPE_MMS_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "call-unread-count", TYPE_CALL_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "chat-unread-count", TYPE_CHAT_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "longchat-unread-count", TYPE_LONGCHAT_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "voicechat-unread-count", TYPE_VOICECHAT_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-conversation-details", TYPE_GROUP_CONVERSATION_DETAILS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "social-user", TYPE_SOCIAL_USER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-delivery-status", TYPE_GROUP_DELIVERY_STATUS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "message-group-delivery-status", TYPE_MESSAGE_GROUP_DELIVERY_STATUS);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "cache-entry", TYPE_CACHE_ENTRY);
        // Path and table name differ here: remembered-ap maps to TYPE_SSID, which every method
        // routes to the remembered_ap table.
        uriMatcher.addURI(ProviderUris.AUTHORITY, "remembered-ap", TYPE_SSID);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "registrationAnalyticsTracker",TYPE_REGISTRATION_ANALYTICS_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "callsAnalyticsTracker",TYPE_CALLS_ANALYTICS_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "wifiUsageAnalyticsTracker",TYPE_WIFI_USAGE_ANALYTICS_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY, "group-sms-unread-count/#",TYPE_GROUP_SMS_UNREAD_COUNT);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"msgid-mapping",TYPE_MSGID_MAPPING);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"wifi-events",TYPE_WIFI_EVENTS);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"mobileDataUsageAnalyticsTracker",TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"multipartsms",TYPE_MULTIPART_SMS);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"regcache",TYPE_REGCACHE);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"terminateAppTracker",TYPE_TERMINATE_APP_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"confCallAnalyticsTracker",TYPE_CONF_CALL_ANALYTICS_TRACKER);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"blocked-number-list",TYPE_BLOCKED_NUMBER_LIST);
        uriMatcher.addURI(ProviderUris.AUTHORITY,"spam-message-list",TYPE_SPAM_MESSAGE_LIST);
    }
    /**
     * Assigned in onCreate and shared by every request. Each CRUD method dereferences it at once,
     * and the platform calls onCreate before dispatching any of them.
     */
    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        Logger.info(TAG, "Enter onCreate");
        // No database call happens in onCreate itself; each insert, query, update or delete asks
        // the helper for a connection when it runs.
        dbHelper = SmartChatDatabaseHelper.getInstance(getContext());
        return false;
    }

    /**
     * Writes values into the table chosen by the URI and returns that table's base URI with the
     * new row id appended. For most tables it also notifies observers of the base URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newEntryUri = null;
        int matchType = uriMatcher.match(uri);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, so a failed insert
        // returns a URI ending in /-1 rather than throwing.
        long id = 0;

        // The helper caches this connection and invokes onOpen itself only when it first opens it.
        // The explicit call below therefore runs the hook again on every insert.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Run the helper's open hook on this connection
        dbHelper.onOpen(db);
        switch (matchType) {
            case TYPE_ADDRESS:
                id = db.insert("address", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.AddressUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.AddressUris.CONTENT_URI, null);
                break;
            case TYPE_USER_INFO:
                id = db.insert("user_info", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.UserInfoUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.UserInfoUris.CONTENT_URI, null);
                break;
            // This code is only reached through user/capability/#, so a caller must put a numeric
            // segment in the path to insert here. The stored row comes from values alone.
            case TYPE_CAPABILITY_STATUS:
                id = db.insert("capability_status", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.CapabilityStatusUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.CapabilityStatusUris.CONTENT_URI, null);
                break;
            case TYPE_CALL:
                id = db.insert("call", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.CallUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.CallUris.CONTENT_URI, null);
                break;
            case TYPE_SMS:
                id = db.insert("sms", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.SmsUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.SmsUris.CONTENT_URI, null);
                break;
            case TYPE_CONVERSATIONS:
                id = db.insert("conversations", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.ConversationsUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationsUris.CONTENT_URI, null);
                break;
            case TYPE_CONVERSATION_DETAIL:
                id = db.insert("conversation_detail", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.ConversationDetailUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationDetailUris.CONTENT_URI, null);
                break;
            case TYPE_CHAT:
                id = db.insert("chat", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.ChatUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.ChatUris.CONTENT_URI, null);
                break;
            case TYPE_VOICE_CHAT:
                id = db.insert("voice_chat", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.VoiceChatUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.VoiceChatUris.CONTENT_URI, null);
                break;
            case TYPE_MMS:
                id = db.insert("mms", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.MmsUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.MmsUris.CONTENT_URI, null);
                break;
            case TYPE_LONG_CHAT:
                id = db.insert("long_chat", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.LongChatUris.CONTENT_URI, null);
                break;
            // Builds the row from the path alone, storing the numeric last segment as contact_id.
            // address/contact/17 inserts an address row with contact_id "17". query on the same
            // URI looks that row's _id up again.
            case TYPE_ADD_CONTACT:
                String contactID = uri.getLastPathSegment();
                ContentValues valuesWithContactID = new ContentValues();
                valuesWithContactID.put("contact_id", contactID);
                id = db.insert("address", null, valuesWithContactID);
                newEntryUri = Uri.withAppendedPath(ProviderUris.AddressUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.AddressUris.CONTENT_URI, null);
                break;
            case TYPE_GROUP_INFO:
                id = db.insert("group_info", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.GroupInfoUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupInfoUris.CONTENT_URI, null);
                break;
            case TYPE_GROUP_MEMBERS:
                id = db.insert("group_members", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.GroupMembersUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupMembersUris.CONTENT_URI, null);
                break;
            // No change notification follows this insert. The same holds for tracker, social_user,
            // group_delivery_status, cache_entry, remembered_ap, wifi_events, multipartsms,
            // regcache and the analytics and terminate trackers below. Observers of those URIs
            // hear about updates, and about deletes except for deferred_message.
            case TYPE_DEFERRED_MESSAGE:
                id = db.insert("deferred_message", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.DeferredMessageUris.CONTENT_URI, "" + id);
                break;
            case TYPE_TRACKER:
                id = db.insert("tracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.TrackerUris.CONTENT_URI, "" + id);
                break;
            case TYPE_SOCIAL_USER:
                id = db.insert("social_user", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.SocialUserUris.CONTENT_URI, "" + id);
                break;
            case TYPE_GROUP_DELIVERY_STATUS:
                id = db.insert("group_delivery_status", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "" + id);
                break;
            case TYPE_CACHE_ENTRY:
                id = db.insert("cache_entry", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.CacheEntryUris.CONTENT_URI, "" + id);
                break;
            case TYPE_SSID:
                id = db.insert("remembered_ap", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.SsidUris.CONTENT_URI, "" + id);
               break;
            case TYPE_REGISTRATION_ANALYTICS_TRACKER:
                id = db.insert("registrationAnalyticsTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.RegistrationAnalyticsTrackerUris.CONTENT_URI, "" + id);
                break;
            case TYPE_CALLS_ANALYTICS_TRACKER:
                id = db.insert("callsAnalyticsTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.CallsAnalyticsTrackerUris.CONTENT_URI, "" + id);
                break;
            case TYPE_WIFI_USAGE_ANALYTICS_TRACKER:
                id = db.insert("wifiUsageAnalyticsTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.WifiUsageAnalyticsTrackerUris.CONTENT_URI, "" + id);
                break;
            // Unlike its neighbours in this later group, msgid_mapping notifies on insert, as it
            // does on update and delete.
            case TYPE_MSGID_MAPPING:
                id = db.insert("msgid_mapping", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.MsgidMappingUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.MsgidMappingUris.CONTENT_URI, null);
                break;
            case TYPE_WIFI_EVENTS:
                id = db.insert("wifi_events", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.WifiEventsUris.CONTENT_URI, "" + id);
                break;
            case TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER:
                id = db.insert("mobileDataUsageAnalyticsTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.MobileDataUsageAnalyticsTrackerUris.CONTENT_URI, "" + id);
                break;
            case TYPE_MULTIPART_SMS:
                id = db.insert("multipartsms", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.MultipartSmsUris.CONTENT_URI, "" + id);
                break;
            case TYPE_REGCACHE:
                id = db.insert("regcache", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.RegcacheUris.CONTENT_URI, "" + id);
                break;
            case TYPE_TERMINATE_APP_TRACKER:
                id = db.insert("terminateAppTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.TerminateAppTrackerUris.CONTENT_URI, "" + id);
                break;
            case TYPE_CONF_CALL_ANALYTICS_TRACKER:
                id = db.insert("confCallAnalyticsTracker", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.ConfCallAnalyticsTrackerUris.CONTENT_URI, "" + id);
                break;
            // The blocked-number and spam-message lists notify observers on insert, update and
            // delete alike.
            case TYPE_BLOCKED_NUMBER_LIST:
                id = db.insert("blocked_number_list", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.BlockedNumberListUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.BlockedNumberListUris.CONTENT_URI, null);
                break;
            case TYPE_SPAM_MESSAGE_LIST:
                id = db.insert("spam_message_list", null, values);
                newEntryUri = Uri.withAppendedPath(ProviderUris.SpamMessageListUris.CONTENT_URI, "" + id);
                getContext().getContentResolver().notifyChange(ProviderUris.SpamMessageListUris.CONTENT_URI, null);
                break;
            // Registered codes that have no insert case also land here, for example
            // recent-conversations, all-contacts, long-chat/# and every unread-count path.
            default:
                throw new UnsupportedOperationException("Unsupported uri");
        }
        return newEntryUri;
    }

    /**
     * Sends each code to one of three kinds of read: a plain table read, a fixed join through a
     * projection map, or a raw aggregate. The caller's projection, selection, selectionArgs and
     * sortOrder apply only where a case passes them on, and several cases replace or ignore them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Run the helper's open hook on this connection
        dbHelper.onOpen(db);
        // One builder is made per call, and only the limit and join cases configure it;
        // plain-table cases call db.query directly and leave it unused.
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            // Returns only _id for address rows whose contact_id equals the path segment, whatever
            // projection and selection the caller gave. An empty cursor means no such row exists
            // yet; insert on the same URI creates one.
            case TYPE_ADD_CONTACT:
                String contactID = uri.getLastPathSegment();
                cursor = db.query("address", new String[] { "_id" },
                        "contact_id = ?", new String[] {contactID}, null, null, sortOrder);
                break;

            // Plain-table cases hand the caller's projection, selection, selectionArgs and
            // sortOrder to SQLiteDatabase.query with no GROUP BY or HAVING. A null projection
            // returns every column, and a null selection returns every row.
            case TYPE_ADDRESS:
                cursor = db.query("address", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_USER_INFO:
                cursor = db.query("user_info", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_CALL:
                cursor = db.query("call", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_SMS:
                cursor = db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_CHAT:
                cursor = db.query("chat", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_MMS:
                cursor = db.query("mms", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_LONG_CHAT:
                cursor = db.query("long_chat", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            // The event id from the path replaces the caller's selection and selectionArgs.
            // long-chat/42 returns the long_chat rows whose _id is 42, while projection and
            // sortOrder still apply.
            case TYPE_LONG_CHAT_WITH_EVENT_ID:
                String eventId = uri.getLastPathSegment();
                cursor = db.query("long_chat", projection, "_id = ?", new String[]{eventId}, null, null, sortOrder);
                break;

            case TYPE_VOICE_CHAT:
                cursor = db.query("voice_chat", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_CONVERSATION_DETAIL:
                cursor = db.query("conversation_detail", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case TYPE_CONVERSATIONS:
                cursor = db.query("conversations", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            // Reads the same conversations table as TYPE_CONVERSATIONS, but goes through
            // SQLiteQueryBuilder so LIMIT 20 can be appended. Without a sortOrder, the 20 rows are
            // whichever ones SQLite returns first.
            case TYPE_RECENT_CONVERSATIONS:
                sqb.setTables("conversations");
                cursor = sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder, LIMIT_CONVERSATION_COUNT);
                break;

            // Inner join of address and user_info. An address with no user_info row is left out,
            // and an address with two user_info rows appears twice, once for each.
            case TYPE_ALL_CONTACTS:
                sqb.setTables("address addr JOIN user_info usr ON addr._id = usr.address_id");
                // Keys are the names callers ask for; values are the SQL that is emitted. Asking
                // for _id returns a column named address_id, a null projection selects every
                // mapped column, and the builder rejects any name that is not a key. The caller's
                // selection is not mapped, so a column in both tables, such as _id, must carry the
                // addr. or usr. prefix.
                HashMap<String, String> columnNameMap = new HashMap<String, String>();
                columnNameMap.put("_id", "addr._id as address_id");
                columnNameMap.put("contact_id", "addr.contact_id as contact_id");
                columnNameMap.put("favorite", "addr.favorite as favorite");
                columnNameMap.put("number", "usr.number as number");
                columnNameMap.put("e164_number", "usr.e164_number as e164_number");
                columnNameMap.put("type", "usr.type as type");
                sqb.setProjectionMap(columnNameMap);
                cursor = sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
             case TYPE_GROUP_INFO:
                 cursor = db.query("group_info", projection, selection, selectionArgs, null, null, sortOrder);
                 break;
             case TYPE_GROUP_MEMBERS:
                 cursor = db.query("group_members", projection, selection, selectionArgs, null, null, sortOrder);
                 break;
            case TYPE_DEFERRED_MESSAGE:
                cursor = db.query("deferred_message", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Same id-from-path pattern as long-chat/#: the caller's selection is replaced by _id
            // = group id. This route with projection _data is also what lets openFile resolve a
            // single group's file.
            case TYPE_GROUP_INFO_WITH_GROUP_ID:
                String groupId = uri.getLastPathSegment();
                cursor = db.query("group_info", projection, "_id = ?", new String[]{groupId}, null, null, sortOrder);
                break;
            // LEFT OUTER JOIN keeps groups that have no members. A group with three members gives
            // three rows that each repeat the group columns, and a group with none gives one row
            // whose member_number is NULL.
            case TYPE_GROUP_INFO_COMPLETE:
                sqb.setTables("group_info gr LEFT OUTER JOIN group_members member ON gr._id = member.group_id");
                HashMap<String, String> grColumnNameMap = new HashMap<String, String>();
                grColumnNameMap.put("_id", "gr._id as group_id");
                grColumnNameMap.put("group_name", "gr.group_name as group_name");
                grColumnNameMap.put("is_favorite", "gr.is_favorite as is_favorite");
                grColumnNameMap.put("_data", "gr._data as _data");
                // The member's number is exposed under the name member_number, so callers must
                // read it under that name even though they request it as number.
                grColumnNameMap.put("number", "member.number as member_number");
                sqb.setProjectionMap(grColumnNameMap);
                cursor = sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Delegates to queryGroupEvents, which ignores projection, selection, selectionArgs
            // and sortOrder. The id is digits only because of the '#' pattern.
            case TYPE_GROUP_EVENT_INFO:
                String group_Id = uri.getLastPathSegment();
                cursor = queryGroupEvents(group_Id);
                break;
             // Inner join of users to their conversation_detail rows, grouped by event_id and
             // event_type. Several join rows for the same event collapse into one output row,
             // which carries one of the matching user numbers.
             case TYPE_EVENT_INFO_BY_USER:
                 sqb.setTables("user_info u1 INNER JOIN conversation_detail cd ON u1._id = cd.user_id");
                HashMap<String, String> colNameMap = new HashMap<String, String>();
                colNameMap.put("number", "u1.number as number");
                colNameMap.put("event_id", "cd.event_id as event_id");
                colNameMap.put("event_type", "cd.event_type as event_type");
                colNameMap.put("timestamp", "cd.timestamp as timestamp");
                colNameMap.put("conversation_id", "cd.conversation_id as conversation_id");
                sqb.setProjectionMap(colNameMap);
                // The fifth argument is GROUP BY, not a selection, so the caller's selection still
                // filters rows before they are grouped.
                cursor = sqb.query(db, projection, selection, selectionArgs, "event_id, event_type", null,sortOrder);
                break;
            case TYPE_TRACKER:
                cursor = db.query("tracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Ignores projection, selection and sortOrder, and reads the E.164 number from
            // selectionArgs[0], so selectionArgs must hold at least one element. The inner
            // subquery takes one user_info row for that number, and the count covers sms rows with
            // read = 0 linked to that user by conversation_detail entries with event_type 1. The
            // cursor always has exactly one row, unread_count, which is 0 when nothing matches.
            case TYPE_SMS_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count from sms where _id in (select event_id from conversation_detail where event_type = 1 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;
            // Same shape for mms, paired with event_type 3. The other per-number counts pair call
            // with 2, chat with 4, voice_chat with 5 and long_chat with 7, so these constants must
            // move together with the values stored in conversation_detail.
            case TYPE_MMS_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count  from mms where _id in (select event_id from conversation_detail where event_type = 3 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;
            case TYPE_CALL_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count from call where _id in (select event_id from conversation_detail where event_type = 2 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;
            case TYPE_CHAT_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count  from chat where _id in (select event_id from conversation_detail where event_type = 4 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;
            case TYPE_LONGCHAT_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count  from long_chat where _id in (select event_id from conversation_detail where event_type = 7 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;
            // Returns per-group totals rather than an unread count: read_count is SUM(read) and
            // total_count is COUNT(read), so callers derive unread as total minus read. Five sms
            // rows in group 9 with read values 1,1,1,0,0 give read_count 3 and total_count 5,
            // hence 2 unread. Rows with NULL read count in neither total, and a group with no rows
            // returns an empty cursor rather than zeros.
            case TYPE_GROUP_SMS_UNREAD_COUNT:
                String smsgroupId = uri.getLastPathSegment();
                // The path id becomes part of the SQL text, and nothing here checks it; the
                // matcher's '#' pattern is what keeps it numeric.
                cursor = db.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from sms where group_id = " + smsgroupId + " group by group_id", null);
                break;
            // The chat, long_chat and mms group cases repeat the sms statement and differ only in
            // the table they read; each one returns the same read_count and total_count pair.
            case TYPE_GROUP_CHAT_UNREAD_COUNT:
                String groupIdForChat = uri.getLastPathSegment();
                cursor = db.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from chat where group_id = " + groupIdForChat + " group by group_id", null);
                break;
           case TYPE_GROUP_LONGCHAT_UNREAD_COUNT:
                String longchatgroupId = uri.getLastPathSegment();
                cursor = db.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from long_chat where group_id = " + longchatgroupId + " group by group_id", null);
                break;
            case TYPE_GROUP_MMS_UNREAD_COUNT:
                String mmsgroupId = uri.getLastPathSegment();
                cursor = db.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from mms where group_id = " + mmsgroupId + " group by group_id", null);
                break;
            case TYPE_VOICECHAT_UNREAD_COUNT:
                cursor = db.rawQuery("select count (*) as unread_count  from voice_chat where _id in (select event_id from conversation_detail where event_type = 5 AND user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
                        new String[]{selectionArgs[0]});
                break;

                // The caller's projection, selection and sortOrder are ignored, and
                // selectionArgs[0] supplies the group id, bound once for each half of the union.
                case TYPE_GROUP_CONVERSATION_DETAILS:
                String groupConverGroupId = selectionArgs[0];
                // Rows are tagged 4 for chat and 7 for long_chat, the same values the per-number
                // counts pair with those tables. UNION drops rows that are identical in all four
                // columns, and the combined result is sorted oldest first.
                cursor = db.rawQuery("select c._id as event_id, c.timestamp as timestamp, c.number as number ,4 as type from chat c where group_id = ? union select l._id as event_id, l.timestamp as timestamp, l.number as number, 7 as type from long_chat l where group_id = ? order by timestamp asc",
                        new String[]{groupConverGroupId, groupConverGroupId});
                break;
            case TYPE_SOCIAL_USER:
                cursor = db.query("social_user", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_GROUP_DELIVERY_STATUS:
                cursor = db.query("group_delivery_status", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // The WHERE clause is fixed to gds.message_id = ?, so the caller's selection is
            // ignored and selectionArgs[0] must be the message id. Each row pairs a member's
            // number with that member's delivery status. The inner join leaves out members with no
            // status row, and only number and delivery_status may be requested.
            case TYPE_MESSAGE_GROUP_DELIVERY_STATUS:
                sqb.setTables("group_delivery_status gds JOIN group_members gm ON gds.member_id = gm._id");
                HashMap<String, String> messageDeliveryColumnNameMap = new HashMap<String, String>();
                messageDeliveryColumnNameMap.put("number", "gm.number as number");
                messageDeliveryColumnNameMap.put("delivery_status", "gds.delivery_status as delivery_status");
                sqb.setProjectionMap(messageDeliveryColumnNameMap);
                cursor = sqb.query(db, projection, "gds.message_id = ?", selectionArgs, null, null, sortOrder);
                break;
            case TYPE_CACHE_ENTRY:
                cursor = db.query("cache_entry", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_SSID:
                cursor = db.query("remembered_ap", projection, selection, selectionArgs, null, null, sortOrder);
                break;
             case TYPE_REGISTRATION_ANALYTICS_TRACKER:
                cursor = db.query("registrationAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_CALLS_ANALYTICS_TRACKER:
                cursor = db.query("callsAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_WIFI_USAGE_ANALYTICS_TRACKER:
                cursor = db.query("wifiUsageAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_MSGID_MAPPING:
                cursor = db.query("msgid_mapping", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_WIFI_EVENTS:
                cursor = db.query("wifi_events", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER:
                cursor = db.query("mobileDataUsageAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_MULTIPART_SMS:
                cursor = db.query("multipartsms", projection, selection, selectionArgs, null, null, sortOrder);
                break;
           case TYPE_REGCACHE:
                cursor = db.query("regcache", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_TERMINATE_APP_TRACKER:
                cursor = db.query("terminateAppTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_CONF_CALL_ANALYTICS_TRACKER:
                cursor = db.query("confCallAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_BLOCKED_NUMBER_LIST:
                cursor = db.query("blocked_number_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TYPE_SPAM_MESSAGE_LIST:
                cursor = db.query("spam_message_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Codes that have no read case end up here, for example all-tables,
            // all-non-rcs-tables, address/non-contact and user/capability/#.
            default:
                throw new UnsupportedOperationException("Unsupported uri");
        }
        return cursor;
    }

    /**
     * Updates the rows matching selection in the URI's table and returns the count from
     * SQLiteDatabase.update. Every handled case then notifies observers of that table's base URI,
     * even when no row changed. group_members and capability_status have no update case and throw.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Never returned as -1 for a handled URI: each case assigns the row count, and the default
        // branch throws.
        int numRowsUpdated = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Run the helper's open hook on this connection
        dbHelper.onOpen(db);
        switch (uriMatcher.match(uri)) {
            case TYPE_ADDRESS:
                // A null selection updates every row in the table, and the returned count then
                // equals the table's row count.
                numRowsUpdated = db.update("address", values, selection, selectionArgs);
                // The notification is sent after the update has finished, so an observer that
                // requeries in its callback reads the new values.
                getContext().getContentResolver().notifyChange(ProviderUris.AddressUris.CONTENT_URI, null);
                break;
            case TYPE_USER_INFO:
                numRowsUpdated = db.update("user_info", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.UserInfoUris.CONTENT_URI, null);
                break;
            case TYPE_CALL:
                numRowsUpdated = db.update("call", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CallUris.CONTENT_URI, null);
                break;
            case TYPE_SMS:
                numRowsUpdated = db.update("sms", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SmsUris.CONTENT_URI, null);
                break;
            case TYPE_CHAT:
                numRowsUpdated = db.update("chat", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ChatUris.CONTENT_URI, null);
                break;
            case TYPE_MMS:
                numRowsUpdated = db.update("mms", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MmsUris.CONTENT_URI, null);
                break;
            case TYPE_LONG_CHAT:
                numRowsUpdated = db.update("long_chat", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.LongChatUris.CONTENT_URI, null);
                break;
            case TYPE_VOICE_CHAT:
                numRowsUpdated = db.update("voice_chat", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.VoiceChatUris.CONTENT_URI, null);
                break;
            case TYPE_CONVERSATIONS:
                numRowsUpdated = db.update("conversations", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationsUris.CONTENT_URI, null);
                break;
            case TYPE_CONVERSATION_DETAIL:
                numRowsUpdated = db.update("conversation_detail", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationDetailUris.CONTENT_URI, null);

                break;
            case TYPE_GROUP_INFO:
                numRowsUpdated = db.update("group_info", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupInfoUris.CONTENT_URI, null);
                break;
            case TYPE_DEFERRED_MESSAGE:
                numRowsUpdated = db.update("deferred_message", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.DeferredMessageUris.CONTENT_URI, null);
                break;
            case TYPE_TRACKER:
                numRowsUpdated = db.update("tracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.TrackerUris.CONTENT_URI, null);
                break;
            case TYPE_SOCIAL_USER:
                numRowsUpdated = db.update("social_user", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SocialUserUris.CONTENT_URI, null);
                break;
            case TYPE_GROUP_DELIVERY_STATUS:
                numRowsUpdated = db.update("group_delivery_status", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, null);
                break;
            case TYPE_CACHE_ENTRY:
                numRowsUpdated = db.update("cache_entry", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CacheEntryUris.CONTENT_URI, null);
               break;
            case TYPE_SSID:
                numRowsUpdated = db.update("remembered_ap", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SsidUris.CONTENT_URI, null);
                break;
            case TYPE_REGISTRATION_ANALYTICS_TRACKER:
                numRowsUpdated = db.update("registrationAnalyticsTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.RegistrationAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_CALLS_ANALYTICS_TRACKER:
                numRowsUpdated = db.update("callsAnalyticsTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CallsAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_WIFI_USAGE_ANALYTICS_TRACKER:
                numRowsUpdated = db.update("wifiUsageAnalyticsTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.WifiUsageAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_MSGID_MAPPING:
                numRowsUpdated = db.update("msgid_mapping", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MsgidMappingUris.CONTENT_URI, null);
                break;
            case TYPE_WIFI_EVENTS:
                numRowsUpdated = db.update("wifi_events", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.WifiEventsUris.CONTENT_URI, null);
                break;
            case TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER:
                numRowsUpdated = db.update("mobileDataUsageAnalyticsTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MobileDataUsageAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_MULTIPART_SMS:
                numRowsUpdated = db.update("multipartsms", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MultipartSmsUris.CONTENT_URI, null);
                break;
            case TYPE_REGCACHE:
                numRowsUpdated = db.update("regcache", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.RegcacheUris.CONTENT_URI, null);
                break;
            case TYPE_TERMINATE_APP_TRACKER:
                numRowsUpdated = db.update("terminateAppTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.TerminateAppTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_CONF_CALL_ANALYTICS_TRACKER:
                numRowsUpdated = db.update("confCallAnalyticsTracker", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConfCallAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_BLOCKED_NUMBER_LIST:
               numRowsUpdated = db.update("blocked_number_list", values, selection, selectionArgs);
               getContext().getContentResolver().notifyChange(ProviderUris.BlockedNumberListUris.CONTENT_URI, null);
               break;
            case TYPE_SPAM_MESSAGE_LIST:
               numRowsUpdated = db.update("spam_message_list", values, selection, selectionArgs);
               getContext().getContentResolver().notifyChange(ProviderUris.SpamMessageListUris.CONTENT_URI, null);
               break;
            default:
                throw new UnsupportedOperationException("Unsupported uri");
        }
        return numRowsUpdated;
    }

    /**
     * Deletes the rows matching selection from the URI's table and returns the count. Two codes
     * instead clear a fixed set of whole tables inside one transaction.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 for the two bulk-clear codes, which never assign it, so the method returns -1
        // for them whatever the outcome.
        int numRowsDeleted = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Run the helper's open hook on this connection
        dbHelper.onOpen(db);
        switch (uriMatcher.match(uri)) {
           case TYPE_USER_INFO:
               numRowsDeleted = db.delete("user_info", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.UserInfoUris.CONTENT_URI, null);
                break;

            case TYPE_CALL:
                numRowsDeleted = db.delete("call", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CallUris.CONTENT_URI, null);
                break;

            case TYPE_SMS:
                numRowsDeleted = db.delete("sms", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SmsUris.CONTENT_URI, null);
                break;

            case TYPE_CHAT:
                numRowsDeleted = db.delete("chat", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ChatUris.CONTENT_URI, null);
                break;
            case TYPE_VOICE_CHAT:
                numRowsDeleted = db.delete("voice_chat", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.VoiceChatUris.CONTENT_URI, null);
                break;

            case TYPE_MMS:
                numRowsDeleted = db.delete("mms", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MmsUris.CONTENT_URI, null);
                break;

            case TYPE_LONG_CHAT:
                numRowsDeleted = db.delete("long_chat", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.LongChatUris.CONTENT_URI, null);
                break;

            // Rows removed here are not cascaded to other tables by this code; removing matching
            // conversations or event rows needs its own call on their URIs.
            case TYPE_CONVERSATION_DETAIL:
                numRowsDeleted = db.delete("conversation_detail", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationDetailUris.CONTENT_URI, null);
                break;

            case TYPE_CONVERSATIONS:
                numRowsDeleted = db.delete("conversations", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConversationsUris.CONTENT_URI, null);
                break;
            // Clears seven tables in one transaction. If any delete throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back all seven. The
            // Throwable is logged rather than rethrown, so the method returns normally either way,
            // and it notifies no observer.
            case TYPE_ALL_NON_RCS_TABLES:
                db.beginTransaction();
                try
                {
                    db.delete("address", null, null);
                    db.delete("user_info", null, null);
                    db.delete("conversations", null, null);
                    db.delete("conversation_detail", null, null);
                    db.delete("call", null, null);
                    db.delete("sms", null, null);
                    db.delete("mms", null, null);
                    db.setTransactionSuccessful();
                }
                catch (Throwable exception)
                {
                    Logger.error(TAG, "URI_ALL_TABLES : delete table exception : " + exception.toString());
                }
                finally
                {
                    // endTransaction runs on every path because it sits in finally, and it commits
                    // only when setTransactionSuccessful was reached.
                    db.endTransaction();
                }
                break;
            // Clears the seven tables above plus capability_status, status_message, the group
            // tables, the chat tables, deferred_message, wifi_events and multipartsms, with the
            // same rollback and logging rules. Tables not named here keep their rows, for example
            // tracker, cache_entry, remembered_ap, regcache, the analytics trackers and the
            // blocked and spam lists.
            case TYPE_ALL_TABLES:
                db.beginTransaction();
                try
                {
                    db.delete("address", null, null);
                    db.delete("user_info", null, null);
                    db.delete("conversations", null, null);
                    db.delete("conversation_detail", null, null);
                    db.delete("call", null, null);
                    db.delete("sms", null, null);
                    db.delete("mms", null, null);
                    db.delete("capability_status", null, null);
                    db.delete("status_message", null, null);
                    db.delete("group_info", null, null);
                    db.delete("group_members", null, null);
                    db.delete("conversations", null, null);
                    db.delete("conversation_detail", null, null);
                    db.delete("conversation_detail", null, null);
                    db.delete("chat", null, null);
                    db.delete("voice_chat", null, null);
                    db.delete("long_chat", null, null);
                    db.delete("deferred_message", null, null);
                    db.delete("wifi_events", null, null);
                    db.delete("multipartsms", null, null);
                    db.setTransactionSuccessful();
                }
                catch (Throwable exception)
                {
                    Logger.error(TAG, "URI_ALL_TABLES : delete table exception : " + exception.toString());
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            case TYPE_GROUP_INFO:
                numRowsDeleted = db.delete("group_info", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupInfoUris.CONTENT_URI, null);
                break;
            case TYPE_GROUP_MEMBERS:
                numRowsDeleted = db.delete("group_members", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupMembersUris.CONTENT_URI, null);
                break;
            case TYPE_ADDRESS:
                numRowsDeleted = db.delete("address", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.AddressUris.CONTENT_URI, null);
                break;
            // No notification follows this delete, whereas update on the same URI does notify
            // DeferredMessageUris observers.
            case TYPE_DEFERRED_MESSAGE:
                numRowsDeleted = db.delete("deferred_message", selection, selectionArgs);
                break;
            case TYPE_TRACKER:
                numRowsDeleted = db.delete("tracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.TrackerUris.CONTENT_URI, null);
                break;
            case TYPE_SOCIAL_USER:
                numRowsDeleted = db.delete("social_user", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SocialUserUris.CONTENT_URI, null);
                break;
            case TYPE_GROUP_DELIVERY_STATUS:
                numRowsDeleted = db.delete("group_delivery_status", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, null);
                break;
            case TYPE_CACHE_ENTRY:
                numRowsDeleted = db.delete("cache_entry", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CacheEntryUris.CONTENT_URI, null);
                break;
            case TYPE_SSID:
                numRowsDeleted = db.delete("remembered_ap", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.SsidUris.CONTENT_URI, null);           
                break;
            case TYPE_REGISTRATION_ANALYTICS_TRACKER:
                numRowsDeleted = db.delete("registrationAnalyticsTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.RegistrationAnalyticsTrackerUris.CONTENT_URI, null);           
                break;
            case TYPE_CALLS_ANALYTICS_TRACKER:
                numRowsDeleted = db.delete("callsAnalyticsTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.CallsAnalyticsTrackerUris.CONTENT_URI, null);           
                break;
            case TYPE_WIFI_USAGE_ANALYTICS_TRACKER:
                numRowsDeleted = db.delete("wifiUsageAnalyticsTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.WifiUsageAnalyticsTrackerUris.CONTENT_URI, null);           
                break;
            case TYPE_MSGID_MAPPING:
                numRowsDeleted = db.delete("msgid_mapping", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MsgidMappingUris.CONTENT_URI, null);
                break;
            case TYPE_WIFI_EVENTS:
                numRowsDeleted = db.delete("wifi_events", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.WifiEventsUris.CONTENT_URI, null);
                break;
            case TYPE_MOBILE_DATA_USAGE_ANALYTICS_TRACKER:
                numRowsDeleted = db.delete("mobileDataUsageAnalyticsTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MobileDataUsageAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_MULTIPART_SMS:
                numRowsDeleted = db.delete("multipartsms", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.MultipartSmsUris.CONTENT_URI, null);
                break;
            case TYPE_REGCACHE:
                numRowsDeleted = db.delete("regcache", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.RegcacheUris.CONTENT_URI, null);
                break;
            case TYPE_TERMINATE_APP_TRACKER:
                numRowsDeleted = db.delete("terminateAppTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.TerminateAppTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_CONF_CALL_ANALYTICS_TRACKER:
                numRowsDeleted = db.delete("confCallAnalyticsTracker", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ProviderUris.ConfCallAnalyticsTrackerUris.CONTENT_URI, null);
                break;
            case TYPE_BLOCKED_NUMBER_LIST:
               numRowsDeleted = db.delete("blocked_number_list", selection, selectionArgs);
               getContext().getContentResolver().notifyChange(ProviderUris.BlockedNumberListUris.CONTENT_URI, null);
               break;
            case TYPE_SPAM_MESSAGE_LIST:
               numRowsDeleted = db.delete("spam_message_list", selection, selectionArgs);
               getContext().getContentResolver().notifyChange(ProviderUris.SpamMessageListUris.CONTENT_URI, null);
               break;
            // Codes with no delete case land here, for example recent-conversations, all-contacts,
            // user/capability/# and every unread-count path.
            default:
                throw new UnsupportedOperationException("Unsupported uri");
        }

        return numRowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, so getType on a resolver returns null for this
        // authority.
        Logger.debug(TAG, "Enter getType");
        return null;
    }

    /**
     * Builds one query over the chat, long_chat and mms rows of a single group and returns the
     * combined rows newest first. Each of the three subqueries must emit the four commonProjection
     * columns. A leading column up to the offset argument is copied as it stands, and a later
     * column missing from that table's set is written as NULL AS that name. So content_type comes
     * from long_chat rows and is NULL in chat and mms rows.
     */
    private Cursor queryGroupEvents(String groupID)
    {
        // Names treated as present in the chat table. Only names that also appear in
        // commonProjection affect the generated SQL.
        Set<String> projectionSet = new HashSet<String>();
        projectionSet.add("chat_type");
        projectionSet.add("chat_text");
        projectionSet.add("timestamp");
        Set<String> longChatProjectionSet = new HashSet<String>();
        longChatProjectionSet.add("chat_type");
        longChatProjectionSet.add("chat_text");
        longChatProjectionSet.add("timestamp");
        longChatProjectionSet.add("content_type");
        Set<String> mmsProjectionSet = new HashSet<String>();
        mmsProjectionSet.add("mms_type");
        mmsProjectionSet.add("mms_text");
        mmsProjectionSet.add("timestamp");
        mmsProjectionSet.add("attachment_ct");
        // The shared column list of the union. All three subqueries emit these columns in this
        // order, because UNION lines up columns by position, not by name.
        String[] commonProjection = new String[] {"event_type", "text", "timestamp", "content_type"};
        SQLiteQueryBuilder chatQueryBuilder = new SQLiteQueryBuilder();
        SQLiteQueryBuilder longChatQueryBuilder = new SQLiteQueryBuilder();
        SQLiteQueryBuilder mmsQueryBuilder = new SQLiteQueryBuilder();
        chatQueryBuilder.setTables("chat");
        longChatQueryBuilder.setTables("long_chat");
        mmsQueryBuilder.setTables("mms");
        // groupID is concatenated into each WHERE clause and nothing is bound later, so it must be
        // numeric; the '#' route that calls this method ensures that.
        String chatQuery = chatQueryBuilder.buildUnionSubQuery("group_id", commonProjection, projectionSet, 1, "chat",
                "group_id = " + groupID, null, "timestamp = MAX(timestamp)");
        String longChatQuery = longChatQueryBuilder.buildUnionSubQuery("group_id", commonProjection, longChatProjectionSet, 1, "longchat",
                "group_id = " + groupID, null, "timestamp = MAX(timestamp)");
        String mmsQuery = mmsQueryBuilder.buildUnionSubQuery("group_id", commonProjection, mmsProjectionSet, 1, "mms",
                "group_id = " + groupID, null, "timestamp = MAX(timestamp)");
        SQLiteQueryBuilder unionQueryBuilder = new SQLiteQueryBuilder();
        // With distinct set, buildUnionQuery joins the parts with UNION rather than UNION ALL, so
        // identical rows from different tables collapse into one.
        unionQueryBuilder.setDistinct(true);
        String chatUnionQuery = unionQueryBuilder.buildUnionQuery(new String[] {chatQuery, longChatQuery, mmsQuery}, null, null);
        SQLiteQueryBuilder finalQueryBuilder = new SQLiteQueryBuilder();
        // Wrapping the union in parentheses turns it into a subquery table, so the outer ORDER BY
        // timestamp DESC applies to all combined rows rather than only to the last part.
        finalQueryBuilder.setTables("(" + chatUnionQuery + ")");
        // A null projection selects every union column as *, and the remaining nulls add no WHERE,
        // GROUP BY, HAVING or LIMIT clause.
        String finalQuery = finalQueryBuilder.buildQuery(null, null, null, null, "timestamp DESC", null);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Every value is already part of the SQL text, so the argument array is empty.
        Cursor cursor = db.rawQuery(finalQuery, new String[]{});
         return cursor;
    }

    /* openFile functionality of ContentProvider */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // openFileHelper runs query on this same URI for the _data column and opens the file at
        // that path in the given mode. It throws FileNotFoundException unless exactly one row
        // comes back with a non-null path. For example, group-info/5 resolves through the group-id
        // case to the file named in group 5's _data column.
        return openFileHelper(uri, mode);
    }
}
