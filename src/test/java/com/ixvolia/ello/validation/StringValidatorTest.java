/*
 * Checks how StringValidator and StringSetValidator2, each built from a list of rule objects,
 * accept or reject setting values. validate only answers true or false, while parse and
 * validateAndConvert throw a ValidationException on a bad value. The fourth constructor argument
 * is the error id that exception carries: 9999 and 45 in these tests.
 */
package com.ixvolia.ello.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixvolia.ello.validation.rule.AddressValidator;
import com.ixvolia.ello.validation.rule.ExpiryValidator;
import com.ixvolia.ello.validation.rule.HostValidator;
import com.ixvolia.ello.validation.rule.PortValidator;
import com.ixvolia.ello.validation.rule.ZipCodeRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** The checks the provisioning loader runs on received settings (as ConfigRegistry sets them up). */
@RunWith(RobolectricTestRunner.class)
public class StringValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pcscfHostNeedsHostAndValidPort() throws ValidationException {
        StringValidator pcscf = new StringValidator(7, 64, false, 9999,
                new HostValidator(), new PortValidator(), new AddressValidator());
        // validateAndConvert drops the spaces around the value, so " pcscf.example.org:5060 "
        // comes back as "pcscf.example.org:5060".
        assertEquals("pcscf.example.org:5060", pcscf.validateAndConvert("configAcs_NETWORK_PCSCF_HOST", " pcscf.example.org:5060 ", context));
        // A bare IPv4 address with no port also passes this combination of host, port and address
        // rules.
        assertTrue(pcscf.validate("p", "127.0.0.1", context));
        // 70000 is above 65535, the highest TCP/UDP port, and the value is rejected.
        assertFalse(pcscf.validate("p", "pcscf.example.org:70000", context));
        // A value with a URL scheme in front of the host is not accepted as a host.
        assertFalse(pcscf.validate("p", "http://pcscf.example.org", context));
        try {
            // An empty value makes parse throw, and the exception carries 9999, the id passed to
            // the constructor.
            pcscf.parse("configAcs_NETWORK_PCSCF_HOST", "", context);
            fail();
        } catch (ValidationException e) {
            assertEquals(9999, e.getErrorId());
        }
    }

    @Test
    public void expiryMustHaveTheStampForm() {
        // The expiry rule takes a UTC stamp of the form 2027-01-31T23:59:59Z; a day/month/year
        // date fails parse with id 45.
        StringValidator expiry = new StringValidator(0, 1024, true, 45, new ExpiryValidator());
        assertTrue(expiry.validate("configAcs_ACTIVATION_EXPIRY", "2027-01-31T23:59:59Z", context));
        try {
            expiry.parse("configAcs_ACTIVATION_EXPIRY", "31/01/2027", context);
            fail();
        } catch (ValidationException e) {
            assertEquals(45, e.getErrorId());
        }
    }

    @Test
    public void plmnListParsesToSet() throws ValidationException {
        // A comma-separated list becomes an insertion-ordered set with the spaces around each
        // entry removed; one entry with a letter, "31A", makes the whole list fail with id 9999.
        StringSetValidator2 plmns = new StringSetValidator2(0, 1024, true, 9999, new ZipCodeRule());
        assertEquals(new LinkedHashSet<>(Arrays.asList("310260", "310410")),
                plmns.parse("ACTIVATION_PLMN_LIST", "310260, 310410", context));
        try {
            plmns.parse("ACTIVATION_PLMN_LIST", "310260,31A", context);
            fail();
        } catch (ValidationException e) {
            assertEquals(9999, e.getErrorId());
        }
    }
}
