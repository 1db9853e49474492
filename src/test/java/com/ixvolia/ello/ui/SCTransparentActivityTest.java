package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.rbbn.wfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SCTransparentActivityTest {

    @Test
    public void anMmiErrorIsShownAndOkClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCTransparentActivity.class);
        intent.putExtra("is_mmi_alert_msg", true);
        intent.putExtra("mmi_msg", R.string.str_mmi_notsupported_wifi);
        ActivityController<SCTransparentActivity> controller =
                Robolectric.buildActivity(SCTransparentActivity.class, intent).create();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_mmi_notsupported_wifi),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
}
