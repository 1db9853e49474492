/*
 * Drives the group conversation screen under Robolectric against the device message store that
 * DeviceMessages installs in setUp. Each test opens the screen with a member list and thread id
 * built by groupIntent, types into its editor, presses send and passes any roaming warning with
 * sendAnyway. Results are read back from the store's sms and pdu tables, from the stub MMSC's
 * received PDUs and from the screen's list rows built through the adapter. MMS tests add the
 * shadows from MmsSendTest and stop the stub MMSC in finally; tearDown calls
 * ConversationDetailActivityTest.settle after every test.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.mms.MmsSendTest;

import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/** A group thread opened from the list: its messages, a send to every member, its recipients. */
@RunWith(RobolectricTestRunner.class)
public class GroupConversationActivityTest {
    /**
     * The application DeviceMessages.install returns, used to build intents and read started
     * activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = DeviceMessages.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        ConversationDetailActivityTest.settle();
    }

    /**
     * member_list holds one NgnPhoneNumber per number given, in the order given.
     */
    private Intent groupIntent(int thread, String... members) {
        ArrayList<NgnPhoneNumber> list = new ArrayList<>();
        for (String member : members) {
            list.add(new NgnPhoneNumber(member));
        }
        return new Intent(app, GroupConversationActivity.class)
                .putParcelableArrayListExtra("member_list", list).putExtra("thread_id", thread);
    }

    private GroupConversationActivity openGroup(int thread, String... members) {
        // Full setup, then a main-looper idle so work posted while opening has run before the test
        // reads the screen.
        GroupConversationActivity group = Robolectric.buildActivity(GroupConversationActivity.class, groupIntent(thread, members)).setup().get();
        ShadowLooper.idleMainLooper();
        return group;
    }

    /**
     * Addresses of the sms rows with exactly this body, ordered by address so tests can compare
     * them with a sorted list; empty when nothing went as SMS.
     */
    private static ArrayList<String> sentTo(String body) {
        ArrayList<String> to = new ArrayList<>();
        try (Cursor sent = DeviceMessages.db.query("sms", new String[] {"address"}, "body = ?",
                new String[] {body}, null, null, "address")) {
            while (sent.moveToNext()) {
                to.add(sent.getString(0));
            }
        }
        return to;
    }

