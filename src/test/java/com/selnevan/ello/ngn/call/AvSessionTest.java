package com.selnevan.ello.ngn.call;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.DOMAIN;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER2;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixvolia.ello.ui.SCTransparentActivity;
import com.ixvolia.ello.ui.UiUtils;
import com.rbbn.wfc.R;

import com.selnevan.ello.ngn.call.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.ussd.GsmMmiCodeParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvavia.imscore.ImsCoreServer;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls through the call controller, with a second phone on the IMS core stand-in as the other party. */
@RunWith(RobolectricTestRunner.class)
public class AvSessionTest {
    private ImsTestSetup ims;
    private SipStack peer;
    private volatile CallSession peerCall;
    private final Map<String, CallSession> calls = new ConcurrentHashMap<String, CallSession>();

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
        peer = phone(PEER);
    }

    /** A phone on the core that keeps its calls by Call-ID, and takes a call that replaces one of them in its place. */
    private SipStack phone(String number) throws Exception {
        return ims.conferencePhone(number, calls, call -> peerCall = call);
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

    @Test
    public void ussdOverImsShowsTheNetworksQuestionSendsTheAnswerAndShowsTheFinalReply() throws Exception {
        UiUtils.handleRouteOverIp(ims.app, "*100#", GsmMmiCodeParser.newFromDialString("*100#", ims.app, false));
        Robolectric.buildActivity(SCTransparentActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        // The USSD service asks back in an INFO with the string it got; the user answers in the dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.body_text_ussd) != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) question.findViewById(R.id.body_text_ussd)).setText("1");
        question.findViewById(R.id.default_send).performClick();
        // The final reply comes in the network's BYE and is shown (after the dialog that waits for it).
        String waiting = ims.app.getString(R.string.str_ussd_progress);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != question
                && !waiting.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void twoCallsMergeIntoTheConferenceOfTheFocus() throws Exception {
        SipStack peer2 = phone(PEER2);
        long first = answeredCall(PEER);
        assertTrue(CallController.holdCall2(first, true));
        await(() -> AvSession.findSessionById(first).getState() == CallState.HOLD);
        long second = answeredCall(PEER2);
        String factory = "sip:" + ImsCoreServer.CONFERENCE_FACTORY + "@" + DOMAIN;
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", factory);
        SmartChatEngine.getInstance().getPreferences().commit();
        CallController.makeCall2(factory, MediaType.Audio, 2, false);
        // The app subscribes to the focus and refers both calls to it; both parties take the focus's call
        // in place of theirs, so both calls end and the conference goes on with both of them in it.
        await(() -> AvSession.findSessionById(first).getState() == CallState.TERMINATED && AvSession.findSessionById(second).getState()
                == CallState.TERMINATED && AvSession.connectedConfMembers.containsAll(List.of(PEER, PEER2)));
        assertEquals(CallState.INCALL, AvSession.getConferenceSession().getState());
        assertEquals("sip:conf1@127.0.0.1:" + ims.core.getPort(), SipService.conferenceRemoteUri);
        peer2.stop();
    }

    @Test
    public void callToANumberTheCoreDoesNotKnowEnds() throws Exception {
        // The end is told by broadcast after the state changes; a receiver takes it on the main thread.
        List<Short> endCodes = new java.util.ArrayList<Short>();
        ims.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
                if (args != null && args.getEventType() == NgnInviteEventType.TERMINATED) {
                    endCodes.add(intent.getShortExtra("sipCode", (short) 0));
                }
            }
        }, new android.content.IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));
        long callId = CallController.makeCall2("+15559999999", MediaType.Audio, 2, false);
        // The core answers 404; the call ends and the end is told with that code.
        await(() -> AvSession.findSessionById(callId).getState() == CallState.TERMINATED && endCodes.contains((short) 404));
    }

    private long answeredCall(String number) throws Exception {
        peerCall = null;
        long callId = CallController.makeCall2(number, MediaType.Audio, 2, false);
        await(() -> peerCall != null);
        peerCall.accept();
        await(() -> AvSession.findSessionById(callId).getState() == CallState.INCALL);
        return callId;
    }
}
