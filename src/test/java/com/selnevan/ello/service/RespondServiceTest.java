package com.selnevan.ello.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A default SMS app must answer "respond via message" from the incoming-call screen: the system
 * finds the app's service by the action, an smsto: number and the SEND_RESPOND_VIA_MESSAGE guard.
 */
@RunWith(RobolectricTestRunner.class)
public class RespondServiceTest {

    @Test
    public void respondViaMessageFromTheCallScreenReachesRespondService() {
        Context context = RuntimeEnvironment.getApplication();
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234"));
        reply.setPackage(context.getPackageName());

        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(reply, 0);

        assertEquals(1, services.size());
        assertEquals(RespondService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.SEND_RESPOND_VIA_MESSAGE", services.get(0).serviceInfo.permission);
    }
}
