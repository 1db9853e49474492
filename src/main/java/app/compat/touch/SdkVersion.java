/*
 * Compares an SDK level, cached in a public field, with API levels 19 and 21.
 */
package app.compat.touch;

import android.os.Build;

public class SdkVersion {
    public static int sdkInt = Build.VERSION.SDK_INT;

    public static boolean isAtLeastKitKat() {
        return sdkInt >= 19;
    }

    public static boolean isAtLeastLollipop() {
        return sdkInt >= 21;
    }
}
