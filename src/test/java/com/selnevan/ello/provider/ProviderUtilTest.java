/*
 * Each test works on a fresh store: setUp resets the database helper singleton and creates the
 * app's content provider on its authority. Rows are then written through ProviderUtil or the local
 * insert helper and read back through the resolver. insert takes alternating column names and
 * values and stores every value as a string, leaving type conversion to the provider; count
 * returns the rows a selection matches and closes its cursor even when the query fails. Cases
 * cover SMS and call logging, group delivery reports, group deletes and erasure, remembered Wi-Fi
 * networks and number lookup.
 */
package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ixvolia.ello.provider.KinetoAppProvider;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.registration.AccessPointItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The store's helpers as the engine and the settings screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderUtilTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContext.initialize(context);
        // Reset before the provider is built, so the provider does not reuse a helper instance an
        // earlier test created.
        SmartChatDatabaseHelper.resetInstance();
        Robolectric.buildContentProvider(KinetoAppProvider.class).create(ProviderUris.AUTHORITY);
        resolver = context.getContentResolver();
    }

    /**
     * Arguments must come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last name. parseId returns the id at the end of the new row's URI, e.g. a URI ending
     * in /5 gives 5.
     */
    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void incomingSmsIsStoredUnreadWithItsConversation() {
        NgnEventSMS sms = new NgnEventSMS();
        sms.number = "+15551230009";
        sms.id = 501;
        sms.body = "hi there";
        sms.direction = 2;
        sms.smsPath = 1;
        sms.timestamp = 1700000000000L;

        ProviderUtil.insertSmsEvent(context, sms, sms.number);

        Cursor c = resolver.query(ProviderUris.SmsUris.CONTENT_URI, null, "message_id = ?", new String[] {"501"}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("hi there", c.getString(c.getColumnIndex("sms_text")));
            // An incoming SMS must be stored with read 0.
            assertEquals(0, c.getInt(c.getColumnIndex("read")));
        } finally {
            c.close();
        }
        // The same call must also add a conversation whose snippet is the body and a user-info row
        // for the number.
        assertEquals(1, count(ProviderUris.ConversationsUris.CONTENT_URI, "snippet = ?", "hi there"));
        assertEquals(1, count(ProviderUris.UserInfoUris.CONTENT_URI, "number = ?", "+15551230009"));
    }

    @Test
    public void callIsLoggedWithItsConversationDetail() {
        NgnEventCall call = new NgnEventCall();
        call.number = "+15551230010";
        call.callId = 77;
        call.callType = 2;
        call.callPath = 2;
        call.duration = 30;
        call.date = 1700000000000L;

        ProviderUtil.insertCallEvent(context, call, call.number);

        Cursor c = resolver.query(ProviderUris.CallUris.CONTENT_URI, null, "call_id = ?", new String[] {"77"}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(c.getColumnIndex("call_path")));
            // One conversation-detail row must point at the new call row's _id with event_type 8.
            assertEquals(1, count(ProviderUris.ConversationDetailUris.CONTENT_URI, "event_id = ? AND event_type = ?",
                    "" + c.getInt(c.getColumnIndex("_id")), "8"));
        } finally {
            c.close();
        }
    }

    @Test
    public void deliveryReportMarksTheSendingMembersRowOfThatMessage() {
        // Builds a group with one member, a chat message m1 and a pending delivery row that joins
        // m1 to that member's row id.
        long group = insert(ProviderUris.GroupInfoUris.CONTENT_URI, "group_name", "team");
        long member = insert(ProviderUris.GroupMembersUris.CONTENT_URI, "group_id", group, "number", "+15551230020");
        insert(ProviderUris.ChatUris.CONTENT_URI, "group_id", group, "message_id", "m1");
        insert(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id", "m1", "member_id", member);

        // The report gives only the message id and the sender's number, so the helper must reach
        // the member row through the number before it sets delivery_status 1.
        ProviderUtil.updateGroupDeliveryMessageStatus(context, "m1", "+15551230020");

        assertEquals(1, count(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id = ? AND delivery_status = 1", "m1"));
    }

    @Test
    public void deletingAGroupChatEventRemovesTheChatRowAndLeavesLongChat() {
        long group = insert(ProviderUris.GroupInfoUris.CONTENT_URI, "group_name", "team");
        long chat = insert(ProviderUris.ChatUris.CONTENT_URI, "group_id", group, "message_id", "c1", "locked", 0);
        // The long-chat row shares the chat row's _id and group, so the checks below show that the
        // delete touched only the chat table.
        insert(ProviderUris.LongChatUris.CONTENT_URI, "_id", chat, "group_id", group, "message_id", "l1", "locked", 0);

        ProviderUtil.deleteGroupEvent(context, (int) group, (int) chat, 4);

        assertEquals(0, count(ProviderUris.ChatUris.CONTENT_URI, "_id = ?", "" + chat));
        assertEquals(1, count(ProviderUris.LongChatUris.CONTENT_URI, "_id = ?", "" + chat));
    }

    @Test
    public void erasingAGroupsHistoryRemovesItsEventsAndOnlyItsConversation() {
        long group = insert(ProviderUris.GroupInfoUris.CONTENT_URI, "group_name", "team");
        insert(ProviderUris.ChatUris.CONTENT_URI, "group_id", group, "message_id", "c1", "locked", 0);
        insert(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id", "c1", "member_id", 1);
        // A one-to-one conversation whose row id equals the group id must survive.
        insert(ProviderUris.ConversationsUris.CONTENT_URI, "_id", group, "address_id", 5, "group_id", -1);
        // The group's own conversation, found by group_id, with address_id -1.
        insert(ProviderUris.ConversationsUris.CONTENT_URI, "address_id", -1, "group_id", group);

        // With true, the chat rows, their delivery rows and the group's conversation must all go,
        // and the conversation must be matched by group_id rather than by row id.
        ProviderUtil.eraseGroupHistory(context, (int) group, true);

        assertEquals(0, count(ProviderUris.ChatUris.CONTENT_URI, "group_id = ?", "" + group));
        assertEquals(0, count(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id = ?", "c1"));
        assertEquals(0, count(ProviderUris.ConversationsUris.CONTENT_URI, "group_id = ?", "" + group));
        assertEquals(1, count(ProviderUris.ConversationsUris.CONTENT_URI, "address_id = ?", "5"));
    }

    @Test
    public void erasingAGroupsHistoryKeepsItsConversationForTheLockedMessages() {
        long group = insert(ProviderUris.GroupInfoUris.CONTENT_URI, "group_name", "team");
        insert(ProviderUris.ChatUris.CONTENT_URI, "group_id", group, "message_id", "c1", "locked", 1, "chat_text", "keep", "timestamp", 1700000000000L);
        insert(ProviderUris.ChatUris.CONTENT_URI, "group_id", group, "message_id", "c2", "locked", 0, "chat_text", "drop", "timestamp", 1700000001000L);
        insert(ProviderUris.ConversationsUris.CONTENT_URI, "address_id", -1, "group_id", group, "timestamp", 1700000001000L);

        // With false, locked c1 stays and the conversation stays too, its timestamp moved back
        // from c2's 1700000001000 to c1's 1700000000000, the newest message left.
        ProviderUtil.eraseGroupHistory(context, (int) group, false);

        assertEquals(1, count(ProviderUris.ChatUris.CONTENT_URI, "group_id = ?", "" + group));
        assertEquals(1, count(ProviderUris.ConversationsUris.CONTENT_URI, "group_id = ? AND timestamp = ?", "" + group, "1700000000000"));
    }

    @Test
    public void rememberedApListIsFilledFromTheDeviceAndKeepsEachSsidsState() {
        WifiConfiguration home = new WifiConfiguration();
        // SSIDs in WifiConfiguration carry quotes; the stored access point name must have them
        // removed.
        home.SSID = "\"HomeNet\"";
        context.getSystemService(WifiManager.class).addNetwork(home);

        ProviderUtil.updateRememberedApListInDb(context);
        List<AccessPointItem> aps = ProviderUtil.getApListFromDb(context);
        assertEquals(1, aps.size());
        assertEquals("HomeNet", aps.get(0).getAccessPointName());

        // State 1 makes getStateOfSSID true and state 0 makes it false, for the same stored SSID.
        ProviderUtil.updateApState(context, "HomeNet", 1);
        assertTrue(ProviderUtil.getStateOfSSID(context, "HomeNet"));
        ProviderUtil.updateApState(context, "HomeNet", 0);
        assertFalse(ProviderUtil.getStateOfSSID(context, "HomeNet"));
    }

    @Test
    public void numberLookupFindsEveryAddressHoldingTheNumber() {
        insert(ProviderUris.UserInfoUris.CONTENT_URI, "address_id", 3, "number", "5551230003", "e164_number", "+15551230003");
        insert(ProviderUris.UserInfoUris.CONTENT_URI, "address_id", 4, "number", "5551230003", "e164_number", "+15551230003");

        // Both rows at addresses 3 and 4 hold the number, so a lookup by the E.164 form must
        // return two ids; normalizing drops spaces, parentheses and the dash but keeps the leading
        // plus.
        assertEquals(2, ProviderUtil.getAddressIdsForNumber(context, "+15551230003").size());
        assertEquals("+15551230003", ProviderUtil.normalizePhoneNumber("+1 (555) 123-0003"));
    }
}
