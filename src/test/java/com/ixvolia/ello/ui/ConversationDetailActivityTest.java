/*
 * Tests the one-to-one conversation screen on a simulated device. setUpDevice installs
 * DeviceMessages, an in-memory SQLite content provider answering the sms, mms and mms-sms
 * authorities, and starts the engine. Each test seeds rows, then opens the screen with an intent
 * carrying a number and a thread id. It drives the screen's views, menus, dialogs and lifecycle,
 * then checks what went out (the SmsManager shadow, an MmscServer) or what changed in the tables.
 * The screen loads and writes on background threads, so checks poll through waitFor and
 * rowShowing, and tearDown calls settle to wait for the AsyncTask pool to drain.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.support.v4.graphics.ColorUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.mms.MmsSendTest;
import app.mms.receiver.MmsPushTest;

import com.android.internal.telephony.ISms;
import com.android.mms.transaction.TransactionService;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.message.DraftHelperService;
import com.rbbn.wfc.R;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/** A one-to-one thread opened on a number, as the list or a notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailActivityTest {

    private Application app;
    /**
     * The screen last opened by open(); each call replaces it, and the helpers act on it.
     */
    private ConversationDetailActivity thread;

    @Before
    public void setUpDevice() {
        // Installed before every test, because each Robolectric test gets a fresh application.
        app = DeviceMessages.install();
    }

    /**
     * Waits for the screens' list refreshes (AsyncTasks) to end within the test: one that ended
     * later would draw its rows into the next test before that test's application is set up.
     */
    static void settle() throws InterruptedException {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and its queue show
        // whether any refresh is still running or waiting.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // waitFor does not fail on timeout: after 20 s the test goes on even if work remains.
        waitFor(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty(), 20000);
    }

    @After
    public void tearDown() throws InterruptedException {
        settle();
    }

    private ActivityController<ConversationDetailActivity> open(int threadId) {
        // The number used by most tests; the thread id picks which seeded rows the screen shows.
        return open("5551234", threadId);
    }

    private ActivityController<ConversationDetailActivity> open(String number, int threadId) {
        Intent open = new Intent(app, ConversationDetailActivity.class)
                .putExtra("contact_number", number).putExtra("contact_id", -1).putExtra("thread_id", threadId);
        // setup() takes the activity through create, start and resume, so the screen is showing
        // before the looper is idled for its posted work.
        ActivityController<ConversationDetailActivity> controller = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup();
        thread = controller.get();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void send() {
        // Clicks send, then runs GroupConversationActivityTest.sendAnyway; tests judge whether
        // anything went out by comparing lastSent() before and after.
        thread.findViewById(R.id.send_message).performClick();
        GroupConversationActivityTest.sendAnyway();
    }

    private ShadowSmsManager.TextMultipartParams lastSent() {
        // The shadow keeps only the last multipart send, so the same params object comes back
        // until another message is sent.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /**
     * Long-presses the row that shows the text and picks the menu entry with the label, once the
     * list (refreshed on its own thread after a change) offers it.
     */
    private void longPressAndPick(String text, int label) throws InterruptedException {
        ListView list = thread.findViewById(R.id.conversation_list);
        // by the clock, not by count: the tests share a loaded machine
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Measuring with zero specs (UNSPECIFIED) and laying out 4000 px tall makes the list
            // create child views for its rows, which findViewById needs; without a layout the list
            // has no children.
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView snippet = list.getChildAt(i).findViewById(R.id.snippet);
                if (snippet != null && text.equals(snippet.getText().toString())) {
                    // Every row showing the text is long-pressed, and the dialog from the last
                    // press is the one read below.
                    list.getChildAt(i).findViewById(R.id.message_block).performLongClick();
                }
            }
            // The long-press menu is the newest dialog, and its entries sit in a ListView under
            // android.R.id.list.
            ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                View item = menu.getAdapter().getView(i, null, menu);
                if (((TextView) item.findViewById(R.id.text)).getText().toString().equals(app.getString(label))) {
                    // Clicks the entry whose label matches, as a user would, then runs what the
                    // click posted before returning.
                    menu.performItemClick(item, i, i);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            // The label is not offered yet, since the list may still show stale rows. Close the
            // menu, let 100 ms pass with the looper idled, and retry until the 20 s deadline.
            ShadowDialog.getLatestDialog().dismiss();
            waitFor(() -> false, 100);
        }
        // Reached only when no pass found the entry within 20 s.
        fail("no menu entry " + app.getString(label));
    }

    @Test
    public void anEmptyMessageIsNotSentATypedOneGoesOverCellular() {
        // Thread 0 has no seeded rows, and nothing is typed, so send acts on an empty composer.
        open(0);
        ShadowSmsManager.TextMultipartParams before = lastSent();
        send();

        // The same params object means no new SMS was handed to SmsManager.
        assertSame(before, lastSent());

        // then a typed message goes over cellular, since the IMS stack is not registered
        ((EditText) thread.findViewById(R.id.editText)).setText("hello there");
        send();

        assertEquals("5551234", lastSent().getDestinationAddress());
        // The parts are joined because the text is sent as a multipart message.
        assertEquals("hello there", String.join("", lastSent().getParts()));
    }

    @Test
    public void aFailedMessageIsResentFromItsMenu() throws InterruptedException {
        // The first message is seeded as received and the second as failed, so the second is the
        // one whose menu offers a resend.
        DeviceMessages.sms(3, "5551234", "are you there?", 1);
        DeviceMessages.sms(3, "5551234", "on my way", 5);
        open(3);

        longPressAndPick("on my way", R.string.menu_resend);
        // Resend places the text in the composer; the send below is what makes it go out.
        assertEquals("on my way", ((EditText) thread.findViewById(R.id.editText)).getText().toString());
        send();

        assertEquals("on my way", String.join("", lastSent().getParts()));
    }

    /** Runs the drafts service for what the screen asked of it, as the system would. */
    private void runDraftService() throws InterruptedException {
        // Each call pops the next start command the application recorded; commands for other
        // services are dropped.
        Intent command = shadowOf(app).getNextStartedService();
        while (command != null) {
            if (DraftHelperService.class.getName().equals(command.getComponent().getClassName())) {
                // Creates the service and delivers the command with flags 0 and start id 1, as the
                // system would after startService.
                Robolectric.buildService(DraftHelperService.class, command).create().startCommand(0, 1);
                Thread.sleep(500); // the service's worker thread
                ShadowLooper.idleMainLooper();
            }
            command = shadowOf(app).getNextStartedService();
        }
    }

    @Test
    public void aHalfTypedMessageIsKeptAcrossStopAndResume() throws InterruptedException {
        DeviceMessages.sms(3, "5551234", "are you there?", 1);
        ActivityController<ConversationDetailActivity> controller = open(3);
        // Runs the draft service work from opening first, so the commands handled after stop come
        // from the stop.
        runDraftService();
        EditText composer = thread.findViewById(R.id.editText);
        composer.setText("call you la");

        controller.pause().stop();
        runDraftService();
        // With the field cleared, the text seen after resume must come back from the saved draft,
        // not from the view.
        composer.setText("");
        controller.restart().start().resume();
        runDraftService();

        assertEquals("call you la", composer.getText().toString());
    }

    @Test
    public void eachThreadKeepsItsOwnDraft() throws InterruptedException {
        DeviceMessages.sms(3, "5551234", "are you there?", 1);
        DeviceMessages.sms(4, "5559876", "lunch?", 1);
        // Each entry holds a number, a thread id (as text) and the draft typed in that thread.
        for (String[] draft : new String[][] { { "5551234", "3", "for ann" }, { "5559876", "4", "for bob" } }) {
            ActivityController<ConversationDetailActivity> controller = open(draft[0], Integer.parseInt(draft[1]));
            runDraftService();
            ((EditText) thread.findViewById(R.id.editText)).setText(draft[2]);
            // Destroyed so that the next open builds a new activity and nothing carries over in
            // memory.
            controller.pause().stop().destroy();
            runDraftService();
        }

        // Reopening the first thread must show its own draft, not the one saved last.
        open("5551234", 3);
        runDraftService();

        assertEquals("for ann", ((EditText) thread.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void longPressCopiesLocksForwardsAndDeletesAMessage() throws InterruptedException {
        // Row ids returned by the insert, used to read the locked flag and to see a row removed.
        long id = DeviceMessages.sms(3, "5551234", "gate code 4711", 1);
        long old = DeviceMessages.sms(3, "5551234", "old news", 1);
        open(3);

        longPressAndPick("gate code 4711", R.string.menu_copy);
        assertEquals("gate code 4711", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        longPressAndPick("gate code 4711", R.string.menu_lock);
        // locked() polls until the flag reaches 1 and returns what it reads then, so a timeout
        // shows the actual value.
        assertEquals(1, locked(id, 1));

        longPressAndPick("gate code 4711", R.string.menu_forward);
        // Forward starts another activity; the shadow records the start instead of launching it.
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), forward.getComponent().getClassName());
        assertEquals("gate code 4711", forward.getStringExtra("forward_sms_snippet"));

        longPressAndPick("gate code 4711", R.string.menu_unlock);
        assertEquals(0, locked(id, 0));
        longPressAndPick("old news", R.string.menu_delete);
        // -1 is what lockedNow gives once the row is gone.
        assertEquals(-1, locked(old, -1));
        // Waits for the delete's background work to finish before checking the other row, so a
        // late delete of that row would show up here.
        settle();
        assertEquals(0, lockedNow(id)); // the other message stays
    }

    /** The message's locked flag in the device store once the store's thread wrote it, -1 once it is gone. */
    private static int locked(long id, int expected) throws InterruptedException {
        // Polls for up to 5 s; the final read is returned even if the expected value never came.
        waitFor(() -> lockedNow(id) == expected);
        return lockedNow(id);
    }

    private static int lockedNow(long id) {
        try (Cursor row = DeviceMessages.db.rawQuery("SELECT locked FROM sms WHERE _id = " + id, null)) {
            // No row, as after a delete, reads as -1.
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    /** Waits (at most 5 s) for what the app's background threads write. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 5000);
    }

    static void waitFor(BooleanSupplier done, int millis) throws InterruptedException {
        // Checks the condition before each 20 ms sleep and idles the main looper after it, so
        // results posted from background threads are delivered. 5000 ms allows at most 250 rounds.
        // On timeout it just returns, and the caller's assert reports the failure.
        for (int i = 0; i < millis / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the list (loaded in the background) lays out a row whose view textId shows the text; returns it. */
    public static View rowShowing(ListView list, int textId, String text) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // ends up holding the last matching row, or null on timeout.
        View[] row = new View[1];
        waitFor(() -> {
            list.measure(0, 0);
            // Laid out on every poll so that rows loaded since the last try become child views.
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = list.getChildAt(i).findViewById(textId);
                if (shown != null && text.equals(shown.getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    @Test
    public void afterAGroupThreadOnTopDeleteTakesThisThreadOnlyAndTheGroupKeepsItsDraft() throws InterruptedException {
        DeviceMessages.sms(3, "5551234", "first", 1);
        DeviceMessages.sms(3, "5551234", "second", 2);
        DeviceMessages.sms(7, "5550101", "group talk", 1);
        ActivityController<ConversationDetailActivity> controller = open(3);
        // the user looks into a group thread in between (Android's order: this screen stops last) and comes back
        ActivityController<GroupConversationActivity> group = Robolectric.buildActivity(GroupConversationActivity.class,
                new Intent(app, GroupConversationActivity.class).putExtra("thread_id", 7).putParcelableArrayListExtra("member_list",
                        new ArrayList<>(Arrays.asList(new NgnPhoneNumber("5550101"), new NgnPhoneNumber("5550102")))));
        controller.pause();
        group.setup();
        controller.stop();
        ((EditText) group.get().findViewById(R.id.group_editText)).setText("group draft");
        group.pause();
        // Coming back: the group screen pauses, this one restarts and resumes, and only then is
        // the group screen stopped and destroyed.
        controller.restart().start().resume();
        group.stop().destroy();
        // Runs every draft command queued by both screens' pauses and stops.
        runDraftService();

        // Delete mode opens from the options menu. The action bar's custom view then holds the
        // select-all box and the delete icon, and a confirm dialog follows.
        shadowOf(thread).clickMenuItem(R.id.action_deletemessage);
        View bar = thread.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.mChk_all).performClick();
        bar.findViewById(R.id.mImg_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn).performClick();
        // The delete runs in the background, so this polls the sms table for thread 3.
        waitFor(() -> DeviceMessages.count("thread_id = 3") == 0);

        assertEquals(0, DeviceMessages.count("thread_id = 3"));
        assertEquals(1, DeviceMessages.count("thread_id = 7"));
        // and the group kept its own draft
        GroupConversationActivity again = Robolectric.buildActivity(GroupConversationActivity.class, group.getIntent()).setup().get();
        runDraftService();
        assertEquals("group draft", ((EditText) again.findViewById(R.id.group_editText)).getText().toString());
    }

    @Test
    public void blockingTheNumberAddsItToTheBlockedListAndCanDeleteItsMessages() throws InterruptedException {
        DeviceMessages.sms(3, "5551234", "buy now!", 1);
        open(3);

        shadowOf(thread).clickMenuItem(R.id.action_blocknumber);
        // Ticks the dialog's box to delete the number's messages as well as blocking it.
        ShadowDialog.getLatestDialog().findViewById(R.id.mChk_delete).performClick(); // and delete its messages
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_block_btn).performClick();
        waitFor(() -> DeviceMessages.count("thread_id = 3") == 0);

        assertTrue(SmartChatEngine.getInstance().getMessageStore().isNumberBlocked("5551234"));
        // Blocking closes the thread screen.
        assertTrue(thread.isFinishing());
        assertEquals(0, DeviceMessages.count("thread_id = 3"));
    }

    @Test
    public void sentAndReceivedMessagesAreReadableAndTheComposerGrowsWithItsText() throws InterruptedException {
        // One sent message and one received message, so the contrast check covers a bubble of each
        // kind.
        DeviceMessages.sms(3, "5551234", "see you at eight", 2);
        DeviceMessages.sms(3, "5551234", "fine by me", 1);
        open(3);
        ListView list = thread.findViewById(R.id.conversation_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        int messages = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.message_block);
            if (bubble != null) {
                TextView snippet = bubble.findViewById(R.id.snippet);
                // 4.5:1 is the WCAG minimum contrast for normal text, checked between each
                // snippet's colour and its bubble's tint.
                assertTrue(snippet.getText() + " on its bubble", ColorUtils.calculateContrast(snippet.getCurrentTextColor(),
                        bubble.getBackgroundTintList().getDefaultColor()) >= 4.5);
                messages++;
            }
        }
        // Only rows with a message_block are counted, so rows of other kinds in the list are
        // skipped.
        assertEquals(2, messages);

        EditText composer = thread.findViewById(R.id.editText);
        composer.setText("first line\nsecond line\nthird line");
        View screen = thread.getWindow().getDecorView();
        // The whole window is measured EXACTLY at 480 by 800, so the composer's height comes from
        // its own layout rules.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // Three lines need at least three line heights, so the composer must have grown past one
        // line.
        assertTrue(composer.getHeight() >= 3 * composer.getLineHeight());
    }

    /** The content types of the parts (those with data) of the n-th PDU the MMSC stand-in got, an m-send-req to the thread's number. */
    private static String partTypes(MmscServer mmsc, int n) {
        // Parses the raw bytes the server received as a send request; the cast fails if they hold
        // another PDU type.
        SendReq req = (SendReq) new PduParser(mmsc.received.get(n)).parse();
        // The recipient may carry a suffix after a slash, such as an address type; only the number
        // before it is compared.
        assertEquals("5551234", req.getTo()[0].getString().split("/")[0]);
        StringBuilder types = new StringBuilder();
        PduBody body = req.getBody();
        for (int i = 0; i < body.getPartsNum(); i++) {
            // Parts without data are skipped, and each type gets a trailing space, so the result
            // reads like "text/plain image/png ".
            if (body.getPart(i).getData() != null) {
                types.append(new String(body.getPart(i).getContentType())).append(' ');
            }
        }
        return types.toString();
    }

    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void anAttachedPictureSongOrVideoGoesAsMmsThroughTheMmsc() throws Exception {
        open(0);
        // Prepares the device for MMS and starts the server the sends go to; the server is stopped
        // in finally.
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            // a picture from the gallery (its thumbnail is made in the background)
            File picture = new File(app.getCacheDir(), "picture.png");
            // A 40 by 30 black PNG in the cache dir, handed back as if picked with request code
            // 12.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
            thread.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // Waits for the background load that the result started to clear attachmentLoading.
            waitFor(() -> !thread.attachmentLoading);
            ((EditText) thread.findViewById(R.id.editTextAttach)).setText("look at this");
            MmsSendTest.send(app, this::send);

            assertEquals(1, mmsc.received.size());
            assertTrue(partTypes(mmsc, 0), partTypes(mmsc, 0).contains("image/"));


            // a song from the device's media (its row held in the test store)
            ContentValues song = new ContentValues();
            song.put("_data", "/sdcard/Music/song.mp3");
            song.put("mime_type", "audio/mpeg");
            Uri songUri = app.getContentResolver().insert(Uri.parse("content://sms"), song);
            thread.onActivityResult(16, Activity.RESULT_OK, new Intent().setData(songUri));
            ((EditText) thread.findViewById(R.id.editTextAttach)).setText("listen");
            MmsSendTest.send(app, this::send);

            assertEquals(2, mmsc.received.size());
            // The song's message is checked for its text part, here the typed "listen".
            assertTrue(partTypes(mmsc, 1), partTypes(mmsc, 1).contains("text/plain"));

            // a video from the device's media goes as its middle frame (the device's decoder holds one)
            ContentValues video = new ContentValues();
            video.put("_data", "/sdcard/Movies/clip.mp4");
            video.put("mime_type", "video/mp4");
            Uri videoUri = app.getContentResolver().insert(Uri.parse("content://sms"), video);
            // Width 40, height 30 and a duration of 2000 ms; the frame is registered at 1,000,000
            // microseconds, which is 1 s, the middle of the clip.
            ShadowMediaMetadataRetriever.addMetadata("/sdcard/Movies/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
            ShadowMediaMetadataRetriever.addMetadata("/sdcard/Movies/clip.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
            ShadowMediaMetadataRetriever.addMetadata("/sdcard/Movies/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            ShadowMediaMetadataRetriever.addFrame("/sdcard/Movies/clip.mp4", 1000000, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
            thread.onActivityResult(13, Activity.RESULT_OK, new Intent().setData(videoUri));
            ((EditText) thread.findViewById(R.id.editTextAttach)).setText("watch");
            MmsSendTest.send(app, this::send);

            assertEquals(3, mmsc.received.size());
            // The video goes out as an image part made from that frame.
            assertTrue(partTypes(mmsc, 2), partTypes(mmsc, 2).contains("image/"));
        } finally {
            // Stopped even when an assert fails, so the server does not outlive the test.
            mmsc.stop();
        }
    }

    /** The MMS rows of the list that offer a download or say why they can't, in the list's order. */
    private ArrayList<View> downloadRows() {
        ListView list = thread.findViewById(R.id.conversation_list);
        // Laid out first so that the rows exist as child views to inspect.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View download = list.getChildAt(i).findViewById(R.id.download_layout);
            if (download != null && download.getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void aReceivedMmsIsDownloadedFromItsThreadAndAnExpiredOneSaysSo() throws Exception {
        // pdu dates are in seconds, unlike the sms rows' milliseconds.
        long now = System.currentTimeMillis() / 1000;
        DeviceMessages.sms(5, "5551234", "sending you a picture", 1);
        // Received 60 s ago and expiring in an hour, so it can still be downloaded.
        long waiting = DeviceMessages.mmsNotification(5, now - 60, now + 3600);
        // Expired 10 s ago.
        DeviceMessages.mmsNotification(5, now - 30, now - 10);
        MmscServer mmsc = MmsSendTest.setUpDevice(app); // mobile data on
        // Only the waiting notification gets a content location on the server.
        DeviceMessages.db.execSQL("UPDATE pdu SET ct_l = ? WHERE _id = " + waiting, new Object[] {mmsc.getUrl() + "/msg1"});
        CellularSignalListener.serviceAvailable = true;
        try {
            open(5);
            // The rows come from a background load; get(0) below is the waiting notification, the
            // older of the two.
            waitFor(() -> downloadRows().size() == 2);
            ArrayList<View> rows = downloadRows();
            assertEquals(2, rows.size());
            assertEquals(app.getString(R.string.mms_download), ((TextView) rows.get(0).findViewById(R.id.download_text)).getText().toString());
            // An m_size of 2048 shows as 2 KB, since 2048 / 1024 = 2.
            assertEquals("2 KB", ((TextView) rows.get(0).findViewById(R.id.download_size_text)).getText().toString());
            // startsWith, because the error text can hold more lines after its first.
            assertTrue(((TextView) rows.get(1).findViewById(R.id.download_err_text)).getText().toString()
                    .startsWith(app.getString(R.string.mms_expired_text)));

            rows.get(0).findViewById(R.id.download_layout).performClick();

            Intent download = shadowOf(app).getNextStartedService();
            // Skips any other service starts until the TransactionService command turns up.
            while (download != null && !TransactionService.class.getName().equals(download.getComponent().getClassName())) {
                download = shadowOf(app).getNextStartedService();
            }
            assertEquals("content://mms/" + waiting, download.getStringExtra("uri"));
            try (Cursor row = DeviceMessages.db.rawQuery("SELECT m_type FROM pdu WHERE _id = " + waiting, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(8, row.getInt(0));
            }
            // the MMS library takes it from there and hands the retrieval to the platform, played here (see MmsPushTest)
            MmsPushTest.postFromAnotherPhone(app, mmsc);
            // Runs the command as the system would; the MmsPushTest helpers then play the
            // platform's part of the retrieval.
            Robolectric.buildService(TransactionService.class, download).create().startCommand(0, 1);
            assertEquals(mmsc.getUrl() + "/msg1", MmsPushTest.platformRetrieval(app));
            MmsPushTest.platformDownload(app);
            // m_type 132 is a retrieved message (m-retrieve-conf) in the MMS encoding.
            waitFor(() -> DatabaseUtils.queryNumEntries(DeviceMessages.db, "pdu", "m_type = 132") == 1);
            assertEquals(1, DatabaseUtils.queryNumEntries(DeviceMessages.db, "pdu", "m_type = 132")); // stored (in the sender's thread)
            // and the row it came from, "Downloading" till then, goes: only the expired one is left
            waitFor(() -> downloadRows().size() == 1);
            assertEquals(app.getString(R.string.mms_expired_text), ((TextView) downloadRows().get(0).findViewById(R.id.download_err_text))
                    .getText().toString().split("\n")[0]);
        } finally {
            mmsc.stop();
        }
    }

    @Test
    public void aSentMmsDeliveryAndReadReportsAreNoRowsInItsThread() throws InterruptedException {
        long now = System.currentTimeMillis() / 1000;
        // the sent MMS, then its delivery (m_type 134) and read (136) reports in its thread, as the MMS library stores them
        for (int[] pdu : new int[][] { { 128, 2 }, { 134, 1 }, { 136, 1 } }) {
            // Each pair gives m_type and msg_box: the send request 128 in box 2 (sent), and the
            // reports 134 and 136 in box 1.
            ContentValues row = new ContentValues();
            row.put("thread_id", 5);
            // now++ gives each row its own later date.
            row.put("date", now++);
            row.put("m_type", pdu[0]);
            row.put("msg_box", pdu[1]);
            DeviceMessages.db.insert("pdu", null, row);
        }
        open(5);
        ListView list = thread.findViewById(R.id.conversation_list);
        // Waits for the background load before laying out.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        int messages = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            messages += list.getChildAt(i).findViewById(R.id.message_block) != null ? 1 : 0;
        }
        // Only the sent MMS is drawn as a bubble; the two reports add none.
        assertEquals(1, messages);
    }

    /**
     * The device's SMS and MMS stores ("sms", "mms", "mms-sms"), which Robolectric lacks: the phone's
     * tables (sms; pdu, part, addr) and columns in SQLite, so the app's and the MMS library's own
     * selections run.
     */
    public static class DeviceMessages extends ContentProvider {
        /**
         * Each onCreate replaces this with a new empty in-memory database. Every method reads the
         * static field, so all registered instances share whichever database was made last, and
         * each install() starts empty.
         */
        public static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT,"
                    + " exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER,"
                    + " rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                    + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER,"
                    + " d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0,"
                    + " creator TEXT, text_only INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                    + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                    + " type INTEGER, charset INTEGER)");
            // recipients is UNIQUE, so one recipient set always maps to one thread id.
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)");
            return true;
        }

        /** These stores in the device, as the content resolver reaches them. */
        public static void setUp() {
            for (String authority : new String[] { "sms", "mms", "mms-sms" }) {
                // One provider instance per authority, each going through onCreate.
                Robolectric.setupContentProvider(DeviceMessages.class, authority);
            }
        }

        /**
         * The device as the messaging jobs need it: this app the default SMS app, an SMS-capable
         * radio (ShadowSmsManager; the 'isms' service answers with defaults), these stores, the engine.
         */
        public static Application install() {
            Application app = RuntimeEnvironment.getApplication();
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
            // The isms binder answers asBinder with a new Binder and every other call with the
            // default of its return type (0, false or null).
            ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                    new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                            : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
            setUp();
            // The engine starts last, once the stores it may read are in place.
            SmartChatEngine.getInstance().start();
            return app;
        }

        /**
         * Seeds one SMS row dated now in ms. type takes Android's sms type values (1 inbox, 2
         * sent, 5 failed), and the row id is returned.
         */
        public static long sms(int thread, String address, String body, int type) {
            ContentValues row = new ContentValues();
            row.put("thread_id", thread);
            row.put("address", address);
            row.put("body", body);
            row.put("date", System.currentTimeMillis());
            row.put("type", type);
            return db.insert("sms", null, row);
        }

        /** A received m-notification-ind (m_type 130) of 2 KB, not yet downloaded; dates in seconds. */
        public static long mmsNotification(int thread, long date, long expiry) {
            ContentValues row = new ContentValues();
            row.put("thread_id", thread);
            row.put("date", date);
            row.put("msg_box", 1);
            row.put("m_type", 130);
            row.put("m_size", 2048);
            row.put("exp", expiry);
            return db.insert("pdu", null, row);
        }

        public static int count(String selection) {
            // The selection is pasted into the SQL as given, e.g. count("thread_id = 3").
            try (Cursor rows = db.rawQuery("SELECT _id FROM sms WHERE " + selection, null)) {
                return rows.getCount();
            }
        }

        /**
         * The index is the box number: inbox 1, sent 2, draft 3, outbox 4. "all" at 0 is never
         * used as a box, since callers require an index above 0.
         */
        private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox");

        /** The table a URI names: sms, or for mms its messages (pdu), a message's parts or addresses, or all parts. */
        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            return !"mms".equals(uri.getAuthority()) ? "sms" : path.contains("part") ? "part" : path.contains("addr") ? "addr" : "pdu";
        }

        /** The rows a URI names: one by its id (-1 is none), a box, or the parts or addresses of one message. */
        private static String where(Uri uri, String selection) {
            List<String> path = uri.getPathSegments();
            String table = table(uri), extra = null;
            if (!path.isEmpty() && path.get(0).matches("-?\\d+")) {
                extra = (table.equals("part") ? "mid = " : table.equals("addr") ? "msg_id = " : "_id = ") + path.get(0);
            } else if (path.size() > 1 && path.get(1).matches("\\d+")) {
                extra = "_id = " + path.get(1);
            } else if (!path.isEmpty() && BOXES.indexOf(path.get(0)) > 0) {
                extra = (table.equals("sms") ? "type = " : "msg_box = ") + BOXES.indexOf(path.get(0));
            }
            // A caller's selection is kept in parentheses and ANDed with the URI's condition, so
            // an OR inside it cannot widen the match.
            return extra == null ? selection : selection == null ? extra : "(" + selection + ") AND " + extra;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("mms-sms".equals(uri.getAuthority())) {
                // Thread lookup: the recipient parameters are joined with spaces and inserted if
                // new (a conflict is ignored), then their _id is returned, so the same recipients
                // always get the same thread id.
                String recipients = TextUtils.join(" ", uri.getQueryParameters("recipient"));
                ContentValues row = new ContentValues();
                row.put("recipients", recipients);
                db.insertWithOnConflict("threads", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                return db.query("threads", new String[] {"_id"}, "recipients = ?", new String[] {recipients}, null, null, null);
            }
            return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
        }

        /** As the phone: a message goes to the box its URI names; a part or address belongs to the message in its URI. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            String table = table(uri);
            // Copied so that the box, mid, msg_id and _data written here leave the caller's values
            // unchanged.
            values = new ContentValues(values);
            if (!path.isEmpty() && BOXES.indexOf(path.get(0)) > 0) {
                values.put(table.equals("sms") ? "type" : "msg_box", BOXES.indexOf(path.get(0)));
            }
            if (table.equals("part") && path.size() > 1) {
                values.put("mid", Long.parseLong(path.get(0)));
            }
            // Parts other than text/plain and application/smil get a _data path in the telephony
            // provider's directory, made unique with System.nanoTime.
            if (table.equals("part") && !"text/plain".equals(values.getAsString("ct")) && !"application/smil".equals(values.getAsString("ct"))) {
                // the phone keeps such a part's data in a file of its own provider, out of the app's reach
                values.put("_data", "/data/user_de/0/com.android.providers.telephony/app_parts/PART_" + System.nanoTime());
            } else if (table.equals("addr")) {
                values.put("msg_id", Long.parseLong(path.get(0)));
            }
            for (String column : values.keySet()) { // the tests' media rows (_data, mime_type) are kept here too
                try {
                    // A zero-row select fails on an unknown column. The column is then added
                    // untyped, which SQLite allows, so any ContentValues key can be stored.
                    db.rawQuery("SELECT " + column + " FROM " + table + " LIMIT 0", null).close();
                } catch (SQLiteException missing) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                }
            }
            long id = db.insert(table, null, values);
            if (table.equals("part")) {
                // a part's data goes in and out through streams, kept here in memory
                Uri part = Uri.parse("content://mms/part/" + id);
                // One in-memory buffer per part: writes go into it, and each read opens a copy of
                // its bytes at that moment.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(part, () -> data);
                shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(part,
                        () -> new ByteArrayInputStream(data.toByteArray()));
                return part;
            }
            return table.equals("pdu") ? Uri.parse("content://mms/" + id) : Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
