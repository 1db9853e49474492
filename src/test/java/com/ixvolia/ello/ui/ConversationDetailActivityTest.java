package com.ixvolia.ello.ui;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** A one-to-one thread opened on a number, as the list or a notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailActivityTest {

    @Test
    public void anEmptyMessageIsNotSent() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmartChatEngine.getInstance().start();
        Intent open = new Intent(app, ConversationDetailActivity.class)
                .putExtra("contact_number", "5551234").putExtra("contact_id", -1).putExtra("thread_id", 0);
        ConversationDetailActivity thread = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get();

        thread.findViewById(R.id.send_message).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
