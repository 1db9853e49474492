package app.mms.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.mms.MmsManager;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.pdu_alt.SendConf;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.config3.AppConfig;
import com.rbbn.wfc.stub.mmsc.MmscServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The Wi-Fi MMS HTTP client against the MMSC stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiMmsClientTest {

    private MmscServer mmsc;
    private Application app;
    private WifiMmsClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mmsc = new MmscServer();
        // As the engine does at start: the MMS library gets the app's configuration (plain HTTP here).
        MmsManager.getInstance().initMmsLib(app, "", "", 0, 300, false, false, "+15551230001", true,
                mmsc.getUrl(), "", 0, "HTTP", null, null, 300, AppConfig.getInstance());
        // The client is taken only after initMmsLib, the same order the engine uses.
        client = new WifiNetworkManager(app).getWifiClient();
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    /**
     * One text part to +15551230002, with no From header.
     */
    private byte[] sendReq() {
        SendReq req = new SendReq();
        req.addTo(new EncodedStringValue("+15551230002"));
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text.txt".getBytes());
        part.setData("hello over wifi".getBytes());
        PduBody body = new PduBody();
        body.addPart(part);
        req.setBody(body);
        return new PduComposer(app, req).make();
    }

    @Test
    public void sendsAndRetrievesThroughDigestAuthentication() {
        mmsc.requireDigest("user", "secret", false);
        byte[] answer = client.sendMmsRequest(app, 1, mmsc.getUrl(), sendReq(), 1, false, "", 0, "user", "secret", true);

        SendConf conf = (SendConf) new PduParser(answer).parse();
        assertEquals(0x80, conf.getResponseStatus());
        String messageId = new String(conf.getMessageId());

        // The message id from the send confirmation, appended to the MMSC URL, locates the stored
        // message. This call passes no PDU, and the retrieved body's first part must equal the
        // text sent.
        byte[] retrieved = client.sendMmsRequest(app, 2, mmsc.getUrl() + "/" + messageId, null, 2, false, "", 0,
                "user", "secret", true);
        RetrieveConf message = (RetrieveConf) new PduParser(retrieved).parse();
        assertArrayEquals("hello over wifi".getBytes(), message.getBody().getPart(0).getData());
    }

    @Test
    public void proxyAuthenticationFailingThreeTimesAsksForAConfigPull() {
        mmsc.requireDigest("user", "secret", true);
        byte[] answer = client.sendMmsRequest(app, 1, mmsc.getUrl(), sendReq(), 1, true, "127.0.0.1", mmsc.getPort(),
                "user", "wrong", true);

        assertNull(answer);
        boolean authError = false;
        // ORs over every broadcast, so one MMS_AUTH_ERROR among other broadcasts is enough.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            authError |= "com.ixvolia.mmslib.MMS_AUTH_ERROR".equals(intent.getAction());
        }
        assertTrue(authError);
    }
}
