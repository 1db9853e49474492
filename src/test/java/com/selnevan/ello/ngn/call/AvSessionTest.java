package com.selnevan.ello.ngn.call;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.DOMAIN;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertTrue;

import com.selnevan.ello.ngn.call.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.registration.CallController;

import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls through the call controller, with a second phone on the IMS core stand-in as the other party. */
@RunWith(RobolectricTestRunner.class)
public class AvSessionTest {
    private ImsTestSetup ims;
    private SipStack peer;
    private volatile CallSession peerCall;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
        peer = new SipStack(new SipCallback() {
            @Override
            public int handleInviteEvent(InviteEvent e) {
                if (e.getType() == tsip_invite_event_type_t.tsip_i_newcall) {
                    peerCall = e.takeCallSessionOwnership();
                }
                return 0;
            }
        }, "sip:" + DOMAIN, PEER + "@" + DOMAIN, uri(PEER));
        peer.setPassword("secret");
        peer.setProxyCSCF("127.0.0.1", ims.core.getPort(), "UDP", "ipv4");
        peer.start();
        new RegistrationSession(peer).register_();
        await(() -> ims.core.isRegistered(PEER));
    }

    @After
    public void tearDown() {
        peer.stop();
        ims.close();
        // The in-call screen releases ended sessions; it does not run here.
        AvSession.releaseAllSessions();
    }

    @Test
    public void outgoingCallRingsIsAnsweredHeldResumedTakesDtmfAndHangsUp() throws Exception {
        long callId = CallController.makeCall2(PEER, MediaType.Audio, 2, false);
        AvSession call = AvSession.findSessionById(callId);
        await(() -> peerCall != null && call.getState() == CallState.RINGING);
        peerCall.accept();
        await(() -> call.getState() == CallState.INCALL);

        assertTrue(CallController.holdCall2(callId, true));
        await(() -> call.getState() == CallState.HOLD);
        assertTrue(CallController.holdCall2(callId, false));
        await(() -> call.getState() == CallState.INCALL);

        assertTrue(call.sendDtmf(5));
        await(() -> ims.core.received().contains("SIP/2.0 200 INFO"));

        assertTrue(CallController.hangUpCall2(callId));
        await(() -> call.getState() == CallState.TERMINATED && ims.core.received().contains("SIP/2.0 200 BYE"));
    }

    @Test
    public void incomingCallIsDeliveredAnsweredAndEndsOnTheRemoteHangUp() throws Exception {
        CallSession out = new CallSession(peer);
        out.callAudio(uri(NUMBER));
        await(() -> AvSession.getSessionCount() == 1 && ims.core.received().contains("SIP/2.0 180 INVITE"));
        AvSession call = AvSession.getFirstSession();
        assertTrue(call.getRemotePartyUri().contains(PEER));

        assertTrue(CallController.acceptCall2(call.getId()));
        await(() -> call.getState() == CallState.INCALL);
        out.hangup();
        await(() -> call.getState() == CallState.TERMINATED);
    }
}
