/*
 * Reloads a CallLogsAdapter's call list whenever the observed content changes, clearing
 * adapter.callLogs before calling loadCallLogs. Callbacks run on the Handler passed to the
 * constructor.
 */
package com.ixvolia.ello.phone;

import android.database.ContentObserver;
import android.os.Handler;

import com.selnevan.ello.activation.Log2.Logger2;

public class CallLogObserver extends ContentObserver {

    private CallLogsAdapter adapter;

    public CallLogObserver(Handler handler, CallLogsAdapter adapter) {
        super(handler);
        this.adapter = adapter;
    }

    @Override
    public void onChange(boolean selfChange) {
        Logger2.debug("CallLogChangeObserver", "Change is detected in call log, Recent tab is been updated.");
        if(!adapter.callLogs.isEmpty())
        {
            adapter.callLogs.clear();
        }
        adapter.loadCallLogs();
        super.onChange(selfChange);
    }
}
