package com.selnevan.ello.ngn.call;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.DOMAIN;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.mms.MmsSendTest;

import com.ixvolia.ello.ui.BlockedNumbersListScreen;
import com.ixvolia.ello.ui.ConversationDetailActivity;
import com.ixvolia.ello.ui.ConversationDetailActivityTest;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.ixvolia.ello.ui.LaunchersTest;
import com.rbbn.wfc.R;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.fenvavia.imscore.ImsCoreServer;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** SMS over IMS against the SMSC of the IMS core stand-in: RP-ACK, delivery with RP-ACK back, RP-ERROR, a blocked sender, messages in a row. */
@RunWith(RobolectricTestRunner.class)
public class NgnMessagingSessionTest {
    /**
     * SIP URI of the core's SMSC. It is used as the service-centre address of each send and, in
     * one test, stored as the configured SMS SC URI.
     */
    private static final String SMSC = "sip:" + ImsCoreServer.SMSC + "@" + DOMAIN;
    private ImsTestSetup ims;

    @Before
    public void setUp() throws Exception {
        // the activated app on a ready phone
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        // Built anew for each test after activation and closed in tearDown.
        ims = new ImsTestSetup();
    }

    @After
    public void tearDown() {
        ims.close();
    }

    @Test
    public void smsToTheOwnNumberIsAcknowledgedDeliveredAndAcknowledgedBack() throws Exception {
        // The app is made the default SMS package in the tests that expect an incoming message to
        // be written into the SMS store.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ims.app.getPackageName());
        // The session is addressed to the app's own number, so the core routes the message back to
        // this same app.
        NgnMessagingSession session = NgnMessagingSession.createOutbound(SipStack2.stack, uri(NUMBER));
        // The 7 passed here is what smsRowUpdated later finds as the first selection argument of
        // the update that sets type 2, the sent type.
        assertTrue(session.sendBinaryMessage("hello", SMSC, 7, false, false, (byte) 0, (byte) 0, (byte) 0));
        // The RP-ACK marks message 7 sent; the RP-DATA delivered back is stored and answered with a second MESSAGE (RP-ACK).
        await(() -> smsRowUpdated(7, 2) && smsInserted("hello") && Collections.frequency(ims.core.received(), "MESSAGE") >= 2);
    }

    @Test
    public void smsToAnUnknownNumberFailsOnTheRpError() throws Exception {
        NgnMessagingSession session = NgnMessagingSession.createOutbound(SipStack2.stack, uri("+15559999999"));
        assertTrue(session.sendBinaryMessage("hello", SMSC, 8, false, false, (byte) 0, (byte) 0, (byte) 0));
        // An unknown number brings an RP-ERROR, so row 8 is updated with type 5, the failed type,
        // instead of 2.
        await(() -> smsRowUpdated(8, 5));
    }

