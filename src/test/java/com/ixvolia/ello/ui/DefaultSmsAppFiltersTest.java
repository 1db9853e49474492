package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The role of default SMS app goes only to an app that takes "send to" sms/smsto/mms/mmsto links
 * and shared content: those intents from other apps reach the launcher's thread routing and the
 * composer.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSmsAppFiltersTest {

    private List<ResolveInfo> activitiesFor(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    @Test
    public void sendToLinksAndSharedContentReachTheMessagingScreens() {
        for (String scheme : new String[]{"sms", "smsto", "mms", "mmsto"}) {
            List<ResolveInfo> sendTo = activitiesFor(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":5551234")));
            assertEquals(scheme, 1, sendTo.size());
            assertEquals("com.ixvolia.ello.ui.MessagesLauncher", sendTo.get(0).activityInfo.targetActivity);
        }
        Intent sharePicture = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        List<ResolveInfo> share = activitiesFor(sharePicture);
        assertEquals(1, share.size());
        assertEquals("com.ixvolia.ello.ui.AdHocMessageFragment", share.get(0).activityInfo.name);
    }
}
