/*
 * Drives the in-call UI through the CallList singleton and records every command it sends, through
 * a fake CallCommandService installed in CallMuteManager. A CallList update starts InCallActivity;
 * startInCallScreen builds that intent and keeps its controller for teardown. Tests then tap
 * answer targets, swipe buttons, call buttons, notification actions and broadcasts, and compare
 * the recorded strings. The manufacturer set through ShadowBuild before the first update picks the
 * Lollipop or Samsung variant. tearDown destroys the screens and resets the singletons and static
 * flags that tests share.
 */
package com.ixvolia.android.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommandService;
import com.ixvolia.custom.lollipopui.LP_AnswerFragment;
import com.ixvolia.custom.lollipopui.LP_CallButtonFragment;
import com.ixvolia.custom.samui.SS_AnswerFragment;
import com.selnevan.ello.ngn.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The in-call screen as the call model drives it: the CallList update brings the screen up in the
 * device's variant, and the user's taps reach the call command service.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {

    /** Records the commands the in-call UI sends to the call model. */
    static class RecordingCommands implements CallCommandService {
        /**
         * Each method appends one string in call order. Tests compare the whole list, or use
         * contains where other commands may come too.
         */
        final List<String> commands = new ArrayList<String>();

        public void rejectCall(Call call, boolean withMessage, String message) {
            // A null message is concatenated as "null", hence the expected "reject 1 false null"
            // for a plain decline.
            commands.add("reject " + call.getId() + " " + withMessage + " " + message);
        }
        public void answerCall(int callId) { commands.add("answer " + callId); }
        public void swap() { commands.add("swap"); }
        public void addCall() { commands.add("addCall"); }
        public void acceptVideoCall(int callId) { commands.add("acceptVideo " + callId); }
        public void setAudioMode(int mode) { commands.add("audioMode " + mode); }
        public void disconnectCall(int callId) { commands.add("disconnect " + callId); }
        public void merge() { commands.add("merge"); }
        public void switchToVideoCall(int callId) { commands.add("toVideo " + callId); }
        public void rejectVideoCall(int callId) { commands.add("rejectVideo " + callId); }
        public void mute(boolean on) { commands.add("mute " + on); }
        public void hold(int callId, boolean hold) { commands.add("hold " + callId + " " + hold); }
        /**
         * longPress is not recorded, so a keypad tap reads "dtmf 5".
         */
        public void playDtmfTone(char c, boolean longPress) { commands.add("dtmf " + c); }
        public void stopDtmfTone() { commands.add("stopDtmf"); }
        public void handoutCall(int callId) { commands.add("handout " + callId); }
        public void setSpeaker(boolean on) { commands.add("speaker " + on); }
        public void onVolumeKeyPressed(Boolean pressed) { commands.add("volumeKey"); }
        /**
         * Only the direction is recorded; mode is dropped.
         */
        public void onVolumeChange(boolean down, int mode) { commands.add("volume " + down); }
    }

    private final RecordingCommands commands = new RecordingCommands();
    /**
     * Every screen built is kept here so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<ActivityController<InCallActivity>>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // Installing the recorder here is what routes the UI's taps to commands instead of a real
        // call model.
        CallMuteManager.getInstance().setCallCommandService(commands);
        InCallPresenter.getInstance().setUp(app);
    }

    @After
    public void tearDown() {
        // Screens are torn down before the singletons are cleared. The static mute flags are reset
        // because the Samsung mute test sets userMuted to true.
        for (ActivityController<InCallActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        CallList.getInstance().clear();
        InCallPresenter.getInstance().tearDown();
        CallMuteManager.getInstance().setCallCommandService(null);
        CallButtonFragment.userMuted = false;
        CallButtonFragment.muteState = false;
        // The notifiers keep their receivers in static fields; each test has its own Application.
        com.ixvolia.custom.lollipopui.StatusBarNotifier.incomingReceiver = null;
        com.ixvolia.custom.samui.StatusBarNotifier.ongoingCallReceiver = null;
    }

    private static Call call(int id, int state, String number) {
        Call call = new Call(id);
        call.setState(state);
        call.setNumber(number);
        // Incoming calls get capability value 32 and all others 81. Tests that need other buttons
        // set new capabilities after the screen is up.
        call.setCapabilities(state == Call.State.INCOMING ? 32 : 81);
        return call;
    }

    private InCallActivity startInCallScreen() {
        // Only the next started activity is checked; the CallList update must already have started
        // it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the call list update starts the in-call screen", started);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class, started);
        // setup takes the activity through create, start and resume; idling then runs the UI work
        // it posted.
        controller.setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void incomingCall_lollipopAnswerScreen_answerDeclineAndTextReply() {
        // No manufacturer is set, so the default Lollipop answer fragment is expected.
        CallList.getInstance().onIncomingCall(call(1, Call.State.INCOMING, "5551234"));
        InCallActivity activity = startInCallScreen();

        assertTrue(InCallActivity.answerFragment instanceof LP_AnswerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answerContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.callButtonContainer).getVisibility());

        // The answer fragment's root view is the glow pad. Its targets depend on whether the
        // ringing call can take a text reply.
        LP_GlowPadWrapper pad = (LP_GlowPadWrapper) InCallActivity.answerFragment.getView();
        // A ringing call that can take a text reply offers answer, text and decline.
        assertEquals(R.array.incoming_call_widget_audio_with_sms_targets, pad.getTargetResourceId());
        // Targets are found by their drawable resource ids used as tags. Answer then decline must
        // be recorded in that order.
        pad.findViewWithTag(R.drawable.ic_lockscreen_answer).performClick();
        pad.findViewWithTag(R.drawable.ic_lockscreen_decline).performClick();
        assertEquals(java.util.Arrays.asList("answer 1", "reject 1 false null"), commands.commands);

        // Cleared so that only the text-reply path is compared next.
        commands.commands.clear();
        pad.findViewWithTag(R.drawable.ic_lockscreen_text).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.widget.ListView list = findList(dialog.getWindow().getDecorView());
        String custom = app.getString(R.string.respond_via_sms_custom_message);
        // The last reply is always the custom one: it opens the message dialog.
        assertEquals(custom, list.getItemAtPosition(list.getCount() - 1));
        // Clicking the last item opens the custom-message dialog, which becomes the latest dialog.
        list.performItemClick(null, list.getCount() - 1, 0);
        android.app.Dialog custom_dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View send = custom_dialog.findViewById(R.id.default_send);
        assertFalse("send waits for text", send.isEnabled());
        ((android.widget.EditText) custom_dialog.findViewById(R.id.mEdt_message)).setText("  In a meeting ");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals(Collections.singletonList("reject 1 true In a meeting"), commands.commands);
    }

    /**
     * Depth-first, pre-order search that returns the first ListView found, or null when the tree
     * has none.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void incomingCall_samsungAnswerScreen_swipeAnswers() {
        // Set before the call list update, since the variant is chosen when the screen comes up.
        ShadowBuild.setManufacturer("samsung");
        CallList.getInstance().onIncomingCall(call(2, Call.State.INCOMING, "5550002"));
        InCallActivity activity = startInCallScreen();

        assertTrue(InCallActivity.answerFragment instanceof SS_AnswerFragment);
        commands.commands.clear();
        View answer = activity.findViewById(R.id.answerBtn);
        // 200 dp in pixels; at density 1.5 that is 300 px. An up event that far from the down
        // event at x = 0 counts as a swipe; one at 5 px does not.
        float far = 200 * app.getResources().getDisplayMetrics().density;
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, far, 0, 0));
        assertEquals(Collections.singletonList("answer 2"), commands.commands);
        // A short touch is no swipe.
        commands.commands.clear();
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 0, 0));
        assertTrue(commands.commands.isEmpty());
        // A swipe the system cancels is no swipe either.
        View decline = activity.findViewById(R.id.delineBtn);
        // A cancel ends the gesture without a command, on decline as well as answer, even at swipe
        // distance.
        decline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        decline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, far, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, far, 0, 0));
        assertTrue(commands.commands.isEmpty());
    }

    @Test
    public void activeCall_buttonsMuteHoldSpeakerDtmfAndHangUp() {
        // The call starts as DIALING. The second update makes it ACTIVE with capabilities 83
        // (1|2|16|64), which refreshes the buttons before they are tapped.
        Call active = call(3, Call.State.DIALING, "5550003");
        CallList.getInstance().onCallListUpdated(Collections.singletonList(active));
        InCallActivity activity = startInCallScreen();
        active.setState(Call.State.ACTIVE);
        active.setCapabilities(1 | 2 | 16 | 64);
        CallList.getInstance().onCallListUpdated(Collections.singletonList(active));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(InCallActivity.sCallButtonFragment instanceof LP_CallButtonFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callButtonContainer).getVisibility());
        // Mute and hold are checked with contains, since other commands may be recorded alongside
        // them.
        activity.findViewById(R.id.muteButton).performClick();
        activity.findViewById(R.id.holdButton).performClick();
        assertTrue(commands.commands.contains("mute true"));
        assertTrue(commands.commands.contains("hold 3 true"));

        commands.commands.clear();
        // With the keypad shown, one tap on five must record exactly one command, "dtmf 5".
        activity.showDialpad(true, false);
        assertTrue(activity.isDialpadVisible());
        activity.findViewById(R.id.five).performClick();
        assertEquals(Collections.singletonList("dtmf 5"), commands.commands);

        // a tap on the overflow button keeps the screen
        View overflow = activity.findViewById(R.id.overflowButton);
        assertTrue(overflow.isShown());
        assertTrue(overflow.isEnabled());
        overflow.performClick();
        assertFalse(activity.isFinishing());

        // The call ends: the model's list no longer holds it and the screen closes.
        CallList.getInstance().onCallListUpdated(new ArrayList<Call>());
        // An empty call list finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeCall_recreatedScreenShowsEachPanelOnce() {
        CallList.getInstance().onCallListUpdated(Collections.singletonList(call(11, Call.State.DIALING, "5550011")));
        startInCallScreen();
        // recreate builds a new activity on the same controller. Each container must hold exactly
        // one child afterwards.
        ActivityController<InCallActivity> screen = screens.get(0);
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        InCallActivity activity = screen.get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.callCardContainer)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.callButtonContainer)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.dialpadContainer)).getChildCount());
    }

    @Test
    public void incomingCall_notificationActionsAnswerAndDecline() throws Exception {
        // TelephoneService creates the notifier and lets it follow the in-call state.
        com.ixvolia.custom.lollipopui.StatusBarNotifier notifier =
                new com.ixvolia.custom.lollipopui.StatusBarNotifier(app, CallCardPresenter.getInstance(app));
        InCallPresenter.getInstance().addInCallStateListener(notifier);
        try {
            CallList.getInstance().onIncomingCall(call(4, Call.State.INCOMING, "5550004"));
            shadowOf(Looper.getMainLooper()).idle();

            android.app.NotificationManager manager =
                    (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The ringing call must post exactly one notification.
            List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
            assertEquals(1, posted.size());
            android.app.Notification notification = posted.get(0);
            android.app.Notification.Action answer = null;
            android.app.Notification.Action decline = null;
            // Actions are matched by their title strings. If a title does not match, answer or
            // decline stays null and send() throws NullPointerException.
            for (android.app.Notification.Action action : notification.actions) {
                if (app.getString(R.string.description_target_answer).contentEquals(action.title)) answer = action;
                if (app.getString(R.string.notification_action_dismiss).contentEquals(action.title)) decline = action;
            }
            // Each send is followed by an idle so the commands are recorded in order: answer, then
            // reject.
            answer.actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            decline.actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(java.util.Arrays.asList("answer 4", "reject 4 false null"), commands.commands);
        } finally {
            // Removing the listener and tearing down the notifier keeps it from reacting to later
            // tests' calls.
            InCallPresenter.getInstance().removeInCallStateListener(notifier);
            notifier.teardown(app);
        }
    }

    @Test
    public void twoCalls_mergeThenConferenceManagerListsParties() {
        // A held call plus a dialing one. The second update makes it ACTIVE with capabilities 76
        // (4|8|64) before merge is tapped.
        Call held = call(5, Call.State.ONHOLD, "5550005");
        Call active = call(6, Call.State.DIALING, "5550006");
        CallList.getInstance().onCallListUpdated(java.util.Arrays.asList(held, active));
        InCallActivity activity = startInCallScreen();
        active.setState(Call.State.ACTIVE);
        active.setCapabilities(4 | 8 | 64);
        CallList.getInstance().onCallListUpdated(java.util.Arrays.asList(held, active));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.mergeButton).performClick();
        assertEquals(Collections.singletonList("merge"), commands.commands);

        // The model answers with the merged call holding both parties.
        Call conference = call(7, Call.State.ACTIVE, "");
        // The merged call, id 7, lists both originals as children; the originals become
        // CONFERENCED, and all three are in the update.
        conference.addChildCall(5, "5550005");
        conference.addChildCall(6, "5550006");
        held.setState(Call.State.CONFERENCED);
        active.setState(Call.State.CONFERENCED);
        CallList.getInstance().onCallListUpdated(java.util.Arrays.asList(held, active, conference));
        shadowOf(Looper.getMainLooper()).idle();

        ConferenceManagerFragment manager = (ConferenceManagerFragment)
                activity.getFragmentManager().findFragmentById(R.id.conferenceManagerContainer);
        // commitNow shows the fragment synchronously, so its views can be checked right away.
        activity.getFragmentManager().beginTransaction().show(manager).commitNow();
        manager.setVisible(true);
        View root = manager.getView();
        // Only the first caller row is visible, showing 5550006; the second row is GONE.
        assertEquals(View.VISIBLE, root.findViewById(R.id.caller1).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.caller2).getVisibility());
        assertEquals("5550006", ((android.widget.TextView) root.findViewById(R.id.caller1)
                .findViewById(R.id.conferenceCallerName)).getText().toString());
    }

    @Test
    public void activeCall_samsungNotificationMuteSpeakerAndEnd() {
        ShadowBuild.setManufacturer("samsung");
        com.ixvolia.custom.samui.StatusBarNotifier notifier =
                new com.ixvolia.custom.samui.StatusBarNotifier(app, CallCardPresenter.getInstance(app));
        InCallPresenter.getInstance().addInCallStateListener(notifier);
        try {
            CallList.getInstance().onCallListUpdated(Collections.singletonList(call(8, Call.State.ACTIVE, "5550008")));
            shadowOf(Looper.getMainLooper()).idle();

            android.app.NotificationManager manager =
                    (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            // Each broadcast is limited to the app's package. In the expected list, "audioMode 8"
            // comes from the speaker action and "disconnect 8" names call id 8.
            app.sendBroadcast(new Intent(IncomingCallReceiver.ACTION_MUTE_ONGOING_CALL).setPackage(app.getPackageName()));
            app.sendBroadcast(new Intent(IncomingCallReceiver.ACTION_SPEAKER_ONGOING_CALL).setPackage(app.getPackageName()));
            app.sendBroadcast(new Intent(IncomingCallReceiver.ACTION_HANG_UP_ONGOING_CALL).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(java.util.Arrays.asList("mute true", "audioMode 8", "disconnect 8"), commands.commands);
        } finally {
            InCallPresenter.getInstance().removeInCallStateListener(notifier);
            notifier.teardown(app);
        }
    }

    @Test
    public void activeCall_samsungNotificationKeepsMuteShownAcrossUpdates() {
        ShadowBuild.setManufacturer("samsung");
        com.ixvolia.custom.samui.StatusBarNotifier notifier =
                new com.ixvolia.custom.samui.StatusBarNotifier(app, CallCardPresenter.getInstance(app));
        InCallPresenter.getInstance().addInCallStateListener(notifier);
        try {
            Call active = call(9, Call.State.ACTIVE, "5550009");
            CallList.getInstance().onCallListUpdated(Collections.singletonList(active));
            // The user mutes; the audio state tells the notifier, then the call list updates again.
            CallButtonFragment.userMuted = true;
            // Reports the current audio mode again, so the notifier's refresh reflects userMuted
            // rather than a mode change.
            AudioModeProvider.getInstance().onAudioModeChange(app, AudioModeProvider.getInstance().getAudioMode(), false);
            CallList.getInstance().onCallListUpdated(Collections.singletonList(active));
            shadowOf(Looper.getMainLooper()).idle();

            android.app.NotificationManager manager =
                    (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The notification's RemoteViews are inflated into a FrameLayout. The mute button must
            // show the checked background resource.
            View shown = shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, new android.widget.FrameLayout(app));
            assertEquals(R.drawable.ss_notif_mute_btn_background_checked, shadowOf(
                    ((android.widget.ImageView) shown.findViewById(R.id.mute_button)).getDrawable()).getCreatedFromResId());
        } finally {
            InCallPresenter.getInstance().removeInCallStateListener(notifier);
            notifier.teardown(app);
        }
    }
}
