/*
 * Builds an in-progress audio session on a SIP stack and hands it to CallController.receiveCall2.
 * The application shadow then shows that a service was started with the in-call action and with
 * the session's id as an extra. The session is released at the end.
 */
package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.remotetester.RemoteTestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class CallControllerTest {

    /** An incoming Wi-Fi call reaches the in-call service with its session. */
    @Test
    public void incomingCallIsDeliveredToTheInCallService() {
        Application app = RuntimeEnvironment.getApplication();
        NgnSipStack stack = new NgnSipStack(null, "ims.test", "+15551230001@ims.test", "sip:+15551230001@ims.test");
        AvSession session = AvSession.createInProgressSession(stack, MediaType.Audio, 0);
        session.setRemotePartyUri("sip:+15551230002@ims.test");
        // The remote test state is switched off if it is on, so the test runs the same whatever
        // state earlier code left behind.
        if (RemoteTestState.isRemoteTestEnabled()) {
            RemoteTestState.toggleRemoteTest();
        }
        // Clearing the started-services list makes getNextStartedService below return the intent
        // from receiveCall2, not one started earlier.
        shadowOf(app).clearStartedServices();

        CallController.receiveCall2(app, session);
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL", delivered.getAction());
        // getLongExtra falls back to 0, so a missing extra fails the check unless the session id
        // is itself 0.
        assertEquals(session.getId(),
                delivered.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0));

        AvSession.releaseSession(session);
    }
}
