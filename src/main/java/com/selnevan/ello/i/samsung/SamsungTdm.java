package com.selnevan.ello.i.samsung;

import android.content.Context;
import android.os.Build;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.sim2.DualSimManager;

/**
 * Dual SIM on the Samsung models that DeviceManager lists below API 22 (SM-G530H, GT-I9082L,
 * SM-G7102). They take the vendor telephony services and call log columns that DualSimManager
 * probes, so only the supported models differ.
 */
public class SamsungTdm extends DualSimManager {

    private static SamsungTdm instanceSamsung;

    protected SamsungTdm() {
        super();
    }

    public static synchronized DeviceManager getInstance(Context curContext) {
        DeviceManager.context = curContext;
        if (instanceSamsung == null) {
            instanceSamsung = new SamsungTdm();
        }
        return instanceSamsung;
    }

    @Override
    public boolean isSupported() {
        String model = Build.MODEL.toLowerCase().trim();
        boolean supported = "samsung".equals(Build.BRAND.toLowerCase().trim())
                && ("sm-g530h".equals(model) || "gt-i9082l".equals(model) || "sm-g7102".equals(model));
        Logger2.debug("SmartChat:SamsungTDM", "isSupported : " + supported);
        return supported;
    }
}
