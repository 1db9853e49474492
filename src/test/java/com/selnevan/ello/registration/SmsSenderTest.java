package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class SmsSenderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric builds a new application for each test, so the capability flags and the
        // service are set up again each time.
        smsCapable(app);
    }

    /** The device can send SMS: its SMS service answers with defaults; the radio itself is ShadowSmsManager. */
    public static void smsCapable(Application app) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        // The proxy answers asBinder with a new Binder and every other ISms call with
        // Robolectric's default for the return type (null for objects, zero or false for
        // primitives), so no call on it throws.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        // Lookups of the "isms" binder service now get the proxy instead of finding nothing.
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    /** The device's conversation store: every recipient set is thread 4. */
    public static class Threads extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * URI, projection, selection and order are all ignored; a new cursor is built on each
         * call, so a caller closing one does not affect the next.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
            thread.addRow(new Object[] { 4L });
            return thread;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes to this provider do nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The values written to the device's SMS store, inserts or updates, in order. */
    private List<ContentValues> smsRows(boolean inserts) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (ShadowContentResolver.Statement statement : inserts ? resolver.getInsertStatements()
                : resolver.getUpdateStatements()) {
            if (statement.getUri().toString().equals("content://sms/")) {
                rows.add(inserts ? ((ShadowContentResolver.InsertStatement) statement).getContentValues()
                        : ((ShadowContentResolver.UpdateStatement) statement).getContentValues());
            }
        }
        return rows;
    }

    /** Without Wi-Fi the message is stored as outgoing and handed to the radio. */
    @Test
    public void cellularSmsIsStoredAndSent() {
        SmsSender.sendSms(app, "5550101", "hello", false, 0);

        // The shadow keeps the last multipart send; a short text is expected as a one-element list
        // of parts.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550101", sent.getDestinationAddress());
        assertEquals(Collections.singletonList("hello"), sent.getParts());
        assertEquals("5550101", smsRows(true).get(0).getAsString("address"));
    }

    /** A group message gets one row and one send for each member. */
    @Test
    public void groupSmsGoesToEachMember() {
        // Without a provider under mms-sms the thread lookup made during the group send would find
        // nothing; Threads answers it with thread 4.
        Robolectric.setupContentProvider(Threads.class, "mms-sms");
        // A LinkedHashSet keeps insertion order, so the rows and the last send can be checked as
        // 5550102 first, then 5550103.
        LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
        members.add(new NgnPhoneNumber("5550102"));
        members.add(new NgnPhoneNumber("5550103"));
        SmsSender.sendBroadcastSMSOverCellular(app, members, "hi all", 0);

        List<ContentValues> rows = smsRows(true);
        assertEquals(2, rows.size());
        assertEquals("5550102", rows.get(0).getAsString("address"));
        assertEquals("5550103", rows.get(1).getAsString("address"));
        // Only the most recent send is visible here, so it must be the second member's.
        assertEquals("5550103", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    /** Only the last segment's success marks the row sent; any failure marks it failed at once. */
    @Test
    public void sentStatusMarksTheRow() {
        Uri row = Uri.parse("content://sms/12");
        // An ordered broadcast lets the test set the initial result code, here RESULT_OK, the
        // outcome a send-status callback carries; the Intent's data is the row URI.
        app.sendOrderedBroadcast(new Intent("com.selnevan.ello.SMS_SENT", row, app, MessageStatusReceiver.class),
                null, null, null, Activity.RESULT_OK, null, null);
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // resolver is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A success on a segment that is not the last writes nothing.
        assertEquals(0, smsRows(false).size());

        app.sendOrderedBroadcast(new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", row, app, MessageStatusReceiver.class),
                null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The last segment's success gives the first update, with type 2.
        assertEquals(2, smsRows(false).get(0).getAsInteger("type").intValue());

        app.sendOrderedBroadcast(new Intent("com.selnevan.ello.SMS_SENT", row, app, MessageStatusReceiver.class),
                null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The error on a plain SMS_SENT gives a second update, at index 1, with type 5; no
        // last-segment action is needed for it.
        assertEquals(5, smsRows(false).get(1).getAsInteger("type").intValue());
    }
}
