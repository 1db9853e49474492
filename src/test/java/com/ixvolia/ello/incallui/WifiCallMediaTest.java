/*
 * Drives real SIP signalling between the app's call stack and a second SIP phone registered on the
 * test IMS core, then checks the call screen and the handover result. setUp starts the core and
 * the peer phone, whose callback keeps the session of its first incoming call in peerCall so a
 * test can answer it. tearDown stops the peer, closes the core and calls
 * AvSession.releaseAllSessions, since the handout test waits for a session count of exactly one.
 * The video test places the call, waits for ringing, has the peer accept, then opens the video
 * screen and taps demote. The handout test has the peer call in, answers, sets the handover
 * preferences and fires the handout broadcast.
 */
package com.ixvolia.ello.incallui;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvolia.ello.config.SharedConfig;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.HandoverUtil;

import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A Wi-Fi call with a second phone on the IMS core stand-in: the video call screen and its
 * downgrade to voice, and the handout of a voice call to cellular.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCallMediaTest {
    private ImsTestSetup ims;
    private SipStack peer;
    /**
     * Written from the peer's SIP callback and read inside await conditions; volatile so the
     * polling loop sees the write if the callback runs on another thread. It stays null until the
     * peer sees a new call.
     */
    private volatile CallSession peerCall;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
        peer = ims.phone(PEER, new SipCallback() {
            @Override
            public int handleInviteEvent(InviteEvent e) {
                if (e.getType() == tsip_invite_event_type_t.tsip_i_newcall) {
                    // Taking ownership keeps the session alive so the test can call accept on it
                    // later; only tsip_i_newcall events are kept, and the handler returns 0 for
                    // every event type.
                    peerCall = e.takeCallSessionOwnership();
                }
                return 0;
            }
        });
    }

    @After
    public void tearDown() {
        peer.stop();
        ims.close();
        AvSession.releaseAllSessions();
    }

    @Test
    public void videoCall_screenShowsTheVideoAndDowngradesToVoice() throws Exception {
        long id = CallController.makeCall2(PEER, MediaType.AudioVideo, 2, false);
        AvSession call = AvSession.findSessionById(id);
        // Both conditions are needed before accept: peerCall could still be null while the caller
        // already rings, or the reverse.
        await(() -> peerCall != null && call.getState() == CallState.RINGING);
        peerCall.accept();
        await(() -> call.getState() == CallState.INCALL);
        // The screen is built only from these extras; sessionId ties it to the live AvSession, and
        // the number extra is what the contact name field is asserted to show.
        Intent show = new Intent(ims.app, InCallUiVideoFragment.class).putExtra("sessionId", call.getId())
                .putExtra("number", PEER).putExtra("callMediaType", 2).putExtra("callConnectTime", System.currentTimeMillis());
        InCallUiVideoFragment screen = Robolectric.buildActivity(InCallUiVideoFragment.class, show).setup().get();
        assertEquals(PEER, ((TextView) screen.findViewById(R.id.tv_contact_name)).getText().toString());

        // INVITEs seen so far are counted before the tap, so the wait below detects the new
        // re-INVITE rather than matching the initial one.
        int invites = Collections.frequency(ims.core.received(), "INVITE");
        screen.findViewById(R.id.ib_video_demote).performClick();
        // A re-INVITE offers audio only on the same dialog; the other phone takes it.
        await(() -> Collections.frequency(ims.core.received(), "INVITE") > invites
                && Collections.frequency(ims.core.received(), "ACK") > 1 && call.getState() == CallState.INCALL);
        // Once the renegotiation is answered the session reports audio only, while the call itself
        // stays connected.
        assertEquals(MediaType.Audio, call.getMediaType());

        screen.finish();
    }

    @Test
    public void voiceCall_handedOutToCellularThroughTheStn() throws Exception {
        // The other phone calls in over Wi-Fi and the user answers.
        CallSession in = new CallSession(peer);
        in.callAudio(uri(NUMBER));
        // A session count of one plus a 180 relayed through the core means the incoming call is
        // ringing on the app side before acceptCall2 is tried.
        await(() -> AvSession.getSessionCount() == 1 && ims.core.received().contains("SIP/2.0 180 INVITE"));
        AvSession call = AvSession.getFirstSession();
        assertTrue(CallController.acceptCall2(call.getId()));
        await(() -> call.getState() == CallState.INCALL);
        // The gateway extra asserted below carries this number, and it is set only after the call
        // is connected, just before the trigger.
        SmartChatEngine.getInstance().getPreferences().putString("ENGMENU_CALL_STN_NUMBER", "+15550009999");
        SmartChatEngine.getInstance().getPreferences().commit();
        SharedConfig.getEditor().putInt("SUPPORTED_HO_TYPE", 1).commit();
        // Earlier started activities are cleared so getNextStartedActivity below returns the
        // intent produced by the handout.
        shadowOf(ims.app).clearNextStartedActivities();

        // The call quality checks ask for the handout.
        ims.app.sendBroadcast(new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC").setPackage(ims.app.getPackageName()));
        // Runs queued main-thread work for 200 ms of virtual time so the broadcast receiver, and
        // anything it posts, has run before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        Intent cellular = shadowOf(ims.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, cellular.getAction());
        // The dialled number is the peer's number without its first two characters.
        assertTrue(cellular.getDataString().endsWith(PEER.substring(2)));
        assertEquals("tel:+15550009999", cellular.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
        assertTrue(HandoverUtil.isHandoverTriggered());
        // The handover flag is static state reached through HandoverUtil, so it is reset here to
        // keep later tests from seeing a handover already triggered.
        HandoverUtil.setHandoverTriggered(false);
        CallController.hangUpCall2(call.getId());
    }
}
