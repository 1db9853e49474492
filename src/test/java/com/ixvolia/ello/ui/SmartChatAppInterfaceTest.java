/*
 * Calls the app interface registered in AppLibBridge directly, as the engine would, and checks
 * what each callback leaves for the user: a toast, a service start for an ended call, missed-call
 * and voicemail notifications, and the engine service's foreground notification after
 * registration. Results are read from Robolectric's shadows of the application and of
 * NotificationManager.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.AppLibBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The engine's callbacks as they arrive through the registered app interface. */
@RunWith(RobolectricTestRunner.class)
public class SmartChatAppInterfaceTest {

    @Test
    public void aRoveInIsToldToTheUser() {
        // Code 101 is expected to produce the str_rove_in text as the latest toast.
        AppLibBridge.appInterface.showToast(101, RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.rbbn.wfc.R.string.str_rove_in),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTerminatedCallIsHandedToTheInCallService() {
        // Start-up, held back for permissions, already asked the service to end all calls.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Session id 7 must come back as the EXTRA_SESSIONID long extra; reading with a default of
        // 0 makes an absent extra fail.
        AppLibBridge.appInterface.onCallTerminated("+15550100", 7L);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first service started after the clear must be TelephoneService with the disconnect
        // action.
        assertEquals(TelephoneService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL", service.getAction());
        assertEquals(7L, service.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0));
    }

    @Test
    public void missedWifiCallsAreCountedInOneNotification() {
        // pendingCount is set to 2, so the expected text is "2 " followed by the missed-calls
        // string.
        ProviderUtil.pendingCount = 2;
        AppLibBridge.appInterface.notifyWiFiMissedCall(System.currentTimeMillis(), "+15550100");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken, so the callback's notification must be the only
        // one posted in this test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(com.rbbn.wfc.R.string.str_wifi_missed_calls),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 " + context.getString(com.rbbn.wfc.R.string.missed_wifi_calls),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aWaitingVoicemailShowsTheVoicemailNotification() {
        com.selnevan.ello.ngn.services.Preferences prefs = com.selnevan.ello.SmartChatEngine.getInstance().getPreferences();
        // Calls over cellular data (LTE) without circuit-switched fallback, as the user set them.
        prefs.storeBoolean("configAcs_CS_FALLBACK", false, true);
        prefs.storeBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", true, true);
        // As the SIP service records a message-waiting "set" and tells the app.
        prefs.putString("IMS_NETWORK_MWI_COMMAND", "set");
        prefs.commit();
        // The call reads the stored values above; the notification is then looked up under id 4.
        AppLibBridge.appInterface.createVoiceMailNotification();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(4);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.rbbn.wfc.R.string.new_voicemail_header),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void registeringPutsTheWifiCallingStateInTheStatusBar() {
        // The service is created first so it exists to update its foreground notification when the
        // status changes.
        com.selnevan.ello.NativeService service = org.robolectric.Robolectric.buildService(com.selnevan.ello.NativeService.class).create().get();
        com.selnevan.ello.registration.RegistrationRules.setCurrentRegStatus(
                com.selnevan.ello.registration.RegistrationRules.RegistrationStatus.STATUS_REGISTERED);
        // Idling the main looper lets the status change reach the service before its last
        // foreground notification is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(com.rbbn.wfc.R.string.wifi_calling_header),
                notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
