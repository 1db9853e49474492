package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Blocked numbers as the default SMS app: add one, see it listed, unblock it; an empty number is refused. */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumbersListScreenTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private BlockedNumbersListScreen screen;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        screen = Robolectric.buildActivity(BlockedNumbersListScreen.class).setup().get();
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.list);
    }

    @Test
    public void aNumberIsBlockedListedAndUnblocked() {
        screen.findViewById(R.id.add_a_number).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editCode)).setText("5551234");
        add.findViewById(R.id.dialog_block_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(SmartChatEngine.getInstance().getBlockList().isNumberBlocked("5551234"));
        assertEquals(1, list().getAdapter().getCount());

        list().getAdapter().getView(0, null, list()).findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_unblock_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(SmartChatEngine.getInstance().getBlockList().isNumberBlocked("5551234"));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void anEmptyNumberCannotBeBlocked() {
        screen.findViewById(R.id.add_a_number).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText number = (EditText) add.findViewById(R.id.editCode);
        number.setText("5");
        number.setText("");
        assertFalse(add.findViewById(R.id.dialog_block_btn).isEnabled());
    }
}
