/*
 * Activity for the deactivated state: on creation it shows the activity_deactivated layout, then
 * hands the application context to AppLibBridge.appInterface before calling notifyDeactivated,
 * attaching first.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;

public class DeactivatedActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger2.info("SmartChat:DeactivatedActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deactivated);
		AppLibBridge.appInterface.attachContext(AppContext.getContext());
		AppLibBridge.appInterface.notifyDeactivated();
	}

}
