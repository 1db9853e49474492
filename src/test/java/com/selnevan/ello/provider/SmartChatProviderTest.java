/*
 * Exercises the message store through the ContentResolver, against the provider that Robolectric
 * registers under ProviderUris.AUTHORITY, so every call goes through the provider's URI routing.
 * setUp resets the database helper singleton before it creates the provider, so each test starts
 * on its own database. The tests insert, update, query and delete an SMS row; count unread
 * messages across user, SMS and conversation-detail rows; read a row by an appended id; check the
 * schema version and a tracker view; and upgrade from version 35, which rewrites a stored URL into
 * its path.
 */
package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.provider.KinetoAppProvider;
import com.selnevan.ello.ngn.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The message store as the app reaches it: the provider declared in the manifest, over the URIs
 * of ProviderUris.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartChatProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContext.initialize(context);
        // The helper is a process-wide singleton; each test gets its own database file.
        SmartChatDatabaseHelper.resetInstance();
        // create(AUTHORITY) attaches the provider to Robolectric's resolver under that authority,
        // so the resolver fetched next sends ProviderUris URIs to it.
        Robolectric.buildContentProvider(KinetoAppProvider.class).create(ProviderUris.AUTHORITY);
        resolver = context.getContentResolver();
    }

    @Test
    public void smsRowIsInsertedQueriedUpdatedAndDeletedThroughItsUri() {
        ContentValues values = new ContentValues();
        values.put("message_id", 42);
        values.put("number", "+15551230001");
        values.put("sms_text", "hello");
        values.put("read", 0);
        // insert returns the new row's URI, and parseId reads its last numeric segment as the row
        // id used in the selections below.
        Uri row = resolver.insert(ProviderUris.SmsUris.CONTENT_URI, values);
        long id = ContentUris.parseId(row);

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // update returns the number of affected rows, so exactly 1 shows the "_id = ?" selection,
        // with the id bound as a string, found the row.
        assertEquals(1, resolver.update(ProviderUris.SmsUris.CONTENT_URI, read, "_id = ?", new String[] {"" + id}));
        // The query after the update checks the inserted text and the updated read flag on the
        // same row.
        Cursor c = resolver.query(ProviderUris.SmsUris.CONTENT_URI, null, "_id = ?", new String[] {"" + id}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("hello", c.getString(c.getColumnIndex("sms_text")));
            assertEquals(1, c.getInt(c.getColumnIndex("read")));
        } finally {
            c.close();
        }
        // delete also returns a count, and 1 means the row found by id is gone.
        assertEquals(1, resolver.delete(ProviderUris.SmsUris.CONTENT_URI, "_id = ?", new String[] {"" + id}));
    }

    @Test
    public void unreadCountJoinsTheNumberToItsConversationEvents() {
        ContentValues user = new ContentValues();
        user.put("address_id", 1);
        user.put("number", "5551230002");
        user.put("e164_number", "+15551230002");
        // Conversation details refer to this row's generated id through user_id, not to its
        // address_id.
        long userId = ContentUris.parseId(resolver.insert(ProviderUris.UserInfoUris.CONTENT_URI, user));
        // Adds two SMS rows for the same number, read 0 and read 1, and links each to the user
        // through a conversation-detail row with event_type 1 and event_id set to the SMS id.
        for (int read = 0; read < 2; read++) {
            ContentValues sms = new ContentValues();
            sms.put("number", "+15551230002");
            sms.put("read", read);
            long smsId = ContentUris.parseId(resolver.insert(ProviderUris.SmsUris.CONTENT_URI, sms));
            ContentValues detail = new ContentValues();
            detail.put("user_id", userId);
            detail.put("event_id", smsId);
            detail.put("event_type", 1);
            resolver.insert(ProviderUris.ConversationDetailUris.CONTENT_URI, detail);
        }

        // The number is passed as a selection argument with a null selection; an unread_count of 1
        // shows that only the read-0 row of the two is counted.
        Cursor c = resolver.query(ProviderUris.SmsUnreadCountUris.CONTENT_URI, null, null,
                new String[] {"+15551230002"}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("unread_count")));
        } finally {
            c.close();
        }
    }

    @Test
    public void longChatRowIsReadByItsEventIdPath() {
        ContentValues values = new ContentValues();
        values.put("message_id", "lc-1");
        values.put("chat_text", "file");
        // Here message_id is a string ("lc-1"), while the SMS test gives it as an integer.
        long id = ContentUris.parseId(resolver.insert(ProviderUris.LongChatUris.CONTENT_URI, values));

        // The id appended as a path segment selects the row, so the query needs no selection
        // clause.
        Cursor c = resolver.query(Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, "" + id), null, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("lc-1", c.getString(c.getColumnIndex("message_id")));
        } finally {
            c.close();
        }
    }

    @Test
    public void freshDatabaseHasTheCurrentSchemaAndTheTrackerTrigger() {
        // Opens the database through the helper singleton; 37 is the version a new database must
        // have.
        SQLiteDatabase db = SmartChatDatabaseHelper.getInstance(context).getWritableDatabase();
        assertEquals(37, db.getVersion());
        ContentValues tracker = new ContentValues();
        tracker.put("category", "call");
        tracker.put("action", "placed");
        tracker.put("label", "wifi");
        tracker.put("start_tm", 1000L);
        // The test writes only start_tm here and end_tm in the update below, so the checks on
        // last_update_tm and start_t depend on the database filling those columns itself.
        long id = ContentUris.parseId(resolver.insert(ProviderUris.TrackerUris.CONTENT_URI, tracker));
        ContentValues end = new ContentValues();
        end.put("end_tm", 2000L);
        resolver.update(ProviderUris.TrackerUris.CONTENT_URI, end, "_id = ?", new String[] {"" + id});

        // v_tracker is read with rawQuery on the database, since no provider URI is used for it
        // here.
        Cursor c = db.rawQuery("SELECT last_update_tm, start_t FROM v_tracker WHERE _id = ?", new String[] {"" + id});
        try {
            assertTrue(c.moveToFirst());
            assertTrue(c.getLong(0) > 0);
            assertNotNull(c.getString(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void upgradeFromVersion35MovesTheActivationUrlToItsPathForm() {
        // Sets the stored version to 35, then closes and resets the singleton, so the next
        // getInstance reopens the file and upgrades it from 35 to 37.
        SmartChatDatabaseHelper.getInstance(context).getWritableDatabase().setVersion(35);
        SmartChatDatabaseHelper.getInstance(context).close();
        SmartChatDatabaseHelper.resetInstance();
        // The full URL is stored in SharedConfig before the reopen so that the upgrade finds it.
        SharedConfig.getInstance().putString("STAGE1_COMPLETE_URL", "https://act.example.org:8443/stage1");
        SharedConfig.applyEdits();

        assertEquals(37, SmartChatDatabaseHelper.getInstance(context).getWritableDatabase().getVersion());
        assertEquals("/stage1", ConfigStore.Activation.getStage1CompleteUrl());
    }
}
