package com.ixvolia.ello.incallui;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.DOMAIN;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER2;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.SlidingDrawer;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.registration.CallController;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvavia.imscore.ImsCoreServer;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The default in-call screen on Wi-Fi calls against the IMS core stand-in: a placed call muted,
 * held, resumed and hung up from the screen, its ongoing-call notification, the screen left with Back and opened
 * again from it; on a Samsung phone, hung up
 * from its screen's end button, which shows its word; a received call whose
 * "Call ended" screen closes; merge: a placed call and an answered waiting call become a conference at
 * the focus, which the screen shows until it ends; on a Samsung phone, the answer and decline buttons above the open
 * drawer of messages answer and decline a call, and a message from the drawer declines one with that text; the drawer
 * lists the canned replies under its "Write your own..." header, which declines and opens the composer to the caller,
 * where a text typed and sent reaches the caller over IMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceMergeTest {
    private ImsTestSetup ims;
    private final List<SipStack> phones = new ArrayList<SipStack>();
    private final Map<String, CallSession> calls = new ConcurrentHashMap<String, CallSession>();
    private volatile CallSession peerCall;
    private ServiceController<TelephoneService> service;
    private ActivityController<InCallActivity> screen;
    private int disconnects;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSetup();
        shadowOf(ims.app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI",
                "sip:" + ImsCoreServer.CONFERENCE_FACTORY + "@" + DOMAIN);
        SmartChatEngine.getInstance().getPreferences().commit();
        for (String number : new String[] {PEER, PEER2}) {
            // A party keeps its calls by Call-ID, and takes the focus's call in place of the one it replaces.
            phones.add(ims.conferencePhone(number, calls, call -> peerCall = call));
        }
        service = Robolectric.buildService(TelephoneService.class).create();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        for (SipStack phone : phones) {
            phone.stop();
        }
        ims.close();
        CallList.getInstance().clear();
        com.ixvolia.custom.lollipopui.StatusBarNotifier.incomingReceiver = null;
        AvSession.releaseAllSessions();
    }

    /** Hands the services the app started to TelephoneService, as Android would. */
    private void deliver() {
        for (Intent next; (next = shadowOf(ims.app).getNextStartedService()) != null; ) {
            if (TelephoneService.class.getName().equals(next.getComponent().getClassName())) {
                disconnects += TelephoneService.ACTION_DISCONNECT_CALL.equals(next.getAction()) ? 1 : 0;
                service.withIntent(next).startCommand(0, 3);
                shadowOf(Looper.getMainLooper()).idle(); // what the command posted runs before the next command, as on a device
            }
        }
    }

    /** A call to PEER routed over Wi-Fi as the dialer routes it, its screen up, answered. */
    private void placedCallAnswered() throws Exception {
        com.ixvolia.ello.ui.UiUtils.routeCallOverWifi(PEER);
        deliver();
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        await(() -> peerCall != null);
        peerCall.accept();
        await(() -> CallList.getInstance().getActiveCall() != null);
    }

    @Test
    public void placedCall_screenMutesHoldsAndResumes_notificationHangsUpOffScreen() throws Exception {
        placedCallAnswered();
        AvSession call = AvSession.getFirstSession();
        View mute = screen.get().findViewById(R.id.muteButton);
        View hold = screen.get().findViewById(R.id.holdButton);

        mute.performClick();
        await(() -> call.isMuteOn() && mute.isSelected());
        hold.performClick();
        await(() -> call.getState() == CallState.HOLD && hold.isSelected());
        hold.performClick();
        await(() -> call.getState() == CallState.INCALL && !hold.isSelected());

        // Off the screen, the ongoing-call notification offers the hang-up.
        screen.pause().stop();
        List<android.app.Notification.Action> actions = new ArrayList<android.app.Notification.Action>();
        for (android.app.Notification shown : shadowOf((android.app.NotificationManager) ims.app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            actions.addAll(shown.actions != null ? List.of(shown.actions) : List.of());
        }
        assertEquals(1, actions.size());
        assertEquals(ims.app.getString(R.string.notification_action_end_call), actions.get(0).title.toString());
        actions.get(0).actionIntent.send();
        await(() -> call.getState() == CallState.TERMINATED && screen.get().isFinishing());
    }

    @Test
    public void placedCall_leftWithBackAndOpenedFromTheNotification_endHangsUp() throws Exception {
        placedCallAnswered();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        shadowOf((android.app.NotificationManager) ims.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent.send();
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        View end = screen.get().findViewById(R.id.endButton);
        assertTrue(end.isShown() && end.isEnabled());
        end.performClick();
        await(() -> { deliver(); return ims.core.received().contains("SIP/2.0 200 BYE"); });
    }

    @Test
    public void receivedCall_callEndedScreenClosesOnceTheCallIsGone() throws Exception {
        Robolectric.buildService(com.selnevan.ello.NativeService.class).create();
        CallSession in = new CallSession(phones.get(0));
        in.callAudio(ImsTestSetup.uri(NUMBER));
        await(() -> { deliver(); return CallList.getInstance().getIncomingCall() != null; });
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        ((com.ixvolia.android.incallui.LP_GlowPadWrapper) InCallActivity.answerFragment.getView())
                .findViewWithTag(R.drawable.ic_lockscreen_answer).performClick();
        // Connected: the call timer runs from the connect time.
        await(() -> CallList.getInstance().getActiveCall() != null && CallList.getInstance().getActiveCall().getConnectTime() > 0);

        in.hangup();
        await(() -> { deliver(); return screen.get().isFinishing(); });
        // The model shows the ended call on a new screen, which goes once the model drops the call.
        ActivityController<InCallActivity> ended = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(ims.app).getNextStartedActivity()).setup();
        await(() -> ended.get().isFinishing());
        ended.pause().stop().destroy();
    }

    /** A placed call answered, then a waiting call answered on the answer screen: the screen offers Merge. */
    private View answeredWaitingCall() throws Exception {
        Robolectric.buildService(com.selnevan.ello.NativeService.class).create();
        deliver(); // what the app's start asked of the service, as on a device, before the call
        answeredCall(PEER2);
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        new CallSession(phones.get(0)).callAudio(ImsTestSetup.uri(NUMBER));
        await(() -> { deliver(); return CallList.getInstance().getIncomingCall() != null; });
        ((com.ixvolia.android.incallui.LP_GlowPadWrapper) InCallActivity.answerFragment.getView())
                .findViewWithTag(R.drawable.ic_lockscreen_answer).performClick();
        View merge = screen.get().findViewById(R.id.mergeButton);
        // the screen shows Merge once its presenter has taken in both calls
        await(() -> CallList.getInstance().getBackgroundCall() != null && CallList.getInstance().getActiveCall() != null
                && merge.isShown() && merge.isEnabled());
        return merge;
    }

    @Test
    public void placedCallThenAWaitingCallAnswered_endHangsUpTheActiveCall() throws Exception {
        answeredWaitingCall();
        View end = screen.get().findViewById(R.id.endButton);
        assertEquals(ims.app.getString(R.string.notification_action_end_call), end.getContentDescription().toString());
        AvSession waiting = AvSession.findSessionById(CallList.getInstance().getActiveCall().getSessionId());
        end.performClick();
        await(() -> waiting.getState() == CallState.TERMINATED);
    }

    @Test
    public void samsungPlacedCall_endButtonShowsItsWordAndHangsUp() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        placedCallAnswered();
        assertTrue(InCallActivity.sCallButtonFragment instanceof com.ixvolia.custom.samui.SS_CallButtonFragment);
        View end = screen.get().findViewById(R.id.endButton);
        android.graphics.Canvas drawn = new android.graphics.Canvas();
        end.draw(drawn);
        assertEquals(1, shadowOf(drawn).getTextHistoryCount());
        assertEquals(ims.app.getString(R.string.incall_end_call), shadowOf(drawn).getDrawnTextEvent(0).text);
        assertTrue(end.isShown() && end.isEnabled());
        end.performClick();
        await(() -> { deliver(); return ims.core.received().contains("SIP/2.0 200 BYE"); });
    }

    /** Places a call as the dialer does and lets the other party answer it. */
    private long answeredCall(String number) throws Exception {
        peerCall = null;
        long id = CallController.makeCall2(number, MediaType.Audio, 2, false);
        service.withIntent(new Intent(TelephoneService.ACTION_PLACE_MO_CALL).putExtra(TelephoneService.EXTRA_NUMBER, number)
                .putExtra(TelephoneService.EXTRA_SESSIONID, id)).startCommand(0, 1);
        await(() -> peerCall != null);
        peerCall.accept();
        await(() -> CallList.getInstance().getActiveCall() != null && number.equals(CallList.getInstance().getActiveCall().getNumber()));
        return id;
    }

    @Test
    public void waitingCallAnsweredAndMerged_theScreenShowsTheConferenceUntilItEnds() throws Exception {
        answeredWaitingCall().performClick();
        // The active call is held, then the focus is called; both parties are referred to it and leave their calls.
        await(() -> { deliver(); return AvSession.getConferenceSession() != null
                && AvSession.getConferenceSession().getState() == CallState.INCALL
                && AvSession.connectedConfMembers.containsAll(List.of(PEER, PEER2)) && disconnects == 2; });
        Call conference = CallList.getInstance().getActiveCall();
        assertEquals(AvSession.getConferenceSession().getId(), conference.getSessionId());
        assertFalse(screen.get().isFinishing());
        assertEquals(ims.app.getString(R.string.card_title_conf_call),
                ((TextView) screen.get().findViewById(R.id.callStateLabel)).getText().toString());

        ConferenceManagerFragment manager = (ConferenceManagerFragment)
                screen.get().getFragmentManager().findFragmentById(R.id.conferenceManagerContainer);
        screen.get().getFragmentManager().beginTransaction().show(manager).commitNow();
        manager.setVisible(true);
        assertEquals(PEER2, ((TextView) manager.getView().findViewById(R.id.caller0).findViewById(R.id.conferenceCallerName)).getText().toString());
        // The received call's number as the screen shows it, formatted.
        assertEquals(PEER, android.telephony.PhoneNumberUtils.normalizeNumber(((TextView) manager.getView()
                .findViewById(R.id.caller1).findViewById(R.id.conferenceCallerName)).getText().toString()));
        assertEquals(View.GONE, manager.getView().findViewById(R.id.caller2).getVisibility());

        screen.get().findViewById(R.id.endButton).performClick();
        await(() -> { deliver(); return screen.get().isFinishing(); });
    }

    /** A Wi-Fi call from caller rings on a Samsung phone (as set by samsung()): the answer screen opens its drawer of messages, and the answer and decline buttons show above it. */
    private View ringingOnSamsung(SipStack caller) throws Exception {
        new CallSession(caller).callAudio(ImsTestSetup.uri(NUMBER));
        await(() -> { deliver(); return CallList.getInstance().getIncomingCall() != null; });
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
        SlidingDrawer drawer = screen.get().findViewById(R.id.slidingDrawer);
        assertTrue(drawer.isShown() && drawer.isOpened());
        for (int id : new int[] {R.id.answerBtn, R.id.delineBtn}) {
            View button = screen.get().findViewById(id);
            assertTrue(button.isShown() && button.isEnabled() && !Rect.intersects(onScreen(button), onScreen(drawer)));
        }
        return drawer;
    }

    private static void samsung() {
        ShadowBuild.setManufacturer("samsung");
        Robolectric.buildService(com.selnevan.ello.NativeService.class).create();
    }

    private static Rect onScreen(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /** A finger on the button swipes it far enough to count, through the screen's window as a touch goes. */
    private void swipe(int id) {
        Rect button = onScreen(screen.get().findViewById(id));
        View window = screen.get().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, button.centerX(), button.centerY() - 200, 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void samsungAnswerScreen_answerButtonAboveTheOpenDrawerAnswers() throws Exception {
        samsung();
        ringingOnSamsung(phones.get(0));
        swipe(R.id.answerBtn);
        await(() -> CallList.getInstance().getActiveCall() != null && CallList.getInstance().getActiveCall().getConnectTime() > 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void samsungAnswerScreen_drawerListsTheCannedRepliesUnderItsHeader_theHeaderDeclinesAndOpensTheComposer() throws Exception {
        samsung();
        List<String> texts = new java.util.concurrent.CopyOnWriteArrayList<String>();
        ListView messages = ringingOnSamsung(textedPhone(texts)).findViewById(R.id.slidingDrawer_content);
        List<String> rows = new ArrayList<String>();
        for (int i = messages.getHeaderViewsCount(); i < messages.getCount(); i++) {
            rows.add((String) messages.getItemAtPosition(i));
        }
        assertEquals(SmsResponder.loadCannedResponses2(), rows);
        TextView header = (TextView) messages.getChildAt(0);
        assertEquals(ims.app.getString(R.string.respond_via_sms_custom_message), header.getText().toString());
        assertTrue(header.isShown() && header.isEnabled());
        header.performClick();
        await(() -> { deliver(); return ims.core.received().contains("SIP/2.0 486 INVITE"); });
        Intent composer = shadowOf(ims.app).getNextStartedActivity();
        assertEquals(com.ixvolia.ello.ui.AdHocMessageFragment.class.getName(), composer.getComponent().getClassName());
        assertEquals(PEER2, android.telephony.PhoneNumberUtils.normalizeNumber(composer.getStringExtra("number")));
        assertFalse(ims.core.received().contains("MESSAGE"));
        // The user writes the caller a text there and sends it: it reaches the caller over IMS.
        ActivityController<com.ixvolia.ello.ui.AdHocMessageFragment> adHoc = Robolectric.buildActivity(
                com.ixvolia.ello.ui.AdHocMessageFragment.class, composer).setup();
        ((TextView) adHoc.get().findViewById(R.id.editText)).setText("call you later");
        View send = adHoc.get().findViewById(R.id.send_message);
        assertTrue(send.isShown() && send.isEnabled());
        send.performClick();
        // Registered over Wi-Fi, it goes without the roaming-charge warning.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        await(() -> texts.contains("call you later"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void samsungAnswerScreen_declineButtonDeclines_aMessageFromTheDrawerReachesTheCaller() throws Exception {
        samsung();
        ringingOnSamsung(phones.get(0));
        swipe(R.id.delineBtn);
        // The declined call goes from the model 2 s later; till then another call is turned away.
        await(() -> { deliver(); return CallList.getInstance().getCallCount() == 0 && ims.core.received().contains("SIP/2.0 486 INVITE"); });
        screen.pause().stop().destroy();
        screen = null;

        List<String> texts = new java.util.concurrent.CopyOnWriteArrayList<String>();
        ListView messages = ringingOnSamsung(textedPhone(texts)).findViewById(R.id.slidingDrawer_content);
        View row = messages.getChildAt(1);
        View pick = row.findViewById(R.id.message_icon);
        assertTrue(pick.isShown() && pick.isEnabled());
        pick.performClick();
        String text = ((TextView) row.findViewById(R.id.message_text)).getText().toString();
        await(() -> { deliver(); return texts.contains(text) && CallList.getInstance().getIncomingCall() == null; });
    }

    /**
     * The default SMS app with the device's message stores, and the SMSC the provisioning names, so texts go over IMS;
     * the caller's phone (registered in place of PEER2's of setUp) puts the texts it gets into texts.
     */
    private SipStack textedPhone(List<String> texts) throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ims.app.getPackageName());
        com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages.setUp();
        SmartChatEngine.getInstance().getPreferences().putString("configAcs_SMS_SC_URI_CONFIG_PREFS", "sip:" + ImsCoreServer.SMSC + "@" + DOMAIN);
        SmartChatEngine.getInstance().getPreferences().commit();
        SipStack caller = ims.phone(PEER2, new SipCallback() {
            @Override
            public int onMessagingEvent(MessagingEvent e) {
                byte[] rp = e.getSipMessage().getSipContent();
                SMSData sms = SMSEncoder.decode(ByteBuffer.wrap(rp), rp.length, false);
                ByteBuffer text = ByteBuffer.allocate((int) sms.getPayloadLength());
                sms.getPayload(text, text.capacity());
                texts.add(new String(text.array(), sms.getDcs() == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8));
                return 0;
            }
        });
        phones.add(caller);
        return caller;
    }
}
