/*
 * Builds MMS PDUs and feeds them to the app the way a Wi-Fi push arrives, then checks what lands
 * in the device's pdu table and what the message screens show. Hand-written byte encoders (text,
 * from, notificationInd, deliveryInd, readOrigInd) make the pushes, which go to
 * MmsManager.processWifiPush. waitForRows polls DeviceMessages.db while idling the main looper,
 * because storing runs on posted work. setUp resets the message store and reinitialises the
 * MmsManager singleton; some tests reinitialise it again with their own MMSC. The public helpers
 * must be called in order: postFromAnotherPhone, then platformRetrieval, then platformDownload.
 */
package app.mms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.mms.MmsManager;
import app.mms.MmsSendTest;

import com.android.mms.transaction.TransactionBundle;
import com.android.mms.transaction.TransactionService;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.config3.AppConfig;
import com.ixvolia.ello.ui.ConversationDetailActivity;
import com.ixvolia.ello.ui.ConversationDetailActivityTest;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.ixvolia.ello.ui.ConversationListActivity;
import com.ixvolia.ello.ui.ConversationListUtil;
import com.ixvolia.ello.ui.GroupConversationActivity;
import com.ixvolia.ello.ui.LaunchersTest;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.rbbn.wfc.R;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** A WAP push delivered over Wi-Fi, processed the way the app hands it to the MMS manager. */
@RunWith(RobolectricTestRunner.class)
public class MmsPushTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceMessages.setUp();
        ConversationListUtil.resetItemClickable(); // the app's static state: a thread opened before came back
        // This loopback URL is the default for every test. A test that needs a live MMSC starts
        // one and calls initMmsLib again, which replaces these settings; the download test checks
        // this by asserting the proxy port it passed.
        MmsManager.getInstance().initMmsLib(app, "", "", 0, 300, true, false, "+15551230001", true,
                "http://127.0.0.1:8514/mms", "", 0, "HTTP", null, null, 300, AppConfig.getInstance());
    }

    /**
     * Writes a text header: the header byte, the value's characters as bytes, then a 0 terminator.
     * It writes value.length() bytes, so every value here is ASCII, where chars and bytes match.
     * For example, text(out, 0x98, "T1") emits four bytes: 0x98, 'T', '1', 0.
     */
    private static void text(ByteArrayOutputStream out, int header, String value) {
        out.write(header);
        out.write(value.getBytes(), 0, value.length());
        out.write(0);
    }

    /** A From header: the given number as an address-present token. */
    private static void from(ByteArrayOutputStream out, String from) {
        // The length byte counts the 0x80 token, the address and the terminator.
        // "+15551230002/TYPE=PLMN" is 22 characters, so 24 is written. The length is a single
        // byte, which the short numbers here fit.
        String address = from + "/TYPE=PLMN";
        out.write(0x89);
        out.write(address.length() + 2);
        out.write(0x80);
        out.write(address.getBytes(), 0, address.length());
        out.write(0);
    }

    /** m-notification-ind: transaction id, version 1.2, from (none if null), class, size, expiry, content location. */
    private static byte[] notificationInd(String from, String location) {
        // Headers are written in the order the javadoc lists, with the fixed transaction id "T1".
        // The From header is skipped when from is null, which is how
        // aNotificationWithoutSenderIsStored gets a notification without a sender.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x82);
        text(out, 0x98, "T1");
        out.write(0x8D);
        out.write(0x92);
        if (from != null) {
            from(out, from);
        }
        out.write(0x8A);
        out.write(0x80);
        out.write(new byte[] {(byte) 0x8E, 1, 0x10}, 0, 3);
        out.write(new byte[] {(byte) 0x88, 3, (byte) 0x81, 1, 0x3C}, 0, 5);
        text(out, 0x83, location);
        return out.toByteArray();
    }

    /** m-delivery-ind for the given message id, to the given recipient. */
    private static byte[] deliveryInd(String messageId, String to) {
        // The message id is what lets the app match this report to the sent row; the delivery test
        // inserts that row with m_id "abc123". The recipient gets the same "/TYPE=PLMN" suffix
        // that from() adds.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x86);
        out.write(0x8D);
        out.write(0x92);
        text(out, 0x8B, messageId);
        text(out, 0x97, to + "/TYPE=PLMN");
        out.write(new byte[] {(byte) 0x85, 1, 0x10}, 0, 3);
        out.write(0x95);
        out.write(0x81);
        return out.toByteArray();
    }

    /** m-read-orig-ind: the given recipient has read the message with the given id. */
    private static byte[] readOrigInd(String messageId, String from) {
        // The recipient header is fixed to this phone's number, the one given to initMmsLib. The
        // reader who read the message goes in as the From header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x88);
        out.write(0x8D);
        out.write(0x92);
        text(out, 0x8B, messageId);
        text(out, 0x97, "+15551230001/TYPE=PLMN");
        from(out, from);
        out.write(new byte[] {(byte) 0x85, 1, 0x10}, 0, 3);
        out.write(0x9B);
        out.write(0x80);
        return out.toByteArray();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds). Each pass idles the main looper so
     * posted storing work runs, then queries the pdu table. Empty cursors are closed; the first
     * non-empty one is returned open and positioned before its first row, for the caller to read.
     * If no row ever matches it returns null, which callers assert against.
     */
    private static Cursor waitForRows(String selection) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Cursor c = DeviceMessages.db.query("pdu", null, selection, null, null, null, null);
            if (c.getCount() > 0) {
                return c;
            }
            c.close();
            Thread.sleep(50);
        }
        return null;
    }

    /** Another phone's MMS to this number, a text and a picture, posted to the MMSC as an m-send-req. */
    public static void postFromAnotherPhone(Application app, MmscServer mmsc) throws Exception {
        // Builds the message another phone would send: from +15551230002 to this phone, with a
        // text part and a 40x30 PNG drawn on the host with ImageIO. The download test later checks
        // the thumbnail's width of 40 against this picture.
        SendReq req = new SendReq();
        req.setFrom(new EncodedStringValue("+15551230002"));
        req.addTo(new EncodedStringValue("+15551230001"));
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(106);
        text.setContentLocation("text.txt".getBytes());
        text.setData("Landed, see you at baggage claim".getBytes());
        body.addPart(text);
        PduPart picture = new PduPart();
        picture.setContentType("image/png".getBytes());
        picture.setContentLocation("picture.png".getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        picture.setData(png.toByteArray());
        body.addPart(picture);
        req.setBody(body);
        req.setContentType("application/vnd.wap.multipart.related".getBytes());
        HttpURLConnection post = (HttpURLConnection) new URL(mmsc.getUrl()).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new PduComposer(app, req).make());
        assertEquals(200, post.getResponseCode());
    }

    /**
     * The notification of a message that another phone put on the MMSC is stored, and its download goes
     * through the MMS library with the settings MmsManager hands it. The library (on SDK 21 and later)
     * hands the retrieval to the platform's MMS service, SmsManager.downloadMultimediaMessage, which
     * the host lacks: the test plays it, and the library's receiver stores the message for the thread.
     */
    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void aPushedMmsIsDownloadedIntoItsThread() throws Exception {
        // setUpDevice starts this test's MMSC and configures Wi-Fi and the SIM; the shadows in
        // @Config make those settings answer for a subscription.
        DeviceMessages.install();
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        MmsManager.getInstance().initMmsLib(app, "", "", 0, 300, true, false, "+15551230001", true,
                mmsc.getUrl(), "127.0.0.1", 3128, "HTTP", null, null, 300, AppConfig.getInstance());
        try {
            postFromAnotherPhone(app, mmsc);
            MmsManager.getInstance().processWifiPush(app, notificationInd("+15551230002", mmsc.getUrl() + "/msg1"), false);

            // Waits for the stored notification; its ct_l column must hold the pushed location
            // unchanged.
            Cursor stored = waitForRows("m_type=130");
            assertNotNull(stored);
            stored.moveToFirst();
            assertEquals(mmsc.getUrl() + "/msg1", stored.getString(stored.getColumnIndex("ct_l")));
            Intent download = null;
            // Each pass drains every started-service intent and keeps the TransactionService one,
            // for up to 100 passes of 20 ms. Draining also discards the other intents, so the
            // later wait for the next started service only sees services started after this point.
            for (int i = 0; i < 100 && download == null; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                    if (TransactionService.class.getName().equals(started.getComponent().getClassName())) {
                        download = started;
                    }
                }
                Thread.sleep(20);
            }
            assertNotNull(download);
            // TransactionBundle reads the download settings from the intent's extras. The MMSC URL
            // and proxy port must match the second initMmsLib call.
            TransactionBundle settings = new TransactionBundle(download.getExtras());
            assertEquals(mmsc.getUrl(), settings.getMmscUrl());
            assertEquals(3128, settings.getProxyPort());

            // Running the service's start command is what leads the library to request the
            // platform download. platformRetrieval waits until that request is recorded, and its
            // location must be the pushed one.
            Robolectric.buildService(TransactionService.class, download).create().startCommand(0, 1);
            assertEquals(mmsc.getUrl() + "/msg1", platformRetrieval(app));
            // This must follow platformRetrieval, because platformDownload reads the recorded
            // request without waiting for it.
            platformDownload(app);

            // the library stores the message, and the app is told (MMS_DOWNLOADED): its thread not on screen, notifications are refreshed
            Intent[] refresh = new Intent[1];
            ConversationDetailActivityTest.waitFor(() -> (refresh[0] = Shadows.shadowOf(app).getNextStartedService()) != null);
            assertEquals(NgnWorkerService.class.getName(), refresh[0].getComponent().getClassName());
            assertTrue(refresh[0].getBooleanExtra("messageReceived", false));
            Cursor retrieved = DeviceMessages.db.query("pdu", null, "m_type=132", null, null, null, null);
            assertTrue(retrieved.moveToFirst());
            // Once the retrieved message is stored, no row of the notification's type remains, so
            // the notification was replaced rather than kept alongside it.
            assertEquals(0, DatabaseUtils.queryNumEntries(DeviceMessages.db, "pdu", "m_type=130"));
            // a new user (no SMS from the number) finds the thread in the list that the launcher opens, and taps it
            LaunchersTest.readyPhone();
            LaunchersTest.activate();
            // Creating the launcher must start ConversationListActivity; that intent is then used
            // to build the list screen itself.
            Robolectric.buildActivity(MessagesLauncher.class).create();
            Intent launched = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(ConversationListActivity.class.getName(), launched.getComponent().getClassName());
            ListView threads = Robolectric.buildActivity(ConversationListActivity.class, launched).setup().get().findViewById(R.id.conversation_list);
            ConversationDetailActivityTest.waitFor(() -> threads.getAdapter().getCount() > 0);
            assertEquals(1, threads.getAdapter().getCount());
            // Measuring and laying out at 480x4000 makes the ListView create its row views;
            // without layout, getChildAt(0) has no row to return.
            threads.measure(0, 0);
            threads.layout(0, 0, 480, 4000);
            View thread = threads.getChildAt(0);
            assertEquals("+15551230002", ((TextView) thread.findViewById(R.id.conversation_name)).getText().toString());
            assertEquals("Landed, see you at baggage claim", ((TextView) thread.findViewById(R.id.snippet)).getText().toString());
            assertEquals("1", ((TextView) thread.findViewById(R.id.conversation_unread_count)).getText().toString());
            // The date column holds seconds, so it is multiplied by 1000 to get Date's
            // milliseconds. It is then formatted with the list's own format, so the row must show
            // exactly that text.
            assertEquals(ConversationListUtil.getDateFormat2().format(new java.util.Date(retrieved.getLong(retrieved.getColumnIndex("date")) * 1000)),
                    ((TextView) thread.findViewById(R.id.date_view)).getText().toString());
            // The row is checked as shown and enabled before performClick, so the tap stands for
            // one a user could make.
            assertTrue(thread.isShown() && thread.isEnabled());
            thread.performClick();
            Intent open = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(ConversationDetailActivity.class.getName(), open.getComponent().getClassName());
            ListView list = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get().findViewById(R.id.conversation_list);
            // rowShowing finds the detail row whose attachment text is the message's text part.
            View row = ConversationDetailActivityTest.rowShowing(list, R.id.attachment_text, "Landed, see you at baggage claim");
            assertNotNull(row);
            // and the picture's own 40x30 image as its thumbnail
            assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.attached_thumbnail)).getDrawable()).getBitmap().getWidth());
        } finally {
            // Stops this test's own MMSC even when an assertion fails, since the class has no
            // @After to do it.
            mmsc.stop();
        }
    }

    /** A group MMS (from 5550401 to this phone and 5550402), stored as the library stores one received, is a group thread that shows its text, picture and sender. */
    @Test
    public void aReceivedGroupMmsIsListedAndOpenedAsAGroup() throws Exception {
        DeviceMessages.install();
        // A group message from 5550401 to this phone and 5550402. It is persisted straight into
        // the inbox, as the library stores a received message, so no push or download is involved.
        RetrieveConf group = new RetrieveConf();
        group.setFrom(new EncodedStringValue("5550401"));
        group.addTo(new EncodedStringValue("+15551230001"));
        group.addTo(new EncodedStringValue("5550402"));
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setData("Dinner at eight?".getBytes());
        body.addPart(text);
        PduPart picture = new PduPart();
        picture.setContentType("image/png".getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        picture.setData(png.toByteArray());
        body.addPart(picture);
        group.setBody(body);
        PduPersister.getPduPersister(app).persist(group, Uri.parse("content://mms/inbox"), true, true, null, -1);
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        Robolectric.buildActivity(MessagesLauncher.class).create();
        Intent launched = Shadows.shadowOf(app).getNextStartedActivity();
        ListView threads = Robolectric.buildActivity(ConversationListActivity.class, launched).setup().get().findViewById(R.id.conversation_list);
        ConversationDetailActivityTest.waitFor(() -> threads.getAdapter().getCount() > 0);
        threads.measure(0, 0);
        threads.layout(0, 0, 480, 4000);
        View thread = threads.getChildAt(0);
        // The expected group name is built from the sender plus a count of 1, the one other
        // member.
        assertEquals(app.getString(R.string.group_name_and_more, "5550401", 1),
                ((TextView) thread.findViewById(R.id.conversation_name)).getText().toString());
        assertTrue(thread.isShown() && thread.isEnabled());
        thread.performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(GroupConversationActivity.class.getName(), open.getComponent().getClassName());
        // The member list must hold the two other numbers, sender first, without this phone's own
        // number.
        assertEquals(Arrays.asList(new NgnPhoneNumber("5550401"), new NgnPhoneNumber("5550402")),
                open.<NgnPhoneNumber>getParcelableArrayListExtra("member_list"));
        ListView list = Robolectric.buildActivity(GroupConversationActivity.class, open).setup().get().findViewById(R.id.group_conversation_list);
        View row = ConversationDetailActivityTest.rowShowing(list, R.id.attachment_text, "Dinner at eight?");
        assertNotNull(row);
        // In a group thread each row names its sender, here 5550401.
        assertEquals("5550401", ((TextView) row.findViewById(R.id.recepient)).getText().toString());
        assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.attached_thumbnail)).getDrawable()).getBitmap().getWidth());
    }

    /** The location the MMS library asked the platform's MMS service to retrieve (waits for it). */
    public static String platformRetrieval(Application app) throws InterruptedException {
        // Idles the main looper and waits up to 200 × 20 ms for the shadow to record a download
        // request. If none arrives, the recorded params stay null and the return line throws
        // NullPointerException.
        ShadowSmsManager radio = Shadows.shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 200 && radio.getLastDownloadedMultimediaMessageParams() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return radio.getLastDownloadedMultimediaMessageParams().getLocationUrl();
    }

    /**
     * Plays the platform's MMS service, which the host lacks: GETs the location the library asked for
     * from the MMSC, writes the message to the library's content URI and fires its PendingIntent.
     */
    public static void platformDownload(Application app) throws Exception {
        // Uses the last recorded request for both the URL to GET and the content URI to write. The
        // try-with-resources closes both streams before the PendingIntent fires, so the content is
        // fully written when the library's receiver runs.
        ShadowSmsManager.DownloadMultimediaMessageParams asked = Shadows.shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams();
        HttpURLConnection get = (HttpURLConnection) new URL(asked.getLocationUrl()).openConnection();
        try (InputStream in = get.getInputStream(); OutputStream out = new FileOutputStream( // (the descriptor's own close needs JDK internals)
                app.getContentResolver().openFileDescriptor(asked.getContentUri(), "w").getFileDescriptor())) {
            in.transferTo(out);
        }
        asked.getDownloadedIntent().send();
    }

    /** The sender header of a notification is optional (e.g. a hidden sender): the notification is still stored. */
    @Test
    public void aNotificationWithoutSenderIsStored() throws Exception {
        // No sender header and no running MMSC are needed here: only storing the notification is
        // checked, not downloading it.
        MmsManager.getInstance().processWifiPush(app, notificationInd(null, "http://127.0.0.1:8514/mms/msg1"), false);

        Cursor stored = waitForRows("m_type=130");
        assertNotNull(stored);
        stored.moveToFirst();
        assertEquals("http://127.0.0.1:8514/mms/msg1", stored.getString(stored.getColumnIndex("ct_l")));
    }

    @Test
    public void deliveryAndReadReportsMoveToTheThreadOfTheSentMessage() throws Exception {
        // Inserts a sent message by hand: message id "abc123", thread 7. The reports carry only
        // the message id, so landing in thread 7 shows they were matched to this row.
        ContentValues sent = new ContentValues();
        sent.put("m_id", "abc123");
        sent.put("m_type", 128);
        sent.put("thread_id", 7);
        DeviceMessages.db.insert("pdu", null, sent);

        MmsManager.getInstance().processWifiPush(app, deliveryInd("abc123", "+15551230002"), false);

        Cursor report = waitForRows("m_type=134 AND thread_id=7");
        assertNotNull(report);

        // The read report for the same id must land in the same thread as the delivery report.
        MmsManager.getInstance().processWifiPush(app, readOrigInd("abc123", "+15551230002"), false);

        assertNotNull(waitForRows("m_type=136 AND thread_id=7"));
    }
}
