package com.ixvolia.ello.recovery.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.activation.Log2.Logger2;

/**
 * Asks the user to approve recovery. The only button approves it. Back leaves without recovering.
 */
public class RecoveryOptionUI extends Activity {

	protected static final String TAG = "SmartChat:RecoveryOptionUI";

	/**
	 * These flags are static, so other classes can see them, and they last only as long as the
	 * process.
	 */
	public static boolean isRecoveryPending = false;

	public static boolean isRecoveryUIBackPress = false;

	/**
	 * Stops the app's services before the prompt appears. Always returns true, because asking does
	 * not wait for the answer.
	 */
	public static boolean askUser() {
		// create our Intent to start the RecoveryOptionUI, which obtains user
		// approval to perform recovery
		Intent intent = new Intent( RecoveryUtilities.getContext(), RecoveryOptionUI.class);

		// new task flag so it can be started from a non-Activity context
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// stop our services
		RecoveryUtilities.stopOurServices();

		// start the Activity
		RecoveryUtilities.getContext().startActivity(intent);

		// return true, because we started our UI asking the user for approval
		// this does not imply approval has yet been given
		boolean askedUser = true;

		return askedUser;
	}

	TextView alertTitle;
	TextView alertText;
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger2.debug("SmartChat:RecoveryOptionUI", "click back");
        // Records that the prompt was left without approval. onResume clears the flag when the
        // prompt shows again.
        isRecoveryUIBackPress = true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger2.debug(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_popup_single_button);
        alertTitle = ((TextView)findViewById(R.id.alert_title));
        alertTitle.setText(com.ixvolia.ello.R.string.recovery_dialog_title);
        alertText = ((TextView)findViewById(R.id.alert_message));
        alertText.setText(com.ixvolia.ello.R.string.recovery_dialog_alert);
		((View) findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Logger2.debug("SmartChat:RecoveryOptionUI", "click approve");
                isRecoveryPending = false;
                isRecoveryUIBackPress = false;
				// finish() has to come before doAllRecovery, because recovery ends in
				// System.exit(0) and nothing after that call runs.
				finish();

				// user approved recovery, now perform it
				RecoveryUtilities.doAllRecovery();
            }
		});

		// Set status bar color
		UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		Logger2.debug(TAG, "onDestroy()");
	}
    

	@Override
	protected void onResume() {
		super.onResume();

		isRecoveryUIBackPress = false;
		
		Logger2.debug(TAG, "onResume()");
	}
}
