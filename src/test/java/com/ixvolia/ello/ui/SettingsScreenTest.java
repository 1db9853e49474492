/*
 * Drives SettingsScreen with clicks and synthetic touches and checks that each choice reaches the
 * engine's Preferences or changes behaviour that reads them: notifications, vibrate mode, the
 * blocked-number list and its size limit, Wi-Fi messaging registration, the ringtone picker, group
 * MMS and auto-retrieve, the unread-message alert and contact name order. setUp builds a fresh
 * screen for each test; tests that first need other preferences, shadows or IMS state build their
 * own screen after arranging them. mmsNotification builds a raw MMS push and downloadOfPushedMms
 * waits for the MMS library's reaction to it.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import app.mms.MmsManager;
import app.mms.MmsSendTest;

import com.android.mms.transaction.TransactionService;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import java.io.ByteArrayOutputStream;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The messaging settings screen, driven with taps; each choice must reach the settings store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private Application app;
    private SettingsScreen screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
    }

    /**
     * Sends a down and then an up event at (0,0) with one timestamp, so views that act on touch
     * events receive a whole tap; a view's click listener fires on the up event.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theNotificationsToggleIsWrittenToTheStore() {
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        // The read falls back to true when nothing is stored, and the later read falls back to the
        // old value, so the assertion passes only if the click actually wrote a value.
        boolean before = prefs.getBoolean("NOTIFICATION_SETTING_STATE", true);
        CheckBox toggle = (CheckBox) screen.findViewById(R.id.notification_toggle);
        toggle.performClick();
        assertNotEquals(before, prefs.getBoolean("NOTIFICATION_SETTING_STATE", before));
        assertEquals(!before, toggle.isChecked());
    }

    @Test
    public void choosingNeverVibrateIsStoredAndShown() {
        tap(screen.findViewById(R.id.vibrate_layout));
        // The vibrate choices appear in a dialog, so the radio button is looked up in the latest
        // shown dialog.
        View never = ShadowDialog.getLatestDialog().findViewById(R.id.vibrate_options_list_never_radio_button);
        tap(never);
        // The -1 default makes the test fail if nothing was stored; choosing never is expected to
        // store 2.
        assertEquals(2, SmartChatEngine.getInstance().getPreferences().getInt("NOTIFICATION_SETTINGS_VIBRATE", -1));
        assertEquals(app.getString(R.string.vibrate_settings_list_item_never),
                ((TextView) screen.findViewById(R.id.vibrate_type)).getText().toString());
    }

    @Test
    public void theBlockedNumbersRowOpensTheBlockedNumbersScreen() {
        tap(screen.findViewById(R.id.block_list_layout));
        assertEquals(BlockedNumbersListScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenMaximumOfBlockedMessagesKeepsTheNewest() {
        tap(screen.findViewById(R.id.max_blocked_messages_layout));
        // Row 0 of the size list is clicked; the trailing note marks it as 50.
        ListView sizes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        sizes.performItemClick(sizes.getChildAt(0), 0, 0); // 50
        // Timestamps 1 to 51 give one message more than the limit of 50, so the oldest, "offer 1",
        // should be dropped and "offer 2" becomes the earliest kept.
        for (int i = 1; i <= 51; i++) {
            ContentValues message = new ContentValues();
            message.put("number", "+15551230002");
            message.put("timestamp", i);
            message.put("body", "offer " + i);
            message.put("message_type", 1);
            SmartChatEngine.getInstance().getMessageStore().insertSpamMessage(message);
        }
        // Sorting by timestamp ascending puts the oldest kept message first; try-with-resources
        // closes the cursor.
        try (Cursor kept = app.getContentResolver().query(ProviderUris.SpamMessageListUris.CONTENT_URI,
                new String[] { "body" }, null, null, "timestamp ASC")) {
            assertEquals(50, kept.getCount());
            kept.moveToFirst();
            assertEquals("offer 2", kept.getString(0));
        }
    }

    @Test
    public void theWifiMessagingToggleDeregistersAndRegistersSmsOverIp() throws Exception {
        // registeredOnHomeWifi from WiFiCallingSettingsScreenTest brings up an IMS registration,
        // which the finally block closes on every path.
        ImsTestSetup ims = WiFiCallingSettingsScreenTest.registeredOnHomeWifi();
        try {
            // The screen is built again after registration, so the toggle starts checked and
            // matches the registered SMS feature tag.
            screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
            CheckBox toggle = (CheckBox) screen.findViewById(R.id.wifi_messaging_enable_toggle);
            assertTrue(toggle.isChecked() && RegistrationRules.FeatureTags.wifiSmsRegistered);
            toggle.performClick();
            assertEquals(false, SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_SMS_SETTINGS_PREFS", true));
            // Deregistration completes later, so await polls until the number is no longer
            // registered.
            ImsTestSetup.await(() -> !ims.core.isRegistered(ImsTestSetup.NUMBER));
            toggle.performClick();
            // Registration is awaited while strong Wi-Fi is kept up, and counts only when both the
            // core and the SMS feature tag report registered.
            WiFiCallingSettingsScreenTest.strongWifiUntil(() -> ims.core.isRegistered(ImsTestSetup.NUMBER)
                    && RegistrationRules.FeatureTags.wifiSmsRegistered);
        } finally {
            ims.close();
        }
    }

    @Test
    public void theWifiMessagingChoiceIsKeptWhenSmsOverWifiIsTurnedOffWhileTheScreenIsAway() {
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        prefs.putBoolean("configAcs_SMS_OVER_IP", true);
        prefs.putBoolean("WIFI_SMS_SETTINGS_PREFS", true);
        prefs.commit();
        org.robolectric.android.controller.ActivityController<SettingsScreen> settings =
                Robolectric.buildActivity(SettingsScreen.class).setup();
        // Pausing and resuming emulate leaving and returning to the screen while the operator flag
        // changes in between.
        settings.pause();
        // the operator's configuration turns SMS over Wi-Fi off
        prefs.putBoolean("configAcs_SMS_OVER_IP", false);
        prefs.commit();
        settings.resume();
        // The user's choice must still read true after resume; the false default makes an absent
        // value fail the test.
        assertEquals(true, prefs.getBoolean("WIFI_SMS_SETTINGS_PREFS", false));
    }

    @Test
    public void okWithNoToneSelectedKeepsTheStoredTone() {
        // A stored tone that is no longer on the device leaves no row of the picker selected.
        String gone = "content://media/external/audio/media/99";
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        prefs.putString("NOTIFICATION_SETTINGS_RINGTONE", gone);
        prefs.commit();
        // Tapping the tone row opens the picker, and OK is pressed with no row selected.
        tap(screen.findViewById(R.id.notification_tone_layout));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.alert_dialog_ringtone_picker_ok).performClick();
        assertEquals(false, picker.isShowing());
        // The null default fails the test if the stored tone was removed instead of kept.
        assertEquals(gone, prefs.getString("NOTIFICATION_SETTINGS_RINGTONE", null));
    }

    /** An m-notification-ind from 5550102 whose message waits at the given location on the MMSC. */
    private static byte[] mmsNotification(String transactionId, String location) {
        // Each write names its length, which must equal the bytes taken from the array; the
        // transaction id and location carry a NUL terminator, hence length() + 1, which holds for
        // ASCII text where getBytes() gives one byte per character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98}, 0, 3);
        out.write((transactionId + "\0").getBytes(), 0, transactionId.length() + 1);
        out.write(new byte[] {(byte) 0x8D, (byte) 0x92, (byte) 0x89, 18, (byte) 0x80}, 0, 5);
        // 18 is the 17 characters of the sender text plus its NUL.
        out.write("5550102/TYPE=PLMN\0".getBytes(), 0, 18);
        out.write(new byte[] {(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 1, 0x10, (byte) 0x88, 3, (byte) 0x81, 1, 0x3C, (byte) 0x83}, 0, 11);
        out.write((location + "\0").getBytes(), 0, location.length() + 1);
        return out.toByteArray();
    }

    /** The download the MMS library starts for a pushed notification, or null when it only announces it. */
    private Intent downloadOfPushedMms() throws InterruptedException {
        // Polls up to 200 times with 20 ms pauses, about four seconds, to give work the push
        // starts time to run.
        for (int i = 0; i < 200; i++) {
            // Each round reads all started services; a start of TransactionService means the
            // library began downloading the message.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (TransactionService.class.getName().equals(started.getComponent().getClassName())) {
                    return started;
                }
            }
            // If the new-MMS-downloaded broadcast was sent instead, the message was only stored
            // and announced, and null is returned.
            if (shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> "com.klinker.android.messaging.NEW_MMS_DOWNLOADED".equals(sent.getAction()))) {
                return null;
            }
            Thread.sleep(20);
        }
        // Neither outcome within the polling window fails the test.
        throw new AssertionError("the pushed MMS was not handled");
    }

    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void groupMmsAndAutoRetrieveDecideHowMessagesAreSentAndReceived() throws Exception {
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        // Both MMS options are stored as on before the screen is built, so each later click turns
        // one of them off.
        prefs.putBoolean("MMS_GROUP_MMS", true);
        prefs.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", true);
        prefs.commit();
        DeviceMessages.install();
        // The device message store and an MmscServer are set up before the screen; the server is
        // stopped in finally.
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            prefs.putString("configAcs_WIFI_MMS_URL", mmsc.getUrl()); // the MMS settings show only with an MMSC
            prefs.commit();
            screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
            // Group MMS off: a text to two people goes out as one SMS each, not as an MMS.
            screen.findViewById(R.id.mms_group_messaging_toggle).performClick();
            MmsSendTest.send(app, () -> MessageSender.getInstance().sendMessage(app, null,
                    new String[] {"5550101", "5550102"}, null, "dinner at 8", 0));
            // No upload to the MMSC and two stored copies of the body show the two-recipient text
            // went out as one SMS per recipient.
            assertEquals(0, mmsc.received.size());
            assertEquals(2, DeviceMessages.count("body = 'dinner at 8'"));

            // Auto-retrieve off: a received MMS is stored and announced, not downloaded; on again, it is.
            CheckBox autoRetrieve = (CheckBox) screen.findViewById(R.id.auto_retrieve_toggle);
            autoRetrieve.performClick();
            MmsManager.getInstance().processWifiPush(app, mmsNotification("T1", "http://127.0.0.1:8514/mms/msg1"), false);
            assertNull(downloadOfPushedMms());
            // Clearing the recorded broadcasts keeps the first push's announcement from ending the
            // second wait early.
            shadowOf(app).clearBroadcastIntents();
            autoRetrieve.performClick();
            MmsManager.getInstance().processWifiPush(app, mmsNotification("T2", "http://127.0.0.1:8514/mms/msg2"), false);
            // With auto-retrieve on again, the second push must start TransactionService.
            assertNotNull(downloadOfPushedMms());
        } finally {
            mmsc.stop();
        }
    }

    @Test
    public void toneVibrateAndNotificationsShapeTheUnreadMessageAlert() throws Exception {
        // An activated phone with one unread SMS in thread 3 gives createNotification a message to
        // alert about.
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        DeviceMessages.install();
        DeviceMessages.sms(3, "5550101", "are you there", 1);
        // Tone: Silent (the default vibrate mode vibrates for a silent tone); vibrate: never.
        tap(screen.findViewById(R.id.notification_tone_layout));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView tones = picker.findViewById(R.id.ringtone_picker_list);
        // Row 1 of the tone list is the Silent row named above; the click goes to its inner
        // layout, the view that handles the choice.
        tones.getAdapter().getView(1, null, tones).findViewById(R.id.ringtone_picker_layout).performClick();
        picker.findViewById(R.id.alert_dialog_ringtone_picker_ok).performClick();
        tap(screen.findViewById(R.id.vibrate_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.vibrate_options_list_never_radio_button));

        SmartChatNotifications.createNotification(app, true, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        // A silent tone together with never-vibrate leave the alert with neither sound nor
        // vibration pattern.
        assertNull(alert.sound);
        assertNull(alert.vibrate);

        // Notifications off: the unread message raises no alert.
        screen.findViewById(R.id.notification_toggle).performClick();
        SmartChatNotifications.createNotification(app, true, false);
        // With notifications off, nothing is posted at all.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void lastNameFirstChangesHowAContactIsNamed() {
        // The contact has both name parts, so its first-name-first and last-name-first forms
        // differ and the order setting can be seen in getDisplayNameByOrder.
        NgnContact contact = new NgnContact(1, "Anna Berg");
        contact.setFirstName("Anna");
        contact.setLastName("Berg");
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The screen is built again after the app becomes the default SMS package, so it is
        // created in that state.
        screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        tap(screen.findViewById(R.id.view_contact_names_as_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.display_options_list_item2_radio_button));
        // After the second display option is chosen, the ordered name must equal the
        // last-name-first form and not the first-name-first one.
        assertEquals(contact.getDisplayNameByLastName(), contact.getDisplayNameByOrder());
        assertNotEquals(contact.getDisplayNameByFirstName(), contact.getDisplayNameByOrder());
    }
}
