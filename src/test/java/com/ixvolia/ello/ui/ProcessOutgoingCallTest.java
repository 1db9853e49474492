package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selnevan.ello.activation.Log2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
