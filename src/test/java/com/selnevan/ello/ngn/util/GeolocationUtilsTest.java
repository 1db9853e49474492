/*
 * Checks three helpers against sip: with parameters, tel: and a quoted name-addr with a tag, each
 * yielding +15551234, and checks that a bare number passes through getUserName unchanged.
 */
package com.selnevan.ello.ngn.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The numbers the call log, SMS and notifications take out of SIP identities. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationUtilsTest {

    @Test
    public void theNumberIsTheUserPartOfAnyIdentityForm() {
        assertEquals("+15551234", GeolocationUtils.getUserName("sip:+15551234@ims.example;user=phone"));
        assertEquals("+15551234", GeolocationUtils.extractNumber("tel:+15551234"));
        assertEquals("+15551234", GeolocationUtils.getNumberFromUri("\"Bob\" <sip:+15551234@ims.example>;tag=1"));
        assertEquals("5551234", GeolocationUtils.getUserName("5551234"));
    }
}
