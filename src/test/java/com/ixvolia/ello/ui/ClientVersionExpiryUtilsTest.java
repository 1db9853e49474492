/*
 * Tests the client expiry checks against an expiry stamp stored as UTC text in the engine's
 * preferences. expiresIn writes a stamp offset from now. Each test then reads whether the client
 * counts as expired or as within its warning period, and one test also reads the notification that
 * is posted.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClientVersionExpiryUtilsTest {

    private static void expiresIn(long millis) {
        // Locale.US keeps the digits ASCII whatever the default locale is, and the UTC zone makes
        // the literal Z true of the written time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SmartChatEngine.getInstance().getPreferences()
                .storeString("configAcs_ACTIVATION_EXPIRY", format.format(new Date(System.currentTimeMillis() + millis)), true);
    }

    @Test
    public void anExpiryStampInThePastExpiresTheClient() {
        // One hour ago (-3,600,000 ms) counts as expired, and the warning period does not include
        // an expired client.
        expiresIn(-60 * 60 * 1000L);
        assertTrue(ClientVersionExpiryUtils.isClientVersionExpired2());
        assertFalse(ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2());

        ClientVersionExpiryUtils.showExpiryNotification();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_ello_38),
                org.robolectric.Shadows.shadowOf(manager).getNotification(ClientVersionExpiryUtils.notificationId)
                        .extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void theWarningPeriodIsTheThreeWeeksBeforeExpiry() {
        // Seven days ahead, 604,800,000 ms, lies inside the 21-day window before expiry but not
        // past expiry.
        expiresIn(7 * 24 * 60 * 60 * 1000L);
        assertFalse(ClientVersionExpiryUtils.isClientVersionExpired2());
        assertTrue(ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2());
    }

    @Test
    public void theUtcStampIsReadAsUtcWhateverTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-10"));
        try {
            // Two hours ago in UTC; read as local time it would lie eight hours ahead.
            expiresIn(-2 * 60 * 60 * 1000L);
            assertTrue(ClientVersionExpiryUtils.isClientVersionExpired2());
        } finally {
            // Restored in finally so that later tests in the same JVM don't run with the GMT-10
            // default.
            TimeZone.setDefault(saved);
        }
    }
}
