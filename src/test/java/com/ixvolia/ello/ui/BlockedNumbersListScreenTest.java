/*
 * Drives the blocked-numbers screen through Robolectric with this app as the default SMS app.
 * setUp builds a fresh screen for each test, and block() types a number into the add dialog and
 * confirms it. Each test then checks both the engine's block list and the rows of the screen's
 * list adapter. Every dialog is found with ShadowDialog.getLatestDialog, so each step must open
 * its dialog before the next lookup.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.messaging.store.MessagingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Blocked numbers as the default SMS app: add one, see it listed, match its senders, unblock it; an empty number is refused. */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumbersListScreenTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private BlockedNumbersListScreen screen;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the screen is created already seeing this app
        // as the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        screen = Robolectric.buildActivity(BlockedNumbersListScreen.class).setup().get();
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.list);
    }

    private void block(String number) {
        screen.findViewById(R.id.add_a_number).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editCode)).setText(number);
        add.findViewById(R.id.dialog_block_btn).performClick();
        // Runs the work the click posted to the main looper, so the list and the block list
        // reflect the new number before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNumberIsBlockedListedAndUnblocked() {
        block("5551234");

        assertTrue(SmartChatEngine.getInstance().getBlockList().isNumberBlocked("5551234"));
        assertEquals(1, list().getAdapter().getCount());
        // no SIM country here: the number can't be formatted and shows as stored
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("5551234", ((TextView) row.findViewById(R.id.bloked_num)).getText().toString());

        row.findViewById(R.id.delete_btn).performClick();
        // The row's delete button only opens a confirmation; the unblock button of that newest
        // dialog does the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_unblock_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(SmartChatEngine.getInstance().getBlockList().isNumberBlocked("5551234"));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void aNumberTypedAsShownMatchesItsSendersAndTheDialogSaysWhatItIsFor() {
        screen.findViewById(R.id.add_a_number).performClick();
        // The dialog's title is read as the first child of the number field's parent, so this
        // depends on that layout order.
        TextView title = (TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.editCode).getParent()).getChildAt(0);
        assertEquals(screen.getString(R.string.blocked_numbers_add_a_number), title.getText().toString());
        // Dismissed so that block() below gets a fresh dialog of its own from getLatestDialog.
        ShadowDialog.getLatestDialog().dismiss();

        block("+1 555-123-0002");

        MessagingService store = SmartChatEngine.getInstance().getBlockList();
        // The number typed with spaces and dashes is matched in its plain form: +1 555-123-0002
        // and +15551230002 name the same entry.
        assertTrue(store.isNumberBlocked("+15551230002")); // as SMS over IMS and MMS give the sender
        assertFalse(store.isNumberBlocked("+15551230003"));
        store.unblockNumber("+15551230002"); // as the blocked messages screen unblocks a sender
        assertFalse(store.isNumberBlocked("+1 555-123-0002"));
    }

    @Test
    public void anEmptyNumberCannotBeBlocked() {
        screen.findViewById(R.id.add_a_number).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText number = (EditText) add.findViewById(R.id.editCode);
        number.setText("5");
        // Typing and then clearing makes the field go through a real edit to empty, so the check
        // covers the button state after a change, not only when the dialog opens.
        number.setText("");
        assertFalse(add.findViewById(R.id.dialog_block_btn).isEnabled());
    }
}
