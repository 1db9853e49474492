/*
 * Turns the SafetyNet verify-apps flag on in SharedConfig, runs SafetyNetHandler.checkSafetyNet in
 * the Robolectric application, and expects false plus the SafetyNet blacklist code stored under
 * IS_APP_BLACKLISTED.
 */
package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.ServiceActivationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric builds SmartChatApplication as the application for this test, so its startup runs
 * before the test body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartChatApplication.class)
public class SafetyNetHandlerTest {

    /** With the check enabled and no Play services on the device, the check fails and blacklists. */
    @Test
    public void checkWithoutPlayServicesBlacklists() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is committed before the handler is built, so the check reads it as on.
        SharedConfig.getInstance().putBoolean("config_isSafetyNetVerifyAppsEnabled", true).commit();

        assertFalse(new SafetyNetHandler(app).checkSafetyNet());
        assertEquals(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode(),
                SharedConfig.getInstance().readInt("IS_APP_BLACKLISTED", 0));
    }
}
