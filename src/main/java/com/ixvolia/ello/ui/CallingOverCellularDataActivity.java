/*
 * Settings screen with two checkboxes, calling over cellular data and the same while roaming, each
 * mirrored in the preference keys VOICE_OVER_DC and VOICE_OVER_DC_ROAMING. onCreate restores the
 * boxes from those keys. onClick flips a key by calling setVoiceOverDcSettings or
 * setVoiceOverDcRoamingSettings with the opposite of the key's stored value. Turning a setting on
 * goes through a confirm dialog, whose buttons write the key, unless the key is already true or,
 * for the main box, vodc_ask_enable is true. Turning the main setting off also unchecks, greys out
 * and writes false for the roaming setting.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.RegistrationRules;

/**
 *  UseCases:
 *  <p>
 *  1. Enable Calling Over DC, Enable Calling Over DC on Roaming
 *  2. Disable Calling over DC, Disable Calling Over DC on Roaming
 */
public class CallingOverCellularDataActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView roamingText;
	private CheckBox callingOverDataCheckBox;
	private CheckBox roamingCheckBox;
	/**
	 * Shared preference store read and written by the click and dialog handlers; each group of
	 * putBool calls here is followed by commit.
	 */
	Preferences preferences = SmartChatEngine.getInstance().getPreferences();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger2.info("SmartChat:CallingOverCellularDataActivity", "onCreate");
		super.onCreate(savedInstanceState);

		setTheme(R.style.MyMaterialTheme);
		setContentView(R.layout.activity_calling_over_cellular_data);
		getSupportActionBar().setTitle(getResources().getString(R.string.calling_over_cellular_data));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
		UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		callingOverDataCheckBox = (CheckBox)findViewById(R.id.mChk_calling_over_cellular_data);
		callingOverDataCheckBox.setOnClickListener(this);
		roamingText = (TextView)findViewById(R.id.mtxt_calling_over_cellular_data_while_roaming);
		roamingCheckBox = (CheckBox)findViewById(R.id.mChk_calling_over_cellular_data_while_roaming);
		roamingCheckBox.setOnClickListener(this);
		// try restore the settings
		if(preferences.getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC)){
			// Because the key is already true, setVoiceOverDcSettings(true) skips the confirm
			// popup and only checks the box and enables the roaming row; the roaming call below
			// likewise skips its dialog when its key is true.
			setVoiceOverDcSettings(true);
			if(preferences.getBoolean("VOICE_OVER_DC_ROAMING", NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING)){
				setVoiceOverDcRoamingSettings(true);
			}else {
				Logger2.debug("SmartChat:CallingOverCellularDataActivity","setting voice over DC while roaming as false at config check");
				// Passing false rewrites the roaming key as false, and calls
				// RegistrationRules.handleCallingOverCellularDataDeselected when
				// CellularSignalListener reports roaming.
				setVoiceOverDcRoamingSettings(false);
			}
		}else{
			Logger2.debug("SmartChat:CallingOverCellularDataActivity","setting voice over DC as false at config check");
			// The off path greys out the roaming row, calls
			// RegistrationRules.handleCallingOverCellularDataDeselected and writes both keys
			// false, so no roaming value is left on with the main setting off.
			setVoiceOverDcSettings(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}


	@Override
	public void onClick(View v) {
		// The checkbox has already toggled its own checked state when this runs, so the decision
		// reads the stored key instead: a stored true means the user is turning the setting off.
		// If a confirm dialog opens instead, its dismiss listener unchecks the box again unless
		// the key ended up true.
		switch(v.getId()){
			case R.id.mChk_calling_over_cellular_data:
				Logger2.info("SmartChat:CallingOverCellularDataActivity", "Calling over data SettingsScreen: onClick");
				if(preferences.getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC)){
					setVoiceOverDcSettings(false);
				}else {
					setVoiceOverDcSettings(true);
				}
				break;
			case R.id.mChk_calling_over_cellular_data_while_roaming:
				Logger2.info("SmartChat:CallingOverCellularDataActivity","Calling over data while roaming SettingsScreen onClick");
				if(preferences.getBoolean("VOICE_OVER_DC_ROAMING", NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING)){
					setVoiceOverDcRoamingSettings(false);
				}else {
					setVoiceOverDcRoamingSettings(true);
				}
				break;

		}

	}

	/**
	 * Enabling with the key false always opens showRoamingConfirmDialog, and that dialog's buttons
	 * write the key. Enabling with the key already true, as on the onCreate restore path, just
	 * checks the box and rewrites true. Disabling unchecks the box, writes false, and calls
	 * RegistrationRules only while CellularSignalListener reports roaming.
	 */
	private void setVoiceOverDcRoamingSettings(boolean isVoiceOverDCRoamingEnabled) {
		Logger2.debug("SmartChat:CallingOverCellularDataActivity", "Entered setVoiceOverDCRoamingSettings : isVoiceOverDCRoamingEnabled : "
				+ isVoiceOverDCRoamingEnabled);
		if(isVoiceOverDCRoamingEnabled){
			if(preferences.getBoolean("VOICE_OVER_DC_ROAMING", false)){
				roamingCheckBox.setChecked(true);
				preferences.putBool("VOICE_OVER_DC_ROAMING", isVoiceOverDCRoamingEnabled);
				preferences.commit();
			}else {
				showRoamingConfirmDialog();
			}
		}else{
			roamingCheckBox.setChecked(false);
			if(CellularSignalListener.isRoaming()){
				RegistrationRules.handleCallingOverCellularDataDeselected();
			}
			preferences.putBool("VOICE_OVER_DC_ROAMING", isVoiceOverDCRoamingEnabled);
			preferences.commit();
		}
	}

	/**
	 * Enabling skips the popup when vodc_ask_enable or the key itself is already true, and then
	 * checks the box, enables the roaming row and writes true. Otherwise showConfirmPopup takes
	 * over, and this method writes nothing but the final commit. Disabling greys out and unchecks
	 * the roaming row and writes both keys false.
	 */
	private void setVoiceOverDcSettings(boolean isVoiceOverDCEnabled) {
		Logger2.debug("SmartChat:CallingOverCellularDataActivity", "Entered setVoiceOverDCSettings : isVoiceOverDCEnabled : " + isVoiceOverDCEnabled);
		if(isVoiceOverDCEnabled){
			if(preferences.getBoolean("vodc_ask_enable", false) || preferences.getBoolean("VOICE_OVER_DC", false)){
				roamingText.setTextColor(getApplicationContext().getResources().getColor(R.color.settings_list_selection_dark_primary_text));
				roamingText.setEnabled(true);
				roamingCheckBox.setEnabled(true);

				callingOverDataCheckBox.setChecked(true);
				// Once enabled, the main box is made unclickable unless ConfigStore's
				// isWifiCallingWifiEngMenuEnabled returns true, so with that flag off the setting
				// cannot be turned back off from this screen.
				if (!ConfigStore.CallSettings.WifiCallingMenu.isWifiCallingWifiEngMenuEnabled()) {
					callingOverDataCheckBox.setEnabled(false);
				}
				preferences.putBool("VOICE_OVER_DC", isVoiceOverDCEnabled);
			}else {
				showConfirmPopup();
			}
		}else{
			roamingText.setTextColor(getApplicationContext().getResources().getColor(R.color.dark_secondary_text));
			roamingText.setEnabled(false);
			roamingCheckBox.setEnabled(false);
			RegistrationRules.handleCallingOverCellularDataDeselected();
			callingOverDataCheckBox.setChecked(false);
			preferences.putBool("VOICE_OVER_DC", isVoiceOverDCEnabled);
			roamingCheckBox.setChecked(false);
			preferences.putBool("VOICE_OVER_DC_ROAMING", false);
		}
		preferences.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar's up arrow is acted on, yet every item is reported as consumed by
		// returning true.
		if (item.getItemId() == android.R.id.home){
			Logger2.info("SmartChat:CallingOverCellularDataActivity", "home");
			finish();
		}
		return true;
	}

	/**
	 *  UseCase - 1. Show the confirm pop up
	 *            2. and Provide the cancel button which which disables the DCData calling and DCData roaming calling
	 *            3. and Provide the OK button which which enabled the DCData calling
	 */

	private void showConfirmPopup(){

		final Dialog dialog = new Dialog(this);
		Logger2.info("SmartChat:CallingOverCellularDataActivity", "show_confirm_popup");
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_calling_over_cellular_data_confirm);
		// Touches outside do not close it, so it ends through a button or the back key; the
		// dismiss listener below runs in every one of those cases.
		dialog.setCanceledOnTouchOutside(false);
		Button cancelbtn = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
		Button okbtn = (Button) dialog.findViewById(R.id.dialog_delete_btn);
		CheckBox dontAskCheckbox = (CheckBox) dialog.findViewById(R.id.mChk_dont_ask_me_again);
		// The don't-ask box writes vodc_ask_enable on each toggle, but Cancel resets it to false,
		// so skipping the popup on later enables only sticks after OK or a back-key close.
		dontAskCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
				if (isCheck) {
					Logger2.info("SmartChat:CallingOverCellularDataActivity", "VoDC Ask before Enabling : checked");
					preferences.putBool("vodc_ask_enable", true);
				} else {
					Logger2.info("SmartChat:CallingOverCellularDataActivity", "VoDC Ask before Enabling : Unchecked");
					preferences.putBool("vodc_ask_enable", false);
				}
				preferences.commit();
			}
		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger2.info("SmartChat:CallingOverCellularDataActivity", "User has choosen Canceled option in  the dialog box");
				preferences.putBool("vodc_ask_enable", false);
				callingOverDataCheckBox.setChecked(false);
				roamingText.setTextColor(getApplicationContext().getResources().getColor(R.color.dark_secondary_text));
				roamingText.setEnabled(false);
				roamingCheckBox.setEnabled(false);
				preferences.putBool("VOICE_OVER_DC", false);
				roamingCheckBox.setChecked(false);
				preferences.putBool("VOICE_OVER_DC_ROAMING", false);
				preferences.commit();
				dialog.dismiss();
			}
		});

		okbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger2.info("SmartChat:CallingOverCellularDataActivity", "User has choosen enable in Dialog box ");
				roamingText.setTextColor(getApplicationContext().getResources().getColor(R.color.settings_list_selection_dark_primary_text));
				roamingText.setEnabled(true);
				roamingCheckBox.setEnabled(true);
				callingOverDataCheckBox.setChecked(true);
				preferences.putBool("VOICE_OVER_DC", true);
				preferences.commit();
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// If VOICE_OVER_DC is still false after the dialog closes, the box that the click
				// had checked is unchecked, so the screen matches the stored value.
				if(!preferences.getBoolean("VOICE_OVER_DC", NgnConfig.DEFAULT_VOICE_OVER_DC)){
					callingOverDataCheckBox.setChecked(false);
				}
			}
		});
		boolean isAskBeforeEableDisabled =SmartChatEngine.getInstance().getPreferences().getBoolean("vodc_ask_enable", false);
		if(!isAskBeforeEableDisabled){
			dialog.show();
		}
	}

	/**
	 * Reuses the main popup's layout, replaces the message with the roaming charges warning and
	 * hides the don't-ask box, so this dialog appears on every roaming enable made while the key
	 * is false.
	 */
	private void showRoamingConfirmDialog(){

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_calling_over_cellular_data_confirm);
		TextView dialogMsg = (TextView) dialog.findViewById(R.id.mTxt2);
		dialog.setCanceledOnTouchOutside(false);
		dialogMsg.setText(getApplicationContext().getResources().getString(R.string.calling_over_cellular_data_while_data_roaming_may_incur_additional_charges_and_data_usage));
		Button cancelbtn = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
		Button okbtn = (Button) dialog.findViewById(R.id.dialog_delete_btn);
		CheckBox dontAskCheckbox = (CheckBox) dialog.findViewById(R.id.mChk_dont_ask_me_again);
		dontAskCheckbox.setVisibility(View.GONE);
		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				roamingCheckBox.setChecked(false);
				preferences.putBool("VOICE_OVER_DC_ROAMING", false);
				preferences.commit();
				dialog.dismiss();
			}
		});

		okbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				roamingCheckBox.setChecked(true);
				preferences.putBool("VOICE_OVER_DC_ROAMING", true);
				preferences.commit();
				dialog.dismiss();
			}
		});
		// A back-key close writes nothing, so this reverts the clicked box to unchecked whenever
		// the roaming key is still false.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if(!preferences.getBoolean("VOICE_OVER_DC_ROAMING", NgnConfig.DEFAULT_VOICE_OVER_DC_ROAMING)){
					roamingCheckBox.setChecked(false);
				}
			}
		});
		dialog.show();
	}
}
