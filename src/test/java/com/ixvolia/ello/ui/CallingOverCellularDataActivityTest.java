/*
 * Checks that ticking the calling-over-cellular-data box takes effect only once its confirmation
 * dialog is accepted. The box click opens the dialog, and each test presses one of its buttons,
 * then reads both the box and the stored VOICE_OVER_DC preference.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.CheckBox;

import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Calling over cellular data is turned on only through its confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class CallingOverCellularDataActivityTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private CallingOverCellularDataActivity screen;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both flags are written false before the activity is built, so every test starts with the
        // feature off.
        SmartChatEngine.getInstance().getPreferences().putBool("VOICE_OVER_DC", false);
        SmartChatEngine.getInstance().getPreferences().putBool("vodc_ask_enable", false);
        screen = Robolectric.buildActivity(CallingOverCellularDataActivity.class).setup().get();
    }

    @Test
    public void confirmingTheDialogTurnsCallingOverDataOn() {
        CheckBox box = (CheckBox) screen.findViewById(R.id.mChk_calling_over_cellular_data);
        box.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_delete_btn).performClick();

        assertTrue(box.isChecked());
        // The default here is false, so the check passes only if true was actually stored.
        assertTrue(SmartChatEngine.getInstance().getPreferences().getBoolean("VOICE_OVER_DC", false));
    }

    @Test
    public void cancellingTheDialogLeavesItOff() {
        CheckBox box = (CheckBox) screen.findViewById(R.id.mChk_calling_over_cellular_data);
        box.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_btn).performClick();

        assertFalse(box.isChecked());
        // The default here is true, so the check fails if the key is missing and passes only if
        // false was stored.
        assertFalse(SmartChatEngine.getInstance().getPreferences().getBoolean("VOICE_OVER_DC", true));
    }
}
