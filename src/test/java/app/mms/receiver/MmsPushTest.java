package app.mms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import app.mms.MmsManager;

import com.android.mms.transaction.TransactionService;
import com.ixvolia.ello.config3.AppConfig;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;

/** A WAP push delivered over Wi-Fi, processed the way the app hands it to the MMS manager. */
@RunWith(RobolectricTestRunner.class)
public class MmsPushTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceMessages.setUp();
        MmsManager.getInstance().initMmsLib(app, "", "", 0, 300, true, false, "+15551230001", true,
                "http://127.0.0.1:8514/mms", "", 0, "HTTP", null, null, 300, AppConfig.getInstance());
    }

    private static void text(ByteArrayOutputStream out, int header, String value) {
        out.write(header);
        out.write(value.getBytes(), 0, value.length());
        out.write(0);
    }

    /** m-notification-ind: transaction id, version 1.2, from, class, size, expiry, content location. */
    private static byte[] notificationInd(String from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x82);
        text(out, 0x98, "T1");
        out.write(0x8D);
        out.write(0x92);
        String address = from + "/TYPE=PLMN";
        out.write(0x89);
        out.write(address.length() + 2);
        out.write(0x80);
        out.write(address.getBytes(), 0, address.length());
        out.write(0);
        out.write(0x8A);
        out.write(0x80);
        out.write(new byte[] {(byte) 0x8E, 1, 0x10}, 0, 3);
        out.write(new byte[] {(byte) 0x88, 3, (byte) 0x81, 1, 0x3C}, 0, 5);
        text(out, 0x83, "http://127.0.0.1:8514/mms/msg1");
        return out.toByteArray();
    }

    /** m-delivery-ind for the given message id, to the given recipient. */
    private static byte[] deliveryInd(String messageId, String to) {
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x88);
        out.write(0x8D);
        out.write(0x92);
        text(out, 0x8B, messageId);
        text(out, 0x97, "+15551230001/TYPE=PLMN");
        String address = from + "/TYPE=PLMN";
        out.write(0x89);
        out.write(address.length() + 2);
        out.write(0x80);
        out.write(address.getBytes(), 0, address.length());
        out.write(0);
        out.write(new byte[] {(byte) 0x85, 1, 0x10}, 0, 3);
        out.write(0x9B);
        out.write(0x80);
        return out.toByteArray();
    }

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

    @Test
    public void notificationIsStoredAndItsDownloadStarted() throws Exception {
        MmsManager.getInstance().processWifiPush(app, notificationInd("+15551230002"), false);

        Cursor stored = waitForRows("m_type=130");
        assertNotNull(stored);
        stored.moveToFirst();
        assertEquals("http://127.0.0.1:8514/mms/msg1", stored.getString(stored.getColumnIndex("ct_l")));
        Intent download = null;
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
        assertEquals("http://127.0.0.1:8514/mms", download.getStringExtra("mmsc-url"));
    }

    @Test
    public void deliveryAndReadReportsMoveToTheThreadOfTheSentMessage() throws Exception {
        ContentValues sent = new ContentValues();
        sent.put("m_id", "abc123");
        sent.put("m_type", 128);
        sent.put("thread_id", 7);
        DeviceMessages.db.insert("pdu", null, sent);

        MmsManager.getInstance().processWifiPush(app, deliveryInd("abc123", "+15551230002"), false);

        Cursor report = waitForRows("m_type=134 AND thread_id=7");
        assertNotNull(report);

        MmsManager.getInstance().processWifiPush(app, readOrigInd("abc123", "+15551230002"), false);

        assertNotNull(waitForRows("m_type=136 AND thread_id=7"));
    }
}
