/*
 * Acts as the entry screen for Wi-Fi calling: it decides where to send the user and then finishes
 * itself. onCreate runs its gates in order (VoLTE-coexistence deactivation, blacklist status,
 * incomplete service activation, default dialer and permissions on Marshmallow or later, then
 * pending restart or expired token), and each gate starts another screen and returns. Passing them
 * all leads to the SIM check and then the engine check. The engine check either opens the phone
 * screen at once or starts the engine and waits on a receiver for a state event or a
 * not-yet-started alarm. handleEngineStart makes the final choice between the phone screen and
 * activation.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.phone.PhoneActivity;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;

public class WiFiCallingLauncher extends Activity {

    private static String TAG = "SmartChat:WiFiCallingLauncher";
    /**
     * Set only after engineStateReceiver is registered, so onDestroy unregisters at most once and
     * only a receiver that was registered.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver engineStateReceiver;

    /**
     * Checks the service activation flag. If it is not set, launches the phone screen,
     * otherwise makes sure the engine is started and then handles the engine start.
     */
    private void checkEngineState3() {
        Log2.Logger2.info(TAG, "checkEngineState()");
        // When isSerActFlag is clear, the phone screen opens directly unless a recovery is
        // pending; the launcher finishes in both cases.
        if (!MessagesLauncher.isSerActFlag) {
            Log2.Logger2.info(TAG, "MessagesLauncher.isSerActFlag == false");
            if (!RecoveryOptionUI.isRecoveryPending) {
                showLaunchScreen();
            } else {
                Log2.Logger2.info(TAG, "Recovery pending after service activation");
            }
            finish();
        } else {
            Log2.Logger2.info(TAG, "MessagesLauncher.isSerActFlag == true");
            // Start the engine if necessary.
            if (!SmartChatEngine.getInstance().isStarted()) {
                //Engine not yet started, start it up now
                Log2.Logger2.error(TAG, "Engine not started, start the Engine");

                // The launch timer is armed with 30000 ms before the engine is started.
                TimerHandler.getInstance()
                        .manageEngineTimerOnLaunch(true, 30000L);
                SmartChatEngine.getInstance().startEngine();

                // A state event stops the timer and passes its intent on to handleEngineStart; the
                // ALARM_ENGINE_NOT_YET_STARTED action is treated as timer expiry.
                engineStateReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        Log2.Logger2.info(TAG, "onReceive()");

                        if (NativeService.stateEventAction.equals(action)) {
                            Log2.Logger2.info(TAG, "ACTION_STATE_EVENT");
                            stopEngineStartTimer();
                            handleEngineStart(intent);
                        } else if ("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED".equals(action)) {
                            onEngineStartTimerExpiry();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(NativeService.stateEventAction);
                filter.addAction("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
                // The receiver is tied to this activity, so onDestroy must unregister it, which
                // receiverRegistered allows.
                registerReceiver(engineStateReceiver, filter);
                receiverRegistered = true;

                // Covers the engine becoming ready before the receiver was registered, when its
                // state broadcast would already have been missed. Otherwise the timer is armed
                // again and the engine start requested again.
                if (SmartChatEngine.getInstance().isStarted()) {
                    stopEngineStartTimer();
                    handleEngineStart(null);
                } else {
                    long timeout = 30000L;
                    TimerHandler.getInstance().manageEngineTimerOnLaunch(true, timeout);
                    SmartChatEngine.getInstance().startEngine();
                }
            } else {
                // The engine is already running, so nothing waits and there is no state intent to
                // forward.
                handleEngineStart(null);
            }
        }
    }

    private void checkStartSimState3() {
        Log2.Logger2.info(TAG, "checkStartSimState()");

        //check sim state.
        final int simCheckState = PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK,
                CarrierRules.getInstance().getPlmnList(this));

        // For the performSimCheck result, -1 opens the activation or blacklist screen and
        // finishes. A result of 0 means the SIM is not ready: a dialog is shown whose OK continues
        // to the engine check, and nothing finishes here. Any other value goes straight to the
        // engine check.
        if (simCheckState == -1) {
            displayActivationScreen3();
            finish();
        } else if (simCheckState == 0) {
            Log2.Logger2.debug(TAG, "SimState Not Ready");
            AlertDialog alertDialog = (AlertDialog) DialogFactory.createAlertDialog(WiFiCallingLauncher.this,
                    android.R.drawable.ic_dialog_alert, R.string.alert_title_simcard_error,
                    R.string.toast_message_simcard_error_1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log2.Logger2.info(TAG, "Acme: displayAlertForSimStateNotReady OK");

                            // Do Engine State Check
                            checkEngineState3();
                        }
                    }, android.R.string.ok);
            alertDialog.show();
        } else {
            Log2.Logger2.debug(TAG, "SimState  Ready..Only do checkEngineState");
            checkEngineState3();
        }
    }

    /**
     * Launches the blacklist screen for a blacklisted app, otherwise the activation start screen.
     */
    private void displayActivationScreen3() {
        Log2.Logger2.info(TAG, "displayActivationScreen()");
        int appBlackListedStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();
        // This uses the same test as onCreate: any status other than AppConfig.appBlacklisted
        // picks a screen class from that status.
        if (appBlackListedStatus != AppConfig.appBlacklisted) {
            Log2.Logger2.error(TAG, "App BlackListed in WifiCallingLauncher");
            Intent blackListIntent = new Intent(WiFiCallingLauncher.this,
                    HandleBlackListActivity.getBlacklistActivityClass(appBlackListedStatus));
            startActivity(blackListIntent);
        } else {
            startActivity(new Intent(this, ActivationStartActivity.class));
        }
    }

    /**
     * method to send the engine started broadcast
     */
    private void sendEngineStartedBroadcast() {
        Log2.Logger2.info(TAG, " sendEngineStartedBroadcast : ");
        // The broadcast uses the same action the receiver listens for, with started=true, so a
        // registered receiver routes it into handleEngineStart.
        Intent intent = new Intent(NativeService.stateEventAction);
        intent.putExtra("started", true);
        AppContext.getAppContext().sendBroadcast(intent);
    }

    /**
     * Launches PhoneActivity
     */
    private void showLaunchScreen() {
        Log2.Logger2.info(TAG, "showLaunchScreen");
        startActivity(new Intent(this, PhoneActivity.class));
    }

    /**
     * This method stops the engine started timer
     */
    private void stopEngineStartTimer() {
        Log2.Logger2.info(TAG, "Enter stopEngineStartTimer");

        // Passing false with 0 stops the timer that the launch path arms with true and 30000.
        TimerHandler.getInstance().manageEngineTimerOnLaunch(false, 0L);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        UiUtils.wifiCallingEnabled = true;
        // The flag is read from config with the NgnConfig default and stored in the static
        // RegistrationRules.appDeactivated, where other code can see it.
        RegistrationRules.appDeactivated = SmartChatEngine.getInstance().getConfigStore().getBoolean(
                "DEACTIVATE_SC_VOLTE_COEXISTS", NgnConfig.DEACTIVATE_VOLTE_COEXISTS_DEFAULT);
        if (RegistrationRules.appDeactivated) {
            Log2.Logger2.info(TAG, "Not starting any service as deactivate is set to true due to volte Co-exists");
            startActivity(new Intent(this, DeactivatedActivity.class));
            finish();
            return;
        }
        int appBlackListedStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();
        // A status other than AppConfig.appBlacklisted opens the screen class chosen for that
        // status and stops the launch.
        if (appBlackListedStatus != AppConfig.appBlacklisted) {
            Log2.Logger2.info(TAG, "Display blacklisting screen");
            startActivity(new Intent(SmartChatApplication
                    .getContext(), HandleBlackListActivity.getBlacklistActivityClass(appBlackListedStatus)));
            finish();
            return;
        }

        // When activation is incomplete, LAUNCHED_FROM_WFC_FOR_PROMOSCREEN is saved and
        // start_dialer is passed. The intent is built from the application context with NEW_TASK,
        // CLEAR_TOP and EXCLUDE_FROM_RECENTS.
        if (!ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
            Log2.Logger2.info(TAG, "Starting ActivationStartActivity, Engine is started before");
            Intent intent = new Intent(SmartChatApplication.getContext(), ActivationStartActivity.class);
            SmartChatEngine.getInstance().getConfigStore().setBooleanWithFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
            intent.putExtra("start_dialer", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finish();
            return;
        }

        // On Marshmallow or later, both branches open the same permission/doze screen with the
        // "WiFiCalling" source and finish. The first fires when the app is not the default dialer;
        // the second fires when any permission, the battery whitelist or write-settings access is
        // missing.
        if (!PhoneUtils.isDefaultDialer() && PhoneUtils.isMarshmallowOrHigher()) {
            // App is not the default dialer app, launch the Wi-Fi calling settings screen.
            UiUtils.showPermissionRequestDozeModeScreen(this, "WiFiCalling");
            finish();
            return;
        } else if (PhoneUtils.isMarshmallowOrHigher() &&
                (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList()
                        || SonusDevice.getInstance().needsWriteSettingsPermission())) {
            // Permissions are missing or app is not in battery whitelist
            Log2.Logger2.error(TAG, "All permissions are not granted/ App is not in whitelist.");
            UiUtils.showPermissionRequestDozeModeScreen(this, "WiFiCalling");
            finish();
            return;
        }
        // A pending restart without an expired token only shows a toast and finishes. An expired
        // token, with or without a pending restart, goes to HandleNotificationClick to be
        // re-activated.
        if (UiUtils.isAppRestartPending() || UiUtils.isTokenExpired()) {
            if (!UiUtils.isTokenExpired()) {
                Log2.Logger2.info(TAG, "App is restarting,Please wait");
                Toast.makeText(this, R.string.progress_dialog_please_wait, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                Log2.Logger2.info(TAG, "Your token value expired. Now, instead of going to " +
                        "WificallingSettings screen, you will need to re-activate again");
                startActivity(new Intent(this, HandleNotificationClick.class));
                finish();
                return;
            }
        } else {
            UiUtils.wifiCallingEnabled = true;
        }
        // finish() only schedules the close, so the tint below still runs after the SIM check has
        // finished the activity.
        checkStartSimState3();
        UiUtils.setStatusBarTint(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.Logger2.info(TAG, "onDestroy()");
        // super.onDestroy() runs first and the receiver is unregistered afterwards; the flag
        // guards against unregistering a receiver that was never registered.
        if (receiverRegistered) {
            unregisterReceiver(engineStateReceiver);
            receiverRegistered = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Log2.Logger2.info(TAG, "onResume()");
        // The flag is reset before finishing, so a single back press on the recovery screen closes
        // this launcher only once.
        if (RecoveryOptionUI.isRecoveryUIBackPress) {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }
        super.onResume();
    }

    /**
     * Called once the engine is started. Launches the activation screen if service
     * activation is still needed, otherwise the phone screen.
     *
     * @param stateIntent state event to forward to the registration service, or null
     */
    private void handleEngineStart(Intent stateIntent) {
        Log2.Logger2.info(TAG, "handleEngineStart");

        // The phone screen is chosen when activation is complete and the SIM is absent or
        // unchanged; otherwise activation is started with the Wi-Fi calling notification cleared.
        // Neither route starts anything while a recovery is pending, and both finish.
        if ((ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance())
                || ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance()))
                && ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
            Log2.Logger2.info(TAG, "starting WiFiCalling Settings Screen/About Screen");

            if (!RecoveryOptionUI.isRecoveryPending) {
                // The received state broadcast is reused as the service intent by retargeting it
                // to NgnRegistrationService. It is null on the direct paths, and then no service
                // is started.
                if (stateIntent != null) {
                    stateIntent.setClass(this, NgnRegistrationService.class);
                    startRegistrationService(this, stateIntent);
                }
                showLaunchScreen();
            } else {
                Log2.Logger2.info(TAG, "Recovery pending service activation set false");
            }
            finish();
        } else {
            if (!RecoveryOptionUI.isRecoveryPending) {
                Log2.Logger2.info(TAG, "Starting service activation, Engine is started before");
                //clear wifi calling ongoing notification.
                SmartChatNotifications.clearWiFiCallingNotification2();
                Intent intent = new Intent(this, ActivationStartActivity.class);
                SmartChatEngine.getInstance().getConfigStore().setBooleanWithFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
                intent.putExtra("start_dialer", true);
                startActivity(intent);
            } else {
                Log2.Logger2.info(TAG, "Engine is started before: Recovery pending service activation set false ");
            }

            finish();
            return;
        }

    }

    /**
     * Starts the registration service with the given intent.
     */
    public static void startRegistrationService(Context ctx, Intent intent) {
        Log2.Logger2.info(TAG, "Enter startRegistrationService");

        ctx.startService(intent);
    }

    /**
     * engine timer expiry, if engine is already started,send engine started broadcast else
     * show the engine error dialog
     */
    public void onEngineStartTimerExpiry() {
        Log2.Logger2.debug(TAG, "Enter onEngineStartTimerExpiry");

        // The engine may have come up without the receiver seeing it, so re-sending the state
        // broadcast lets the receiver call handleEngineStart instead of showing an error.
        if (SmartChatEngine.getInstance().isStarted()) {
            Log2.Logger2.debug(TAG, "Engine started hence sending broadcast");
            sendEngineStartedBroadcast();
            return;
        }
        AlertDialog.Builder alert1 = new AlertDialog.Builder(WiFiCallingLauncher.this);

        // The dialog cannot be cancelled, so OK is the only way out, and OK finishes the launcher
        // and terminates the app.
        alert1.setTitle(R.string.engine_error_title).setMessage(R.string.engine_error_msg).setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                dialog.dismiss();
                                UiUtils.terminateApp(WiFiCallingLauncher.this, false, false);
                            }
                        });
        AlertDialog alertDialog = alert1.create();
        alertDialog.show();
    }

}
