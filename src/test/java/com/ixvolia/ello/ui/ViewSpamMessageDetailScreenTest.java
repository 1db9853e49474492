/*
 * Shows one blocked message in ViewSpamMessageDetailScreen and deletes it from the menu. The test
 * stores a message through the spam service, reads back its dataId, and passes it as event_id
 * along with the display fields as intent extras. It then checks that the body view shows the
 * passed text, and that delete both finishes the screen and empties the spam list.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** One blocked message shown in full, then deleted from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ViewSpamMessageDetailScreenTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    @Test
    public void theMessageIsShownAndDeleted() {
        ContentValues message = new ContentValues();
        message.put("number", "5551234");
        message.put("timestamp", System.currentTimeMillis());
        message.put("body", "buy now");
        message.put("message_type", 1);
        SmartChatEngine.getInstance().getSpamService().insertSpamMessage(message);
        // The id is read back because insertion assigns it; get(0) relies on this being the only
        // blocked message stored.
        int id = SmartChatEngine.getInstance().getSpamService().getSpamMessages().get(0).dataId;

        Intent intent = new Intent(app, ViewSpamMessageDetailScreen.class)
                .putExtra("event_id", id).putExtra("contact_name", "5551234").putExtra("contact_number", "5551234")
                .putExtra("contact_id", 0).putExtra("message_body", "buy now").putExtra("display_time", "10:00");
        ViewSpamMessageDetailScreen screen = Robolectric.buildActivity(ViewSpamMessageDetailScreen.class, intent).setup().get();
        assertEquals("buy now", ((TextView) screen.findViewById(R.id.message_body)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_view_spam_message_delete);
        // No confirm button is clicked here, unlike on the list screen: one menu tap must both
        // finish the activity and remove the message.
        assertTrue(screen.isFinishing());
        assertTrue(SmartChatEngine.getInstance().getSpamService().isSpamListEmpty());
    }
}
