/*
 * Handles the access-code step of service activation. The user types a code, or, when the OTP
 * pop-up is configured, an incoming SMS supplies one while a 30-second timer runs.
 * ActivationResponseTask then sends the code and the cookie from the earlier step to the stage-2
 * activation URL. It maps the HTTP outcome to an integer result code, and onPostExecute posts that
 * code to serviceActivationEventHandler, whose cases either finish activation and move to the
 * welcome step or show an error dialog, several of which restart the whole flow.
 * progressDialogHandler shows and hides a blocking progress dialog around each request. On
 * Marshmallow and later, a missing runtime permission, battery whitelist or write-settings
 * permission diverts to a permission screen, and static fields keep the pending step so onResume
 * can continue it once everything is granted.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.rssi.services.TimerHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Fragment for the activation step
 */
public class ActivationActivateFragment extends ActivationFragment {

    /**
     * Log tag used by every message here, including those from the inner task and the anonymous
     * listeners.
     */
    private static final String TAG = "SmartChat:FragmentServiceActivationActivate";

    /**
     * Stays null when onCreateView returns early for missing permissions, which is why onPause,
     * doInBackground and handleNewIntent check it before use.
     */
    private EditTextBackEvent accessCodeEdit;
    /**
     * Kept so displayRetry can look up views after creation; it is set even on the early-return
     * path of onCreateView.
     */
    private View rootView;
    /**
     * Activation key read on the task thread and copied into the parsed configuration before it is
     * validated.
     */
    private String networkType;
    /**
     * Configuration parsed from a 200 response; written by the background task and enriched there
     * before validation and storage.
     */
    private ConfigurationDetails activationConfig;
    private ProgressBar progressBar;
    /**
     * Set true in onSaveInstanceState and reset in onCreateView, onStart and onResume; while true,
     * every error case skips building its dialog because the activity state is already saved.
     */
    private boolean instanceStateSaved = false;
    /**
     * Set by the 1010, 1011 and 1012 error cases so onStop dismisses errorDialog; cleared only
     * when a dialog was actually present.
     */
    private boolean dismissErrorDialogOnStop = false;
    /**
     * Built once in createProgressDialog, shown and dismissed through progressDialogHandler, and
     * dropped in onDestroy.
     */
    private AlertDialog progressDialog;
    /**
     * Most recent error dialog; the click listeners and onStop dismiss it through this field.
     */
    private AlertDialog errorDialog;
    private Button activateButton;
    /**
     * Result of validateActivationParams, zero when valid; the 1010 case formats it into the
     * validation-error text, so the task sets it before that code is posted.
     */
    private int activationErrorCode;
    /**
     * Read from the fragment arguments under the key "cookie" and sent with the stage-2 request;
     * logs show only whether it is set.
     */
    private String cookie;

    /**
     * Either derived from the private user identity or read from subscription index 0; a null
     * value makes activation count as invalid, giving 1010.
     */
    private String imsi;
    /**
     * Static, so it is shared by every instance; handleNewIntent fills it lazily to get the OTP
     * SMS format.
     */
    private static CarrierRules sharedConfig;

    //Used for handling the permissions check/ battery whitelist
    private static boolean haveShownPermissionDozeMode = false;
    /**
     * Static so the saved step outlives a recreated fragment while the permission screen is up;
     * continueActivation writes it and onResume replays it.
     */
    private static ActivationStartActivity.ActivationFlow activationEntry;
    /**
     * Arguments for the saved step, stored and replayed together with activationEntry.
     */
    private static Bundle savedArguments;

    /**
     * Captured when the fragment is constructed; onPostExecute uses it to clear the token-expired
     * flag after a fresh activation.
     */
    private final Preferences mPersistenceStore =SmartChatEngine.getInstance().getPreferences();

