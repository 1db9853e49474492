/*
 * Declares a broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to handle.
	}
}
