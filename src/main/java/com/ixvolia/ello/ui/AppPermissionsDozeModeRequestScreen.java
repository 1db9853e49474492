/*
 * Gates app startup on runtime permissions, the write-settings permission and battery-optimization
 * whitelisting, checked in that order. onCreate shows the text for the first unmet requirement. If
 * none is unmet, it continues the launch and finishes. The continue button opens the matching
 * system screen or permission request. onRequestPermissionsResult and onResume re-run the same
 * checks when the user comes back, using the two opened flags to know which screen returned. Once
 * everything is granted, checkStartSimState leads to checkEngineState. That may start the engine
 * and wait for its state broadcast before handleEngineStart picks the next activity and finishes
 * this one. onCreate also separately prompts the user to make the app the default dialer.
 */
package com.ixvolia.ello.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.phone.PhoneActivity;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.AppLib;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AppPermissionsDozeModeRequestScreen.
 *
 * {@link AppPermissionsDozeModeRequestScreen}<br>
 * Requests missing permissions, the write settings permission and adding the
 * app to the battery optimization whitelist before continuing.
 *
 */
public class AppPermissionsDozeModeRequestScreen extends Activity implements
		View.OnClickListener {
	/**
	 * Filled from the "LaunchType" extra in onCreate and left as "" when the intent has no extras.
	 * "Messages" or "" routes to the conversation list, and any other value routes to the phone
	 * screen.
	 */
	private String launchType = "";
	/**
	 * Shared by checkStartSimState and checkEngineState. handleEngineStart dismisses it and sets
	 * it back to null, so a later null check skips the dismiss.
	 */
	private Dialog progressDialog;
	/**
	 * Created lazily in checkEngineState only when the engine has to be started.
	 */
	private BroadcastReceiver engineStateReceiver;
	/**
	 * Set after registerReceiver so onDestroy unregisters only a receiver that was actually
	 * registered; unregistering one that never was throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	private TextView titleView = null;
	private TextView messageView = null;
	private Button continueButton = null;
	/**
	 * Set just before launching a battery-optimization screen so onResume knows to recheck the
	 * whitelist when the user returns.
	 */
	private boolean batterySettingsOpened = false;
	/**
	 * Set before opening the write-settings screen. onResume tests this flag before
	 * batterySettingsOpened, so it wins when both are set.
	 */
	private boolean writeSettingsOpened = false;
	/**
	 * Assigned in onCreate only on Lollipop and later; it is not read anywhere else in this class.
	 */
	TelecomManager telecomManager;

	/**
	 * displayActivationScreen<br>
	 * Starts the blacklist handling screen or the activation screen depending on
	 * the app status.
	 *
	 */
	private void showActivationScreen() {
		// Reached from checkStartSimState when the SIM check returns -1; the caller finishes this
		// activity right after.
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
				"displayActivationScreen()");
		if (ConfigStore.Activation.AppStatus.getAppBlacklistStatus() != AppConfig.appBlacklisted) {
			Log2.Logger2.error("SmartChat:AppPermissionsDozeModeRequestScreen",
					"App BlackListed in MessageLauncher");
			Intent handleBlackListScreenIntent = new Intent(this,
					HandleBlackListActivity.class);
			startActivity(handleBlackListScreenIntent);
		} else {
			startActivity(new Intent(this, ActivationStartActivity.class));
		}
	}

	/**
	 * Targets a specific settings activity by explicit component name rather than by a public
	 * action. It is used only on the manufacturer branch with API 23 or later. If that component
	 * is missing, startActivity throws, and onClick catches this and finishes.
	 */
	private Intent createBatteryOptimizationIntent(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		ComponentName cn = new ComponentName("com.android.settings",
				"com.android.settings.Settings$HighPowerApplicationsActivity");
		intent.setComponent(cn);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The package: data URI scopes the system write-settings screen to this app instead of the
	 * full list.
	 */
	private Intent createWriteSettingsIntent(){
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		return intent;
	}

	/**
	 * Both buttons end by closing the whole task, so the user cannot continue without making the
	 * app the default. The settings button first opens this app's details page in a new task.
	 */
	private void showDefaultAppWarningDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(
				AppPermissionsDozeModeRequestScreen.this);

		adb.setMessage(this.getString(R.string.set_default_phone_app_warning));
		adb.setCancelable(true);
		adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// finishAffinity exists only from API 16, so older releases finish just this
				// activity.
				if (Build.VERSION.SDK_INT >= 16) {
					AppPermissionsDozeModeRequestScreen.this.finishAffinity();
				} else {
					finish();
				}
				return;
			}
		});
		adb.setNegativeButton("Go to Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// ACTION_APPLICATION_DETAILS_SETTINGS with this package's URI opens the per-app
				// page where defaults can be changed.
				Intent intent_pref_apps = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()));
				intent_pref_apps.addCategory(Intent.CATEGORY_DEFAULT);
				intent_pref_apps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent_pref_apps);
				dialog.cancel();
				if (Build.VERSION.SDK_INT >= 16) {
					AppPermissionsDozeModeRequestScreen.this.finishAffinity();
				} else {
					finish();
				}
				return;
			}
		});

		adb.create().show();
	}

	/**
	 * stopEngineStartTimer<br>
	 * Stops SmartChat engine start timer.
	 */
	private void stopEngineStartTimer() {
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
				"Enter stopEngineStartTimer");
		// Passing false with a zero duration cancels the launch timer that checkEngineState armed
		// with 30000 ms.
		TimerHandler.getInstance().manageIPCEngineTimerOnLaunch(false, 0L);
	}



	/**
	 * Request code 1010 comes from the default-dialer prompt in onCreate. resultCode -1 is
	 * RESULT_OK, so any other result, such as a cancel (0), shows the warning dialog. Every
	 * request code still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1010) {
			if (resultCode != -1) {
				showDefaultAppWarningDialog();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Handles the continue button.<br>
	 * Requests missing permissions, opens the location, write settings or
	 * battery optimization settings, or continues with the SIM check.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onClick(View v) {

		// The button is disabled first to block repeated taps. It is re-enabled by
		// onRequestPermissionsResult, by the location branch below, or by onResume after a
		// settings screen returns.
		if (v.getId() == com.rbbn.wfc.R.id.permissions_doze_mode_request_btn_continue) {
			continueButton.setEnabled(false);
			List<String> permissionDeniedlist = PhoneUtils
					.getDeniedPermissions();
			Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
					"permissionsDeniedList.size() : " + permissionDeniedlist.size());
			// The checks follow onCreate's order: denied permissions, location, write settings,
			// whitelist, then the SIM check. Only the first unmet one is acted on per tap.
			if (permissionDeniedlist.size() > 0) {
				// Code 124 is the one onRequestPermissionsResult matches; it must stay equal in
				// both places.
				requestPermissions(
						permissionDeniedlist.toArray(new String[permissionDeniedlist
								.size()]), 124);
				// The above call ends with a call to onRequestPermissionsResult() on callback
			} else if (!UiUtils.isLocationEnabled(AppContext
					.getContext())) {
				Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen", "isLocationServiceEnabled is not enabled,open location setting aler dialog show");
				// The location dialog has no callback into this class, so the button is re-enabled
				// right away for a retry.
				UiUtils.showLocationDisabledDialog(this);
				continueButton.setEnabled(true);
			} else {
				if (SonusDevice.getInstance()
						.needsWriteSettingsPermission()) {
					try {
						// The flag is set before launching, so onResume after the user returns
						// re-evaluates. If the launch throws, the activity simply finishes.
						writeSettingsOpened = true;
						startActivity(createWriteSettingsIntent());
					} catch (Exception ex) {
						Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen", "Can't start manage write settings activity", ex);
						this.finish();
					}
				} else if (!PhoneUtils.isAppInWhiteList()) {
					// Manufacturer name and API 23+ pick the explicit settings component from
					// createBatteryOptimizationIntent. Every other device uses the standard
					// request-ignore action below.
					if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())) && (Build.VERSION.SDK_INT >= 23)) {
						try {
							batterySettingsOpened = true;
							startActivity(createBatteryOptimizationIntent());
						} catch (Exception ex) {
							Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen", "Can't start battery optimize list settings activity", ex);
							this.finish();
						}
					} else {
						// The flag is set before trying either intent, so onResume rechecks the
						// whitelist whichever screen actually opened.
						batterySettingsOpened = true;
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						// resolveActivity returns null when no activity handles the per-app
						// request. In that case the general battery-optimization list opens
						// instead.
						if (intent.resolveActivity(getPackageManager()) != null) {
							try {
								startActivity(intent);
							} catch (android.content.ActivityNotFoundException anfe) {
								Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen", "ActivityNotFoundException :", anfe);
								startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
							}
						} else {
							Log2.Logger2.warn("SmartChat:AppPermissionsDozeModeRequestScreen", "No Activity found to handle Intent ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
							try {
								startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
							} catch (Exception ex) {
								Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen", "Can't start battery optimize list settings activity", ex);
								this.finish();
							}
						}
					}

				} else {
					// The SIM check may start other screens, and it finishes this activity itself.
					checkStartSimState();
				}
			}
		}

	}

	/**
	 * onCreate.
	 *
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate picks the screen text for the first unmet requirement and marks the
		// registration status when activation is already complete. It then runs the default-dialer
		// check on every path.
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
				"onCreate Enter");
		super.onCreate(savedInstanceState);
		setContentView(com.rbbn.wfc.R.layout.app_permissions_doze_mode_request_screen);
		Intent startIntent = getIntent();
		Bundle bundle = startIntent.getExtras();
		// A missing extras bundle leaves launchType at its "" default.
		if (bundle != null) {
			launchType = bundle
					.getString("LaunchType");
		}
		Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen", "LaunchType : " + launchType);

		titleView = (TextView) findViewById(com.rbbn.wfc.R.id.permissions_doze_mode_request_title);
		messageView = (TextView) findViewById(com.rbbn.wfc.R.id.permissions_doze_mode_request_message);
		// Padding is reset here; only the write-settings text uses a 20-pixel left padding.
		messageView.setPadding(0, 0, 0, 0);
		continueButton = (Button) findViewById(com.rbbn.wfc.R.id.permissions_doze_mode_request_btn_continue);
		List<String> permissionDeniedlist = PhoneUtils.getDeniedPermissions();
		AppLib appLib = AppLibBridge.getAppLib();

        /*
		 * If any of the permissions is missing display permissions request
         * message.
         */
		if (permissionDeniedlist.size() > 0) {
			// Any denied permission wins over the write-settings and whitelist checks, which are
			// not looked at on this launch.
			Log2.Logger2.error("SmartChat:AppPermissionsDozeModeRequestScreen",
					"All permissions are not granted");
			titleView.setText(R.string.permissions_request_title);
			// The voice_only message variant is chosen when the app library reports no SIM.
			if (appLib.isSimPresent()) {
				messageView.setText(R.string.permissions_request_message);
			} else {
				messageView.setText(R.string.permissions_request_message_voice_only);
			}
			// Change registration status to permission denied.
			if (ServiceActivationUtil.isServiceActivationComplete(AppContext
					.getContext())) {
				// The registration status is only changed once service activation is complete, so
				// a first-time activation is not marked as denied.
				RegistrationRules
						.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED);
			}
			/*
			 * If WRITE_SETTINGS permission is required for the device, display
			 * WRITE_SETTINGS request message.
             */
		} else if (SonusDevice.getInstance()
				.needsWriteSettingsPermission()) {
			Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
					"Need WRITE_SETTINGS permission");
			// Reached only with all runtime permissions granted. The button text switches to the
			// settings label because a tap opens the system write-settings screen.
			titleView.setText(R.string.permissions_request_title_write_settings);
			messageView.setPadding(20, 0, 0, 0);
			messageView.setText(R.string.permissions_request_message_write_settings);
			continueButton.setText(R.string.activation_protected_button_settings);
			if (ServiceActivationUtil.isServiceActivationComplete(AppContext
					.getContext())) {
				RegistrationRules
						.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED);
			}

			/* If isAppInBatteryWhitelist is False display Whitelist request message. */
		} else if (!PhoneUtils.isAppInWhiteList()) {
			Log2.Logger2.error("SmartChat:AppPermissionsDozeModeRequestScreen",
					"App is not in Whitelist");
			// The manufacturer branch uses its own message and the settings button label, since
			// its tap opens that vendor's list screen directly.
			titleView.setText(R.string.doze_mode_request_title);
			messageView.setPadding(0, 0, 0, 0);
			if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim()) && Build.VERSION.SDK_INT >= 23)){
				if (appLib.isSimPresent()) {
					messageView.setText(R.string.huawei_battery_optimization);
				} else {
					messageView.setText(R.string.huawei_battery_optimization_voice_only);
				}
				continueButton.setText(R.string.activation_protected_button_settings);
			} else {
				if (appLib.isSimPresent()) {
					messageView.setText(R.string.doze_mode_request_message);
				} else {
					messageView.setText(R.string.doze_mode_request_message_voice_only);
				}
			}
			if (ServiceActivationUtil.isServiceActivationComplete(AppContext
					.getContext())) {
				// This records STATUS_APP_NOT_IN_WHITELIST rather than the permissions-denied
				// status set in the two branches above.
				RegistrationRules
						.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
			}
			/* All permissions are granted and the app is whitelisted */
		} else {
			// All requirements are met, so the launch continues without this screen. finish only
			// schedules closing, so the listener and default-dialer code below still run.
			AppLibBridge.appInterface.continueLaunch();
			finish();
		}
		continueButton.setOnClickListener(this);

		// TelecomManager needs Lollipop, and getDefaultDialerPackage needs API 23. From M on, a
		// non-default app asks the system to switch the default dialer, and the result comes back
		// to onActivityResult with code 1010.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
			telecomManager=(TelecomManager) getSystemService(TELECOM_SERVICE);

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				if (!getPackageName().equals(telecomManager.getDefaultDialerPackage())) {
					Intent dialerIntent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
					startActivityForResult(dialerIntent, 1010);
				}
			}
		} else {
			// Before Lollipop, the default is inferred from preferred activities for the CALL
			// action with the DEFAULT category. If no returned component belongs to this package,
			// including when the list is empty, the warning dialog is shown.
			IntentFilter filter = new IntentFilter("android.intent.action.CALL");
			filter.addCategory("android.intent.category.DEFAULT");
			List<IntentFilter> filters = new ArrayList<IntentFilter>();
			filters.add(filter);
			String ourPackageName = getPackageName();
			List<ComponentName> prefActivities = new ArrayList<>();
			getPackageManager().getPreferredActivities(filters, prefActivities, null);
			boolean isOurAppPrefered=false;;
			for (ComponentName cn : prefActivities) {
				String pkgName = cn.getPackageName();
				if (ourPackageName.equals(pkgName)) {
					isOurAppPrefered=true;
					break;
				}
			}

			if(!isOurAppPrefered){
				showDefaultAppWarningDialog();
			}
		}

	}

	/**
	 * Unregisters the engine state receiver if it was registered.
	 */
	@Override
	protected void onDestroy() {
		// Only the engine-state receiver needs cleanup; the flag is cleared so a repeat call does
		// nothing.
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(engineStateReceiver);
			receiverRegistered = false;
		}

	}


	@Override
	protected void onPause() {
		super.onPause();
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen", "onPause");
	}

	/**
	 * @see {@link Activity#onRequestPermissionsResult(int, String[], int[])}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Only request code 124 from onClick is handled here; any other code is passed to the
		// superclass.
		switch (requestCode) {
			case 124:
				Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
						"onRequestPermissionsResult");
				// Re-enabled here because onClick disabled it before requesting permissions.
				continueButton.setEnabled(true);

				/*
				 * If all the permission are granted so continue with service activation
				 * or registration depending upon the sim status
				 */
				if (PhoneUtils.areAllPermsGranted()) {
					/*
					 * If WRITE_SETTINGS permission is required for the device, display
					 * WRITE_SETTINGS request message.
					 */
					if (SonusDevice.getInstance()
							.needsWriteSettingsPermission()) {
						// After the permissions are granted, the same chain as onCreate continues,
						// with write settings checked before the whitelist.
						Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
								"Need WRITE_SETTINGS permission");
						titleView.setText(R.string.permissions_request_title_write_settings);
						messageView.setPadding(20, 0, 0, 0);
						messageView.setText(R.string.permissions_request_message_write_settings);
						continueButton.setText(R.string.activation_protected_button_settings);

						/* If isAppInBatteryWhitelist is False display Whitelist request message. */
					} else if (!PhoneUtils.isAppInWhiteList()) {
						Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
								"App is not in Whitelist. Add to whitelist");
						titleView.setText(R.string.doze_mode_request_title);
						// The whitelist text here uses 20-pixel padding, unlike onCreate, which
						// resets padding to zero for this message.
						messageView.setPadding(20, 0, 0, 0);
						AppLib appLib = AppLibBridge.getAppLib();
						if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim()) && Build.VERSION.SDK_INT >= 23)){
							if (appLib.isSimPresent()) {
								messageView.setText(R.string.huawei_battery_optimization);
							} else {
								messageView.setText(R.string.huawei_battery_optimization_voice_only);
							}
							continueButton.setText(R.string.activation_protected_button_settings);
						} else {
							if (appLib.isSimPresent()) {
								messageView.setText(R.string.doze_mode_request_message);
							} else {
								messageView.setText(R.string.doze_mode_request_message_voice_only);
							}
						}
						if (ServiceActivationUtil.isServiceActivationComplete(AppContext
								.getContext())) {
							RegistrationRules
									.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
						}
						/* All permissions are granted and the app is whitelisted */
					} else {
						// Everything is satisfied, so the SIM check takes over and decides the
						// next screen.
						checkStartSimState();
					}

					/* Show permission denied screen */
				} else {
					// Any permission still denied leads to the dedicated denied screen in a new
					// task, and this activity closes.
					Intent permsDeniedScreen = new Intent(this,
							AppPermissionsDeniedScreen.class);
					permsDeniedScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(permsDeniedScreen);
					this.finish();
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}

	/**
	 * OnResume.<br>
	 * Called when the activity opened to manage the write settings permission
	 * or the battery optimization whitelist returns.
	 */
	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, where both opened flags are still false, so
		// nothing below happens on first display.
		super.onResume();
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen", "onResume");
		AppLib appLib = AppLibBridge.getAppLib();
		/* User has finished action in the activity that was opened before. */
		if (writeSettingsOpened) {
			/*
			 * If WRITE_SETTINGS permission is required for the device, display
			 * WRITE_SETTINGS request message.
			 */
			if (SonusDevice.getInstance()
					.needsWriteSettingsPermission()) {
				// Write settings are still not granted after returning, so the prompt is shown
				// again with the button usable for another try.
				titleView.setText(R.string.permissions_request_title_write_settings);
				messageView.setText(R.string.permissions_request_message_write_settings);
				continueButton.setText(R.string.activation_protected_button_settings);
				continueButton.setEnabled(true);

				/* If isAppInBatteryWhitelist is False display Whitelist request message. */
			} else if (!PhoneUtils.isAppInWhiteList()) {
				// Write settings are now granted, so the whitelist becomes the next step,
				// mirroring the text set in onCreate.
				Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
						"App is not in Whitelist. Add to whitelist");
				titleView.setText(R.string.doze_mode_request_title);
				messageView.setPadding(20, 0, 0, 0);
				continueButton.setEnabled(true);
				if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim()) && Build.VERSION.SDK_INT >= 23)){
					if (appLib.isSimPresent()) {
						messageView.setText(R.string.huawei_battery_optimization);
					} else {
						messageView.setText(R.string.huawei_battery_optimization_voice_only);
					}
					continueButton.setText(R.string.activation_protected_button_settings);
				} else {
					if (appLib.isSimPresent()) {
						messageView.setText(R.string.doze_mode_request_message);
					} else {
						messageView.setText(R.string.doze_mode_request_message_voice_only);
					}
				}
				if (ServiceActivationUtil.isServiceActivationComplete(AppContext
						.getContext())) {
					RegistrationRules
							.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
				}
				/* All permissions are granted and the app is whitelisted */
			} else {
				// Both write settings and the whitelist are satisfied, so the SIM check takes
				// over.
				checkStartSimState();
			}
		} else if (batterySettingsOpened) {
			/* All permissions are granted and the app is whitelisted */
			if (PhoneUtils.isAppInWhiteList()) {
				// Whitelisting alone is checked here because permissions and write settings were
				// already cleared before the battery screen could open.
				checkStartSimState();
			} else if (("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim()) && Build.VERSION.SDK_INT >= 23)){
				if (appLib.isSimPresent()) {
					// Only the message and button are refreshed; the title keeps the whitelist
					// title set earlier.
					messageView.setText(R.string.huawei_battery_optimization);
				} else {
					messageView.setText(R.string.huawei_battery_optimization_voice_only);
				}
				continueButton.setText(R.string.activation_protected_button_settings);
				continueButton.setEnabled(true);
			} else {
				if (appLib.isSimPresent()) {
					messageView.setText(R.string.doze_mode_request_message);
				} else {
					messageView.setText(R.string.doze_mode_request_message_voice_only);
				}
				// The non-manufacturer path restores the plain continue label, since its screen is
				// the standard request dialog.
				continueButton.setText(R.string.str_btn_continue);
				continueButton.setEnabled(true);
			}
		}
	}
	/**
	 * Checks the phone simcard state.<br>
	 * Can decide whether the simcard is ready,absent or not on the changed
	 * device and handle it accordingly
	 */
	private void checkStartSimState(){
		// The registration SIM check uses the PLMN list from the carrier rules and yields one of
		// three outcomes: -1, 0, or any other value.
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
				"checkStartSimState()");
		int simState = PhoneUtils.performSimCheck(
				PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK,
				CarrierRules
						.getInstance()
						.getPlmnList(this));
		// -1 goes to the activation or blacklist screen via showActivationScreen, and this screen
		// finishes.
		if(simState ==-1){
			showActivationScreen();
			finish();
		}else if (simState == 0) {

			Log2.Logger2.warn("SmartChat:AppPermissionsDozeModeRequestScreen",
					"SimState Not Ready");

			// The alert's OK button continues into checkEngineState, so a SIM that is not ready
			// still proceeds once acknowledged.
			DialogInterface.OnClickListener displayAlertForSimStateOKClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
							"Acmetel: displayAlertForSimStateNotReady OK");
					checkEngineState();
				}
			};
			progressDialog = DialogFactory.createProgressDialog(AppPermissionsDozeModeRequestScreen.this, this.getString(R.string.progress_dialog_please_wait));
			if (!progressDialog.isShowing()) {
				// The alert uses the system alert icon with the SIM-error title and message
				// strings.
				AlertDialog alert = (AlertDialog) DialogFactory.createAlertDialog(AppPermissionsDozeModeRequestScreen.this, android.R.drawable.ic_dialog_alert, R.string.alert_title_simcard_error, R.string.toast_message_simcard_error_1, displayAlertForSimStateOKClickListener, android.R.string.ok);
				Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen",
						"Show Please Wait Progress Dialog ");
				alert.show();

			}

		} else { // SIM role is ready
			Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen",
					"SimState  Ready..Only do checkEngineState");
			// Any value other than -1 and 0 skips the alert and goes straight to the engine check.
			checkEngineState();
		}
	}

	/**
	 * Public API for startService called  from other class than Service and BroadcastReceiver
	 * @param service_context the context used to start the service
	 * @param explicitIntentService the explicit service intent
	 */
	public static void startRegistrationService(Context service_context , Intent explicitIntentService) {
		// A static helper that starts whatever service the given explicit intent names, using the
		// given context.
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen", "Enter startRegistrationService");
		service_context.startService(explicitIntentService);
	}


	/**
	 * handleEngineStart.<br>
	 * Handle phone activity launch on engine start
	 * @param intent
	 */
	private void handleEngineStart(Intent intent) {
		// Hide the dialog
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen", "handleEngineStart");
		// The dialog reference is cleared after dismissing, so a second call does not dismiss it
		// again.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A normal launch needs both an unchanged SIM and completed service activation. Otherwise
		// activation restarts with the start_dialer extra set to true.
		if (ServiceActivationUtil
				.isSimNotChanged(SmartChatApplication
						.getInstance()) &&
				ServiceActivationUtil
						.isServiceActivationComplete((SmartChatApplication
								.getInstance()))) {
			// With the SIM absent, no screen is started here, and the activity just finishes
			// below.
			if (!ServiceActivationUtil
					.isSimAbsent(SmartChatApplication.getInstance())) {
				Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
						"starting conversationlists");

				// While recovery is pending nothing is launched, so the recovery flow is not
				// covered by the main screens.
				if (!RecoveryOptionUI.isRecoveryPending) {
					// The intent is non-null only when coming from the engine-state broadcast. It
					// is redirected to the registration service, carrying that broadcast's extras
					// along.
					if (intent != null) {
						intent.setClass(this,
								NgnRegistrationService.class);
						startRegistrationService(this, intent);
					}
					AppLib appLib = AppLibBridge.getAppLib();
					// Without the app library or a SIM, messaging is skipped and the phone screen
					// opens.
					if ((null != appLib) && (appLib.isSimPresent())) {
						if (launchType.equalsIgnoreCase("Messages") || launchType.equals("")) {
							// On KitKat or later, when the app is not the default SMS app, the
							// promo screen opens with the launched-from flag set to false.
							if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
								Intent pullBackPromoActivityIntent = new Intent(this,
										DefaultSmsAppPromoActivity.class);
								SmartChatEngine.getInstance().getSettings()
										.setBooleanWithFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false,
												true);
								pullBackPromoActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(pullBackPromoActivityIntent);
							} else {
								Intent conversationListIntent = new Intent(this,
										ConversationListActivity.class);
								conversationListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								conversationListIntent.putExtra("value", true);
								startActivity(conversationListIntent);
							}
						} else {
							// Other launch types show the promo only when pull-back is enabled
							// too, and then set the launched-from flag to true; otherwise the
							// phone screen opens.
							if (PhoneUtils.isKitKatOrHigher()
									&& !PhoneUtils.isDefaultSmsApp()
									&& RegistrationRules.isPullBackServiceEnabled()) {
								Intent pullBackPromoActivityIntent = new Intent(this,
										DefaultSmsAppPromoActivity.class);
								SmartChatEngine
										.getInstance()
										.getSettings()
										.setBooleanWithFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN",
												true, true);
								pullBackPromoActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(pullBackPromoActivityIntent);
							} else {
								Log2.Logger2.info(
										"SmartChat:AppPermissionsDozeModeRequestScreen",
										"Pullback not Enabled or not default sms app or version is below kitkat");
								startActivity(new Intent(this,
										PhoneActivity.class));
							}
						}
					} else {
						Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen",
								"Messaging is not supported since opening WFC settings");
						startActivity(new Intent(this, PhoneActivity.class));
					}
				} else {
					Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
							"Recovery pending do not launch CLV");
				}
			}
		} else {
			Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
					"Action state event Starting service activation, from MessagesLauncher");
			Intent activationScreen = new Intent(this,
					ActivationStartActivity.class);
			activationScreen.putExtra("start_dialer", true);
			startActivity(activationScreen);
		}

		// Every branch ends here, so this activity never stays after engine start is handled.
		this.finish();
	}

	/**
	 * checkEngineState.<br>
	 * Check-SmartChat engine state
	 **/
	private void checkEngineState() {
		// There are three cases. When MessagesLauncher.isSerActFlag is false it routes directly
		// without the engine. When the engine is not running it starts it and waits. When it is
		// already running it handles the start at once.
		Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
				"checkEngineState()");
		// This path never waits for the engine; it starts the next screen, or none while recovery
		// is pending, and finishes.
		if (MessagesLauncher.isSerActFlag == false) {
			if (!RecoveryOptionUI.isRecoveryPending) {
				if (PhoneUtils.isKitKatOrHigher()
						&& !PhoneUtils.isDefaultSmsApp()) {
					Intent pullBackPromoActivityIntent = new Intent(this,
							DefaultSmsAppPromoActivity.class);
					SmartChatEngine
							.getInstance()
							.getSettings()
							.setBooleanWithFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN",
									false, true);
					pullBackPromoActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(pullBackPromoActivityIntent);
				} else {
					Intent conversationListIntent;
					// "Messages" or an empty launchType opens the conversation list; any other
					// value opens the phone screen.
					if (launchType.equalsIgnoreCase("Messages") || launchType
							.equals("")) {
						// ("To")Messages display is explicitly asked for -or- Default
						// Launch Activity is not configured so by default display messages
						// display is asked for
						conversationListIntent = new Intent(this,
								ConversationListActivity.class);
					} else {
						// Default
						conversationListIntent = new Intent(this,
								PhoneActivity.class);
					}
					conversationListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(conversationListIntent);
				}
			} else {
				Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
						"Recovery pending after service activation");
			}
			this.finish();
		} else if (!SmartChatEngine.getInstance()
				.isEngineStarted()) {
			Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen",
					"Engine not started, start the Engine");
			// The progress dialog stays up until handleEngineStart dismisses it. The 30000 ms
			// value arms the launch timer for 30 seconds, so a start that never reports does not
			// block indefinitely.
			progressDialog = DialogFactory.createProgressDialog(AppPermissionsDozeModeRequestScreen.this, this.getString(R.string.progress_dialog_please_wait));
			Log2.Logger2.debug("SmartChat:AppPermissionsDozeModeRequestScreen",
					"Show Please Wait Progress Dialog ");
			progressDialog.show();
			TimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true, 30000L);
			// Start the engine
			SmartChatEngine.getInstance()
					.startEngine();
			// Now register BroadCast receiver for engine state
			engineStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the native state-event action is acted on; the timer is stopped first
					// so no timeout event is raised after the start is handled.
					String action = intent.getAction();
					Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
							"onReceive()");
					if (NativeService.stateEventAction.equals(action)) {
						Log2.Logger2.info("SmartChat:AppPermissionsDozeModeRequestScreen",
								"ACTION_STATE_EVENT");
						// Stop the timer , if running, no need to raise the timeout event
						stopEngineStartTimer();
						handleEngineStart(intent);
					}
				}
			};
			// Register for action state event
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NativeService.stateEventAction);
			// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
			// from other apps are not delivered to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(engineStateReceiver, intentFilter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(engineStateReceiver, intentFilter);
			}
			// This tells onDestroy that there is a receiver to unregister.
			receiverRegistered = true;

			// Check the engine state again now that the receiver is registered
			if (SmartChatEngine.getInstance()
					.isEngineStarted()) {
				// If the engine finished starting before the receiver was registered, its
				// broadcast was missed. Checking again here handles the start directly with a null
				// intent, so no service intent is forwarded.
				stopEngineStartTimer();
				handleEngineStart(null);
			} else {
				// Start the timer to avoid block on the handling of engine start state
				TimerHandler.getInstance()
						.manageIPCEngineTimerOnLaunch(true,
								30000L);
				// Start the engine
				SmartChatEngine.getInstance()
						.startEngine();
			}
		} else {
			// The engine is already running, so the start is handled at once with no broadcast
			// intent to forward.
			handleEngineStart(null);
		}
	}
}
