package com.selnevan.ello.remotetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.mms.MmsSendTest;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.ixvolia.ello.ui.LaunchersTest;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.SmartChatApplicationTest;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;

import org.fenvavia.imscore.ImsCoreServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class SCTestRequestReceiverTest {

    /**
     * Scans recorded broadcasts from newest to oldest and returns the first with the action, so a
     * repeated report yields the latest one; null when none was sent.
     */
    private static Intent lastReport(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // toggleRemoteTest flips the state, so it is called only when the flag is on; calling it
        // unconditionally would switch it on for the next test.
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestState.toggleRemoteTest();
        }
    }

    /** A test command is refused while off, and answered with a report once the flag is on. */
    @Test
    public void sendSmsCommandIsReportedWhenNotRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the off state whatever an earlier test left behind.
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestState.toggleRemoteTest();
        }
        // Forcing the static registered field to false makes the expected answer the "not
        // registered" status checked below.
        SipService.registered = false;
        Intent command = new Intent("com.ixvolia.ello.CMD_SEND_SMS")
                .setPackage(app.getPackageName())
                .putExtra("E164", "+15551230000").putExtra("Text", "hi");
        app.sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
        // While the flag is off the command gets no status report at all.
        assertEquals(null, lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS"));

        // The toggle's return value is the new state, so true here means remote testing is now on.
        assertTrue(RemoteTestState.toggleRemoteTest());
        app.sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS");
        assertEquals("+15551230000", report.getStringExtra("E164"));
        assertEquals("not registered", report.getStringExtra("Status"));
    }

    /** A message received during a remote test is reported to the tester, and not to another installed app. */
    @Test
    public void aReceivedSmsIsReportedOnlyWithinTheAppsPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> heardOutside = new ArrayList<>();
        // A receiver in a second app listens for the same report action; the last assertion, that
        // it heard nothing, shows the report does not reach an app outside the permission.
        SmartChatApplicationTest.anotherApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heardOutside.add(intent);
            }
        }, new IntentFilter("com.ixvolia.ello.NOTIFY_RECV_SMS"));
        LaunchersTest.readyPhone();
        DeviceMessages.setUp();
        // The IMS environment is closed in finally, so a failed assertion does not leave it
        // running for later tests.
        ImsTestSetup ims = new ImsTestSetup();
        try {
            assertTrue(RemoteTestState.toggleRemoteTest());
            // The SMSC delivers a message sent to the app's own number back to it.
            assertTrue(NgnMessagingSession.createOutbound(SipStack2.stack, ImsTestSetup.uri(ImsTestSetup.NUMBER)).sendBinaryMessage(
                    "remote sms check 8", "sip:" + ImsCoreServer.SMSC + "@" + ImsTestSetup.DOMAIN, 9, false, false, (byte) 0, (byte) 0, (byte) 0));
            // The received message reaches the report path asynchronously through the SIP side, so
            // the test waits on a condition instead of idling the looper once.
            ImsTestSetup.await(() -> lastReport(app, "com.ixvolia.ello.NOTIFY_RECV_SMS") != null);
            assertEquals("remote sms check 8", lastReport(app, "com.ixvolia.ello.NOTIFY_RECV_SMS").getStringExtra("Text"));
            assertEquals(0, heardOutside.size());
        } finally {
            ims.close();
        }
    }

    /** A remote test's MMS is reported sent once the MMSC has it, and an upload failure while the MMSC is down. */
    @Test
    @Config(shadows = {MmsSendTest.DataOnSim.class, MmsSendTest.HostNetwork.class})
    public void sendMmsCommandReportsSuccessOrUploadFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceMessages.setUp();
        ImsTestSetup ims = new ImsTestSetup();
        MmscServer mmsc = MmsSendTest.setUpDevice(app);
        try {
            assertTrue(RemoteTestState.toggleRemoteTest());
            Intent command = new Intent("com.ixvolia.ello.CMD_SEND_MMS").setPackage(app.getPackageName())
                    .putStringArrayListExtra("E164Array", new ArrayList<>(Arrays.asList("+15557340001", "+15557340002")))
                    .putExtra("Text", "remote mms check 7");
            // Sending and idling are wrapped in one Runnable so MmsSendTest.send can run the same
            // command for both rounds.
            Runnable sendCommand = () -> {
                app.sendBroadcast(command);
                shadowOf(Looper.getMainLooper()).idle();
            };
            MmsSendTest.send(app, sendCommand);
            // Two recipients, one upload: the MMSC holds exactly one message.
            assertEquals(1, mmsc.received.size());
            Intent report = lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS");
            assertEquals("success", report.getStringExtra("Status"));
            // The report carries the recipients under E164Arr, while the command carried them
            // under E164Array.
            assertEquals(Arrays.asList("+15557340001", "+15557340002"), report.getStringArrayListExtra("E164Arr"));

            // With the MMSC stopped, the second round must end in an upload failure report.
            mmsc.stop();
            MmsSendTest.send(app, sendCommand);
            assertEquals("upload failure", lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS").getStringExtra("Status"));
        } finally {
            // Stopping here as well covers an assertion failing before the MMSC was stopped above.
            mmsc.stop();
            ims.close();
        }
    }
}
