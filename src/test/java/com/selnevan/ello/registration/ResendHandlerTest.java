/*
 * Runs SMS over IMS against ImsCoreServer through ImsTestSetup, which setUp creates and tearDown
 * closes. Device SMS rows live in DeviceMessages' database and are read back by their type column.
 * One test sends the RP-ACK timeout intent to the registration service and waits for the sending
 * row to fail and the queued row to be sent. The other sends a group SMS to two members and counts
 * the MESSAGE requests the core receives.
 */
package com.selnevan.ello.registration;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER2;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;

import java.util.Collections;
import java.util.LinkedHashSet;

import org.fenvavia.imscore.ImsCoreServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

/** SMS over IMS against the IMS core stand-in: resend of the Wi-Fi queue when the SMSC's RP-ACK does not come; group SMS. */
@RunWith(RobolectricTestRunner.class)
public class ResendHandlerTest {
    private ImsTestSetup ims;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
        // The SMSC the provisioning names: the IMS core stand-in's.
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_SMS_SC_URI_CONFIG_PREFS",
                "sip:" + ImsCoreServer.SMSC + "@" + ImsTestSetup.DOMAIN);
        SmartChatEngine.getInstance().getPreferences().commit();
        // Makes the app the default SMS package, the role Android gives write access to the SMS
        // store.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ims.app.getPackageName());
        DeviceMessages.setUp();
    }

    @After
    public void tearDown() {
        ims.close();
    }

    /**
     * Reads the type column of one sms row straight from the database; in Android's SMS store 4 is
     * outbox, 6 queued, 5 failed and 2 sent.
     */
    private int type(long id) {
        Cursor c = DeviceMessages.db.rawQuery("SELECT type FROM sms WHERE _id = " + id, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    /** The timed-out message is marked failed and the one queued behind it goes out over IMS. */
    @Test
    public void rpAckTimeoutFailsTheSendingMessageAndSendsTheQueuedOne() throws Exception {
        // The first row is in the outbox (4), as the message being sent, and the second is queued
        // (6) behind it.
        long sending = insert("first", 4, 32);
        long queued = insert("second", 6, 64);
        // Takes a baseline of MESSAGE requests so that the wait below can tell when a new one
        // arrives.
        int messages = Collections.frequency(ims.core.received(), "MESSAGE");

        Robolectric.buildService(NgnRegistrationService.class, new Intent("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT"))
                .create().startCommand(0, 1);

        // Waits until the queued row is sent (2) and at least one new MESSAGE has reached the
        // core; by then the timed-out row must be failed (5).
        await(() -> type(queued) == 2 && Collections.frequency(ims.core.received(), "MESSAGE") > messages);
        assertEquals(5, type(sending));
    }

    /** A group message over IMS goes as one MESSAGE per member, the next after the SMSC's RP-ACK; each row ends sent. */
    @Test
    public void groupSmsOverImsSendsOneMessagePerMember() throws Exception {
        // Registers SmsSenderTest.Threads under the mms-sms authority, so the sender's resolver
        // calls to that authority reach it.
        Robolectric.setupContentProvider(SmsSenderTest.Threads.class, "mms-sms");
        // A LinkedHashSet keeps PEER ahead of PEER2 and holds each member once.
        LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
        members.add(new NgnPhoneNumber(PEER));
        members.add(new NgnPhoneNumber(PEER2));
        int messages = Collections.frequency(ims.core.received(), "MESSAGE");

        SmsSender.sendBroadcastSMS(ims.app, members, "hi all", true, 0);

        // Rows 1 and 2 are the rows the send writes into the empty store; the wait also needs
        // broadcastState cleared, which marks the group send as finished.
        await(() -> SmsSender.broadcastState == null && type(1) == 2 && type(2) == 2);
        // Exactly two new MESSAGE requests, one for each member.
        assertEquals(messages + 2, Collections.frequency(ims.core.received(), "MESSAGE"));
    }

    /**
     * Inserts an SMS row for NUMBER dated now, with the given body, type and status, and returns
     * the id parsed from the URI the insert returns.
     */
    private long insert(String body, int type, int status) {
        ContentValues row = new ContentValues();
        row.put("address", NUMBER);
        row.put("body", body);
        row.put("date", System.currentTimeMillis());
        row.put("type", type);
        row.put("status", status);
        return ContentUris.parseId(ims.app.getContentResolver().insert(Uri.parse("content://sms/"), row));
    }
}
