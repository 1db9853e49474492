/*
 * Drives the conversation list screen under Robolectric, with the app's engine started before each
 * test and the device's SMS store installed through DeviceMessages where a test needs it. Tests
 * build the screen with openList or an ActivityController, then learn what it started by popping
 * Robolectric's queues of started activities and services. Drafts reach the screen only through
 * DraftHelperService, which runDraftService runs by hand after anything that may have started it.
 * Rows are found by their shown text after a forced layout, and deletes are awaited through
 * ConversationListUtil's static deleteEnabled flag.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.mms.MmsSendTest;

import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.message.DraftHelperService;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;

import com.rbbn.wfc.R;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The conversation list as the user meets it: compose, the default-SMS banner, the expiry gate,
 * the threads and drafts of the device's SMS store, delete, mark all read.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {
    /**
     * The application under test, taken anew in each setUp; tests read its started activities and
     * services through its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Started before any screen is built, because tests read its preferences and its messaging
        // service.
        SmartChatEngine.getInstance().start();
        ConversationListUtil.resetItemClickable(); // the app's static state: a thread opened before came back
    }

    /**
     * Builds the list through full create-start-resume setup and runs the main looper's pending
     * work, then pops every activity already started, so the next getNextStartedActivity call in a
     * test returns only what that test's own click started.
     */
    private ConversationListActivity openList() {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Each call removes one intent from the queue; the loop ends once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started while opening are not what the tests look at
        }
        return list;
    }

    @Test
    public void composeButtonOpensTheComposer() {
        // Makes the app itself the default SMS app before the screen is built, the opposite of the
        // banner test.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ConversationListActivity list = openList();

        list.findViewById(R.id.mFab_compose).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whenNotTheDefaultSmsAppTheBannerAsksToBecomeIt() {
        // Any package other than the app's own means the app is not the default, and the banner
        // must then be visible.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ConversationListActivity list = openList();

        View banner = list.findViewById(R.id.mRel_default_sms_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Runs any work the click posted before the started intent is read.
        ShadowLooper.idleMainLooper();

        Intent request = shadowOf(app).getNextStartedActivity();
        // The request is the platform's change-default-SMS intent, naming the app's own package in
        // its package extra.
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra("package"));
    }

    @Test
    public void anExpiredClientVersionBlocksTheListWithTheExpiredDialog() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The expiry is written as a UTC timestamp one minute (60000 ms) before now, so it has
        // already passed when the list opens.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmartChatEngine.getInstance().getPreferences()
                .storeString("configAcs_ACTIVATION_EXPIRY", format.format(new Date(System.currentTimeMillis() - 60000)), true);

        openList();

        // Any alert dialog showing after opening counts as the expired dialog; its text is not
        // checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    /** Runs the drafts service for what the screens asked of it, as the system would. */
    private void runDraftService() throws InterruptedException {
        // Pops every started service intent until the queue is empty; intents for other services
        // are taken off the queue but not run.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            if (DraftHelperService.class.getName().equals(command.getComponent().getClassName())) {
                // Builds the service with the queued intent and calls onStartCommand with flags 0
                // and start id 1; the command's work then waits on the service's own looper.
                DraftHelperService service = Robolectric.buildService(DraftHelperService.class, command).create().startCommand(0, 1).get();
                // The service keeps that looper in a private field, read by reflection so its
                // queued work can run; the main looper is idled afterwards for results posted back
                // to the screens.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle(); // its worker thread
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** A half-typed reply left in the thread, as the thread screen hands it to the drafts service. */
    private void saveDraft(int thread, String number, String body) throws InterruptedException {
        // Thread id, one recipient and body make up the draft; command 1 in the intent is the save
        // request the thread screen would send.
        DraftsMessageModel draft = new DraftsMessageModel();
        draft.setGroupId(thread);
        draft.setRecipients(new ArrayList<>(Arrays.asList(new NgnPhoneNumber(number))));
        draft.setBody(body);
        app.startService(new Intent(app, DraftHelperService.class).putExtra("command", 1).putExtra("draftsDataModel", draft));
        runDraftService();
    }

    /** The list's row that shows the text (name or last message), laid out as the list shows it. */
    private static View row(ConversationListActivity list, String text) {
        // Runs pending main-looper work first, so the adapter's latest data is in the list.
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(R.id.conversation_list);
        // Measure and layout make the ListView create its child views; only rows that fit in the
        // 480 by 4000 pixel frame are searched, and null comes back when no row's name or snippet
        // equals the text.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] { R.id.conversation_name, R.id.snippet }) {
                if (text.equals(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString())) {
                    return rows.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void threadsAndADraftAreListedAndATapOpensTheThread() throws InterruptedException {
        DeviceMessages.install();
        DeviceMessages.sms(3, "5551234", "are you there?", 1);
        DeviceMessages.sms(4, "5559876", "lunch?", 1);
        // Thread 4 gets a draft, so a row showing the draft text is expected below.
        saveDraft(4, "5559876", "see you at noon");
        // a message sent to a group: one row for each member
        DeviceMessages.sms(7, "5550102", "hello group", 2);
        // sms returns the new row's _id, used here to move the second group message 1000 ms later
        // than the first, so the two rows differ in date.
        DeviceMessages.db.execSQL("UPDATE sms SET date = date + 1000 WHERE _id = " + DeviceMessages.sms(7, "5550101", "hello group", 2));

        ConversationListActivity list = openList();
        // Opening the list may start the drafts service, whose results are only seen once it runs.
        runDraftService();

        // Three rows: threads 3, 4 and 7, the two group messages counting as one thread.
        assertEquals(3, ((ListView) list.findViewById(R.id.conversation_list)).getAdapter().getCount());
        assertNotNull(row(list, "are you there?"));
        assertNotNull(row(list, "see you at noon"));
        row(list, "are you there?").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), open.getComponent().getClassName());
        // The tap passes the thread's number and id to the thread screen.
        assertEquals("5551234", open.getStringExtra("contact_number"));
        assertEquals(3, open.getIntExtra("thread_id", -1));

        // a group thread is named after its members and opens the group screen with them
        assertEquals(app.getString(R.string.group_name_and_more, "5550101", 1),
                ((TextView) row(list, "hello group").findViewById(R.id.conversation_name)).getText().toString());
        // As noted in setUp, an opened thread leaves that static state changed, so it is reset
        // before the second tap.
        ConversationListUtil.resetItemClickable();
        row(list, "hello group").performClick();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupConversationActivity.class.getName(), open.getComponent().getClassName());
        // Both members of thread 7 go to the group screen in member_list.
        assertEquals(2, open.<NgnPhoneNumber>getParcelableArrayListExtra("member_list").size());
        assertEquals(7, open.getIntExtra("thread_id", -1));
    }

    /**
     * Selects the thread's row by long click, deletes it from the action bar and confirms, ticking
     * the include-locked box only when includeLocked is true. It then waits, with a limit of
     * 20000, for the static deleteEnabled flag to fall and runs any drafts service command the
     * delete started. The confirm dialog's locked box must be visible, which holds in both calls
     * of the test because thread 3 keeps its locked message.
     */
    private void deleteThread(ConversationListActivity list, String snippet, boolean includeLocked) throws InterruptedException {
        row(list, snippet).performLongClick();
        row(list, snippet); // the list redraws its rows, now with their check boxes
        View bar = list.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.mImg_delete).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.mChk_locked).getVisibility());
        if (includeLocked) {
            confirm.findViewById(R.id.mChk_locked).performClick();
        }
        confirm.findViewById(R.id.dialog_delete_btn).performClick();
        ConversationDetailActivityTest.waitFor(() -> !ConversationListUtil.deleteEnabled, 20000);
        runDraftService();
    }

    @Test
    public void deleteKeepsLockedMessagesUnlessIncludeLockedIsTickedAndTakesTheDraft() throws InterruptedException {
        DeviceMessages.install();
        // sms returns the row id, used to mark this one message locked.
        long locked = DeviceMessages.sms(3, "5551234", "gate code 4711", 1);
        DeviceMessages.db.execSQL("UPDATE sms SET locked = 1 WHERE _id = " + locked);
        DeviceMessages.sms(3, "5551234", "old news", 1);
        DeviceMessages.sms(4, "5559876", "lunch?", 1);
        // A draft in thread 3 as well, so the second delete must take it too.
        saveDraft(3, "5551234", "call you la");
        ConversationListActivity list = openList();
        runDraftService();

        // Without the locked box ticked only the unlocked message goes: one message, the locked
        // one, remains in thread 3.
        deleteThread(list, "5551234", false);
        assertEquals(1, DeviceMessages.count("thread_id = 3"));
        assertEquals(1, DeviceMessages.count("locked = 1"));

        // The row is still found by its number, since thread 3 still holds its locked message.
        deleteThread(list, "5551234", true);
        assertEquals(0, DeviceMessages.count("thread_id = 3"));
        assertEquals(1, DeviceMessages.count("thread_id = 4"));
        // Thread 3's row is gone, draft included, leaving only thread 4.
        assertEquals(1, ((ListView) list.findViewById(R.id.conversation_list)).getAdapter().getCount());
    }

    @Test
    public void markAllReadMarksEveryThreadRead() throws InterruptedException {
        DeviceMessages.install();
        // two received messages, in the device's store and the app's copy of it
        for (String[] received : new String[][] { { "3", "5551234", "are you there?" }, { "4", "5559876", "lunch?" } }) {
            NgnEventSMS sms = new NgnEventSMS();
            // The app copy takes the id of the device-store row.
            sms.id = (int) DeviceMessages.sms(Integer.parseInt(received[0]), received[1], received[2], 1);
            sms.number = received[1];
            sms.body = received[2];
            // Direction 2 is the value this test gives a received message.
            sms.direction = 2;
            sms.timestamp = System.currentTimeMillis();
            ProviderUtil.insertSmsEvent(app, sms, sms.number);
        }
        ConversationListActivity list = openList();
        runDraftService();
        // The menu item is a static field of the activity and must be enabled while unread
        // messages exist.
        assertTrue(ConversationListActivity.markAllAsReadItem.isEnabled());

        shadowOf(list).clickMenuItem(R.id.action_mark_all_as_read);

        // Afterwards no device row is unread, the engine's message count is 0 and the row's unread
        // badge is hidden.
        assertEquals(0, DeviceMessages.count("read = 0"));
        assertEquals(0, SmartChatEngine.getInstance().getMessagingService().getTotalMessageCount());
        assertEquals(View.GONE, row(list, "lunch?").findViewById(R.id.conversation_unread_count).getVisibility());
    }

    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void withGroupMmsOffAPictureToManyStillGoesAsOneMmsToThemAll() throws Exception {
        DeviceMessages.install();
        SmartChatEngine.getInstance().getPreferences().storeBoolean("MMS_GROUP_MMS", false, true);
        // Sets the device up to reach a stub MMSC, which is stopped in finally so it does not
        // outlive the test.
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            MmsSendTest.send(app, () -> MessageSender.getInstance().sendMessage(app, picture,
                    new String[] { "5550101", "5550102" }, null, "look at this", 0));

            assertEquals(1, mmsc.received.size());
            // The single PDU, parsed back as a send request, carries both numbers as recipients.
            assertEquals(2, ((SendReq) new PduParser(mmsc.received.get(0)).parse()).getTo().length);
            assertEquals(0, DeviceMessages.count("body = 'look at this'")); // and no SMS
        } finally {
            mmsc.stop();
        }
    }

    @Test
    public void searchShowsTheThreadsThatHoldTheQueryAndOpensThemHighlighted() throws InterruptedException {
        DeviceMessages.install();
        DeviceMessages.sms(3, "5551234", "the gate code is 4711", 1);
        DeviceMessages.sms(3, "5551234", "thanks", 2);
        DeviceMessages.sms(4, "5559876", "lunch?", 1);
        // Built through a controller so a later intent can be delivered to the same screen with
        // newIntent.
        ActivityController<ConversationListActivity> controller = Robolectric.buildActivity(ConversationListActivity.class).setup();
        ConversationListActivity list = controller.get();
        runDraftService();

        // the search box hands its query to the list (its searchable screen), as the system does
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "GATE code"));

        // Only thread 3 holds the query, matched though its case differs: "GATE code" against "the
        // gate code is 4711".
        assertEquals(1, ((ListView) list.findViewById(R.id.conversation_list)).getAdapter().getCount());
        // Search rows are found by number, since row matches either name or snippet.
        row(list, "5551234").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("thread_id", -1));
        // The query goes on to the thread screen exactly as typed, case kept.
        assertEquals("GATE code", open.getStringExtra("highlight_str"));

        // Back leaves the search: the list shows both threads again and the screen is not
        // finishing.
        list.onBackPressed();
        assertEquals(2, ((ListView) list.findViewById(R.id.conversation_list)).getAdapter().getCount());
        assertTrue(!list.isFinishing());
    }

    @Test
    public void selectAllOverSearchResultsDeletesOnlyTheThreadsFound() throws InterruptedException {
        DeviceMessages.install();
        DeviceMessages.sms(3, "5551234", "the gate code is 4711", 1);
        DeviceMessages.sms(4, "5559876", "lunch?", 1);
        ActivityController<ConversationListActivity> controller = Robolectric.buildActivity(ConversationListActivity.class).setup();
        ConversationListActivity list = controller.get();
        runDraftService();
        // Lowercase "gate" narrows the list to thread 3.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gate"));
        assertEquals(1, ((ListView) list.findViewById(R.id.conversation_list)).getAdapter().getCount());

        row(list, "5551234").performLongClick();
        row(list, "5551234");
        View bar = list.getSupportActionBar().getCustomView();
        View selectAll = bar.findViewById(R.id.mChk_all);
        assertTrue(selectAll.isShown() && selectAll.isEnabled());
        // Select all covers only the one found row, so the delete confirmed next spares thread 4,
        // though it is not shown.
        selectAll.performClick();
        bar.findViewById(R.id.mImg_delete).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn).performClick();
        // Waits for the delete to end as in deleteThread; the include-locked box is left alone
        // since no message here is locked.
        ConversationDetailActivityTest.waitFor(() -> !ConversationListUtil.deleteEnabled, 20000);

        assertEquals(0, DeviceMessages.count("thread_id = 3"));
        assertEquals(1, DeviceMessages.count("thread_id = 4"));
    }
}
