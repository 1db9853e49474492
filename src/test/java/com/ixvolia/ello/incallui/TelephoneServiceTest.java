/*
 * Drives TelephoneService with start commands the way Android delivers them, then checks the
 * static CallList and InCallPresenter singletons and the InCallActivity the service launched. Each
 * test sends commands through start(), builds the launched screen with inCallScreen(), and taps
 * answer-screen targets with tapTarget(). Every helper idles the main looper afterwards, so posted
 * work is done before the assertions run. tearDown resets the static call state, so each test
 * starts without calls left over from an earlier one.
 */
package com.ixvolia.ello.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.LP_GlowPadWrapper;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.media.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Wi-Fi calls through TelephoneService and its call model: a placed call brings up the in-call
 * screen; an incoming call is answered, or declined with a text reply; a connected call's speaker
 * route reaches the screen, and add call opens the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephoneServiceTest {
    private Application app;
    /**
     * Created once per test in setUp; start() sends every command through this same controller.
     */
    private ServiceController<TelephoneService> service;
    /**
     * Stays null until inCallScreen builds a screen, so tearDown checks it before shutting the
     * screen down.
     */
    private ActivityController<InCallActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppContext is set up from the Robolectric application before the service is built; the
        // speaker test later reads the platform audio manager through it.
        AppContext.initialize(app);
        // Granted at install on a device (normal permission); the call path's audio routing needs it.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(TelephoneService.class).create();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        // These clear the static call list, the static incoming receiver and every AvSession, so
        // the next test starts without this test's calls.
        CallList.getInstance().clear();
        com.ixvolia.custom.lollipopui.StatusBarNotifier.incomingReceiver = null;
        AvSession.releaseAllSessions();
    }

    /**
     * Sends one command with number and session-id extras, always with start id 1; a session id of
     * 0L means the test has no AvSession behind the call.
     */
    private void start(String action, String number, long sessionId) {
        service.withIntent(new Intent(action).putExtra(TelephoneService.EXTRA_NUMBER, number)
                .putExtra(TelephoneService.EXTRA_SESSIONID, sessionId)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity the service started, checks that it is InCallActivity, and builds it from
     * that same intent. If no activity was started, started is null and the call below throws.
     */
    private InCallActivity inCallScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(InCallActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Finds a glow-pad target by the drawable id it uses as its tag. This goes through the static
     * answerFragment, so it only works once inCallScreen has built a screen that shows the answer
     * view.
     */
    private static void tapTarget(int target) {
        ((LP_GlowPadWrapper) InCallActivity.answerFragment.getView()).findViewWithTag(target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedCall_isDialingInTheInCallScreen() {
        start(TelephoneService.ACTION_PLACE_MO_CALL, "5551234", 0L);
        Call call = CallList.getInstance().getOutgoingCall();
        assertNotNull(call);
        assertEquals("5551234", call.getNumber());
        // The presenter is already OUTGOING before any screen exists, so the call model updates
        // without the screen.
        assertEquals(InCallPresenter.InCallState.OUTGOING, InCallPresenter.getInstance().getInCallState());
        inCallScreen();
    }

    @Test
    public void incomingCall_answeredFromTheAnswerScreen() {
        start(TelephoneService.ACTION_MT_CALL, "5559876", 0L);
        Call call = CallList.getInstance().getIncomingCall();
        assertNotNull(call);
        inCallScreen();
        tapTarget(R.drawable.ic_lockscreen_answer);
        // Reads the state back through the call's id, converted to the String key that getCallById
        // takes.
        assertEquals(Call.State.ACTIVE, CallList.getInstance().getCallById(String.valueOf(call.getId())).getState());
        assertEquals(InCallPresenter.InCallState.INCALL, InCallPresenter.getInstance().getInCallState());
    }

    @Test
    public void incomingCall_declinedWithATextReply() {
        start(TelephoneService.ACTION_MT_CALL, "5559876", 0L);
        InCallActivity activity = inCallScreen();
        // The text target opens a dialog of canned replies whose custom view holds the list as its
        // first child.
        tapTarget(R.drawable.ic_lockscreen_text);
        ListView replies = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        String reply = (String) replies.getItemAtPosition(0);
        // Clicking position 0 with a null view and id 0 picks the first reply, the same one read
        // into reply.
        replies.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Not the default SMS app: the reply goes to the SMS app, and the call is declined.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5559876", sms.getDataString());
        assertEquals(reply, sms.getStringExtra("sms_body"));
        assertNull(CallList.getInstance().getIncomingCall());
        // Declining the only call finishes the in-call screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectedCall_speakerRouteReachesTheScreenAndAddCallOpensTheDialer() {
        // The broadcast below carries this session's id, the same id passed with the place
        // command, so the placed call and the CONNECTED event refer to one session.
        AvSession session = AvSession.createInProgressSession(new NgnSipStack(null, "ims.test",
                "+15551230001@ims.test", "sip:+15551230001@ims.test"), MediaType.Audio, 0);
        start(TelephoneService.ACTION_PLACE_MO_CALL, "5551234", session.getId());
        InCallActivity activity = inCallScreen();
        // The SIP session reports the call connected.
        app.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT).putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                new NgnInviteEventArgs(session.getId(), NgnInviteEventType.CONNECTED, MediaType.Audio, "OK")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.ACTIVE, CallList.getInstance().getActiveCall().getState());

        // The speaker route is checked at three levels: the mode provider, the platform
        // AudioManager and the button's selected state.
        activity.findViewById(R.id.audioButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioMode.SPEAKER, AudioModeProvider.getInstance().getAudioMode());
        assertTrue(AppContext.getAudioManager().isSpeakerphoneOn());
        assertTrue(activity.findViewById(R.id.audioButton).isSelected());

        activity.findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getBooleanExtra defaults to false, so the assertion fails if the extra is missing.
        assertTrue(dial.getBooleanExtra("add_call_mode", false));
    }
}
