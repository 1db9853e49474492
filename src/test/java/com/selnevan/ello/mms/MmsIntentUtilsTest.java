/*
 * Broadcasts the MMS library's received-message intent and checks how the app reacts. A content
 * provider registered under the "mms" authority answers every query with one address row, which
 * gives the message a sender. After the main looper is idled, the test finds the last broadcast of
 * the messaging-update action and of the notification-update action and checks their extras. The
 * engine is started for the test and stopped after it.
 */
package com.selnevan.ello.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.intents.IntentActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MMS library's events, broadcast as the library sends them, handled by the app. */
@RunWith(RobolectricTestRunner.class)
public class MmsIntentUtilsTest {

    /** The device's MMS store: every message has one sender. */
    public static class Senders extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection, so every query returns the same single row
         * and any message id resolves to this one sender.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor address = new MatrixCursor(new String[] { "address", "type" });
            address.addRow(new Object[] { "+15551230002", 137 });
            return address;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the latest broadcast with the given action, or null if none was sent; a later match
     * overwrites an earlier one.
     */
    private static Intent last(Application app, String action) {
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    /** A received MMS updates the message lists and raises the new-message notification. */
    @Test
    public void receivedMmsUpdatesListsAndNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        SmartChatEngine.getInstance().start();
        Robolectric.setupContentProvider(Senders.class, "mms");
        app.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_RECEIVED").putExtra("com.ixvolia.mms.MSG_URI", "content://mms/7"));
        // Idling the main looper runs the receivers of the broadcast and lets the broadcasts they
        // send be recorded.
        shadowOf(Looper.getMainLooper()).idle();

        // last returns null when the action was never broadcast, so a missing update fails here
        // with a NullPointerException rather than an assertion message.
        assertEquals("received", last(app, IntentActions.messagingEventUpdateAction).getStringExtra("message_status"));
        assertTrue(last(app, IntentActions.updateNotificationAction).getBooleanExtra("messageReceived", false));
    }
}
