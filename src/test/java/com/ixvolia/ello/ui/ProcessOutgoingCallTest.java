package com.ixvolia.ello.ui;

import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.NUMBER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.PEER;
import static com.selnevan.ello.ngn.services.sip.ImsTestSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.services.sip.ImsTestSetup;
import com.selnevan.ello.remotetester.RemoteTestState;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.SipStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/** NEW_OUTGOING_CALL as the phone sends it: the result data is the number the phone dials. */
@RunWith(RobolectricTestRunner.class)
public class ProcessOutgoingCallTest {

    private static String dial(String number) {
        final String[] result = new String[1];
        Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        dial.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(dial, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void anEmergencyNumberIsLeftToTheCellularNetwork() {
        assertEquals("911", dial("911"));
    }

    @Test
    public void theLogLevelCodeIsHandledInTheAppAndNotDialled() {
        int level = Log2.getLogLevel();
        assertNull(dial("##564**"));
        assertEquals(level >= Log2.LEVEL_DEBUG ? Log2.LEVEL_RELEASE : Log2.LEVEL_DEBUG, Log2.getLogLevel());
        Log2.setLogLevel(level);
    }

    /** Hands the services the app started to the in-call service, as Android would; returns the incoming-call one. */
    private static Intent runInCallService(ServiceController<TelephoneService> inCall) {
        Intent next;
        Intent incoming = null;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TelephoneService.class.getName().equals(next.getComponent().getClassName())) {
                inCall.withIntent(next).startCommand(0, 1);
                incoming = TelephoneService.ACTION_MT_CALL.equals(next.getAction()) ? next : incoming;
            }
        }
        return incoming;
    }

    /** Dials the peer from the phone: the dial is taken from the cellular network, and the peer answers the Wi-Fi call. */
    private static void answeredDial(ServiceController<TelephoneService> inCall, AtomicReference<CallSession> answer) throws Exception {
        answer.set(null);
        assertNull(dial(PEER));
        await(() -> runInCallService(inCall) == null && answer.get() != null);
        answer.get().accept();
        await(() -> runInCallService(inCall) == null && AvSession.getActiveSessionId() != 0);
    }

    /** Registered on Wi-Fi: a dial to a peer goes over Wi-Fi (the cellular dial aborted) and ends on the peer's
     *  hang-up; the next calls either way go through: an outgoing one, answered, is the active call that the remote
     *  tester's terminate ends, and an incoming one shows the caller's number. */
    @Test
    public void aRegisteredPhonesDialsGoOverWifiCallAfterCall() throws Exception {
        ImsTestSetup ims = WiFiCallingSettingsScreenTest.registeredOnHomeWifi();
        shadowOf(ims.app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildService(NativeService.class).create();
        ServiceController<TelephoneService> inCall = Robolectric.buildService(TelephoneService.class).create();
        AtomicReference<CallSession> answer = new AtomicReference<CallSession>();
        SipStack peer = ims.conferencePhone(PEER, new ConcurrentHashMap<String, CallSession>(), answer::set);
        try {
            // The first call ends on the peer's hang-up, through the in-call service as the user sees it.
            answeredDial(inCall, answer);
            answer.get().hangup();
            await(() -> runInCallService(inCall) == null && CallList.getInstance().getFirstCall() == null);
            // The next call goes through too; the remote tester's terminate ends it as the active call.
            answeredDial(inCall, answer);
            RemoteTestState.toggleRemoteTest();
            ims.app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_TERMINATE_CALL").setPackage(ims.app.getPackageName()).putExtra("E164", PEER));
            await(() -> Collections.frequency(ims.core.received(), "SIP/2.0 200 BYE") == 2);
            RemoteTestState.toggleRemoteTest();
            // A call from the peer comes in with its number.
            new CallSession(peer).callAudio(ImsTestSetup.uri(NUMBER));
            AtomicReference<Intent> incoming = new AtomicReference<Intent>();
            await(() -> incoming.compareAndSet(null, runInCallService(inCall)) && incoming.get() != null);
            assertEquals("+1 555-123-0002", incoming.get().getStringExtra(TelephoneService.EXTRA_NUMBER));
        } finally {
            inCall.destroy();
            peer.stop();
            ims.close();
            CallList.getInstance().clear();
            AvSession.releaseAllSessions();
        }
    }

    /** Registered on Wi-Fi, a USSD code dialled on the phone goes over IMS: the network's question is shown. */
    @Test
    public void aRegisteredPhonesUssdCodeGoesOverWifi() throws Exception {
        ImsTestSetup ims = WiFiCallingSettingsScreenTest.registeredOnHomeWifi();
        // The carrier's configuration routes USSD over IP.
        com.selnevan.ello.ngn.services.Preferences preferences = com.selnevan.ello.SmartChatEngine.getInstance().getPreferences();
        preferences.putInt("configAcs_USSDCOMMAND_ROUTING", 2);
        preferences.commit();
        try {
            assertNull(dial("*135#"));
            Robolectric.buildActivity(SCTransparentActivity.class, shadowOf(ims.app).getNextStartedActivity()).setup();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(com.rbbn.wfc.R.id.body_text_ussd) != null);
        } finally {
            ims.close();
            AvSession.releaseAllSessions();
        }
    }
}
