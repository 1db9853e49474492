package com.ixvolia.ello.device;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixvolia.ello.device.huawei.HuaweiDevice;
import com.ixvolia.ello.device.lg.LgDevice;
import com.ixvolia.ello.device.motorola.MotorolaDevice;
import com.ixvolia.ello.device.samsung.SamsungDevice;
import com.ixvolia.ello.device.sony.SonyDevice;
import com.ixvolia.ello.device.tct.TctDevice;
import com.selnevan.ello.activation.Log2.Logger;

/**
 * Class for checking hardware involved issues for different Android devices.
 */
public abstract class SonusDevice {

    /**
     * Shared by every subclass. Whichever getInstance runs first fills it, and the brand-specific
     * getInstance methods then return that same object.
     */
    protected static SonusDevice instance = null;

    /**
     * Picks the device class from brand and manufacturer, both uppercased and trimmed. MODEL is
     * compared as reported, so its case must match exactly.
     */
    @NonNull
    private static SonusDevice createDevice() {
        final String BRAND = Build.BRAND.toUpperCase().trim();
        final String MANUFACTURER = Build.MANUFACTURER.toUpperCase().trim();
        final String MODEL = Build.MODEL;

        String msg = "brand=" + BRAND + " manufacturer=" + MANUFACTURER
                + " model=" + MODEL + " product=" + Build.PRODUCT + " device=" + Build.DEVICE;

        Logger.info("SonusDevice", msg);

        /* Google devices and Motorola models other than the listed ones
           use the default device. */

        if ("GOOGLE".equals(BRAND)
            || (("MOTOROLA".equals(BRAND) || "MOTOROLA".equals(MANUFACTURER)
                || "MOTO".equals(BRAND) || "MOTO".equals(MANUFACTURER))
                && !"MotoG3".equals(MODEL)
                && !"XT1063".equals(MODEL)
                && !"XT1097".equals(MODEL))) {
            // Reached for Google, and for Motorola or Moto unless the model is MotoG3, XT1063 or
            // XT1097.
            Logger.info("SonusDevice", "Returning Default Device instance");
            return new DefaultDevice();
        } else if ("MOTOROLA".equals(BRAND) || "MOTOROLA".equals(MANUFACTURER)
                || "MOTO".equals(BRAND) || "MOTO".equals(MANUFACTURER)) {
            // Only those three Motorola models get here, because all other Motorola models took
            // the branch above.
            return MotorolaDevice.getInstance();
        } else if ("HUAWEI".equals(BRAND) || "HUAWEI".equals(MANUFACTURER)) {
            return HuaweiDevice.getInstance();
        } else if ("LG".equals(BRAND) || "LG".equals(MANUFACTURER)
                || "LGE".equals(BRAND) || "LGE".equals(MANUFACTURER)) {
            return LgDevice.getInstance();
        } else if ("SAMSUNG".equals(BRAND) || "SAMSUNG".equals(MANUFACTURER)) {
            return SamsungDevice.getInstance();
        } else if ("SONY".equals(BRAND) || "SONY".equals(MANUFACTURER)) {
            return SonyDevice.getInstance();
        } else if ("TCT".equals(BRAND) || "TCT".equals(MANUFACTURER)) {
            return TctDevice.getInstance();
        }

        // Any other brand uses the default behaviour.
        return new DefaultDevice();
    }

    /** @return The singleton SonusDevice instance */
    @NonNull
    public static synchronized SonusDevice getInstance() {
        // synchronized keeps two threads from creating separate instances.
        if (instance == null) {
            instance = createDevice();
        }
        return instance;
    }

    /** @return true if the Android version is >= Android 4.1 */
    public boolean isSdkAtLeast16() {
        return (Build.VERSION.SDK_INT >= 16);
    }

    /**
     * On SDK versions other than 25 return true.
     * @return true if SDK version is not 25, else checks the device Android version
     */
    public boolean isNotNougatMr1Bug() {
        // False only for SDK 25 with a release of exactly "7.1.1". SDK 25 with release "7.1.2"
        // returns true.
        return (Build.VERSION.SDK_INT != 25) || (!"7.1.1".equals(Build.VERSION.RELEASE));
    }

    /** @return true if the write settings permission still has to be granted. */
    public boolean needsWriteSettingsPermission() {
        // The base answer is no. The Huawei and Motorola classes override it.
        return false;
    }

    /**
     * Default Device for handling hardware issues for devices that are not
     * currently supported.
     */
    public static class DefaultDevice extends SonusDevice {

        // Protected Constructor
        protected DefaultDevice() { super(); }
    }

}
