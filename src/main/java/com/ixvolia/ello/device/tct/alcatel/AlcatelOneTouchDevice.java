package com.ixvolia.ello.device.tct.alcatel;

import android.support.annotation.NonNull;

import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.device.tct.TctDevice;

public class AlcatelOneTouchDevice extends TctDevice.TctDeviceImpl {

    /** @return The current SonusDevice instance, or a new one if none is set */
    @NonNull
    public static synchronized SonusDevice getInstance() {
        if (instance == null) {
            // Returns a new object without storing it. TctDevice.getInstance is what saves it to
            // the shared field.
            return new AlcatelOneTouchDevice();
        }
        return instance;
    }

    private AlcatelOneTouchDevice() {
        super();
    }

    /**
     * Always reports the 7.1.1 issue, whatever the Android version.
     */
    @Override
    public boolean isNotNougatMr1Bug() { return false; }

}
