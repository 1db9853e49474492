/*
 * Chooses between the Alcatel One Touch 7047A variant and the generic TCT variant by model name.
 * getInstance stores the chosen object in the static instance field shared with SonusDevice.
 */
package com.ixvolia.ello.device.tct;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.device.tct.alcatel.AlcatelOneTouchDevice;

public abstract class TctDevice extends SonusDevice {

    @NonNull
    private static SonusDevice createDevice() {
        final String MODEL = Build.MODEL.toUpperCase().trim();

        // The model is upper-cased and trimmed first, so "Alcatel One Touch 7047A " still matches.
        if ("ALCATEL ONE TOUCH 7047A".equals(MODEL))
            return AlcatelOneTouchDevice.getInstance();
        else
            return new TctDeviceImpl();
    }

    /** @return The singleton SonusDevice instance */
    @NonNull
    public static synchronized SonusDevice getInstance() {
        if (instance == null) {
            instance = TctDevice.createDevice();
        }
        return instance;
    }

    public static class TctDeviceImpl extends SonusDevice.DefaultDevice {

    }

}