    /**
     * Bound to the main looper, so showing and dismissing run on the UI thread whichever thread
     * sends the message; what 1 shows the dialog and what 2 dismisses it.
     */
    private final Handler progressDialogHandler  = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            Logger.debug(TAG, "progressDialogHandler called : msg.what : "+msg.what);
            switch(msg.what)
            {
                case 1: // SHOW_PROGRESS_DIALOG
                    Logger.info(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                case 2: // DISMISS_PROGRESS_DIALOG
                    Logger.info(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // Dismiss keeps the object so the same dialog can be shown for a later
                    // request; the null check covers an early onCreateView return and the nulling
                    // in onDestroy.
                    if(progressDialog != null){
                        progressDialog.dismiss();

                    }
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    };
    /**
     * This handler will receive events from other fragments/activities/classes
     * in order to execute the correct next steps
     */
    public Handler serviceActivationEventHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            Logger.debug(TAG, "serviceActivationEventHandler called : msg.what : "+msg.what);
            // Result codes arrive from ActivationResponseTask.onPostExecute, 1107 from
            // handleNewIntent, and 1109 and 5 from the SMS timer; the plain Handler() constructor
            // binds this handler to the looper of the thread that creates the fragment.
            switch (msg.what)
            {
                case 1107: // MT_SMS_RECEIVED
                    {
                        Logger.debug(TAG, "handleMessage : MT_SMS_RECEIVED ");
                        // Fills the bar at once to show that the SMS arrived, then runs the same
                        // request task as the activate button, using the code handleNewIntent
                        // already placed in the field.
                        progressBar.setProgress(progressBar.getMax());
                        new ActivationResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case 1109: // MT_SMS_TIMER_EXPIRED
                    Logger.debug(TAG, "handleMessage : MT_SMS_TIMER_EXPIRED");
                    // The flag check drops an expiry that arrives after cancelMTSmsTimer or the
                    // activate button has already stopped the timer.
                    if (mtSmsTimerActive)
                    {
                        mtSmsTimerActive = false;
                        // Stops the once-a-second progress ticks before the screen switches to the
                        // retry text.
                        serviceActivationEventHandler.removeMessages(5);
                        displayRetry();
                    }
                    break;

                case 5: // UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS
                    Logger.debug(TAG, "handleMessage : UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS");
                    if (progressBar != null)
                    {
                        Logger.debug(TAG,"current progress = "+progressBar.getProgress()+" mProgressBar.getMax(): "+progressBar.getMax());
                        // With a maximum of 30 and one tick every 1000 ms, the bar fills in about
                        // the same 30 seconds as the SMS timer; each tick posts the next, so the
                        // loop runs until a removeMessages(5) call stops it.
                        if(progressBar.getProgress() <= progressBar.getMax())
                        {
                            progressBar.incrementProgressBy(1);
                            progressBar.invalidate();
                            serviceActivationEventHandler.sendMessageDelayed(
                                    serviceActivationEventHandler.obtainMessage(5),1000);

                        }
                    }
                    break;
                case 1001: // ACTIVATION_COMPLETED
                {                        
                            Logger.debug(TAG, "handleMessage : ACTIVATION_COMPLETED");

                            // The connection type is fetched only for the start-up analytics call.
                            int connNetType = com.selnevan.ello.ngn.sip.ConnectivityState.getConnectedNetworkType();
                            Logger.debug(TAG, "connNetType "+connNetType);
                            AnalyticsUtil.onStartUp(connNetType);

                            RegistrationRules.onActivationCompleted();

                            // Stores ACTIVATION_STATUS as true in the engine preferences after the
                            // registration rules are told that activation completed.
                            updatePersistence();

                            // UI steps are skipped when the fragment is detached; the state stored
                            // above is kept either way.
                            if (getActivity() != null) {
                                UiUtils.updateStatusBar(getActivity());

                                //Move on to the welcome step
                                attachListener(getActivity());
                            }
                }
                break;

                case 1002: // ERROR_ICT_FAILED
                    Logger.info(TAG,"handleMessage : ERROR_ICT_FAILED");

                    // The same guard appears in every error case: no dialog is built when the
                    // fragment is detached, the activity is finishing or its state is saved, and
                    // the error is then only logged.
                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.info(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener settingsListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request code 100 lets onStart and onResume close this settings
                                // screen with finishActivity(100); the retry text is shown behind
                                // the dialog.
                                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                                startActivityForResult(intent, 100);
                                errorDialog.dismiss();
                                displayRetry();
                            }
                        };

                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel only closes the dialog, so the user can press activate
                                // again with the same code.
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog)DialogFactory.createConfirmDialog(getActivity(), getString(R.string.alert_title_internet_connection),
                                getString(R.string.alert_message_internet_connection), settingsListener, cancelListener,
                                0, R.string.settings_hint, android.R.string.cancel);
                        errorDialog.show();
                        Logger.debug(TAG,"ERROR_ICT_FAILED::alertDialog");
                    }

                    break;

                case 1008: // ERROR_INVALID_ACCESS_CODE
                    Logger.info(TAG,"handleMessage : ERROR_INVALID_ACCESS_CODE");

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.info(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry closes the dialog and shows the retry text and the no-code
                                // button instead of restarting the flow.
                                errorDialog.dismiss();
                                displayRetry();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_invalid_access_code,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                    break;

                case 1004: // ERROR_HTTP_AUTHORIZATION_FAILED
                    Logger.debug(TAG,"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(2));

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG,"showAuthorizationFailed, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                // Restarts activation: the finish broadcast and finishAffinity
                                // close the current screens, and the start activity is relaunched
                                // from the application context, which is not an activity and so
                                // needs FLAG_ACTIVITY_NEW_TASK.
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intent);
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                    break;

                case 1006: // ERROR_HTTP_ERROR
                // Both codes share one dialog: 1007 comes from HTTP 404 and from the
                // unresolved-host or non-IO exception mapping, and 1006 from any unmapped status,
                // a null response without an exception, or a bad 200 body.
                case 1007: // ERROR_HTTP_NOT_FOUND
                {
                    Logger.debug(TAG,"handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(2));

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intent);
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_http,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                }
                break;
                case 1005: // ERROR_HTTP_REQUEST_TIMEOUT
                {
                    Logger.debug(TAG,"handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");

                    progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(2));

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
                    } else {

                        // A no-response timeout only closes the dialog and leaves the entered code
                        // in place for another try.
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_no_response,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                }
                break;

                case 1010: // ERROR_HTTP_VALIDATE_ERROR
                    Logger.debug(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR");
                    // Marked for dismissal in onStop, unlike the earlier error cases, whose
                    // dialogs are not touched on stop.
                    dismissErrorDialogOnStop = true;
                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.debug(TAG,"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intent);
                            }
                        };
                        // A message dialog is used so that activationErrorCode can be formatted
                        // into the text; for example, a validation code of 3 fills the placeholder
                        // of validation_error_config_error.
                        errorDialog = (AlertDialog) DialogFactory.createMessageDialog(getActivity(), cancelListener,
                                R.string.validation_error_title,getString(R.string.validation_error_config_error,
                                        activationErrorCode), R.string.retry);
                        errorDialog.show();
                    }
                    break;

