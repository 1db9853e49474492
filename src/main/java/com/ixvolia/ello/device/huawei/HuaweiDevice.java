/*
 * Creates the Huawei device variant, which may need the write-settings permission. getInstance
 * fills the static instance field shared with SonusDevice and the other device classes, so once
 * any class has set it, that object is returned.
 */
package com.ixvolia.ello.device.huawei;

import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.rbbn.wfc.R;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.ServiceActivationUtil;

public class HuaweiDevice extends SonusDevice {

    @NonNull
    private static SonusDevice createDevice() {
        final String MODEL = Build.MODEL.toUpperCase().trim();

        return new HuaweiDeviceImpl();
    }

    /** @return The singleton SonusDevice instance */
    @NonNull
    public static synchronized SonusDevice getInstance() {
        if (instance == null) {
            instance = createDevice();
        }
        return instance;
    }

    /**
     * Huawei device that may need the write settings permission to be
     * granted. Marshmallow only.
     */
    public static class HuaweiDeviceImpl extends SonusDevice.DefaultDevice {

        @Override
        public boolean needsWriteSettingsPermission() {
            // Returns true only on API 23, when the app cannot write system settings and either
            // messaging is supported by default or the activation mode is not "AOI".
            return (Build.VERSION.SDK_INT == 23)
                && ((SmartChatApplication.getBooleanResource(R.bool.config_isMessagingSupported_default)
                     || !ServiceActivationUtil.getPreferredActivationMode().equals("AOI"))
                && !Settings.System.canWrite(SmartChatApplication.getContext()));
        }

    }

}