    /** The roaming-charge warning, where shown: the user sends anyway. */
    public static void sendAnyway() {
        // Idles first so a dialog opened by the send click is showing; the positive button is
        // pressed only when the latest alert dialog is showing, so a send with no warning passes
        // through unchanged.
        ShadowLooper.idleMainLooper();
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    static boolean shows(ListView list, String text) {
        // True when at least one row's snippet equals the text.
        return times(list, text) > 0;
    }

    private static int times(ListView list, String text) {
        // Builds each row from the adapter with no view to reuse, so every item counts, not just
        // those laid out; rows without a snippet view are skipped.
        int times = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.snippet);
            if (row != null && text.equals(row.getText().toString())) {
                times++;
            }
        }
        return times;
    }

    @Test
    public void groupThreadShowsItsMessagesSendsToEachMemberAndListsRecipients() throws InterruptedException {
        DeviceMessages.sms(7, "5550101", "hello group", 1);
        DeviceMessages.sms(7, "5550102", "hi back", 1);
        // The threads row's second column holds the member numbers separated by a space.
        DeviceMessages.db.execSQL("INSERT INTO threads VALUES (7, '5550101 5550102')"); // the phone's thread of these members
        GroupConversationActivity group = openGroup(7, "5550101", "5550102");

        ListView list = group.findViewById(R.id.group_conversation_list);
        assertTrue(shows(list, "hello group"));
        assertTrue(shows(list, "hi back"));

        // group MMS off in the settings: the code sends one SMS per member
        SmartChatEngine.getInstance().getPreferences().storeBoolean("MMS_GROUP_MMS", false, true);
        ((EditText) group.findViewById(R.id.group_editText)).setText("see you all");
        group.findViewById(R.id.group_send_message1).performClick();
        // The send may raise the roaming warning; sendAnyway confirms it when shown.
        sendAnyway();
        // sentTo sorts by address, so the list equals the two members in order: one SMS row each.
        assertEquals(Arrays.asList("5550101", "5550102"), sentTo("see you all"));
        // The list updates later than the store, so it is polled for the new text first.
        ConversationDetailActivityTest.waitFor(() -> shows(list, "see you all"));
        assertEquals(1, times(list, "see you all")); // typed once, shown once

        shadowOf(group).clickMenuItem(R.id.action_view_recipient_list);
        Intent recipients = shadowOf(app).getNextStartedActivity();
        assertEquals(RecipientListActivity.class.getName(), recipients.getComponent().getClassName());
        // The recipient screen receives both members.
        assertEquals(2, recipients.<NgnPhoneNumber>getParcelableArrayListExtra("member_list").size());
    }

    @Test
    public void anotherGroupOpenedOnTopShowsAndSendsToThatGroup() throws InterruptedException {
        DeviceMessages.sms(7, "5550101", "hello group", 1);
        DeviceMessages.sms(8, "5550103", "other group here", 1);
        // Group MMS off, so the send below goes as one SMS per member and shows in the sms table.
        SmartChatEngine.getInstance().getPreferences().storeBoolean("MMS_GROUP_MMS", false, true);
        ActivityController<GroupConversationActivity> controller = Robolectric.buildActivity(GroupConversationActivity.class,
                groupIntent(7, "5550101", "5550102")).setup();
        ShadowLooper.idleMainLooper();

        // a notification for the second group reaches the screen already on top (singleTop)
        controller.newIntent(groupIntent(8, "5550103", "5550104"));
        // The same screen instance has taken thread 8 and its members; controller.get still
        // returns it.
        GroupConversationActivity group = controller.get();
        // Polls until thread 8's message is shown before typing into the switched screen.
        ConversationDetailActivityTest.waitFor(() -> shows(group.findViewById(R.id.group_conversation_list), "other group here"));
        assertTrue(shows(group.findViewById(R.id.group_conversation_list), "other group here"));
        ((EditText) group.findViewById(R.id.group_editText)).setText("on my way");
        group.findViewById(R.id.group_send_message1).performClick();
        sendAnyway();

        // Sent only to thread 8's members, none to thread 7's.
        assertEquals(Arrays.asList("5550103", "5550104"), sentTo("on my way"));
    }

    @Test
    public void anotherGroupWhoseMembersAreUnknownClosesTheScreen() {
        DeviceMessages.sms(7, "5550101", "hello group", 1);
        DeviceMessages.sms(9, "5550103", "from an unknown group", 1);
        ActivityController<GroupConversationActivity> controller = Robolectric.buildActivity(GroupConversationActivity.class,
                groupIntent(7, "5550101", "5550102")).setup();
        // Replaces the mms-sms provider with a DeviceMessages subclass whose queries all return an
        // empty cursor with only a recipient_ids column, so thread 9's members cannot be looked
        // up.
        ShadowContentResolver.registerProviderInternal("mms-sms", new DeviceMessages() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(new String[] {"recipient_ids"}); // the phone has no row for thread 9
            }
        });
        // no member list in the new intent
        controller.newIntent(new Intent(app, GroupConversationActivity.class).putExtra("thread_id", 9));
        // With neither a member list in the intent nor a row to read members from, the screen
        // finishes.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void withGroupMmsOnTheMembersGetOneMmsThroughTheMmscAndItIsStored() throws Exception {
        DeviceMessages.sms(7, "5550101", "hello group", 1);
        // Group MMS is not turned off in this test, unlike the SMS tests, so one MMS is expected.
        GroupConversationActivity group = openGroup(7, "5550101", "5550102");
        // The stub MMSC is set up after the screen opens and stopped in finally.
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            ((EditText) group.findViewById(R.id.group_editText)).setText("one mms for all");
            MmsSendTest.send(app, () -> {
                group.findViewById(R.id.group_send_message1).performClick();
                sendAnyway();
            });

            assertEquals(1, mmsc.received.size());
            SendReq req = (SendReq) new PduParser(mmsc.received.get(0)).parse();
            assertEquals(2, req.getTo().length);
            // No sms row carries the text, so nothing went as SMS as well.
            assertEquals(0, sentTo("one mms for all").size());
            // The sent MMS is stored as a pdu row in the sent box (msg_box 2) with message id
            // msg1.
            Cursor sent = DeviceMessages.db.query("pdu", null, "msg_box=2 AND m_id='msg1'", null, null, null, null);
            assertTrue(sent.moveToFirst());
        } finally {
            mmsc.stop();
        }
    }

    /** A picture with its caption sent as one MMS to the group shows on the group screen still open. */
    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void aPictureWithItsCaptionSentAsMmsShowsOnTheOpenGroupScreen() throws Exception {
        // thread 1: the one the device's store makes for these members when the MMS is stored
        DeviceMessages.sms(1, "5550101", "hello group", 1);
        GroupConversationActivity group = openGroup(1, "5550101", "5550102");
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            // A 40 by 30 PNG is written to the app's cache directory, and its file URI is handed
            // to the screen as a successful result for request code 12.
            File picture = new File(app.getCacheDir(), "picture.png"); // chosen from the gallery
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
            group.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            View send = group.findViewById(R.id.group_send_message1);
            ImsTestSetup.await(send::isEnabled); // once its thumbnail is made
            ((EditText) group.findViewById(R.id.group_editTextAttach)).setText("our table");
            // The caption goes in the attachment text field, not the main editor; send must be
            // shown and enabled with it.
            assertTrue(send.isShown() && send.isEnabled());
            MmsSendTest.send(app, () -> {
                send.performClick();
                sendAnyway();
            });

            // One PDU reached the MMSC for both members.
            assertEquals(1, mmsc.received.size());
            ListView list = group.findViewById(R.id.group_conversation_list);
            // The open screen's list is polled until a row's attachment text shows the caption.
            ImsTestSetup.await(() -> ConversationDetailActivityTest.rowShowing(list, R.id.attachment_text, "our table") != null);
        } finally {
            mmsc.stop();
        }
    }
}
