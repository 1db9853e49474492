/*
 * Checks that locking and deleting a conversation event reach the device's SMS provider, using the
 * update and delete records that Robolectric's shadow resolver keeps.
 */
package com.selnevan.ello.registration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.ngn.model.ConversationDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class ConversationDetailUtilTest {

    private static boolean lockWritten(ShadowContentResolver resolver) {
        for (ShadowContentResolver.UpdateStatement update : resolver.getUpdateStatements()) {
            ContentValues values = update.getContentValues();
            if (update.getUri().toString().startsWith("content://sms") && Integer.valueOf(1).equals(values.getAsInteger("locked"))) {
                return true;
            }
        }
        return false;
    }

    /** Locking a message marks its row in the device's SMS store; deleting removes that row. */
    @Test
    public void lockAndDeleteReachTheSmsStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ConversationDetail item = new ConversationDetail();
        item.nativeEventId = 21;
        item.conversationDetailEventType = 1;
        item.number = "5550104";

        ConversationDetailUtil.lockUnlockEvent(item, true);
        // The write may land after lockUnlockEvent returns, so the loop polls up to 100 times,
        // sleeping 20 ms and draining the main looper each time, about two seconds in all, before
        // the final check.
        for (int i = 0; i < 100 && !lockWritten(resolver); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lockWritten(resolver));

        ConversationDetailUtil.deleteEvent(0, "5550104", item);
        assertTrue(resolver.getDeletedUris().contains(Uri.parse("content://sms/21")));
    }
}
