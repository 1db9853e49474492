package b.g.a.b.a;

import android.content.Context;

import common.device.core.info.DeviceInfo;

/**
 * Set up once a screen that reads device facts is created: records the application context.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static void setup(Context context) {
        DeviceInfo.init(context);
    }
}
