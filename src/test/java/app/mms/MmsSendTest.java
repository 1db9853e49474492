package app.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;


import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixvolia.ello.config3.AppConfig;
import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.rbbn.wfc.stub.mmsc.MmscServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** MMS sent from the app through the MMS library, over Wi-Fi to the MMSC stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
public class MmsSendTest {

    /** The SIM's mobile-data switch, as the platform answers it for a subscription. */
    @Implements(TelephonyManager.class)
    public static class DataOnSim extends ShadowTelephonyManager {
        @Implementation
        protected boolean getDataEnabled(int subId) {
            return isDataEnabled();
        }
    }

    /** Name lookups on a network go to the host's resolver. */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    private MmscServer mmsc;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceMessages.setUp();
        mmsc = setUpDevice(app);
    }

    /** The device (Wi-Fi up, one SIM with data on) and the MMS library pointed at a new MMSC stand-in. */
    public static MmscServer setUpDevice(Application app) throws java.io.IOException {
        MmscServer mmsc = new MmscServer();
        // The device: Wi-Fi connected, and the network the MMS library asks for is handed to it.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // One SIM (subscription 1) with mobile data on.
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        Shadows.shadowOf(phone).setDataEnabled(true);
        Shadows.shadowOf(phone).setTelephonyManagerForSubscriptionId(1, phone);
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        Shadows.shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        MmsManager.getInstance().initMmsLib(app, "", "", 0, 300, false, false, "+15551230001", true,
                mmsc.getUrl(), "", 0, "HTTP", null, null, 300, AppConfig.getInstance());
        return mmsc;
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    /** Sends as the app does, while the device hands the MMS library the network it asks for. */
    private void send(Runnable sending) throws InterruptedException {
        send(app, sending);
    }

    public static void send(Application app, Runnable sending) throws InterruptedException {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final java.util.Set<Object> seen = new java.util.HashSet<Object>(Shadows.shadowOf(cm).getNetworkCallbacks());
        Thread device = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks()) {
                    if (seen.add(callback)) {
                        callback.onAvailable(ShadowNetwork.newInstance(100));
                    }
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        device.start();
        sending.run();
        device.interrupt();
        device.join();
    }

    /** The one PDU the MMSC stand-in got, parsed as the m-send-req it must be. */
    private SendReq posted() {
        assertEquals(1, mmsc.received.size());
        return (SendReq) new PduParser(mmsc.received.get(0)).parse();
    }

    /** The app's copy of the message: in the sent box, with the MMSC's message id. */
    private void assertStoredAsSent() {
        Cursor sent = DeviceMessages.db.query("pdu", null, "msg_box=2 AND m_type=128", null, null, null, null);
        assertTrue(sent.moveToFirst());
        assertEquals("msg1", sent.getString(sent.getColumnIndex("m_id")));
        assertEquals(128, sent.getInt(sent.getColumnIndex("resp_st")));
    }

    @Test
    public void mmsReachesTheMmscAndIsStoredAsSent() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        send(() -> MmsManager.getInstance().sendMms(app, picture, "+15551230002", null, "hello over wifi", false));

        SendReq req = posted();
        assertEquals("+15551230002", req.getTo()[0].getString().split("/")[0]);
        assertStoredAsSent();
    }

    @Test
    public void groupMmsGoesToEveryRecipientInOneMessage() throws Exception {
        send(() -> MmsManager.getInstance().sendGroupMms(app, null, new String[] {"+15551230002", "+15551230003"},
                null, "hello group", false));

        SendReq req = posted();
        assertEquals(2, req.getTo().length);
        assertStoredAsSent();
    }
}
