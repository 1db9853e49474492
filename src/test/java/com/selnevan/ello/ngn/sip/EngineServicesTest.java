/*
 * Starts the singleton engine under Robolectric, with one provider class registered for both the
 * call-log and the contacts authorities. It then checks the services the engine brings up: the
 * contact store and call-log observer reading those providers, the messaging service marking an
 * SMS read, the busy tone and the network location. setUp and tearDown both stop the engine, so
 * each test calls start itself. Waits use a local await that polls and then asserts.
 */
package com.selnevan.ello.ngn.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.messaging.store.MessagingService;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.provider.ProviderUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;
import java.util.concurrent.Callable;

/** The services the engine runs: database writer, contacts cache, call-log mirror, call tones, location. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    /**
     * The bare ten-digit number that both provider tables return; the SMS test puts +1 in front of
     * it.
     */
    private static final String NUMBER = "6505550100";
    private Application app;
    private SmartChatEngine engine;

    /** The device's contacts (one) and call log (one missed call). */
    public static class DeviceStores extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers by authority: any call-log URI gets the one missed-call row whatever the
         * projection, and any other URI gets a cursor over the caller's projection that holds a
         * row only for the phone data URI.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
                // Column order matches the row below: id 3, the number, zero duration, date 1000,
                // MISSED_TYPE and NEW set to 1.
                MatrixCursor calls = new MatrixCursor(new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER,
                        CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.NEW });
                calls.addRow(new Object[] { 3, NUMBER, 0, 1000L, CallLog.Calls.MISSED_TYPE, 1 });
                return calls;
            }
            // A null projection gets a lone _id column so the MatrixCursor has a column; such a
            // cursor stays empty.
            MatrixCursor rows = new MatrixCursor(projection != null ? projection : new String[] { "_id" });
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // This relies on the caller passing a projection for the phone URI, since it sizes
                // the row from projection.length.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // data1 gets the number, display_name the name, both id columns "9", and every
                    // other requested column null, so the row fits whatever projection the contact
                    // store asks for.
                    row[i] = column.equals("data1") ? NUMBER : column.equals("display_name") ? "Ann Example"
                            : column.equals("contact_id") || column.equals("raw_contact_id") ? "9" : null;
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted and ignored: insert returns no URI, while delete and update report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, then asserts once more so that
     * a condition still false fails the test; unlike ImsTestSetup.await it does not advance the
     * looper.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One provider class serves both authorities; query tells them apart by authority and URI.
        Robolectric.setupContentProvider(DeviceStores.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceStores.class, ContactsContract.AUTHORITY);
        engine = SmartChatEngine.getInstance();
        // Stops the singleton first, so start in each test begins from a stopped engine.
        engine.stop();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    @Test
    public void contactsCacheAndCallLogMirrorLoadAsTheEngineStarts() throws Exception {
        assertTrue(engine.start());
        // isLoaded is polled because loading may finish after start returns.
        await(() -> engine.getContactStore().isLoaded());
        assertEquals("Ann Example", engine.getContactStore().findContactByNumber(NUMBER).getDisplayName());

        List<NgnEventCall> calls = ((CallLogObserver) engine.getCallLogObserver()).getObservableCalls().getItems();
        assertEquals(1, calls.size());
        // The mirrored call must carry MISSED_TYPE, which Android defines as 3, with read 0.
        assertEquals(3, calls.get(0).type);
        assertEquals(0, calls.get(0).read);
    }

    @Test
    public void openingAConversationMarksItsEventsReadThroughTheDatabaseWriter() throws Exception {
        engine.start();
        NgnEventSMS sms = new NgnEventSMS();
        sms.number = "+1" + NUMBER;
        sms.id = 601;
        sms.body = "hello";
        sms.direction = 2;
        sms.smsPath = 1;
        sms.timestamp = 1700000000000L;
        ProviderUtil.insertSmsEvent(app, sms, sms.number);
        MessagingService messages = engine.getMessagingService();
        // The SMS went straight into the store, yet the messaging service must count it; the count
        // dropping to 0 after markAsRead shows it counts unread messages.
        assertEquals(1, messages.getTotalMessageCount());

        messages.markAsRead(0, sms.number, 1);
        // The count falls only after the write lands, so the test polls instead of asserting at
        // once.
        await(() -> messages.getTotalMessageCount() == 0);
    }

    @Test
    public void callTonesPlayAndLocationComesFromTheNetworkProvider() {
        engine.start();
        engine.getSoundService().startBusyTone();
        // ShadowToneGenerator records each tone played; the first must be the busy supervisory
        // tone.
        assertEquals(ToneGenerator.TONE_SUP_BUSY, ShadowToneGenerator.getPlayedTones().get(0).type());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.5);
        // The network provider is enabled and given a last known location before refresh, which
        // must then report latitude 45.5 exactly, with delta 0.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        engine.getLocationSource().refresh();
        assertNotNull(engine.getLocationSource().getLocation());
        assertEquals(45.5, engine.getLocationSource().getLocation().getLatitude(), 0);
    }
}
