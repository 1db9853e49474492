/*
 * Drives a device-activation flow: it shows one activation fragment at a time in a single
 * container, and each fragment reports back through onNext, which picks the next step from the
 * fragment on top and the ActivationFlow value it passes. The start step checks the SIM, makes
 * sure the engine is started, and then chooses one of several activation modes from the
 * preferred-mode setting: fragment-based number verification, a cellular request and response
 * sequence run through CellularActivation tasks, or a DNS probe that picks between the two.
 * Results of the cellular tasks arrive as message codes on three Handlers, which either chain to
 * the next task, retry with another server address, fall back to another mode, or show an error
 * dialog whose OK button exits the app. On success the welcome fragment is shown, and leaving it
 * launches the next screen. Every exit path sends a finish broadcast that this activity also
 * receives, so any component can close it.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.configuration.ui.ActivationConfigActivity;
import com.ixvolia.ello.phone.PhoneActivity;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.ConversationListActivity;
import com.ixvolia.ello.ui.DefaultSmsAppPromoActivity;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.util.AppManager;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.AppLog;

import java.util.List;

/**
 * Implements ActivationFlowListener so that the hosted fragments can hand control back through
 * onNext; the flags and dialogs below are shared by the lifecycle callbacks, the three result
 * handlers and the fragment transitions.
 */
public class ActivationStartActivity extends AppCompatActivity implements ActivationFlowListener {

    private static final String TAG = "SmartChat:ActivationStartActivity";
    /**
     * Request code used only by the airplane-mode dialog when it opens the system wireless
     * settings screen.
     */
    private static int REQUEST_CODE_WIRELESS_SETTINGS = 101;
    /**
     * The single error dialog shared by the SIM-check failure, the trusted-AP handler and the
     * cellular request handler; each new error replaces the reference, and onDestroy dismisses
     * whatever it holds last.
     */
    AlertDialog errorDialog;
    /**
     * Created in checkSimAndStart; the handlers and the mode methods call it without a null check,
     * so the SIM check path must run before any activation mode is started.
     */
    private CellularActivation activationTaskFactory;
    /**
     * Holds the most recent request task; a retry with another server address replaces it with a
     * freshly created task instead of re-running the old one.
     */
    private CellularActivation.ActivationRequestTask trustedApTask;
    /**
     * Replaced each time SHOW_PROGRESS_DIALOG is handled; DISMISS_PROGRESS_DIALOG and onDestroy
     * act only on the current reference.
     */
    private AlertDialog progressDialog;
    /**
     * Reset to null by the dialog's OK listener and by onDestroy, so each of them dismisses the
     * dialog at most once.
     */
    private AlertDialog simChangeDialog = null;
    /**
     * Created on a success code from either request handler; it runs only when no error dialog was
     * shown for the same round.
     */
    private CellularActivation.ActivationResponseTask responseTask;
    /**
     * Set when an error dialog is shown; a success code seen while it is true skips the response
     * task, and the success branch then clears it for the next round.
     */
    private boolean errorShown = false;
    /**
     * True only while the pre-provisioned number verification screen is in use; onBackPressed
     * reads it to restart the whole activity instead of popping a fragment.
     */
    private boolean preProvisioning = false;
    /**
     * Guards unregisterReceiver in onDestroy, because the receiver is registered only once
     * onCreate has reached that point.
     */
    private boolean receiverRegistered = false;
    /**
     * Set in checkSimAndStart, so a SIM change that arrives through onNewIntent before that call
     * skips engine.onSimChanged.
     */
    private PhoneManager engine;
    /**
     * Keeps the saved instance state from onCreate so that the initial fragment is added only on a
     * fresh start.
     */
    private Bundle savedState = null;
    /**
     * Read from the engine singleton when the activity object is built; the mode methods write
     * CURRENT_ACTIVATION_MODE through it.
     */
    private Preferences settings = SmartChatEngine.getInstance().getPreferences();
    /**
     * The step a fragment asks for in onNext. The meaning depends on the fragment on top: from the
     * start fragment every value except ACTIVATION_URL_CHANGE leads to the SIM check, while the
     * other fragments act only on the specific values they test for.
     */
    public  static enum ActivationFlow {
        ACTIVATION_NUMBER_VERIFICATION, ACTIVATION_ALT_NO, ACTIVATION_ACTIVATE, ACTIVATION_WELCOME, ACTIVATION_URL_CHANGE, ACTIVATION_NONE
    }

