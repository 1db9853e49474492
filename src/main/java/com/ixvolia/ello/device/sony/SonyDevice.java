/*
 * Creates the Sony device variant, whose isSdkAtLeast16 always returns false, so callers take the
 * pre-4.1 path on Sony phones. getInstance shares the static instance field of SonusDevice, so an
 * instance set earlier by any device class wins.
 */
package com.ixvolia.ello.device.sony;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.SonusDevice;

public class SonyDevice extends SonusDevice {

    @NonNull
    private static SonusDevice createDevice() {
        final String MODEL = Build.MODEL.toUpperCase().trim();

        return new SonyDeviceImpl();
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
     * Sony devices are treated as running below Android 4.1.
     */
    public static class SonyDeviceImpl extends SonusDevice.DefaultDevice {

        @Override
        public boolean isSdkAtLeast16() {
            return false;
        }

    }
}
