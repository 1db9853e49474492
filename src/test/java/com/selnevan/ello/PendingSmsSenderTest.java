/*
 * Installs a fake SMS content provider and a proxy ISms service, runs
 * PendingSmsSender.sendPendingSms, and checks the message that went out and the update written
 * back. The provider answers only the exact selection for waiting messages. It keeps the values
 * and arguments of the last update in static fields for the test to read.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.selnevan.ello.ngn.sip.EngineServicesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;

/** Pending SMS resend: a message left unsent in the device's SMS store goes out, marked as sending. */
@RunWith(RobolectricTestRunner.class)
public class PendingSmsSenderTest {

    /** The device's SMS store: one message waiting (status -1, type 6); the last update is kept. */
    public static class SmsStore extends EngineServicesTest.DeviceStores {
        /**
         * Static so the test can read what the provider instance created by Robolectric received.
         */
        static ContentValues updated;
        static String[] updatedArgs;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other selection gets an empty cursor, so a sender that asks differently finds
            // nothing to send.
            if ("status = '-1' AND type = '6'".equals(selection)) {
                cursor.addRow(new Object[] { "7", "5550100", "hello" });
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = values;
            updatedArgs = args;
            // Reports one row changed, whatever the selection.
            return 1;
        }
    }

    @Test
    public void pendingMessageIsMarkedAndSent() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // The device's SMS service answers with defaults; the radio itself is ShadowSmsManager.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        // The proxy answers asBinder with a new Binder and every other method with the default for
        // its return type (null, 0 or false), so SmsManager can find an SMS service to talk to.
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
        PendingSmsSender.sendPendingSms();

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals(Collections.singletonList("hello"), sent.getParts());
        // After sending, the row is updated to type 4 and status "64", selected by its id "7".
        assertEquals(4, SmsStore.updated.getAsInteger("type").intValue());
        assertEquals("64", SmsStore.updated.getAsString("status"));
        assertArrayEquals(new String[] { "7" }, SmsStore.updatedArgs);
        // The sending flag is false again once sendPendingSms returns.
        assertFalse(PendingSmsSender.sending);
    }
}
