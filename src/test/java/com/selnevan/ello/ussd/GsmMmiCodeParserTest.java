package com.selnevan.ello.ussd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dialed strings classified as the outgoing-call path classifies them. */
@RunWith(RobolectricTestRunner.class)
public class GsmMmiCodeParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void supplementaryServiceCodesAreClassified() {
        GsmMmiCodeParser forwarding = GsmMmiCodeParser.newFromDialString("*21*5551234#", context, false);
        assertTrue(forwarding.isCallForwarding());
        assertTrue(forwarding.isActivation());
        assertFalse(forwarding.isUnrecognized());

        GsmMmiCodeParser waiting = GsmMmiCodeParser.newFromDialString("*#43#", context, false);
        assertTrue(waiting.isCallWaiting());
        assertTrue(waiting.isInterrogation());

        GsmMmiCodeParser clir = GsmMmiCodeParser.newFromDialString("#31#5551234", context, false);
        assertTrue(clir.isCallerIdRestrictionWithNumber());
        assertTrue(clir.isDeactivation());

        GsmMmiCodeParser barring = GsmMmiCodeParser.newFromDialString("*33*0000#,123", context, false);
        assertTrue(barring.isCallBarring());
    }

    @Test
    public void ussdAndShortCodesAndNumbers() {
        // A code ending in '#' that is no known service goes to the network as USSD.
        GsmMmiCodeParser ussd = GsmMmiCodeParser.newFromDialString("*1234#", context, false);
        assertNotNull(ussd);
        assertTrue(ussd.isUnrecognized());

        // Two digits starting with 1 are a call unless a call is up; then they are a short code.
        assertNull(GsmMmiCodeParser.newFromDialString("12", context, false));
        assertNotNull(GsmMmiCodeParser.newFromDialString("12", context, true));
        assertTrue(GsmMmiCodeParser.newFromDialString("5", context, false).isUnrecognized());

        assertNull(GsmMmiCodeParser.newFromDialString("5551234", context, false));
        assertNull(GsmMmiCodeParser.newFromDialString("911", context, true));
    }
}
