/*
 * Exercises the message composer against the device message store that DeviceMessages.install sets
 * up before each test. The compose helper builds the activity and idles the main looper so work
 * queued during setup has run. The tests cover text shared in with ACTION_SEND, two recipients
 * entered as chips and sent to separately, a chip removed through its options dialog followed by
 * an unknown recipient, and the discard question shown by back when text is typed. Sent messages
 * are checked by counting matching rows with DeviceMessages.count.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The composer: text shared in from other apps, several recipients as chips, the discard question. */
@RunWith(RobolectricTestRunner.class)
public class AdHocMessageFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        // install returns the Application, kept for building intents and reading strings.
        app = DeviceMessages.install();
    }

    private AdHocMessageFragment compose(Intent intent) {
        AdHocMessageFragment composer = Robolectric.buildActivity(AdHocMessageFragment.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return composer;
    }

    @Test
    public void textSharedFromAnotherAppIsPutInTheComposer() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "meet at the station");

        AdHocMessageFragment composer = compose(share);

        assertEquals("meet at the station", ((EditText) composer.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void twoRecipientChipsGetTheMessageEach() {
        // With MMS_GROUP_MMS stored as false, the send is expected to store a separate message per
        // recipient, as the two counts below check.
        SmartChatEngine.getInstance().getPreferences().storeBoolean("MMS_GROUP_MMS", false, true);
        AdHocMessageFragment composer = compose(new Intent(app, AdHocMessageFragment.class));
        ContactsBubbleEditText recipients = composer.findViewById(R.id.search_contact);
        for (String number : new String[] { "5550101", "5550102" }) {
            // Focus, the number, a comma and an idle make one chip; the loop expects exactly two
            // chips afterwards.
            recipients.requestFocus();
            recipients.append(number);
            recipients.append(",");
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, recipients.getRecipientsCount());

        ((EditText) composer.findViewById(R.id.editText)).setText("dinner at 8");
        composer.findViewById(R.id.send_message).performClick();
        GroupConversationActivityTest.sendAnyway();

        assertEquals(1, DeviceMessages.count("address = '5550101' AND body = 'dinner at 8'"));
        assertEquals(1, DeviceMessages.count("address = '5550102' AND body = 'dinner at 8'"));
    }

    @Test
    public void anInvalidRecipientIsStillReportedAfterAChipWasRemovedThroughItsOptions() {
        AdHocMessageFragment composer = compose(new Intent(app, AdHocMessageFragment.class));
        ContactsBubbleEditText recipients = composer.findViewById(R.id.search_contact);
        recipients.requestFocus();
        recipients.append("5550101");
        recipients.append(",");
        ShadowLooper.idleMainLooper();
        assertEquals(1, recipients.getRecipientsCount());

        // a tap on the chip offers its options; the user removes it
        recipients.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        recipients.layout(0, 0, 480, recipients.getMeasuredHeight());
        assertTrue(recipients.isShown() && recipients.isEnabled());
        // An ACTION_UP one pixel inside the padding lands on the first chip and opens its options
        // dialog.
        recipients.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, recipients.getTotalPaddingLeft() + 1,
                recipients.getTotalPaddingTop() + 1, 0));
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertTrue(options.isShown() && options.isEnabled());
        // Item 0 of the options list removes the chip, after which no recipients remain.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, recipients.getRecipientsCount());

        recipients.requestFocus();
        // Text that is not a number, closed by a comma, is expected to bring up the error alert
        // even after an earlier chip was removed.
        recipients.append("nobody here");
        recipients.append(",");
        ShadowLooper.idleMainLooper();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(com.ixvolia.ello.R.string.str_error_msg), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void backWithATypedMessageAsksBeforeDiscardingIt() {
        AdHocMessageFragment composer = compose(new Intent(app, AdHocMessageFragment.class));
        ((EditText) composer.findViewById(R.id.editText)).setText("never mind");

        // With text typed, back shows the discard question instead of finishing.
        composer.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.ixvolia.ello.R.string.str_discard_dialog_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button keeps the composer and its text open.
        assertFalse(composer.isFinishing());

        composer.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button discards the text and finishes the composer.
        assertTrue(composer.isFinishing());
    }
}
