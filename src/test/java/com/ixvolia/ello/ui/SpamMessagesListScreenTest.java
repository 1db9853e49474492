/*
 * Exercises the blocked-message list screen through Robolectric, with the app made the default SMS
 * package and one blocked message from 5551234 stored through the spam service before each test.
 * Each test builds the activity and idles the main looper so the list can load. The allSelected
 * helper then enters edit mode and taps select-all, and the test picks a menu action and confirms
 * it in the latest dialog. Results are read back from the spam service (list empty, number no
 * longer blocked) or from the inserts recorded by the shadow content resolver.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Blocked messages as the default SMS app: listed, all selected, deleted, restored, their sender unblocked. */
@RunWith(RobolectricTestRunner.class)
public class SpamMessagesListScreenTest {

    /**
     * The rule is in place for every test; setUp and the tests reach the spam service through
     * SmartChatEngine.getInstance().
     */
    @Rule
    public final RunningEngine engine = new RunningEngine();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The app is made the default SMS package before any screen is built, so every test runs
        // in that role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ContentValues message = new ContentValues();
        message.put("number", "5551234");
        message.put("timestamp", System.currentTimeMillis());
        message.put("body", "buy now");
        // These keys are what restore reads back: the number comes out as the sms insert's address
        // and the body as its body.
        message.put("message_type", 1);
        SmartChatEngine.getInstance().getSpamService().insertSpamMessage(message);
    }

    @Test
    public void allBlockedMessagesAreSelectedAndDeleted() {
        SpamMessagesListScreen screen = Robolectric.buildActivity(SpamMessagesListScreen.class).setup().get();
        // Idling the main looper runs posted work, so the adapter count reflects the single
        // message inserted in setUp.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());

        shadowOf(screen).clickMenuItem(R.id.action_spam_messages_edit);
        screen.findViewById(R.id.spam_messages_check_all).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_spam_messages_delete);
        // Delete asks for confirmation; only the click on the dialog's delete button removes the
        // message, and the looper is idled afterwards so that work completes before the check.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(SmartChatEngine.getInstance().getSpamService().isSpamListEmpty());
    }
    /**
     * Shared preamble: builds the screen, idles the looper, switches to edit mode and taps
     * select-all once, so the one stored message ends up selected.
     */
    private SpamMessagesListScreen allSelected() {
        SpamMessagesListScreen screen = Robolectric.buildActivity(SpamMessagesListScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(screen).clickMenuItem(R.id.action_spam_messages_edit);
        screen.findViewById(R.id.spam_messages_check_all).performClick();
        return screen;
    }

    @Test
    public void aRestoredMessageGoesBackToTheInbox() {
        shadowOf(allSelected()).clickMenuItem(R.id.action_spam_messages_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_restore_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SmartChatEngine.getInstance().getSpamService().isSpamListEmpty());
        ContentValues restored = null;
        // Scans every insert the shadow resolver recorded and keeps the last one whose URI
        // authority is sms; if there is none, restored stays null and the asserts below throw.
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
            if ("sms".equals(insert.getUri().getAuthority())) {
                restored = insert.getContentValues();
            }
        }
        assertEquals("5551234", restored.getAsString("address"));
        assertEquals("buy now", restored.getAsString("body"));
    }

    @Test
    public void theSenderOfASelectedMessageIsUnblocked() {
        // The sender is blocked first, so the unblock action has a blocked number to clear.
        SmartChatEngine.getInstance().getSpamService().blockNumber("5551234");
        shadowOf(allSelected()).clickMenuItem(R.id.action_spam_messages_unblock_numbers);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_unblock_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(false, SmartChatEngine.getInstance().getSpamService().isNumberBlocked("5551234"));
    }

    @Test
    public void aSecondTapOnSelectAllClearsTheSelection() {
        SpamMessagesListScreen screen = allSelected();
        android.view.View selectAll = screen.findViewById(R.id.spam_messages_check_all);
        assertTrue(selectAll.isShown());
        assertTrue(selectAll.isEnabled());
        // A second tap on select-all clears the selection, and with nothing selected the delete
        // item must be hidden.
        selectAll.performClick();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.action_spam_messages_delete).isVisible());
    }
}
