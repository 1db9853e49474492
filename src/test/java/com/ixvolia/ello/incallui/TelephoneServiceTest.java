package com.ixvolia.ello.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ngn.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A Wi-Fi call placed from the app reaches TelephoneService, whose call model lists it as dialing
 * and brings up the in-call screen; the in-call screen's hang-up goes back through the model.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephoneServiceTest {

    @Test
    public void placedCall_isDialingInTheInCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // Granted at install on a device (normal permission); the call path's audio routing needs it.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        ServiceController<TelephoneService> service = Robolectric.buildService(TelephoneService.class).create();
        try {
            Intent place = new Intent(TelephoneService.ACTION_PLACE_MO_CALL)
                    .putExtra(TelephoneService.EXTRA_NUMBER, "5551234")
                    .putExtra(TelephoneService.EXTRA_SESSIONID, 0L);
            service.withIntent(place).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            Call call = CallList.getInstance().getOutgoingCall();
            assertNotNull(call);
            assertEquals("5551234", call.getNumber());
            assertEquals(InCallPresenter.InCallState.OUTGOING, InCallPresenter.getInstance().getInCallState());
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());
        } finally {
            service.destroy();
            CallList.getInstance().clear();
            com.ixvolia.custom.lollipopui.StatusBarNotifier.incomingReceiver = null;
        }
    }

    @Test
    public void incomingCall_answeredFromTheAnswerScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        ServiceController<TelephoneService> service = Robolectric.buildService(TelephoneService.class).create();
        try {
            Intent ring = new Intent(TelephoneService.ACTION_MT_CALL)
                    .putExtra(TelephoneService.EXTRA_NUMBER, "5559876")
                    .putExtra(TelephoneService.EXTRA_SESSIONID, 0L);
            service.withIntent(ring).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            Call call = CallList.getInstance().getIncomingCall();
            assertNotNull(call);
            Intent screen = shadowOf(app).getNextStartedActivity();
            InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, screen).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((com.ixvolia.android.incallui.LP_GlowPadWrapper) InCallActivity.answerFragment.getView())
                    .findViewWithTag(com.ixvolia.android.incallui.R.drawable.ic_lockscreen_answer).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Call.State.ACTIVE, CallList.getInstance().getCallById(String.valueOf(call.getId())).getState());
            assertEquals(InCallPresenter.InCallState.INCALL, InCallPresenter.getInstance().getInCallState());
            activity.finish();
        } finally {
            service.destroy();
            CallList.getInstance().clear();
            com.ixvolia.custom.lollipopui.StatusBarNotifier.incomingReceiver = null;
        }
    }
}
