package com.selnevan.ello.remotetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.mms.MmsSendTest;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.rbbn.wfc.stub.mmsc.MmscServer;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.ngn.services.sip.SipService;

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
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestState.toggleRemoteTest();
        }
    }

    /** A test command is refused while off, and answered with a report once the flag is on. */
    @Test
    public void sendSmsCommandIsReportedWhenNotRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestState.toggleRemoteTest();
        }
        SipService.registered = false;
        Intent command = new Intent("com.ixvolia.ello.CMD_SEND_SMS")
                .setPackage(app.getPackageName())
                .putExtra("E164", "+15551230000").putExtra("Text", "hi");
        app.sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS"));

        assertTrue(RemoteTestState.toggleRemoteTest());
        app.sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS");
        assertEquals("+15551230000", report.getStringExtra("E164"));
        assertEquals("not registered", report.getStringExtra("Status"));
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
            Runnable sendCommand = () -> {
                app.sendBroadcast(command);
                shadowOf(Looper.getMainLooper()).idle();
            };
            MmsSendTest.send(app, sendCommand);
            assertEquals(1, mmsc.received.size());
            Intent report = lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS");
            assertEquals("success", report.getStringExtra("Status"));
            assertEquals(Arrays.asList("+15557340001", "+15557340002"), report.getStringArrayListExtra("E164Arr"));

            mmsc.stop();
            MmsSendTest.send(app, sendCommand);
            assertEquals("upload failure", lastReport(app, "com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS").getStringExtra("Status"));
        } finally {
            mmsc.stop();
            ims.close();
        }
    }
}