    @Test
    public void smsFromANumberBlockedOnItsScreenGoesToTheBlockedMessages() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ims.app.getPackageName());
        // The number is blocked through the screen's own add dialog, the way a user would do it.
        BlockedNumbersListScreen screen = Robolectric.buildActivity(BlockedNumbersListScreen.class).setup().get();
        screen.findViewById(R.id.add_a_number).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editCode)).setText("+1 555-123-0002");
        // The number is entered in a formatted form, and the incoming message must still be
        // matched to it for the spam list to receive it.
        add.findViewById(R.id.dialog_block_btn).performClick();

        // the peer's phone sends an SMS over IP (RP-DATA with SMS-SUBMIT, UCS2) to the app's number
        SipStack peer = ims.phone(PEER, new SipCallback());
        // UTF-16 big-endian gives the UCS2 bytes, and their byte length is passed as the user-data
        // length.
        byte[] text = "win a prize".getBytes(StandardCharsets.UTF_16BE);
        RPMessage submit = SMSEncoder.encodeSubmit(ByteBuffer.allocateDirect(1).put((byte) 1), 1, ImsCoreServer.SMSC, NUMBER,
                "", ByteBuffer.allocateDirect(text.length).put(text), text.length);
        // A direct buffer sized to the encoded payload receives the RP bytes, and the count
        // getPayload returns is the length sent.
        ByteBuffer rp = ByteBuffer.allocateDirect((int) submit.getPayloadLength());
        MessagingSession message = new MessagingSession(peer);
        message.setToUri(SMSC);
        // The 3GPP SMS content type marks the MESSAGE body as an RP message.
        message.addHeader("Content-Type", "application/vnd.3gpp.sms");
        message.send(rp, submit.getPayload(rp, rp.capacity()));

        // Waits for either outcome, so the wait also ends if the message is stored as a normal
        // SMS; the assertions below then show which one happened.
        await(() -> !SmartChatEngine.getInstance().getMessageStore().isSpamListEmpty() || smsInserted("win a prize"));
        peer.stop();
        // The message must not be in the SMS store, and the blocked-message list must hold it.
        assertFalse(smsInserted("win a prize"));
        assertFalse(SmartChatEngine.getInstance().getMessageStore().isSpamListEmpty());
    }

    @Test
    public void smsTypedInARowInAThreadAreEachMarkedSentOnTheirRpAck() throws Exception {
        // sentType reads DeviceMessages.db, which this test prepares through DeviceMessages.setUp.
        DeviceMessages.setUp();
        // The SMSC URI is stored and committed before the thread screen is built and any message
        // is sent from it.
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_SMS_SC_URI_CONFIG_PREFS", SMSC);
        SmartChatEngine.getInstance().getPreferences().commit();
        // Seeds thread 3 with one message from PEER, so the screen opens on an existing
        // conversation with that contact.
        DeviceMessages.sms(3, PEER, "are you there?", 1);
        ConversationDetailActivity thread = Robolectric.buildActivity(ConversationDetailActivity.class, new Intent(ims.app,
                ConversationDetailActivity.class).putExtra("contact_number", PEER).putExtra("thread_id", 3)).setup().get();
        // Two messages are sent one after the other, and each must reach type 2 before the next
        // one is typed.
        for (String text : new String[] { "on my way", "ten minutes" }) {
            ((EditText) thread.findViewById(R.id.editText)).setText(text);
            thread.findViewById(R.id.send_message).performClick();
            ShadowLooper.idleMainLooper();
            assertNull("no roaming-charge warning while registered", ShadowAlertDialog.getLatestAlertDialog());
            // Type 2 means the RP-ACK for that message was handled. sentType returns -1 while no
            // row with that body exists.
            await(() -> sentType(text) == 2);
        }
    }

    /**
     * Uses MmsSendTest's shadows for data on the SIM and for the host network, and its MMSC. The
     * MMSC is stopped in the finally block even when an assertion fails.
     */
    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void aPictureSentInAThreadShowsThereOnceWithItsCaptionAndTheAppStaysRegistered() throws Exception {
        DeviceMessages.setUp();
        // setUpDevice returns the running MMSC, which collects what the app sends into its
        // received list.
        MmscServer mmsc = MmsSendTest.setUpDevice(ims.app);
        try {
            DeviceMessages.sms(1, PEER, "send me the floor plan", 1);
            ConversationDetailActivity thread = Robolectric.buildActivity(ConversationDetailActivity.class, new Intent(ims.app,
                    ConversationDetailActivity.class).putExtra("contact_number", PEER).putExtra("thread_id", 1)).setup().get();
            File picture = new File(ims.app.getCacheDir(), "plan.png"); // chosen from the gallery
            // A 32 by 24 black RGB PNG is written, so the attachment is a real image that can be
            // decoded for a thumbnail.
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", picture);
            // The picture is handed directly to onActivityResult with request code 12 and
            // RESULT_OK, as if a picker had returned this file.
            thread.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            ((EditText) thread.findViewById(R.id.editTextAttach)).setText("harbor at dusk");
            View send = thread.findViewById(R.id.send_message);
            await(() -> send.isShown() && send.isEnabled()); // once its thumbnail is made
            MmsSendTest.send(ims.app, () -> {
                send.performClick();
                ShadowLooper.idleMainLooper();
            });

            // Exactly one MMS reached the MMSC.
            assertEquals(1, mmsc.received.size());
            ListView list = thread.findViewById(R.id.conversation_list);
            ConversationDetailActivityTest.rowShowing(list, R.id.attachment_text, "harbor at dusk");
            // Counts the visible rows that show the caption, to check that the sent picture
            // appears exactly once in the list.
            int shown = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView caption = list.getChildAt(i).findViewById(R.id.attachment_text);
                // A row without an attachment_text view, or with another text, adds 0.
                shown += caption != null && caption.getText().toString().equals("harbor at dusk") ? 1 : 0;
            }
            assertEquals(1, shown);
            // The static SipService.registered flag must still be true after the MMS was sent.
            assertTrue(SipService.registered);
        } finally {
            mmsc.stop();
        }
    }

    @Test
    public void aReceivedSmsShowsTheNewMessageNotificationWhileAMissedCallIsPending() throws Exception {
        DeviceMessages.setUp();
        // one missed call: clearing the missed-call notification leaves the clear count at it
        AppLibBridge.appInterface.setClearCount(1);
        // The SMS goes to the app's own number, so it comes back as a received message.
        NgnMessagingSession session = NgnMessagingSession.createOutbound(SipStack2.stack, uri(NUMBER));
        assertTrue(session.sendBinaryMessage("dinner at 8?", SMSC, 9, false, false, (byte) 0, (byte) 0, (byte) 0));

        // the received message asks the worker for a notification refresh
        Intent[] refresh = new Intent[1];
        // Each poll drains every started service and keeps the last one aimed at NgnWorkerService;
        // other services are skipped.
        await(() -> {
            for (Intent started; (started = shadowOf(ims.app).getNextStartedService()) != null; ) {
                refresh[0] = NgnWorkerService.class.getName().equals(started.getComponent().getClassName()) ? started : refresh[0];
            }
            return refresh[0] != null;
        });
        // Started services are only recorded by Robolectric, so the worker is built and started by
        // hand with the captured intent.
        Robolectric.buildService(NgnWorkerService.class, refresh[0]).create().startCommand(0, 1);
        NotificationManager notifications = ims.app.getSystemService(NotificationManager.class);
        // Notification 1 is awaited because it may not be posted yet when startCommand returns.
        await(() -> shadowOf(notifications).getNotification(1) != null);
        // The notification text is the SMS body, which shows the message was notified despite the
        // pending clear count of 1.
        assertEquals("dinner at 8?", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Returns the type of the first device SMS row with that body, or -1 if there is none.
     * Try-with-resources closes the cursor.
     */
    private static int sentType(String body) {
        try (Cursor row = DeviceMessages.db.rawQuery("SELECT type FROM sms WHERE body = ?", new String[] { body })) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    /**
     * True once any update on an sms URI had the id as its first selection argument and set type
     * to the given value. Updates without selection arguments are skipped.
     */
    private boolean smsRowUpdated(int id, int type) {
        for (ShadowContentResolver.UpdateStatement update : shadowOf(ims.app.getContentResolver()).getUpdateStatements()) {
            if (update.getUri().toString().startsWith("content://sms") && update.getSelectionArgs() != null
                    && String.valueOf(id).equals(update.getSelectionArgs()[0]) && Integer.valueOf(type).equals(update.getContentValues().getAsInteger("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once any insert on an sms URI carried exactly this body.
     */
    private boolean smsInserted(String body) {
        for (ShadowContentResolver.InsertStatement insert : shadowOf(ims.app.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().toString().startsWith("content://sms") && body.equals(insert.getContentValues().getAsString("body"))) {
                return true;
            }
        }
        return false;
    }
}