                // Reached from HTTP 503 through the task's status mapping; retry restarts the
                // flow.
                case 1011: // ERROR_SC_SERVICE_UNAVAILABLE
                    Logger.debug(TAG, "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE");
                    dismissErrorDialogOnStop = true;

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                    } else {
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.debug(TAG, "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE ");
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();

                                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intent);
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_service_unavailable,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                    break;

                // Reached from HTTP 511 through the task's status mapping; retry restarts the
                // flow.
                case 1012: // ERROR_NETWORK_AUTHENTICATION
                    Logger.debug(TAG, "handleMessage : ERROR_NETWORK_AUTHENTICATION");
                    dismissErrorDialogOnStop = true;

                    if (getActivity() == null || getActivity().isFinishing() || instanceStateSaved) {
                        Logger.debug(TAG, "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                    } else {

                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.debug(TAG, "onClick");
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();

                                Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intent);
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_network_authentication_required,
                                cancelListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.retry);
                        errorDialog.show();
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info(TAG, "Enter onCreateView");

        //Pick the layout by device width
        if ( PhoneUtils.getDeviceWidth() <= 480)
        {
            rootView = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_activate_normal, container, false);
        }
        else
        {
            rootView = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_activate, container, false);
        }

        Logger.debug(TAG,"onCreate() Engine.getInstance().isStarted(): "+SmartChatEngine.getInstance().isStarted());

        //Check for Runtime Permissions like RECORD AUDIO and Battery whitelist
        // if these are not granted, show the alert dialog and finish the activation start activity
        if(PhoneUtils.isMarshmallowOrHigher() &&
                (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList() || SonusDevice.getInstance().needsWriteSettingsPermission())) {

            Logger.warn(TAG,"All permissions are not granted/ App is not in whitelist.");

            UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
            ActivationStartActivity.sendFinishBroadcast(getActivity());
            getActivity().finishAffinity();
            return rootView;
        }
        // Reset because a newly created view has no saved state pending.
        instanceStateSaved = false;
        // Built before any request can start, since the SMS timer started below can trigger the
        // task through 1107.
        createProgressDialog();
        accessCodeEdit = (EditTextBackEvent) rootView.findViewById(com.rbbn.wfc.R.id.ser_act_edit_access_code);
        activateButton = (Button) rootView.findViewById(com.rbbn.wfc.R.id.btn_activate);
        // INVISIBLE rather than GONE keeps the hidden field and button taking their layout space.
        if (ConfigStore.Activation.isOtpHidden()) {
            accessCodeEdit.setVisibility(View.INVISIBLE);
            activateButton.setVisibility(View.INVISIBLE);
        }
        TextView messageVerification = (TextView) rootView.findViewById(com.rbbn.wfc.R.id.ser_act_number_verification_message);
        // The alternate-number text wins; otherwise, with no OTP pop-up, the text depends on
        // messaging support; with the pop-up shown, the layout's own text stays.
        if (ConfigStore.Activation.isAlternateNumberEnabled())
            messageVerification.setText(R.string.progress_dialog_wait_alt_num);
        else if (!ConfigStore.Activation.isOtpPopUpShown())
            messageVerification.setText(AppLibBridge.getAppLib().isMessagingSupported() ?
                    getResources().getString(R.string.progress_dialog_wait_with_pre_provisioned_otp_along_with_message_support) : getResources().getString(R.string.progress_dialog_wait_with_pre_provisioned_otp_without_message_support));
        final BrandingConfig brandingConfig = BrandingConfig.getInstance(AppContext.getContext());
        // The touch, key and IME-back listeners only record whether the keyboard prompt is
        // dismissed, which onPause reads; returning false lets the field still handle each event.
        accessCodeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug(TAG, "typeMessage onTouch");
                // Lifting a finger on the field opens the keyboard, so the prompt is marked not
                // dismissed; Enter and IME back mark it dismissed.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    brandingConfig.setPromptDismissed(getActivity(), false);
                }
                return false;
            }
        });
        accessCodeEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    brandingConfig.setPromptDismissed(getActivity(), true);
                }
                return false;
            }
        });
        accessCodeEdit.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditText ctrl, String text) {
                Logger.debug(TAG, "onImeBack");
                brandingConfig.setPromptDismissed(getActivity(), true);
            }
        });
        if(android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // When no arguments or no cookie are supplied, the field stays null and the request is
        // sent with a null cookie.
        if(getArguments()!=null && getArguments().getString("cookie")!=null){
            cookie = getArguments().getString("cookie");
        }
        Logger.debug(TAG, " cookie : " + (cookie != null ? "<set>" : "null"));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling for 2000 ms keeps a double tap from starting two requests; the button
                // re-enables after that even if the request is still running.
                activateButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activateButton.setEnabled(true);
                    }
                }, 2000);

                // Only emptiness is checked here; format validity is checked by the task, which
                // answers 1008 for a malformed code.
                if (accessCodeEdit.getText().toString().equals(""))
                {
                    Snackbar.make(activateButton, R.string.toast_please_enter_an_access_code, Snackbar.LENGTH_SHORT).show();

                } else {
                    onActivationButtonClick();
                }
            }
        });

        final Button cannotAccessCodeButton = (Button) rootView.findViewById(com.rbbn.wfc.R.id.btn_nocode);
        // Restarts activation from the beginning with the same close-and-relaunch steps as the
        // error dialogs.
        cannotAccessCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivationStartActivity.sendFinishBroadcast(getActivity());
                getActivity().finishAffinity();
                Intent intent = new Intent(AppContext.getContext(),ActivationStartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(com.rbbn.wfc.R.id.progress);
        // With the OTP pop-up shown, the bar gets a maximum of 30 to match the 30-second timer,
        // the timer starts and the first tick is posted; otherwise the bar is removed from the
        // layout.
        if(ConfigStore.Activation.isOtpPopUpShown()) {
            progressBar.setMax(30);
            UiUtils.setStatusBarTint(getActivity(), getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
            startMTSmsTimer();
            serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(5));
        }else
            progressBar.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "OnDestroy");
        super.onDestroy();

        //Check for Runtime Permissions like RECORD AUDIO and Battery whitelist
        // if these are not granted, do not dismiss dialog
        if (PhoneUtils.isMarshmallowOrHigher() &&
                (!SmartChatEngine.getInstance().isStarted() || !PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList())) {
            return;
        }
        // Nulled after dismissal so progressDialogHandler and showProgressDialog skip it if
        // messages arrive after destruction.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPause() {
        BrandingConfig brandingConfig = BrandingConfig.getInstance(AppContext.getContext());
        // Hides the keyboard only when the prompt was still open, and marks it dismissed first so
        // the next pause does not repeat this.
        if(!brandingConfig.isPromptDismissed(getActivity())) {
            brandingConfig.setPromptDismissed(getActivity(), true);
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null && accessCodeEdit != null)
                inputManager.hideSoftInputFromWindow(accessCodeEdit.getApplicationWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Logger.info(TAG, "onResume Enter");
        super.onResume();
        Logger.debug(TAG,"onResume:Engine.getInstance().isStarted(): "+SmartChatEngine.getInstance().isStarted()+" mHaveShownPermissionDozeMode: "+haveShownPermissionDozeMode);

        //Check for Runtime Permissions like RECORD AUDIO and Battery whitelist
        // If they are granted now, continue the activation flow
        if (PhoneUtils.isMarshmallowOrHigher() && haveShownPermissionDozeMode) {
            if (PhoneUtils.areAllPermsGranted() && PhoneUtils.isAppInWhiteList()
                    && !SonusDevice.getInstance().needsWriteSettingsPermission()) {
                haveShownPermissionDozeMode  = false;
                Logger.debug(TAG, "All permissions are granted/ App is in whitelist.");
                instanceStateSaved = false;

                // Closes any activity started for result with code 100 or 101, such as the
                // wireless settings opened from the ICT-failed dialog.
                getActivity().finishActivity(100);
                getActivity().finishActivity(101);

                // Marks the application active and hands the saved step to the listener, if one is
                // set; the static saved fields hold their values even for a new fragment instance.
                SmartChatApplication.activate();
                if (listener != null)
                {
                    listener.onNext(savedArguments, activationEntry);
                }

            } else {
                Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(TAG,"Enter onSaveInstanceState");
        // Set before the superclass saves, so any error result that arrives afterwards skips its
        // dialog.
        instanceStateSaved = true;
        super.onSaveInstanceState(outState);
        Logger.debug(TAG,"Exit onSaveInstanceState");
    }

    @Override
    public void onStart() {
        Logger.info(TAG,"onStart Enter");
        // Reset on every start, and leftover activities opened with request code 100 or 101 are
        // closed.
        instanceStateSaved = false;
        getActivity().finishActivity(100);
        getActivity().finishActivity(101);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only dialogs from the 1010, 1011 and 1012 cases are dismissed on stop; other error
        // dialogs stay.
        if (dismissErrorDialogOnStop) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                dismissErrorDialogOnStop = false;
            }
        }
        Logger.info(TAG, "Enter onStop");

        // Marks the application inactive; handleNewIntent reads this state to move the task to the
        // back when an SMS arrives.
        SmartChatApplication.deactivate();
        super.onStop();
    }

    /**
     * MT SMS timer cancellation. Called when an OTP SMS arrives and on sending the Activation request.
     */
    private void cancelMTSmsTimer()
    {
        Logger.info(TAG, "Enter cancelMTSmsTimer");

        //cancel mt sms timer
        mtSmsTimerActive = false;
        // Removing both pending messages stops the progress ticks and keeps a later expiry from
        // switching to the retry screen.
        serviceActivationEventHandler.removeMessages(5);
        serviceActivationEventHandler.removeMessages(1109);
    }

    /**
     * Creates the progress dialog
     */
    private void createProgressDialog()
    {
        Logger.info(TAG,"createProgressDialog()");

        // Created here but shown only when message 1 reaches progressDialogHandler.
        progressDialog = (AlertDialog) DialogFactory.createProgressDialog(getActivity(), getString(R.string.progress_dialog_please_wait));

    }

    /**
     * Display retry text on the activation screen
     */
    private void displayRetry()
    {
        Logger.info(TAG, "Enter displayRetry");

        // Switches to the retry state: the no-code button appears, the progress bar is removed and
        // the message is centred with the retry text; rootView is set in onCreateView before any
        // timer message can arrive.
        Button btnNoCode = (Button) rootView.findViewById(com.rbbn.wfc.R.id.btn_nocode);
        btnNoCode.setVisibility(View.VISIBLE);
        ProgressBar progress = (ProgressBar) rootView.findViewById(com.rbbn.wfc.R.id.progress);
        progress.setVisibility(View.GONE);
        TextView tv = (TextView) rootView.findViewById(com.rbbn.wfc.R.id.ser_act_number_verification_message);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.progress_dialog_retry);

    }

    /**
     * Creates the fragment with no arguments, so the cookie stays null unless arguments are set
     * before onCreateView.
     */
    public static ActivationActivateFragment newInstance() {
        return new ActivationActivateFragment();
    }

    /**
     * Triggers a new request for activation. Should be triggered by the activate button.
     */
    private void onActivationButtonClick()
    {
        Logger.info(TAG, "Enter onActivationButtonClick");

        //cancel mt sms timer
        mtSmsTimerActive = false;
        // Clearing the flag, which cancelMTSmsTimer also does, makes handleNewIntent ignore any
        // SMS that arrives once a manual request has started.
        cancelMTSmsTimer();

        BrandingConfig brandingConfig = BrandingConfig.getInstance(AppContext.getContext());
        brandingConfig.setPromptDismissed(getActivity(), true);

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the blocking progress dialog appears.
        inputManager.hideSoftInputFromWindow(accessCodeEdit.getApplicationWindowToken(), 0);

        // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing it
        // behind them in the default serial executor.
        new ActivationResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts the MT SMS timer for the activation screen.
     */
    private void startMTSmsTimer()
    {
        Logger.info(TAG, "Enter startMTSmsTimer");

        //start mt sms timer
        mtSmsTimerActive = true;
        // Message 1109 fires after 30000 ms, which is 30 seconds, unless cancelMTSmsTimer removes
        // it first.
        serviceActivationEventHandler.sendMessageDelayed(serviceActivationEventHandler.obtainMessage(1109),30000L);
    }

    private void updatePersistence()
    {
        Logger.debug(TAG, "updatePersistence");
        SmartChatEngine.getInstance().getPreferences().putBoolean("ACTIVATION_STATUS", true);

    }

    /**
     * Public and static, so all instances share one flag; handleNewIntent ignores every SMS while
     * it is false.
     */
    public static boolean mtSmsTimerActive = false;

    /**
     * Helper method to display the progress dialog
     **/
    public void showProgressDialog()
    {
        Logger.info(TAG,"showProgressDialog()");
        // Non-cancelable so a back press cannot hide the dialog during a request; a missing dialog
        // is only logged.
        if(progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        }
        else
            Logger.debug(TAG, "progressDialog == null : cannot show progress dialog");
    }

    /**
     * Runs one activation request. It checks the code and connectivity, sends the stage-2 request
     * and maps the HTTP status or exception to a result code. For a 200 it parses, enriches,
     * validates and stores the configuration. The returned code becomes the what of the message
     * posted to serviceActivationEventHandler.
     */
    private class ActivationResponseTask extends AsyncTask<Void,Void,Integer>
    {
        /**
         * Holds the mapped code between the status switch and the return.
         */
        Integer resultCode;

        @Override
        protected void onPreExecute() {

            // Sent through the main-looper handler so the blocking dialog shows before the
            // background work begins.
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(1));
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            Logger.debug(TAG, "Enter ServiceActivationResponseTask doInBackground");

            // An empty or malformed code returns 1008 before any network work; these early returns
            // skip shutdownConnection because no request was made.
            if (accessCodeEdit == null || accessCodeEdit.getText().toString().equals("") || !ServiceActivationUtil.isAccessCodeValid(accessCodeEdit.getText().toString()))
            {
                //Valid Access code not entered. Display error dialog
                return 1008;
            }

            // No internet connection returns 1002, whose dialog offers the wireless settings.
            if (ServiceActivationUtil.checkInternetConnectivity(getActivity()) == ServiceActivationUtil.ConnectivityState.ICT_FAILED)
            {
                return 1002;
            }

            // The value -1 never reaches the switch: a response sets the real status, and
            // otherwise the exception mapping or 1006 replaces it.
            int statusCode = -1;
            networkType = ServiceActivationUtil.getActivationKey(getActivity());

            HttpResponse httpResponse = null;

            //Try getting the url and Invoke HTTP Request
            String finalActivationUrl;

            finalActivationUrl = UiUtils.getServiceActivationUrlStage2();
            Logger.debug(TAG,"ActivationUrl is : " + finalActivationUrl);
            //For Stage2 receiving cookie from initial activation response.
            Logger.debug(TAG, "Stage2 Cookie is  : " + (cookie != null ? "<set>" : "null"));
            //Pass cookie obtained from initial reg for Stage2 activation
            httpResponse = HttpUtil.sendHttpConfigurationRequest(getActivity(), finalActivationUrl, accessCodeEdit.getText().toString(),cookie);

            if(httpResponse != null) {
                statusCode = httpResponse.getStatusLine().getStatusCode();
            }
            else {
                // Exceptions become HTTP-like statuses so the switch handles them alike: key and
                // certificate errors give 403, a connect timeout gives 408, and IO errors give
                // 403, 404 or 408 by message; for example, an IOException containing "Unable to
                // resolve host" gives 404 and then result 1007.
                if(HttpUtil.lastException != null) {
                    if(  (HttpUtil.lastException instanceof KeyManagementException)
                            || (HttpUtil.lastException instanceof UnrecoverableKeyException)
                            || (HttpUtil.lastException instanceof KeyStoreException
                            || (HttpUtil.lastException instanceof NoSuchAlgorithmException)
                            || (HttpUtil.lastException instanceof CertificateException))) {
                        statusCode = 403;
                    }
                    else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
                        statusCode = 408;
                    }
                    else if( HttpUtil.lastException instanceof IOException) {
                        if(HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("KeyStore integrity check failed"))
                        {
                            statusCode = 403;
                        }
                        else if(HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("Unable to resolve host")) {
                            Logger.error(TAG, "Unable to resolve host ");
                            statusCode = 404;
                        }
                        else {
                            statusCode = 408;
                        }
                    }
                    else {
                        // Any other exception type counts as not found.
                        statusCode = 404;
                    }
                    // Cleared so a later attempt does not map an old exception.
                    HttpUtil.lastException = null;
                }
                else
                    statusCode = 1006;
            }

            Logger.debug(TAG,"statusCode is : " + statusCode);
            // Maps statuses to result codes: 401 and 403 give 1004, 408 gives 1005, 404 gives
            // 1007, 503 gives 1011, 511 gives 1012, and anything else, including the 1006
            // fallback, gives 1006.
            switch(statusCode)
            {
                case HttpURLConnection.HTTP_OK:
                    Logger.debug(TAG,"200 OK received for activation");
                    // 0 marks a parsed body; it is then replaced by 1001 or 1010 below, or by 1006
                    // if parsing fails.
                    resultCode = 0;
                    try {
                        activationConfig = parseActivationResponse(httpResponse);
                        // A null parse result counts as an invalid response, and the storing steps
                        // below are skipped because resultCode is no longer 0.
                        if(activationConfig == null)
                        {
                            Logger.warn(TAG,"Invalid response");
                            resultCode = 1006;

                        }
                    } catch (IllegalStateException e) {
                        Logger.error(TAG, "ServiceActivationResponseTask IllegalStateException " + e);
                        resultCode = 1006;
                    } catch (ParserConfigurationException e) {
                        Logger.error(TAG, "ServiceActivationResponseTask ParserConfigurationException " + e);
                        resultCode = 1006;
                    } catch (SAXException e) {
                        Logger.error(TAG, "ServiceActivationResponseTask SAXException " + e);
                        resultCode = 1006;
                    }
                    catch (IOException e)
                    {
                        Logger.error(TAG, "ServiceActivationResponseTask IOException " + e);
                        resultCode = 1006;
                    }



                    if((resultCode == 0))       //No error (success)
                    {
                        //Save the certs and imsi
                        if(activationConfig.sbcCertificateName != null)
                        {
                            activationConfig.sbcCertPath = ServiceActivationUtil.downloadFile(AppContext.context,
                                    activationConfig.sbcCertificateName, NgnConfig.SBC_CERT_PATH_KEY);
                        }
                        // Certificates are downloaded only when the configuration names them, and
                        // the returned local path is written back into it.
                        Logger.debug(TAG,"configDetails.mSBCCert_Path is : " + activationConfig.sbcCertPath);

                        if(activationConfig.segwCertificateName != null)
                        {
                            activationConfig.segwCertPath = ServiceActivationUtil.downloadFile(AppContext.context, activationConfig.segwCertificateName, NgnConfig.SEGW_CERT_PATH_KEY);
                        }
                        //Fetch imsi
                        if(AppLibBridge.appLib.isImsiDerivedFromImpi()) {
                            imsi = PhoneUtils.getIMSIFromIMPI(activationConfig.privateUserIdentity);
                        }else {
                            //Get First IMSI
                            imsi = TelephonyInfo.getInstance(AppContext.getContext()).getSubscriberId2(0);
                        }
                        // The IMSI comes from the private user identity when isImsiDerivedFromImpi
                        // is true, and otherwise from the subscriber ID at index 0.
                        Logger.debug(TAG, "ServiceActivationResponseTask : imsi : " + imsi);
                        activationConfig.imsi = imsi;
                        activationConfig.networkType = networkType;
                        // The IMSI, activation key and current time are filled in before
                        // validation, so validateActivationParams checks the complete
                        // configuration.
                        activationConfig.activationDate = System.currentTimeMillis();
                        activationErrorCode = activationConfig.validateActivationParams(activationConfig, true);
                        Logger.debug(TAG, "activation_errcode : " + activationErrorCode);
                        // Success needs a zero validation code and a non-null IMSI; anything else
                        // gives 1010, whose dialog shows activationErrorCode.
                        if(activationErrorCode == 0 && imsi != null)
                        {
                            Logger.debug(TAG,"Valid parameters from activation");

                            //Save the config in preferences
                            activationConfig.storeAllParameters(SmartChatEngine.getInstance().getPreferences(), activationConfig, ConfigurationDetails.ActivationMode.INITIAL_ACTIVATION);

                            // After storing, the self number is refreshed, the version validity
                            // flag is reset and its timer is restarted with the interval from
                            // getValidityTimerInterval(0L).
                            AppContext.selfNumber =  PhoneUtils.getSelfNumberWithoutCC();
                            ConfigPullManager.getInstance().setVersionValidityFlag(false);
                            long timerValue = ConfigPullManager.getInstance().getValidityTimerInterval(0L);
                            TimerHandler.getInstance().manageActivationVersionValidityTimer(true, timerValue);
                            resultCode = 1001;
                        }
                        else
                        {
                            Logger.debug(TAG,"Invalid parameters from activation");

                            resultCode = 1010;
                        }

                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED: //401
                case HttpURLConnection.HTTP_FORBIDDEN:
                    resultCode = 1004;
                    break;

                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    resultCode = 1005;
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    resultCode = 1007;
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE:

                    resultCode = 1011;
                    break;
                case 511:
                    resultCode = 1012;
                    break;
                default:
                    resultCode = 1006;
            }
            // Reached on every path that sent a request, successful or not.
            HttpUtil.shutdownConnection();
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result)
        {

            Logger.debug(TAG,"Enter ServiceActivationResponseTask onPostExecute");

            // Only a full success starts the token validity timer and clears the token-expired
            // flag; this runs on the UI thread before the result is dispatched.
            if (result.intValue() == 1001) {
                Logger.debug(TAG, "Starting token validity timer afer fresh activation");
                UiUtils.startActivationTokenValidityTimer(0L);
                mPersistenceStore.storeBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false, true);
            }
            // The dialog is dismissed for every result, then the code is posted so
            // serviceActivationEventHandler picks the success or error case.
            progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(2));
            serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(result));
        }

    }

    /**
     * Called only for a 200 status, so httpResponse is non-null. It logs each header name and
     * value, then passes the body stream to the XML parser. Stream and parsing exceptions
     * propagate to doInBackground, which maps them to 1006.
     */
    private ConfigurationDetails parseActivationResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, ParserConfigurationException, SAXException
    {
        InputStream response = httpResponse.getEntity().getContent();
        for(Header header : httpResponse.getAllHeaders())
        {
            Logger.debug(TAG, "header name : " + header.getName());
            Logger.debug(TAG, "header value : " + header.getValue());
        }
        return XmlParser.parseConfigurationXml(response);
    }

    /**
     * The context argument is unused; the step always continues to the welcome screen with no
     * bundle.
     */
    private void attachListener(Context context) {

        continueActivation(null, ActivationStartActivity.ActivationFlow.ACTIVATION_WELCOME);
    }

    /**
     * Function used to handle the MT SMS carrying the access code
     * @param intent
     */
    public void handleNewIntent(Intent intent)
    {
        Logger.info(TAG, "Enter handleonNewIntent");

        String strSms = "";

        String strOtp = null;
        //Check for Runtime Permissions like RECORD AUDIO and Battery whitelist
        // if these are not granted, do not process Intent
        if (PhoneUtils.isMarshmallowOrHigher() &&
                (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList() || SonusDevice.getInstance().needsWriteSettingsPermission())) {
            Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
            UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
            return;
        }

        // The app library reference is cached in the static field on first use and supplies the
        // OTP SMS format below.
        if(sharedConfig == null)
            sharedConfig = AppLibBridge.getAppLib();

        //Ignore MT SMS if the timer is not running
        if(!mtSmsTimerActive) {
            return;
        }

        // When the application is marked inactive, the activity's task is moved to the back; the
        // SMS is still processed either way.
        if(!SmartChatApplication.isActive()) {
            Logger.debug(TAG, "Enter isActivityVisible() : " + SmartChatApplication.isActive());
            getActivity().moveTaskToBack(true);
        }
        /// extract SMS
        if(intent!=null) {
             // The SMS arrives as a bundle under the extra sms_message, holding the raw PDU array
             // under pdus; each PDU is decoded separately.
             Bundle bundle = intent.getBundleExtra("sms_message");

            if(bundle != null)
            {
                // retrieve the SMS message received
                final Object[] pdus = (Object[]) bundle.get("pdus");
                final SmsMessage[] msg = new SmsMessage[pdus.length];
                for (int i = 0; i < msg.length; i++) {
                    msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // strSms only gathers the sender and body of each part for the debug log.
                    strSms += " SMS from " + msg[i].getOriginatingAddress();
                    strSms += " :";
                    strSms += msg[i].getMessageBody();
                    strSms += "\n";

                    Logger.debug(TAG,"Sms message details : " + strSms + " message.length(): "+msg[i].getMessageBody().length());

                    String tmpUrl ;

                    tmpUrl = sharedConfig.getOtpSmsFormat();
                    String elloOTP = tmpUrl;
                    Logger.debug(TAG,"OTP SMS: " + elloOTP +" OTP SMS.length(): " + elloOTP.length() + "OTP length: 4");

                    Logger.debug(TAG,"Checking Sms for MT_SMS_FORMAT_ELLO");
                    try {
                        // Each part is parsed on its own: a later part's result replaces an
                        // earlier one, and a part that throws leaves strOtp as it was.
                        strOtp = ServiceActivationUtil.extractCode(msg[i].getMessageBody(),elloOTP);

                    }catch(Exception e) {
                        Logger.debugException(TAG, "Exception in parsing MT SMS", e);
                    }
                }
            }
        }

        /**
         * Set the new OTP, cancel the timer and post a Message to start the
         * Async task that sends the request
         */
        if(null != strOtp) {
            // The code is applied only when the field exists; the timer is cancelled first so its
            // expiry cannot show the retry screen, then message 1107 starts the request.
            if ( accessCodeEdit != null) {

                cancelMTSmsTimer();

                accessCodeEdit.setText(strOtp);
                // Places the cursor after the filled-in code.
                accessCodeEdit.setSelection(strOtp.length());
                serviceActivationEventHandler.sendMessage(serviceActivationEventHandler.obtainMessage(1107));
            }
        }
    }

    /**
     * Stores the next step and passes it to the listener once all permissions and the
     * battery whitelist are granted. Otherwise the permissions alert is shown and the step
     * is continued from onResume.
     * @param bundle
     * @param entry
     */
    private void continueActivation(Bundle bundle, ActivationStartActivity.ActivationFlow entry) {

        // Saved before the permission check so onResume can replay this exact step once the user
        // grants everything.
        savedArguments = bundle;
        activationEntry = entry;

        //Check for Runtime Permissions like RECORD AUDIO and Battery whitelist
        // if these are not granted, show the alert dialog
        if (PhoneUtils.isMarshmallowOrHigher()) {
            // All three conditions must hold to proceed at once; otherwise the permission screen
            // is shown and haveShownPermissionDozeMode sets up the replay in onResume.
            if(PhoneUtils.areAllPermsGranted() &&
                    PhoneUtils.isAppInWhiteList() && !SonusDevice.getInstance().needsWriteSettingsPermission()) {
                if (listener != null) {
                    listener.onNext(bundle, entry);
                }
            }
            else {
                Logger.warn(TAG,"All permissions are not granted/ App is not in whitelist.");
                UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                haveShownPermissionDozeMode = true;
            }
        }
        else {
            // Before Marshmallow none of these checks apply, so the step goes straight to the
            // listener, if one is set.
            if (listener != null) {
                listener.onNext(bundle, entry);
            }
        }
    }
}
