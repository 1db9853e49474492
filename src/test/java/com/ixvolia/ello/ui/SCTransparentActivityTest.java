/*
 * Drives SCTransparentActivity through the intent extras that choose which dialog it shows: an MMI
 * error alert, a reminder about moving app icons, a SIM picker before a call, and a confirm for an
 * emergency call over Wi-Fi. Each test builds the activity with create() only, takes the dialog
 * Robolectric recorded as last shown, and checks its text. Where a button is pressed, the test
 * then checks the call or service that was started and that the screen is finishing. The SIM test
 * also resets PhoneUtils' active flag at the end, so shared static state does not carry into later
 * tests.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.rbbn.wfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SCTransparentActivityTest {

    @Test
    public void anMmiErrorIsShownAndOkClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCTransparentActivity.class);
        intent.putExtra("is_mmi_alert_msg", true);
        // The message is passed as a string resource id, and the assertion compares the dialog's
        // message with that resource's text.
        intent.putExtra("mmi_msg", R.string.str_mmi_notsupported_wifi);
        ActivityController<SCTransparentActivity> controller =
                Robolectric.buildActivity(SCTransparentActivity.class, intent).create();

        // ShadowAlertDialog keeps the most recently shown alert dialog, so the activity must have
        // shown it during create().
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_mmi_notsupported_wifi),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any tasks the click posted before isFinishing() is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theIconReminderIsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCTransparentActivity.class);
        intent.putExtra("showReminderToMoveMessagingAppIcons", true);
        Robolectric.buildActivity(SCTransparentActivity.class, intent).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reminder_move_app_icons_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theDualSimPickerPlacesTheCallOnTheSecondSim() {
        SubscriptionManager subscriptions = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        // Two active subscriptions, id 1 in slot 0 and id 2 in slot 1, give the activity two SIMs
        // to offer.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCTransparentActivity.class);
        intent.putExtra("simSelection", true);
        intent.putExtra("contact_number", "5551234");
        SCTransparentActivity screen = Robolectric.buildActivity(SCTransparentActivity.class, intent).create().get();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button is expected to choose the second SIM; idling lets the resulting call
        // intent be started.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the earliest activity start not yet read, so the call
        // must be the first activity the screen started.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        // After the choice, PhoneUtils is expected to report route state 1.
        assertEquals(1, com.selnevan.ello.registration.PhoneUtils.getRouteState());
        assertTrue(screen.isFinishing());
        // The route stays with the cellular call until its expiry alarm fires; end it here as the
        // alarm would, so later tests start with no call routed.
        assertTrue(com.selnevan.ello.registration.PhoneUtils.isActive());
        com.selnevan.ello.registration.PhoneUtils.setActive(false);
    }

    @Test
    public void theEmergencyOverWifiConfirmCanBeDeclined() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCTransparentActivity.class);
        intent.putExtra("emergencyCallRedirect", true);
        intent.putExtra("contact_number", "911");
        SCTransparentActivity screen = Robolectric.buildActivity(SCTransparentActivity.class, intent).create().get();

        // This confirm is a plain Dialog with its own views (mTxt2, dialog_cancel_btn), so it is
        // read through ShadowDialog rather than ShadowAlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.emergency_call_over_wi_fi),
                ((android.widget.TextView) dialog.findViewById(R.id.mTxt2)).getText().toString());
        dialog.findViewById(R.id.dialog_cancel_btn).performClick();
        // Reads every started service intent in turn and fails if any carries the place-MO-call
        // action, so declining must not queue the call in any service start.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(started.getAction(), "com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL".equals(started.getAction()));
        }
        assertTrue(screen.isFinishing());
    }
}
