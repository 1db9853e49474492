/*
 * Creates the Samsung device variant, where isSdkAtLeast16 requires API 24 instead of 16; a
 * Samsung phone on API 23 therefore reports false. getInstance reuses the static instance shared
 * with SonusDevice, so an instance set earlier wins.
 */
package com.ixvolia.ello.device.samsung;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.SonusDevice;

public class SamsungDevice extends SonusDevice {

    @NonNull
    private static SonusDevice createDevice() {
        final String MODEL = Build.MODEL.toUpperCase().trim();

        return new SamsungDeviceImpl();
    }

    /** @return The singleton SonusDevice instance */
    @NonNull
    public static synchronized SonusDevice getInstance() {
        if (instance == null) {
            instance = createDevice();
        }
        return instance;
    }

    public static class SamsungDeviceImpl extends SonusDevice.DefaultDevice {

        // Return true if the Android version is at least Android 7.0
        @Override
        public boolean isSdkAtLeast16() {
            return (Build.VERSION.SDK_INT >= 24);
        }
    }

}
