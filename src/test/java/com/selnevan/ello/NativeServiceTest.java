package com.selnevan.ello;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.uri;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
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

/** The engine service's notifications: registration state, an active call, a missed Wi-Fi call. */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aWifiCallGivenUpBeforeItIsAnsweredShowsTheMissedWifiCallNotification() throws Exception {
        ImsTestSetup ims = new ImsTestSetup();
        try {
            Robolectric.buildService(NativeService.class).create();
            SipStack peer = ims.phone(PEER, new SipCallback() { });
            CallSession call = new CallSession(peer);
            call.callAudio(uri(NUMBER));
            await(() -> ims.core.received().contains("SIP/2.0 180 INVITE"));
            call.hangup();

            NotificationManager notifications = ims.app.getSystemService(NotificationManager.class);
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

        RegistrationRules.setCurrentRegStatus(RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
        broadcasts.sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification registration = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.wifi_calling_header), text(registration, Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.activation_url_urlscreen), text(registration, Notification.EXTRA_TEXT));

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
}