    /**
     * Closes this activity when any sender, this class included through sendFinishBroadcast, sends
     * the finish action; it is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.info(TAG, "Enter finishActivityReceiver");
            // The progress dialog is dismissed through the handler before finishing, so that a
            // dialog left showing does not outlive the window.
            handler.sendMessage(handler.obtainMessage(DISMISS_PROGRESS_DIALOG));
            finish();
        }
    };

    /**
     * Warns that the new SIM has not been activated; it is skipped for a finishing activity, since
     * that window can no longer host a dialog.
     */
    private void showSimChangeAlert() {
        AppLog.debug(TAG, "Enter displayAlertForSimChange");

        if (isFinishing()) {
            return;
        }
        simChangeDialog = (AlertDialog)DialogFactory.createAlertDialog(this, R.string.alert_message_sim_not_activated,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.debug(TAG, "Acme: displayAlertForSimChange on OK");
                        // The null check and the reset keep repeated taps or a later onDestroy
                        // from dismissing the same dialog twice.
                        if (simChangeDialog != null) {
                            simChangeDialog.dismiss();
                            simChangeDialog = null;
                        }
                    }
                }, R.string.alert_title_sim_not_activated, android.R.drawable.ic_dialog_alert, R.string.ok_button);
        simChangeDialog.show();
    }

    /**
     * Runs when the activation SIM check returns 0; it stops the flow on an error dialog, and the
     * user must start again.
     */
    private void showSimCheckFailure() {
        AppLog.debug(TAG, "Enter displayAlertForSimCheck Failure");

        // The bridge is told about the failure even when the activity is finishing; only the UI
        // part below is skipped.
        AppLibBridge.onSimCheckFailed();
        if (isFinishing()) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(DISMISS_PROGRESS_DIALOG));
        // The message text is the branding's SIM-check-failed string formatted with the configured
        // carrier name.
        errorDialog = (AlertDialog)(DialogFactory.createAlertDialog(this,
                getString(BrandingConfig.getInstance(AppContext.getContext()).getSimCheckFailedMessageId(),
                        ConfigStore.Activation.getCarrierName()), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                            }
                        }, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.ok_button));
        errorDialog.show();
        // Marks that an error was shown, so that a success code that arrives later does not start
        // a response task.
        errorShown = true;
    }

    /**
     * Entry point of an activation attempt, called from onNext when the start fragment moves on.
     * It creates the task factory and looks up the phone manager first, so that the SIM-change
     * handling and every later handler have them.
     */
    private void checkSimAndStart() {

        activationTaskFactory = new CellularActivation(this);
        engine = SmartChatEngine.getInstance().getPhoneManager();

        Intent intent = getIntent();
        if (intent != null) {
            AppLog.debug(TAG, "intent != null");
            // A launch intent flagged with sim_changed resets SIM-related state and shows the
            // SIM-change alert before the SIM check runs; the flow then continues either way.
            boolean simChanged = intent.getBooleanExtra("sim_changed", false);
            if (simChanged) {
                AppLog.debug(TAG, "INTENT_EXTRA_SIM_CHANGED");
                handleSimChange();
            }
        }

        String[] simIdentifiers = CarrierRules.getInstance().getSimIdentifiers(this);

        // A result of 0 from the SIM check stops the flow with an error dialog; any other value
        // goes on to choose an activation mode.
        if (PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.ACTIVATION_SIM_CHECK, simIdentifiers) == 0) {
            showSimCheckFailure();
        } else {
            performActivation();
        }
    }

    /**
     * Shared by checkSimAndStart and onNewIntent: it notifies the phone manager when it is known,
     * lets the conversation list react, and then alerts the user.
     */
    private void handleSimChange() {

        AppLog.debug(TAG, "Enter handleSimChange");
        if (engine != null) {
            engine.onSimChanged();
        }
        ConversationListActivity.onSimChanged(this);
        showSimChangeAlert();
    }

    /**
     * The two message codes understood by the handler below; everything else goes to the default
     * Handler behaviour.
     */
    public static final int DISMISS_PROGRESS_DIALOG = 2;
    public static final int SHOW_PROGRESS_DIALOG = 1;

    /**
     * Serialises the showing and dismissing of the progress dialog; the other handlers, the
     * receiver and the hostname task post here instead of touching the dialog directly.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SHOW_PROGRESS_DIALOG:
                    AppLog.debug(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog2();
                    break;

                case DISMISS_PROGRESS_DIALOG:
                    AppLog.debug(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");

                    // A dismiss can arrive before any show, for example after a SIM-check failure,
                    // so a null dialog is only logged.
                    if (progressDialog != null) {

                        AppLog.debug(TAG, "Dismissing progDialog");
                        progressDialog.dismiss();
                    } else {
                        AppLog.debug(TAG, "Not dismissing progDialog as it is null");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Receives the result codes of a trusted-AP request task, the mode chosen when the DNS probe
     * in combo mode resolves.
     */
    public final Handler trustedApHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            AppLog.debug(TAG, "TrustedAPActivationEventHandler stage1 called" + " : msg.what : " + msg.what);

            // The first switch does the cleanup shared by codes 200 and 1012, which end the
            // request phase: the progress dialog goes away and the shared server address list is
            // cleared. The second switch then acts on the same code.
            switch (msg.what) {

                case 200:
                case 1012:
                    handler.sendMessage(handler.obtainMessage
                            (ActivationStartActivity.DISMISS_PROGRESS_DIALOG));

                    HttpUtil.acsIpAddressList = null;
                    break;
            }

            switch (msg.what) {

                case 200:
                    AppLog.debug(TAG, "handleMessage Cellular : 200 OK");

                    // A success starts the response phase with a new task from the factory; when
                    // the factory returns none, nothing further happens for this round.
                    responseTask = activationTaskFactory.createResponseTask();

                    if (responseTask == 
                           null) {
                        AppLog.debug(TAG, "No Response Task");
                    } else {
                        if (errorShown) {
                            // do nothing as error is shown for response
                        } else {
                            responseTask.execute();
                        }

                        AppLog.debug(TAG, "YES Response Task");
                    }

                    // Cleared in both branches, so an error from a previous round cannot block the
                    // next success.
                    errorShown = false;
                    break;

                // While HttpUtil still has untried addresses, a new request task is started
                // against the next one, and the progress dialog stays up. Only when the list is
                // exhausted is the user shown an error that exits the app.
                case 1007:
                case 1202:
                case 1203:

                AppLog.debug(TAG,
                        "ERROR_TRUSTEDAP_TIMEOUT_NOTFOUND. Received 404/408 error Starting AOC activation");
                AppLog.debug(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");

                if (HttpUtil.hasMoreAddress()) {
                    AppLog.debug(TAG,
                            "Request TimeOut.Retry with another mAcSIpAddressList. mAcSIpAddressList.size(): " +
                                    HttpUtil.acsIpAddressList.size());
                    trustedApTask = activationTaskFactory.createRequestTask();

                    if (trustedApTask != null) {
                        trustedApTask.execute();
                    }
                } else {
                    AppLog.debug(TAG,
                            "DnsIpAddressList list is exhausted.Treating it as a timeout error");
                    // Clearing the list before the error dialog is shown means that nothing later
                    // sees a half-used address list.
                    HttpUtil.acsIpAddressList = null;

                    handler.sendMessage(handler.obtainMessage
                            (ActivationStartActivity.DISMISS_PROGRESS_DIALOG));

                    // OK on this dialog ends the whole app: it closes this activity through the
                    // broadcast, finishes the task's activities, and calls exitApplication.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.info(TAG, "ERROR_HTTP_ERRORS:dismiss");
                            errorDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            AppManager.getInstance().exitApplication();
                        }
                    };

                    errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                            R.string.alert_message_activation_error_http, listener,
                            R.string.alert_title_activation_error,
                            android.R.drawable.ic_dialog_alert, R.string.ok_button);
                    errorDialog.show();
                }
                    break;

                // Code 1012 has already been cleaned up by the first switch and switches the flow
                // to the fragment-based AOI mode.
                case 1012:

                    AppLog.debug(TAG, "ERROR_NETWORK_AUTHENTICATION.Received 511 error Starting AOI activation");
                    handleAOIModeActivation();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Receives the first-stage result codes of a cellular request task, started from the AOC path
     * or as the COMBO2 first attempt.
     */
    public final Handler cellularRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            AppLog.debug(TAG, "cellularActivationRequestEventHandler stage1 called" +
                    " : msg.what : " + msg.what);

            // Code 1101 is the only one here that retries with the next address, so every other
            // code clears the shared address list to end the current set.
            if (msg.what != 1101) {
                if (HttpUtil.acsIpAddressList != null) {
                    HttpUtil.acsIpAddressList = null;
                }
            }

            switch (msg.what) {

                // Codes 0, 200 and 1105 count as success and move on to the response task, subject
                // to the same errorShown gate as the trusted-AP handler.
                case 0:
                case 200:
                case 1105:
                    AppLog.debug(TAG, "handleMessage Cellular : 200 OK");

                    responseTask = activationTaskFactory.createResponseTask();
                    if (responseTask == null) {
                        AppLog.debug(TAG, "No Response Task");
                    } else {
                        if (errorShown) {
                            // do nothing as error is shown for response
                        } else {
                            responseTask.execute();
                        }
                        AppLog.debug(TAG, "YES Response Task");
                    }
                    errorShown = false;
                    break;

                // Code 1101 first retries while addresses remain, exiting the switch early. When
                // none are left, it clears the list and, in COMBO2 mode, falls back to AOI; in any
                // other mode it shows a no-response error that exits the app.
                case 1101:

                    // retry with the next address while any remain
                    if (HttpUtil.hasMoreAddress()) {
                        AppLog.debug(TAG, "Request TimeOut. Retry with Another list.");

                        trustedApTask = activationTaskFactory.createRequestTask();
                        if (trustedApTask != null) {
                            trustedApTask.execute();
                        }
                        break;
                    }
                    HttpUtil.acsIpAddressList = null;

                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    // COMBO2 is the only preferred mode that turns a failed cellular attempt into
                    // an AOI attempt; the same check appears for codes 1012, 1104 and 1111.
                    if (ServiceActivationUtil.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.debug(TAG, "COMBO2: Attempt AoI Activation");
                        handleAOIModeActivation();
                    } else {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                AppManager.getInstance().exitApplication();
                            }
                        };

                        errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                                R.string.alert_message_activation_error_no_response, listener,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorShown = true;
                    }
                    break;

                // Code 1012 falls through into 1104, and the two share the authorization-failure
                // handling.
                case 1012:

                case 1104:

                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    if (ServiceActivationUtil.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.debug(TAG, "COMBO2: Attempt AoI Activation");
                        handleAOIModeActivation();
                    } else {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AppLog.info(TAG, "ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 :AlertDialog.dismiss");
                                // The null check and the reset keep this listener harmless if
                                // onDestroy or another path has already dismissed the dialog.
                                if (errorDialog != null) {
                                    errorDialog.dismiss();
                                    errorDialog = null;
                                }

                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                AppManager.getInstance().exitApplication();
                            }
                        };

                        errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                                R.string.alert_message_activation_error, listener,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorShown = true;
                    }
                    break;
                // These four codes always end on an HTTP error dialog, with no COMBO2 fallback.
                case 1007:
                case 1011:
                case 1102:
                case 1103:

                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.debug(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
                            errorDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            AppManager.getInstance().exitApplication();
                        }
                    };

                    errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                        R.string.alert_message_activation_error_http, listener,
                        R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, 
                            R.string.ok_button);

                    errorDialog.show();
                    errorDialog.setCanceledOnTouchOutside(false);
                    errorShown = true;
                    break;

                // Code 1111 falls back to AOI in COMBO2 mode; otherwise it shows a no-cell-data
                // error. The dialog is shown only if the activity is still alive, but errorShown
                // is set either way.
                case 1111:
                    AppLog.debug(TAG, "handleMessage : CD_CONNECTION_FAILURE");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    if (ServiceActivationUtil.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.debug(TAG, "COMBO2: Attempt AoI Activation");
                        handleAOIModeActivation();
                    } else {
                        View.OnClickListener connectionFailureListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLog.debug(TAG, "CD_CONNECTION_FAILURE");
                                errorDialog.dismiss();
                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                AppManager.getInstance().exitApplication();
                            }
                        };

                        errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                                R.string.alert_message_activation_error_no_celldata,
                                connectionFailureListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        if (isFinishing() != true) {
                            errorDialog.show();
                            errorDialog.setCanceledOnTouchOutside(false);
                        }
                        errorShown = true;
                    }
                    break;

                // Code 1001 does not set errorShown. Its OK button opens the wireless settings in
                // a new task and then exits the app, so the user has to start activation again
                // after turning airplane mode off.
                case 1001:

                    // inform user
                    AppLog.info(TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener airplaneListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent switchOffAirPlane = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            switchOffAirPlane.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(switchOffAirPlane, REQUEST_CODE_WIRELESS_SETTINGS);

                            errorDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            AppManager.getInstance().exitApplication();
                        }
                    };
                    errorDialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                            R.string.alert_message_airplane_mode, airplaneListener,
                            R.string.alert_title_airplane_mode, android.R.drawable.ic_dialog_alert,
                            R.string.ok_button);
                    errorDialog.show();
                    errorDialog.setCanceledOnTouchOutside(false);
                    break;

                default:

                    super.handleMessage(msg);
                    break;
            }
        };
    };

    /**
     * Receives the second-stage result codes of the response task. Its dialogs are kept in this
     * handler's own field instead of errorDialog, so onDestroy does not touch them.
     */
    public Handler cellularResponseHandler =  new Handler() {

        // Written before any listener that uses it can run, because each listener is created just
        // before the dialog it dismisses is shown.
        AlertDialog dialog;

        @Override
        public void handleMessage(Message msg) {

            AppLog.debug(TAG, "cellularActivationResponseEventHandler "
                    + "called "+ "stage 2: " +"msg.what : " + msg.what );

            // Codes 200 and 1001 both mean that activation is complete and run the same sequence
            // of completion steps.
            switch (msg.what) {
                case 200:
                case 1001:
                    AppLog.debug(TAG, "handleMessage : ACTIVATION_COMPLETED");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));

                    // The connected network type is taken when activation completes and recorded
                    // for analytics.
                    int connNetType = ConnectivityState.getConnectedNetworkType();
                    AppLog.debug(TAG, "connNetType "+connNetType );
                    // set Analytics Connection Info
                    AnalyticsUtil.setConnectionInfo(connNetType);

                    RegistrationRules.onActivationCompleted();

                    AppContext.simInfo = PhoneUtils.getSimInfo();

                    AppManager.getInstance().setPendingActivation(false);
                    // The coupon validity is in days, and 0 is the default when none is known. For
                    // example, 30 days becomes 30 × 86,400,000 = 2,592,000,000 ms for the timer,
                    // and the default gives 0 ms.
                    long couponValidityInDays =
                        AppManager.getInstance().getCouponValidity(0L);

                    TimerHandler.getInstance().manageActivationVersionValidityTimer(true, java.util.concurrent.TimeUnit.DAYS.toMillis(couponValidityInDays));

                    // The activation flag is stored before the welcome fragment appears, so the
                    // status is already saved by the time the user reaches that screen.
                    setActivationStatus();

                    UiUtils.onActivationCompleted(ActivationStartActivity.this);

                    // The welcome fragment goes on the back stack; onNext and onBackPressed treat
                    // it as the last step, and either one ends the activity.
                    showWelcomeFragment(ActivationStartActivity.this);

                    break;

                // Code 1009 records a blacklist error from the activation server and clears the
                // activation state. It then closes this activity through the broadcast and opens
                // the blacklist screen.
                case 1009:

                    AppLog.debug(TAG, "handleMessage : ERROR_BLACKLISTED");
                    handler.sendMessage(handler.obtainMessage(
                            ActivationStartActivity.DISMISS_PROGRESS_DIALOG));

                    ServiceActivationUtil.setBlacklistErrorCode(
                            ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);

                    UiUtils.setActivationState(ActivationStartActivity.this, false, false);

                    // sendBroadcast is asynchronous, so the activity is still alive when
                    // startActivity below runs.
                    ActivationStartActivity.sendFinishBroadcast(ActivationStartActivity.this);
                    Intent intent = new Intent(ActivationStartActivity.this,
                            HandleBlackListActivity.class);
                    startActivity(intent);
                    break;

                // The second-stage authorization failure also falls back to AOI in COMBO2 mode;
                // otherwise it ends on an HTTP error dialog that exits the app.
                case 1012:

                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE2");
                    handler.sendMessage(
                            handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    if (ServiceActivationUtil.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.debug(TAG, "COMBO2: Attempt AoI Activation");
                        handleAOIModeActivation();
                    } else {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                AppManager.getInstance().exitApplication();
                            }
                        };

                        dialog = (AlertDialog) DialogFactory.createAlertDialog(ActivationStartActivity.this,
                                R.string.alert_message_activation_error_http, listener,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    break;

                // Codes 1006 and 1007 always show the HTTP error; unlike the first-stage dialogs,
                // this one can be cancelled by touching outside it.
                case 1006:

                case 1007:

                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            AppManager.getInstance().exitApplication();
                        }
                    };
                    dialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                        R.string.alert_message_activation_error_http, listener,
                        R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, 
                            R.string.ok_button);
                    dialog.show();
                    break;

                // Codes 1004 and 1008 show the generic activation error, and OK exits the app.
                case 1004:
                case 1008: {
                    AppLog.debug(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
                    handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                    View.OnClickListener authFailedListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            AppManager.getInstance().exitApplication();
                        }
                    };
                    dialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                            R.string.alert_message_activation_error,
                            authFailedListener,
                            R.string.alert_title_activation_error,
                            android.R.drawable.ic_dialog_alert,
                            R.string.ok_button);
                    dialog.show();
                }
                    break;

                 // Code 1005 shows the no-response error, and OK exits the app.
                 case 1005: {
                     AppLog.debug(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
                     handler.sendMessage(handler.obtainMessage(ActivationStartActivity.DISMISS_PROGRESS_DIALOG));
                     View.OnClickListener timeoutListener = new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             dialog.dismiss();
                             sendFinishBroadcast(getApplicationContext());
                             finishAffinity();
                             AppManager.getInstance().exitApplication();
                         }
                     };
                     dialog = (AlertDialog)DialogFactory.createAlertDialog(ActivationStartActivity.this,
                             R.string.alert_message_activation_error_no_response,
                             timeoutListener,
                             R.string.alert_title_activation_error,
                             android.R.drawable.ic_dialog_alert,
                             R.string.ok_button);
                     dialog.show();
                 }
                     break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Returns true only when an activity resolves for the explicit component named in the intent,
     * which means the device ships that system manager screen.
     */
    private boolean isHuaweiProtectAppsSupported2() {

        AppLog.info(TAG, "Enter isHuaweiProtectAppsSupported()");
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        final List<ResolveInfo> appList =
                getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (appList != null && appList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Asks the worker service to start the second engine phase through the shared
     * startWorkerService helper.
     */
    private void startEnginePhase2() {
        Intent intent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
        intent.setClass(this, NgnWorkerService.class);
        GlobalBroadcastReceiver.startWorkerService(this, intent);
    }

    /**
     * Shows the alternate-number fragment on the back stack and copies the launch intent's
     * start_dialer flag into its arguments when it is set.
     */
    private void startAlternateNumberActivity() {

        AppLog.debug(TAG, "startSerActAlternateNumActivity()");
        ServiceActivationFragment fragment = ServiceActivationFragment.newInstance();

        if (getIntent() != null) {

            boolean startDialler = getIntent().getBooleanExtra ("start_dialer", false);

            if (startDialler) {
                AppLog.debug(TAG, "Setting INTENT_EXTRA_START_DIALER true");
                Bundle bundle = new Bundle();
                bundle.putBoolean("start_dialer", true);
                fragment.setArguments(bundle);
            }
        }

        showFragment(fragment, true);
    }

    /**
     * Normal, not pre-provisioned, number verification. It clears preProvisioning, so back from
     * this screen pops it instead of restarting the activity.
     */
    private void startNumberVerificationActivity() {

        AppLog.debug(TAG, "startSerActNumVerActivity()");

        preProvisioning = false;

        ActivationNumberVerificationFragment fragment = ActivationNumberVerificationFragment.newInstance();

        if (getIntent() != null) {

            boolean startDialler = getIntent().getBooleanExtra ("start_dialer", false);

            if (startDialler) {
                AppLog.debug(TAG, "Setting INTENT_EXTRA_START_DIALER true");
                Bundle bundle = new Bundle();
                bundle.putBoolean("start_dialer", true);
                fragment.setArguments(bundle);
            }
        }

        showFragment(fragment, true);
    }

    /**
     * The tutorial is told through its action that it was started from activation.
     */
    private void startTutorial() {

        Intent intent = new Intent(this, TutorialActivity.class);
        intent.setAction("action_start_from_activation");
        startActivity(intent);
    }

    /**
     * Sets the persisted ACTIVATION_STATUS flag to true; nothing in this class clears it.
     */
    private void setActivationStatus() {
        Preferences pref = SmartChatEngine.getInstance().getPreferences();
        pref.putBoolean("ACTIVATION_STATUS", true);
    }

    /**
     * Combo mode picks cellular activation when WiFi is not connected. On WiFi it resolves the
     * cellular host name first and lets HostnameResolveTask pick trusted-AP or cellular activation
     * from the result.
     */
    public void handleComboModeActivation() {

        AppLog.debug(TAG, "Enter handleComboModeActivation");
        // check connection is WiFi (and not Data)
        if (!ConnectivityState.isWifiConnected()) {
            // if not WiFi, use cellular activation
            AppLog.debug(TAG, "Combo. Wifi is not connected");
            // The progress dialog is requested here only on the cellular branch, because the WiFi
            // branch shows it from HostnameResolveTask.onPreExecute.
            handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS_DIALOG));
            handleAOCModeActivation();
        } else {

            AppLog.debug(TAG, "Combo. Wifi connected");
            String hostname = PhoneUtils.getCellularHostName();
            new HostnameResolveTask().execute(hostname);
        }
    }

    /**
     * Marks the current mode as TRUSTEDAP and starts a request task, whose result codes arrive on
     * trustedApHandler.
     */
    public void handleTrustedAPModeActivation() {

        AppLog.debug(TAG, "Enter handleTrustedAPModeActivation");
        settings.storeString("CURRENT_ACTIVATION_MODE", "TRUSTEDAP", true);
        trustedApTask = activationTaskFactory.createRequestTask();
        if (trustedApTask != null) {
            trustedApTask.execute();
        }
    }

    /**
     * Starts the engine off the main thread; performActivation does not wait for it to finish.
     */
    class EngineStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SmartChatEngine.getInstance().startEngine();
            return null;
        }
    }

    /**
     * Starts the engine if needed and dispatches on the preferred activation mode. AOI goes to the
     * fragments, AOC and any unmatched value (COMBO2 included) go to cellular activation with a
     * progress dialog, and COMBO goes to the WiFi check.
     */
    public void performActivation() {

        AppLog.debug(TAG, "performActivation isEngineStarted: " + SmartChatEngine.getInstance().isEngineStarted());
        // The thread-pool executor lets the engine start run alongside the serial AsyncTask queue
        // that HostnameResolveTask uses, instead of waiting behind it.
        if (!SmartChatEngine.getInstance().isEngineStarted()) {
            EngineStartTask eTask = new EngineStartTask();
            eTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);          
        }

        String activationMode = ServiceActivationUtil.getPreferredActivationMode();

        if (activationMode.equals("AOI")) {
            AppLog.debug(TAG, "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
            handleAOIModeActivation();
        } else if (activationMode.equals("AOC")) {
            AppLog.debug(TAG, "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
            handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS_DIALOG));
            handleAOCModeActivation();
        } else if (activationMode.equals("COMBO")) {
            AppLog.debug(TAG, "PREFERRED_ACTIVATION_MODE is COMBO");
            handleComboModeActivation();
        } else {
            // This branch covers every mode string not matched above; for COMBO2, the handlers
            // later switch to AOI on several failure codes.
            AppLog.debug(TAG, "PREFERRED_ACTIVATION_MODE is COMBO2");
            handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS_DIALOG));
            handleAOCModeActivation();
        }
    }

    /**
     * Builds a non-cancelable, dimmed progress dialog and stores it before showing it, so that a
     * later dismiss message can find it.
     */
    public void showProgressDialog2() {

        AppLog.debug(TAG, "showProgressDialog()");

        progressDialog = (AlertDialog)DialogFactory.createProgressDialog(this,
                getString(R.string.progress_dialog_please_wait));

        // The show is posted to the UI thread so the method also works when it is called off that
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setCancelable(false);
                    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    progressDialog.show();
                } else {
                    AppLog.debug(TAG, "progressDialog == null : cannot show progress dialog");
                }
            }
        });
    }

    /**
     * Starts the cellular request through the task factory after closing any error dialog that is
     * still open. If the carrier rules turn cellular activation off, it only dismisses the
     * progress dialog and the flow stops there.
     */
    public void triggerCellularActivation2() {

        AppLog.debug(TAG, "triggerCellularActivation()");

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        boolean cellularActivationEnabled = CarrierRules.getInstance().isCellularActivationEnabled();

        if (!cellularActivationEnabled) {
            handler.sendMessage(handler.obtainMessage(DISMISS_PROGRESS_DIALOG));
            return;
        }

        // Phase 2 of the engine is started only when it is neither started nor starting, so
        // repeated activation attempts do not start it twice.
        if (!SmartChatEngine.getInstance().isEnginePhase2Started()
                && !SmartChatEngine.getInstance().isEnginePhase2Starting()) {
            startEnginePhase2();
        }

        // Resets the error gate so that the first success code of this attempt starts its response
        // task.
        errorShown = false;

        if (PhoneUtils.isAlternateActivationRequired()) {
            activationTaskFactory.startActivation();
        } else {
            activationTaskFactory.startActivation();
        }
    }

    /**
     * Passes every activity result on to the fragment currently in the activation container, such
     * as the result of the wireless settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

             AppLog.info(TAG,"Enter onActivityResult()");
             AppLog.debug(TAG, "requestCode (" + requestCode + "), resultCode (" + resultCode + ")");
             super.onActivityResult(requestCode, resultCode, data);

             Fragment currentFragment = getFragmentManager()
                                  .findFragmentById(com.rbbn.wfc.R.id.fragment_activation_container);

             AppLog.debug(TAG, "current fragment: " + currentFragment.getClass().getSimpleName());

             currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back ends the flow on the first screen or on the welcome screen. On the pre-provisioned
     * verification or activate screen it restarts this activity from scratch; elsewhere it pops
     * one fragment.
     */
    @Override
    public void onBackPressed() {

        AppLog.debug(TAG, "onBackPressed(): getBackStackEntryCount: " + getFragmentManager().getBackStackEntryCount());
        // The first fragment is added without a back stack entry, so a count of 0 means the user
        // is on the first screen.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            sendFinishBroadcast(this);
            finish();
        } else {
            Fragment fragment = getFragmentManager().findFragmentById(com.rbbn.wfc.R.id.fragment_activation_container);
            AppLog.debug(TAG, "onBackPressed topFragmentTag : " + fragment.getClass().getSimpleName()
                        + " isPreProvTriggered: " + preProvisioning);
            if (fragment instanceof ActivationWelcomeFragment) {

                AppLog.debug(TAG, "BackPressed from WelcomeScreen. ");

                sendFinishBroadcast(this);
                finish();
            } else if ((fragment instanceof ActivationActivateFragment && preProvisioning) ||
                    (fragment instanceof ActivationNumberVerificationFragment && preProvisioning)) {

                // The flag is cleared before the new instance starts, and that instance begins
                // again at the operator or start fragment.
                preProvisioning = false;

                sendFinishBroadcast(this);
                finish();
                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
	    } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Sets up the container, registers the finish receiver, and adds the first fragment: the
     * operator trial code screen when no operator ID is configured, otherwise the start screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.rbbn.wfc.R.layout.activation_activity);

        // The receiver is registered before any fragment runs, so a finish broadcast sent from any
        // later step closes this activity.
        registerReceiver(finishReceiver, new IntentFilter("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));
        receiverRegistered = true;

        savedState = savedInstanceState;
        preProvisioning = false;

        // On a recreate the fragment manager restores its own fragments, so the first fragment is
        // added only on a fresh start; otherwise a second copy would be stacked.
        if (savedState == null) {
            AppLog.debug(TAG, "onCreate savedInstanceState is NULL");

            // The first fragment is added without a back stack entry, which is what makes
            // onBackPressed treat an empty stack as the first screen.
            if (ConfigStore.Activation.getOperatorId().isEmpty()) {
                showFragment(OperatorTrialCodeFragment.newInstance(), false);
            } else {
                showFragment(ActivationStartFragment.newInstance(), false);
            }
        }
    }

    /**
     * Dismisses every dialog that this class keeps in a field and unregisters the finish receiver,
     * so no window or receiver outlives the activity.
     */
    @Override
    protected void onDestroy() {

        AppLog.debug(TAG, "onDestroy");
        super.onDestroy();

        preProvisioning = false;

        if (simChangeDialog != null) {
            simChangeDialog.dismiss();
            simChangeDialog = null;
        }    

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }    

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The flag is cleared even if unregistering throws, so the receiver is never unregistered
        // a second time.
        if (receiverRegistered){
            try {
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
            } catch (Exception e) {
                AppLog.debug(TAG, "Exception: ",e);
                receiverRegistered = false;
            }
        }

        AppLog.debug(TAG, "onDestroy done");
    }

    /**
     * getIntent still returns the original intent here, so start_dialer is always read from the
     * launch intent. An SMS bundle is passed on only when ActivationActivateFragment is on top.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        AppLog.debug(TAG, "Enter onNewIntent");

        // A sim_changed extra on a new intent runs the same reset and alert as on a fresh launch.
        if (intent != null) {

            boolean simChanged = intent.getBooleanExtra("sim_changed", false);
            if (simChanged) {
                handleSimChange();
            }
        }

        if (intent != null) {
            if (intent.getBundleExtra("sms_message") != null) {
                Fragment fragment = getFragmentManager().findFragmentById(com.rbbn.wfc.R.id.fragment_activation_container);
                AppLog.debug(TAG, "onNewIntent topFragmentTag : " + fragment.getClass().getSimpleName());
                if (fragment instanceof ActivationActivateFragment) {
                    ((ActivationActivateFragment)fragment).handleNewIntent(intent);
                }
            }
        }
    }

    /**
     * Any non-null menu item opens the About screen, and the default handling still runs
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            startActivity(new Intent(this, AboutView.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.debug(TAG, "Enter onPause context: " + getBaseContext());
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.debug(TAG, "Enter onResume context: " + getBaseContext());
        super.onResume();
    }

    /**
     * Launches the main screen that fits the current configuration.
     */
    public static void launchMainActivity2(Context applicationContext) {

        // Picks the screen that follows activation from the WiFi calling flag, the WiFi SMS
        // feature, whether this is the default SMS app, and the pull-back service setting. For
        // example, with WiFi calling on, WiFi SMS off, an SMS-capable device that is not the
        // default SMS app and pull-back enabled, the promo screen opens.
        AppLog.debug(TAG,
                "launchMainActivity() IxvoliaAppUtils.isWiFiCallingLaunch : " +
                        UiUtils.wifiCallingEnabled);

        Intent intent;

        // With WiFi calling on, the promo screen appears only if the pull-back service is enabled;
        // otherwise the About screen opens (with WiFi SMS) or the phone screen opens (without it).
        if (UiUtils.wifiCallingEnabled) {
            if (FeaturesUtil.isWiFiSMSEnabled(applicationContext)) {
                if (PhoneUtils.isSmsCapable() && !PhoneUtils.isDefaultSmsApp()
                        && RegistrationRules.isPullBackServiceEnabled()) {
                    intent = new Intent(applicationContext,
                            DefaultSmsAppPromoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(applicationContext, AboutView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isDefaultSMSApp", true);
                }
            } else {
                if (PhoneUtils.isSmsCapable() && !PhoneUtils.isDefaultSmsApp()
                        && RegistrationRules.isPullBackServiceEnabled()){
                    intent = new Intent(applicationContext,
                            DefaultSmsAppPromoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(applicationContext, PhoneActivity.class);
                }
            }
        } else {
            // With WiFi calling off, the promo screen depends only on SMS capability and
            // default-app status, and the fallback is the conversation list.
            if (PhoneUtils.isSmsCapable() && !PhoneUtils.isDefaultSmsApp()){
                intent = new Intent(applicationContext, DefaultSmsAppPromoActivity.class);
            } else {
                intent = new Intent(applicationContext, ConversationListActivity.class);
            }
        }

        // NEW_TASK is set on every branch because the context passed in need not be an activity,
        // and a non-activity context cannot start an activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppLog.debug(TAG, "launchMainActivity() With NewTask");

        // A missing target activity is only logged, so the caller still finishes the activation
        // screen.
        try {
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "startDialerActivity: " + e);
        }
    }

    /**
     * Opens the protected-apps screen in a new task; it is used instead of the tutorial or main
     * screen on devices that pass the manufacturer and SDK check in onNext.
     */
    private static void startServiceActivationProtectedScreen(Context applicationContext) {

        try {
            Intent intent = new Intent(applicationContext, ServiceActivationProtectedScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "startServiceActivationProtectedScreen: " + e);
        }
    }

    /**
     * Shows the welcome fragment with an empty number argument; the context parameter does not
     * affect what is shown.
     */
    private void showWelcomeFragment(Context applicationContext) {

        ActivationWelcomeFragment fragment = ActivationWelcomeFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("number", "");
        fragment.setArguments(bundle);
        showFragment(fragment, true);
    }

    /**
     * Marks the current mode as CELL and starts the cellular request.
     */
    public void handleAOCModeActivation() {

        AppLog.debug(TAG, "Enter handleAOCModeActivation");
        settings.storeString("CURRENT_ACTIVATION_MODE", "CELL", true);

        triggerCellularActivation2();
    }

    /**
     * Marks the current mode as INET and starts the fragment-based activation. Pre-provisioning
     * goes to the alternate-number screen when that is enabled; otherwise it goes to number
     * verification with is_preprovision set.
     */
    public void handleAOIModeActivation() {

        AppLog.debug(TAG, "Enter handleAOIModeActivation");

        settings.storeString("CURRENT_ACTIVATION_MODE", "INET", true);

        // The provisioning mode is compared without regard to case, so any casing of
        // PRE-PROVISIONING takes the pre-provisioned path.
        if (ConfigStore.Activation.getProvisioningMode().equalsIgnoreCase("PRE-PROVISIONING")) {

            if (ConfigStore.Activation.isAlternateNumberEnabled()) {
                startAlternateNumberActivity();
            } else {
                AppLog.debug(TAG, " provisioning is pre. ByPass NumberVerification");
                ActivationNumberVerificationFragment fragment = ActivationNumberVerificationFragment.newInstance();
                Bundle bundle = new Bundle();
                // This is the only place where preProvisioning is set to true; onBackPressed uses
                // it to restart the activity from these screens.
                preProvisioning = true;
                bundle.putBoolean("is_preprovision", true);
                fragment.setArguments(bundle);
                showFragment(fragment, true);
            }
        } else {
            startNumberVerificationActivity();
        }
    }

    /**
     * Moves the flow on from whichever fragment is in the container. The tag is read once, so at
     * most one of the blocks below runs per call. A block that has no branch for the given
     * ActivationFlow value leaves the screen as it is.
     */
    @Override
    public void onNext(Bundle args, ActivationFlow aFlow) {

        Fragment fragment = getFragmentManager().findFragmentById(com.rbbn.wfc.R.id.fragment_activation_container);

        String topFragmentTag = fragment.getClass().getSimpleName();
        AppLog.debug(TAG, "onNext, current FragmentTag : " + topFragmentTag );

        // The operator trial code screen always moves on to the start screen, whatever the flow
        // value.
        if (OperatorTrialCodeFragment.class.getSimpleName().equals(topFragmentTag)) {
            showFragment(ActivationStartFragment.newInstance(), true);
        }

        if (ActivationStartFragment.class.getSimpleName().equals(topFragmentTag)) {

            AppLog.debug(TAG,
                    "topFragmentTag is ActivationFragmentStartScreen : " + args
                            + " aFlow: " + aFlow);
            // From the start screen, URL_CHANGE opens the activation configuration screen, and any
            // other value starts the SIM check and mode selection.
            if (aFlow == ActivationFlow.ACTIVATION_URL_CHANGE) {
                startActivity(new Intent(this, ActivationConfigActivity.class));
            } else {
                checkSimAndStart();
            }
        }

        if (ActivationNumberVerificationFragment.class.getSimpleName().equals(topFragmentTag)) {
            AppLog.debug(TAG,
                    "topFragmentTag is FragmentServiceActivationNumberVerification : "
                            + args + " aFlow: " + aFlow);

            // From number verification, ACTIVATE carries the cookie and number into the activate
            // fragment. If args is null, that fragment gets no arguments at all.
            if (aFlow == ActivationFlow.ACTIVATION_ACTIVATE) {

                String number = "";
                String cookie = "";

                ActivationActivateFragment fragment2 = ActivationActivateFragment.newInstance();
                if (args != null) {

                    cookie = args.getString("cookie");
                    number = args.getString("number");

                    AppLog.debug(TAG, "Getting mCookie: " + cookie + " mNumber: "
                            + number);

                    Bundle bundle = new Bundle();
                    bundle.putString("number", number);
                    bundle.putString("cookie", cookie);
                    fragment2.setArguments(bundle);
                }

                showFragment(fragment2, true);
            } else if (aFlow == ActivationFlow.ACTIVATION_ALT_NO) {

                // ALT_NO passes only the number on; the start_dialer value read from args is
                // logged but not forwarded.
                String msisdn = "";
                ServiceActivationFragment fragment3 = ServiceActivationFragment.newInstance();
                if (args != null) {
                    boolean mStartDialer = args.getBoolean("start_dialer", false);
                    msisdn = args.getString("number");

                    AppLog.debug(TAG, "Getting startDialler: " + mStartDialer
                            + " mNumber: " + msisdn);

                    Bundle bundle = new Bundle();
                    bundle.putString("number", msisdn);
                    fragment3.setArguments(bundle);
                }

                showFragment(fragment3, true);

            } else if (aFlow == ActivationFlow.ACTIVATION_WELCOME) {
                showFragment(ActivationWelcomeFragment.newInstance(), true);
            }
        }

        // From the activate screen, the flow can go forward to the welcome screen or back to the
        // alternate-number or verification screen, and each of these is added to the back stack.
        if (ActivationActivateFragment.class.getSimpleName().equals(topFragmentTag)) {

            AppLog.debug(TAG,
                    "Top fragment is FragmentServiceActivationActivate." +
                            "aFlow: " + aFlow);
            if (aFlow == ActivationFlow.ACTIVATION_WELCOME) {
                showFragment(ActivationWelcomeFragment.newInstance(), true);
            } else if (aFlow == ActivationFlow.ACTIVATION_ALT_NO) {
                showFragment(ServiceActivationFragment.newInstance(), true);
            } else if (aFlow ==
                    ActivationFlow.ACTIVATION_NUMBER_VERIFICATION) {
                showFragment(ActivationNumberVerificationFragment.newInstance(), true);
            }
        }

        // Leaving the welcome screen always finishes activation, and the next screen depends on
        // the device and configuration.
        if (ActivationWelcomeFragment.class.getSimpleName().equals(topFragmentTag)) {

            AppLog.debug(TAG,
                    "handling post FragmentServiceActivationWelcomeScreen going to " +
                            "ServiceActivationActivate: " + args + " aFlow: " + aFlow);

            // The protected-apps screen is chosen only when the manufacturer string matches, the
            // system component resolves and the SDK is older than N. Otherwise the tutorial is
            // chosen if configured, and failing that the main screen together with a rove-in
            // trigger.
            if ("Huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && isHuaweiProtectAppsSupported2()
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    startServiceActivationProtectedScreen(ActivationStartActivity.this);
            } else if (ConfigStore.Activation.isTutorialShown()) {
                startTutorial();
            } else {
                launchMainActivity2(this);

                AppLog.debug(TAG, "roveInSerActEnabled()");
                RegistrationRules.triggerRoveIn();

            }
            // Both the broadcast and finish are used, so this instance and any other listener for
            // the action close together.
            sendFinishBroadcast(ActivationStartActivity.this);
            finish();
        }

        // From the alternate-number screen, only ACTIVATE moves on, and it passes the msisdn along
        // with the number and cookie.
        if (ServiceActivationFragment.class.getSimpleName().equals(topFragmentTag)) {

            AppLog.debug(TAG, "Top fragment is FragmentServiceActivationAltNo." +
                    "aFlow: " + aFlow);

            if (aFlow == ActivationFlow.ACTIVATION_ACTIVATE) {

                String number = "";
                String cookie = "";
                String msisdn = "";

                ActivationActivateFragment fragment2 = ActivationActivateFragment.newInstance();
                if (args != null) {
                    cookie = args.getString("cookie");
                    number = args.getString("number");
                    msisdn = args.getString("msisdn");

                    AppLog.debug(TAG, "Getting mCookie: " + cookie
                            + " mNumber: " + number + " msisdn: " + msisdn);

                    Bundle bundle = new Bundle();
                    bundle.putString("number", number);
                    bundle.putString("cookie", cookie);
                    bundle.putString("msisdn", msisdn);

                    fragment2.setArguments(bundle);
                }

                showFragment(fragment2, true);
            }
        }
    }

    /**
     * Try to commit the selected fragment
     *
     * @param f The fragment to be shown
     * @param shouldAddToBackStack If {@code true} then the fragment will be added to backstack
     */
    private void showFragment(ActivationFragment f, boolean shouldAddToBackStack) {
        // Does nothing for a finishing activity, so late handler messages cannot commit a
        // transaction into a window that is going away.
        if (!isFinishing()) {
            // if the activity is finishing do not do anything
            AppLog.debug(TAG,"Activity is not finishing so commit the fragment, simplename: "
                   + f.getClass().getSimpleName());
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Replace keeps a single fragment in the container, which lets onNext and
            // onBackPressed go by the class of whatever they find there.
            ft.replace(com.rbbn.wfc.R.id.fragment_activation_container, f, f.getClass().getSimpleName());
            if (shouldAddToBackStack) {
                ft.addToBackStack(f.getClass().getSimpleName());
            } else {
                AppLog.debug(TAG, "Fragment not added to backstack");
            }
            int idOfCommit = ft.commit();
            AppLog.debug(TAG, "Id of commit (negative number means transaction is not added to backstack) "
                    + idOfCommit);
        }
    }

    /**
     * Sends the action that finishReceiver listens for and always returns true.
     */
    public static boolean sendFinishBroadcast(Context context) {

        AppLog.debug(TAG, "Enter done");
        context.sendBroadcast(new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));

        return true;
    }

    /**
     * Resolves the cellular host name off the main thread, and then chooses trusted-AP activation
     * when it resolves or cellular activation when it does not.
     */
    private class HostnameResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... hostname) {
            String hn = hostname[0];

            AppLog.debug(TAG, "hostname : " + hn);

            // The background step returns whatever the resolver gives back, and onPostExecute
            // treats only null as a failure.
            String ipAddress = PhoneUtils.resolveDNSQuery(hn);
            return ipAddress;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is requested before the lookup starts. On the trusted-AP path it
            // stays up until trustedApHandler dismisses it.
            handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS_DIALOG));
        }

        @Override
        protected void onPostExecute(String result) {

            AppLog.debug(TAG, "result : " + result);

            // A null result means the host did not resolve on the current network, so the flow
            // falls back to cellular (AOC) activation.
            if (result != null) {
                handleTrustedAPModeActivation();
            } else {
                handleAOCModeActivation();
            }
        }
    }
}
