package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rbbn.wfc.R;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status notification of the engine service: registration state, then an active call. */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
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
