package com.selnevan.ello.ngn.call;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.DOMAIN;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.sip.SipStack2;

import java.util.Collections;

import org.fenvavia.imscore.ImsCoreServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

/** SMS over IMS against the SMSC of the IMS core stand-in: RP-ACK, delivery with RP-ACK back, RP-ERROR. */
@RunWith(RobolectricTestRunner.class)
public class NgnMessagingSessionTest {
    private static final String SMSC = "sip:" + ImsCoreServer.SMSC + "@" + DOMAIN;
    private ImsTestSetup ims;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
    }

    @After
    public void tearDown() {
        ims.close();
    }

    @Test
    public void smsToTheOwnNumberIsAcknowledgedDeliveredAndAcknowledgedBack() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ims.app.getPackageName());
        NgnMessagingSession session = NgnMessagingSession.createOutbound(SipStack2.stack, uri(NUMBER));
        assertTrue(session.sendBinaryMessage("hello", SMSC, 7, false, false, (byte) 0, (byte) 0, (byte) 0));
        // The RP-ACK marks message 7 sent; the RP-DATA delivered back is stored and answered with a second MESSAGE (RP-ACK).
        await(() -> smsRowUpdated(7, 2) && smsInserted("hello") && Collections.frequency(ims.core.received(), "MESSAGE") >= 2);
    }

    @Test
    public void smsToAnUnknownNumberFailsOnTheRpError() throws Exception {
        NgnMessagingSession session = NgnMessagingSession.createOutbound(SipStack2.stack, uri("+15559999999"));
        assertTrue(session.sendBinaryMessage("hello", SMSC, 8, false, false, (byte) 0, (byte) 0, (byte) 0));
        await(() -> smsRowUpdated(8, 5));
    }

    private boolean smsRowUpdated(int id, int type) {
        for (ShadowContentResolver.UpdateStatement update : shadowOf(ims.app.getContentResolver()).getUpdateStatements()) {
            if (update.getUri().toString().startsWith("content://sms") && update.getSelectionArgs() != null
                    && String.valueOf(id).equals(update.getSelectionArgs()[0]) && Integer.valueOf(type).equals(update.getContentValues().getAsInteger("type"))) {
                return true;
            }
        }
        return false;
    }

    private boolean smsInserted(String body) {
        for (ShadowContentResolver.InsertStatement insert : shadowOf(ims.app.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().toString().startsWith("content://sms") && body.equals(insert.getContentValues().getAsString("body"))) {
                return true;
            }
        }
        return false;
    }
}
