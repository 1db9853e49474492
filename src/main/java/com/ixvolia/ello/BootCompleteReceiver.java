/*
 * Declares a broadcast receiver whose onReceive ignores every intent it gets, so any broadcast
 * delivered to it starts no work.
 */
package com.ixvolia.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

    public BootCompleteReceiver() {
    }

    /**
     * Receives the broadcast and takes no action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
