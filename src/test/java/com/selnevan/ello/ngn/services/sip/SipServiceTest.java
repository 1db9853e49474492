/*
 * Each test gets a new ImsTestSetup, so it starts with the app registered on the loopback core and
 * subscribed to reg-event, and closes it afterwards. Tests drive the SIP service and check the
 * result from two sides: the short strings the core records for what it received, and the
 * registration-change broadcasts the app sent, which registrationEvents collects from the shadow
 * application. Waits use ImsTestSetup.await, which advances the main looper while polling, because
 * the stack replies on its own threads.
 */
package com.selnevan.ello.ngn.services.sip;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationStatus;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.RegistrationRules;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMS registration, the stack's stop and start and OPTIONS answers, through the SIP service the engine creates, against the IMS core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * A new setup for every test, so each test starts from a completed registration.
     */
    private ImsTestSetup ims;

    @Before
    public void setUp() throws Exception {
        // Returns only after the 200 and the follow-up SUBSCRIBE have been seen, or fails with
        // "timed out" after about twenty seconds.
        ims = new ImsTestSetup();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, and stops the app's stack, then the core, then
        // the engine.
        ims.close();
    }

    @Test
    public void registersSubscribesRefreshesAndDeregisters() throws Exception {
        // REGISTER, 401, REGISTER with the digest, 200 with the identities.
        assertEquals(List.of("REGISTER", "REGISTER"), ims.core.received().subList(0, 2));
        assertEquals(ImsTestSetup.uri(NUMBER), ims.sipService.getPAssociatedUri());
        // With withCodes false each entry is a RegistrationStatus, so the list compares directly
        // with enum values; exactly two broadcasts are expected so far.
        assertEquals(List.of(RegistrationStatus.REGISTRATION_INPROGRESS, RegistrationStatus.REGISTRATION_OK), registrationEvents(false));
        // The reg-event subscription gets its NOTIFY, and the contact is in the regcache.
        await(() -> ims.core.received().contains("SUBSCRIBE") && ims.core.received().contains("SIP/2.0 200 NOTIFY"));
        try (Cursor rows = ims.app.getContentResolver().query(ProviderUris.RegcacheUris.CONTENT_URI, null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertTrue(rows.getString(rows.getColumnIndexOrThrow("sip_uri")).startsWith("sip:" + NUMBER + "@127.0.0.1:"));
        }

        ims.sipService.refreshRegistration();
        // The first two recorded entries are the setup's REGISTERs, so this waits until the
        // refresh brings the REGISTER count to four or more.
        await(() -> Collections.frequency(ims.core.received(), "REGISTER") >= 4);
        assertTrue(SipService.registered);

        // unregister must report success; the wait then needs both sides: the core dropping the
        // binding and the app broadcasting UNREGISTRATION_OK.
        assertTrue(ims.sipService.unregister());
        await(() -> !ims.core.isRegistered(NUMBER) && registrationEvents(false).contains(RegistrationStatus.UNREGISTRATION_OK));
        assertFalse(SipService.registered);
    }

    @Test
    public void stackStopsAndStartsAgain() throws Exception {
        // stopStack must report success and leave the stack unavailable; register then repeats the
        // setup's two calls, where the first restarts the stack.
        assertTrue(ims.sipService.stopStack());
        assertFalse(SipStack2.isAvailable());
        ims.register();
        assertTrue(SipStack2.isStarted());
    }

    @Test
    public void optionsAreAnsweredByTheApp() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A minimal OPTIONS whose Via names this socket with rport, so the 200 comes back
            // here; the branch begins with the RFC 3261 cookie z9hG4bK, and ISO-8859-1 keeps each
            // character to one byte.
            byte[] options = ("OPTIONS " + ImsTestSetup.uri(NUMBER) + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                    + ";branch=z9hG4bKoptions;rport\r\nFrom: <sip:probe@ims.test>;tag=1\r\nTo: <" + ImsTestSetup.uri(NUMBER)
                    + ">\r\nCall-ID: options-1\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(options, options.length, InetAddress.getLoopbackAddress(), ims.core.getPort()));
            // With five seconds as the limit, a missing answer ends receive with
            // SocketTimeoutException and fails the test instead of hanging it.
            socket.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            socket.receive(answer);
            assertTrue(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.ISO_8859_1).startsWith("SIP/2.0 200"));
        }
    }

    @Test
    public void keepAliveAlarmPingsTheProxyWhileRegistered() throws Exception {
        // Calls the alarm's expiry handler directly instead of waiting for the alarm; the core
        // must then record a "keep-alive".
        SipService.AlarmHandler.handleKeepAliveAlarmExpiry();
        await(() -> ims.core.received().contains("keep-alive"));
    }

    @Test
    public void registrationWithAWrongPasswordEndsUnregisteredWithThe401() throws Exception {
        // Deregisters and stops the stack first, so the register calls below start a new stack
        // after the password has changed to "wrong".
        assertTrue(ims.sipService.unregister());
        await(() -> !ims.core.isRegistered(NUMBER));
        ims.sipService.stopStack();
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_IDENTITY_PASSWORD", "wrong");
        SmartChatEngine.getInstance().getPreferences().commit();
        // Only wifiCallingEnabled is set here; the setup also set deregistered.
        RegistrationRules.FeatureCaps caps = new RegistrationRules.FeatureCaps();
        caps.wifiCallingEnabled = true;
        ims.sipService.register(false, ims.app, caps);
        await(SipStack2::isReady);
        ims.sipService.register(false, ims.app, caps);
        // The core challenges the wrong digest again; the app takes the 401 as the end of the registration.
        await(() -> registrationEvents(true).contains("UNREGISTRATION_OK/401"));
        assertFalse(SipService.registered);
    }

    /** The registration events broadcast so far, each as its status or, withCodes, as "STATUS/sipCode". */
    private List<Object> registrationEvents(boolean withCodes) {
        // The scan restarts from an empty list after a ConcurrentModificationException, so one
        // result never mixes two states of the broadcast list.
        while (true) {
            List<Object> events = new ArrayList<Object>();
            try {
                for (Intent intent : shadowOf(ims.app).getBroadcastIntents()) {
                    if (NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.equals(intent.getAction())) {
                        NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED);
                        // With codes, an UNREGISTRATION_OK event carrying SIP code 401 becomes the
                        // string "UNREGISTRATION_OK/401".
                        events.add(withCodes ? args.getEventType() + "/" + args.getSipCode() : args.getEventType());
                    }
                }
                return events;
            } catch (java.util.ConcurrentModificationException e) {
                // A stack thread broadcast meanwhile: read again.
            }
        }
    }
}
