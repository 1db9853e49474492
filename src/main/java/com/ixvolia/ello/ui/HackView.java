package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * A screen with no content, started by the doze hack alarm: showing it wakes the device, which
 * resets the doze timer. It closes at once.
 */
public class HackView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		finish();
	}
}
