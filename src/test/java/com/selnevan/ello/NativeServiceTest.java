/*
 * Builds NativeService with Robolectric and checks four things. First, the missed Wi-Fi call
 * notification, from a real SIP call through ImsTestSetup. Second, the foreground notification
 * following local broadcasts about registration and calls. Third, call events broadcast by another
 * app are ignored. Fourth, the app's call store is rebuilt from the phone's call log across engine
 * restarts. The call-log tests install HandoverCallerIdTest.DeviceStore as the CallLog provider
 * after setting its static db to null, so each test starts with an empty log.
 */
package com.selnevan.ello;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import app.handover.callerid.HandoverCallerIdTest;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.ui.SmartChatApplicationTest;
import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventType;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The engine service's notifications (registration state, an active call, a missed Wi-Fi call) and its Wi-Fi call log. */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {

    /**
     * String.valueOf turns a missing extra into "null" rather than null, so a failed assertEquals
     * still shows a readable value.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aWifiCallGivenUpBeforeItIsAnsweredShowsTheMissedWifiCallNotification() throws Exception {
        // The finally block closes the IMS setup and releases every AV session even when an await
        // fails, so no SIP core or session outlives this test.
        ImsTestSetup ims = new ImsTestSetup();
        try {
            Robolectric.buildService(NativeService.class).create();
            // The PEER phone places an audio call to NUMBER, the app's own number, so
            // NativeService sees an incoming Wi-Fi call.
            SipStack peer = ims.phone(PEER, new SipCallback() { });
            CallSession call = new CallSession(peer);
            call.callAudio(uri(NUMBER));
            // The call is hung up only after the core has seen the 180 ringing reply, so it is
            // given up while still unanswered.
            await(() -> ims.core.received().contains("SIP/2.0 180 INVITE"));
            call.hangup();

            NotificationManager notifications = ims.app.getSystemService(NotificationManager.class);
            // The notification is posted asynchronously, so the test polls for notification id 4
            // before reading its title.
            await(() -> shadowOf(notifications).getNotification(4) != null);
            assertEquals(ims.app.getString(R.string.str_wifi_missed_call), text(shadowOf(notifications).getNotification(4), Notification.EXTRA_TITLE));
            peer.stop();
        } finally {
            ims.close();
            AvSession.releaseAllSessions();
        }
    }

    @Test
    public void notificationFollowsRegistrationStateAndCalls() {
        NativeService service = Robolectric.buildService(NativeService.class).create().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        // With the status set to deactivated-until-reinstall, the broadcast makes the service show
        // the Wi-Fi calling header, with the activation URL text as its body.
        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
        broadcasts.sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
        // LocalBroadcastManager delivers on the main looper, so idling it runs the service's
        // receiver before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification registration = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.wifi_calling_header), text(registration, Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.activation_url_urlscreen), text(registration, Notification.EXTRA_TEXT));

        // A connected call with one call in progress replaces the foreground notification with the
        // ongoing-call one.
        broadcasts.sendBroadcast(new Intent("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT")
                .putExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", true)
                .putExtra("com.ixvolia.ello.NUMBER_OF_CALLS", 1));
        shadowOf(Looper.getMainLooper()).idle();
        Notification call = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.notification_ongoing_call_lp), text(call, Notification.EXTRA_TITLE));

        // The call ended: the registration state shows again.
        broadcasts.sendBroadcast(new Intent("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.wifi_calling_header),
                text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TITLE));
    }

    /** A call event broadcast by another installed app is not taken: nothing is written into the phone's call log. */
    @Test
    public void aCallEventFromAnotherAppIsNotLogged() throws Exception {
        // With db cleared, the provider registered next starts with an empty call log.
        HandoverCallerIdTest.DeviceStore.db = null;
        Robolectric.setupContentProvider(HandoverCallerIdTest.DeviceStore.class, CallLog.AUTHORITY);
        Robolectric.buildService(NativeService.class).create();
        // The intent comes through another app's context and carries a terminated audio invite, a
        // remote URI, a call path and a call category, yet the count below must stay 0.
        SmartChatApplicationTest.anotherApp().sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT)
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(7, NgnInviteEventType.TERMINATED, MediaType.Audio, "Call Missed"))
                .putExtra("remoteUri", "sip:+15557650180@ims.test").putExtra("callPath", true).putExtra("callCategory", 2));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor log = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(0, log.getCount());
        log.close();
    }

    @Test
    public void afterARestartTheCallStoreKeepsTheWifiCallOnceAndTakesInThePhonesCellularCalls() {
        HandoverCallerIdTest.DeviceStore.db = null;
        Robolectric.setupContentProvider(HandoverCallerIdTest.DeviceStore.class, CallLog.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The app context and shared config are set up before the engine starts, the same steps
        // RunningEngine takes.
        AppContext.initialize(RuntimeEnvironment.getApplication());
        SharedConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
        SmartChatEngine engine = SmartChatEngine.getInstance();
        engine.getPreferences().putBoolean("GENERAL_APPLICATION_INIT_DONE", true); // as activation leaves it
        engine.getPreferences().commit();
        engine.start();
        // A Wi-Fi call placed and ended after 30 s: the phone's call log, then the app's store.
        NativeService.insertVoiceChatEvent2(30000, 4, "+15557650170", false, 2);
        // The phone logs its own cellular calls: one answered, one missed.
        logCellularCall(resolver, "+15557650171", CallLog.Calls.INCOMING_TYPE, 42, 0);
        logCellularCall(resolver, "+15557650172", CallLog.Calls.MISSED_TYPE, 0, 1);

        // A restart: the engine comes up again with no call-log ids kept from before and loads the phone's log.
        engine.stop();
        // Setting the kept call-log ids to null makes this start behave like a fresh process, with
        // nothing remembered from before.
        NativeService.callLogIds = null;
        engine.start();

        List<String> calls = new ArrayList<String>();
        // Sorting by number fixes the row order that the list below is compared against.
        Cursor c = resolver.query(ProviderUris.CallUris.CONTENT_URI, null, null, null, "number");
        while (c.moveToNext()) {
            calls.add(c.getString(c.getColumnIndex("number")) + " path " + c.getInt(c.getColumnIndex("call_path"))
                    + " log " + c.getInt(c.getColumnIndex("call_id")) + " type " + c.getInt(c.getColumnIndex("call_type"))
                    + " " + c.getInt(c.getColumnIndex("call_duration")) + " s");
            // Each call shows in its number's thread: Wi-Fi calls as event type 8, cellular ones as 2.
            Cursor thread = resolver.query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "event_id = ? AND event_type = ?",
                    new String[] {c.getString(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("call_path")) == 2 ? "8" : "2"}, null);
            // Exactly one thread row per call shows that reloading after the restart did not add a
            // second event for any call.
            assertEquals(1, thread.getCount());
            thread.close();
        }
        c.close();
        // The Wi-Fi call was written to the phone's log first, so it gets log id 1; it has path 2,
        // type 2 (the call log's outgoing type) and 30 s from its 30000 ms. The cellular calls
        // follow with ids 2 and 3, path 1, and the call log's incoming type 1 and missed type 3.
        // The Wi-Fi call appears once, although it sits both in the phone's log and in the store.
        assertEquals(List.of("+15557650170 path 2 log 1 type 2 30 s", "+15557650171 path 1 log 2 type 1 42 s",
                "+15557650172 path 1 log 3 type 3 0 s"), calls);

        // Another Wi-Fi call, then the engine restarts in the same process with that call's log id
        // still kept: a cellular call the phone logged meanwhile is taken in all the same.
        NativeService.insertVoiceChatEvent2(20000, 4, "+15557650170", false, 2);
        // The cellular call is logged after the second Wi-Fi call, whose id is still kept in the
        // same process.
        logCellularCall(resolver, "+15557650171", CallLog.Calls.OUTGOING_TYPE, 12, 0);
        engine.stop();
        engine.start();
        // Two path-1 rows for +15557650171 show that the outgoing call was taken in, next to the
        // incoming one loaded before.
        c = resolver.query(ProviderUris.CallUris.CONTENT_URI, null, "number = ? AND call_path = 1", new String[] {"+15557650171"}, null);
        assertEquals(2, c.getCount());
        c.close();
        engine.stop();
    }

    /** A call that the phone itself logs. */
    private static void logCellularCall(ContentResolver resolver, String number, int type, int duration, int isNew) {
        // The row is dated now, and NEW marks whether the phone counts the call as unseen: 1 for
        // the missed call in the test above.
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DURATION, duration);
        row.put(CallLog.Calls.NEW, isNew);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        resolver.insert(CallLog.Calls.CONTENT_URI, row);
    }
}
