package app.handover.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.services.telephony.common.Call;
import com.rbbn.wfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The temporary caller-ID contact of a private call that can be handed over, and its cleanup. */
@RunWith(RobolectricTestRunner.class)
public class HandoverCallerIdTest {

    /** The device's contacts ("com.android.contacts") and call log ("call_log"), as far as used here and in NativeServiceTest. */
    public static class DeviceStore extends ContentProvider {
        /**
         * Static so that both provider registrations and the test's row counts use one database;
         * setUp nulls it so each test starts with empty tables.
         */
        public static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The second registration finds the database already built and reuses it, so contacts
            // and call log live side by side.
            if (db == null) {
                // A null path gives a database held only in memory.
                db = SQLiteDatabase.create(null);
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, numbertype INTEGER,"
                        + " numberlabel TEXT, name TEXT, number TEXT, duration INTEGER, date INTEGER, new INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return "call_log".equals(uri.getAuthority()) ? "calls" : uri.getPathSegments().get(0);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(uri), null, values);
            // Observers of the URI (such as the latch in the last test) learn of each insert.
            getContext().getContentResolver().notifyChange(uri, null);
            // The new row's URI, e.g. a first raw contact gives .../raw_contacts/1.
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A limit query parameter becomes the SQL LIMIT; without it the query is unlimited.
            return db.query(table(uri), projection, selection, args, null, null, order,
                    uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection is ignored: the row id comes from the last path segment, so only URIs
            // ending in an id delete anything.
            String id = uri.getLastPathSegment();
            // Data rows of that raw contact go first, so deleting raw contact 1 also clears its
            // data rows with raw_contact_id 1.
            db.delete("data", "raw_contact_id=?", new String[] {id});
            return db.delete(table(uri), "_id=?", new String[] {id});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before the registrations so their onCreate builds fresh tables.
        DeviceStore.db = null;
        Robolectric.setupContentProvider(DeviceStore.class, "com.android.contacts");
        Robolectric.setupContentProvider(DeviceStore.class, "call_log");
        // As the in-call service does at its start.
        CallList.getInstance().addListener(HandoverCallerIdPresenter.getInstance(app));
    }

    @After
    public void tearDown() {
        // As the in-call service does when it goes away.
        HandoverCallerIdPresenter presenter = HandoverCallerIdPresenter.getInstance(app);
        CallList.getInstance().removeListener(presenter);
        presenter.releaseIfIdle();
    }

    /**
     * Reads the database directly, bypassing the providers and their notifications.
     */
    private static int count(String table) {
        Cursor c = DeviceStore.db.query(table, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void waitFor(String table, int rows) throws InterruptedException {
        // Checks up to 200 times, 20 ms apart (about 4 s), since the rows can change after the
        // triggering call returns; the final assert reports the real count on timeout.
        for (int i = 0; i < 200 && count(table) != rows; i++) {
            Thread.sleep(20);
        }
        assertEquals(rows, count(table));
    }

    /** An incoming private call that can be handed out to cellular gets the temporary "private" contact. */
    private Call privateCallWithTemporaryContact() throws InterruptedException {
        Call call = new Call(1);
        call.setNumberPresentation(Call.PRESENTATION_RESTRICTED);
        call.setCapabilities(1048657);
        CallList.getInstance().onIncomingCall(call);
        waitFor("raw_contacts", 1);
        // A stored contact alone is not enough; the presenter must also report its caller ID as
        // resolved before a cleanup path is tried.
        for (int i = 0; i < 200 && !HandoverCallerIdPresenter.hasResolvedCallerId(); i++) {
            Thread.sleep(20);
        }
        assertTrue(HandoverCallerIdPresenter.hasResolvedCallerId());
        return call;
    }

    @Test
    public void temporaryContactGoesOnceTheHandedOutCallIsInTheCallLog() throws Exception {
        privateCallWithTemporaryContact();

        // The cellular call the handout placed shows up in the call log under the temporary contact.
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        row.put(CallLog.Calls.CACHED_NUMBER_LABEL, " ");
        row.put(CallLog.Calls.CACHED_NAME, app.getString(R.string.private_num));
        // Only the cached name ties this row to the temporary contact; the number is a plain
        // placeholder.
        row.put(CallLog.Calls.NUMBER, "0000000000");
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);

        waitFor("raw_contacts", 0);
        // Empty data shows the removal went through the id path that clears the contact's data
        // rows.
        assertEquals(0, count("data"));
    }

    @Test
    public void temporaryContactGoesWhenTheCallEndsWithoutHandover() throws Exception {
        Call call = privateCallWithTemporaryContact();

        call.setDisconnectCause(Call.DisconnectCause.NORMAL);
        CallList.getInstance().onDisconnect(call);

        waitFor("raw_contacts", 0);
    }

    @Test
    public void temporaryContactGoesWhenTheCallEndsBeforeItIsStored() throws Exception {
        final CountDownLatch stored = new CountDownLatch(1);
        app.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        stored.countDown();
                    }
                });
        Call call = new Call(1);
        call.setNumberPresentation(Call.PRESENTATION_RESTRICTED);
        call.setCapabilities(1048657);
        // The contacts store is busy, so the private call is rejected before its contact is stored.
        DeviceStore.db.beginTransaction();
        CallList.getInstance().onIncomingCall(call);
        call.setDisconnectCause(Call.DisconnectCause.NORMAL);
        CallList.getInstance().onDisconnect(call);
        // Ending the transaction lets the held-back insert go through after the disconnect.
        DeviceStore.db.endTransaction();

        // Requires that the contact really was stored late, so the next wait proves it was removed
        // afterwards rather than never created.
        assertTrue(stored.await(4, TimeUnit.SECONDS));
        waitFor("raw_contacts", 0);
    }
}
