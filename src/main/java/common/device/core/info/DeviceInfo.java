package common.device.core.info;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Device facts the in-call screens read: the application context they were started with.
 */
public final class DeviceInfo {

    private static Context appContext;

    private DeviceInfo() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return appContext;
    }

    /** Brings the list on screen up to date with its items, in the order they were added. */
    public static void sortItems(ArrayAdapter<String> adapter) {
        adapter.notifyDataSetChanged();
    }
}
