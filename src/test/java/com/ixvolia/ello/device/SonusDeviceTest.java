/*
 * Fakes the device's brand, manufacturer and model with ShadowBuild, clears the cached SonusDevice
 * instance and asks for a new one. It then checks which implementation class was picked and what
 * that class answers. The static instance is shared across tests, so deviceOf and tearDown reset
 * it to null; otherwise getInstance would return the class picked for an earlier model. The
 * write-settings test also overrides Build.VERSION.SDK_INT and the write-settings app op, and
 * restores the SDK level in a finally block.
 */
package com.ixvolia.ello.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.os.Build;

import com.ixvolia.ello.device.huawei.HuaweiDevice;
import com.ixvolia.ello.device.motorola.MotorolaDevice;
import com.ixvolia.ello.device.samsung.SamsungDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The device quirks: the class chosen from the maker and model, and what each one answers. */
@RunWith(RobolectricTestRunner.class)
public class SonusDeviceTest {

    private static SonusDevice deviceOf(String brand, String manufacturer, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // Clearing the cache forces getInstance to choose again from the new Build values.
        SonusDevice.instance = null;
        return SonusDevice.getInstance();
    }

    private static void writeSettings(int mode) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Sets the write-settings app op for this app's uid and package; the test uses
        // MODE_ERRORED for not yet granted and MODE_ALLOWED for granted.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @After
    public void tearDown() {
        SonusDevice.instance = null;
    }

    @Test
    public void makerAndModel_pickTheDeviceClass() {
        assertEquals(SamsungDevice.SamsungDeviceImpl.class, deviceOf("samsung", "samsung", "SM-G960F").getClass());
        // getInstance returns the Samsung instance that deviceOf just cached.
        assertTrue(SonusDevice.getInstance().isSdkAtLeast16());
        assertEquals(HuaweiDevice.HuaweiDeviceImpl.class, deviceOf("HUAWEI", "HUAWEI", "P9").getClass());
        // Only three Motorola models keep their own quirks; the rest, and Google's, are the default.
        assertEquals(MotorolaDevice.MotorolaDeviceImpl.class, deviceOf("motorola", "motorola", "XT1063").getClass());
        // XT1254 is a Motorola model without its own class, so it falls to the default.
        assertEquals(SonusDevice.DefaultDevice.class, deviceOf("motorola", "motorola", "XT1254").getClass());
        assertEquals(SonusDevice.DefaultDevice.class, deviceOf("google", "Google", "Pixel").getClass());
    }

    @Test
    public void huaweiOnMarshmallow_needsWriteSettingsUntilGranted() {
        SonusDevice huawei = deviceOf("HUAWEI", "HUAWEI", "P9");
        // At the test run's own SDK level, the Huawei device does not ask for write-settings
        // access.
        assertFalse("only Marshmallow asks", huawei.needsWriteSettingsPermission());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so ReflectionHelpers sets it to 23; the finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            writeSettings(AppOpsManager.MODE_ERRORED);
            assertTrue(huawei.needsWriteSettingsPermission());
            // The user grants it in the system settings.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            assertFalse(huawei.needsWriteSettingsPermission());
            // A Samsung device created at level 23 does not ask for write-settings access either.
            assertFalse(deviceOf("samsung", "samsung", "SM-G960F").needsWriteSettingsPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
