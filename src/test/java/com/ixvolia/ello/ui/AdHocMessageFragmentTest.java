package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** The composer reached from other apps: text shared into the app lands in the message field. */
@RunWith(RobolectricTestRunner.class)
public class AdHocMessageFragmentTest {

    @Test
    public void textSharedFromAnotherAppIsPutInTheComposer() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmartChatEngine.getInstance().start();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "meet at the station");

        AdHocMessageFragment composer = Robolectric.buildActivity(AdHocMessageFragment.class, share).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("meet at the station", ((EditText) composer.findViewById(R.id.editText)).getText().toString());
    }
}
