package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The conversation list as the user meets it: compose, the default-SMS banner, the expiry gate. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SmartChatEngine.getInstance().start();
    }

    private ConversationListActivity openList() {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started while opening are not what the tests look at
        }
        return list;
    }

    @Test
    public void composeButtonOpensTheComposer() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ConversationListActivity list = openList();

        list.findViewById(R.id.mFab_compose).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whenNotTheDefaultSmsAppTheBannerAsksToBecomeIt() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ConversationListActivity list = openList();

        View banner = list.findViewById(R.id.mRel_default_sms_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        ShadowLooper.idleMainLooper();

        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra("package"));
    }

    @Test
    public void anExpiredClientVersionBlocksTheListWithTheExpiredDialog() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmartChatEngine.getInstance().getPreferences()
                .storeString("configAcs_ACTIVATION_EXPIRY", format.format(new Date(System.currentTimeMillis() - 60000)), true);

        openList();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
