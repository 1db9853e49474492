/*
 * Shows a blacklist screen about a SafetyNet change and, when OK is pressed, runs a SafetyNet
 * check through SafetyNetHandler, which reports back through the callback methods here. Progress
 * callbacks post messages to a main-looper handler that shows or dismisses one shared progress
 * dialog, and results of the activity the handler launches return through onActivityResult under
 * request code 2000. On an OK completion with a passing check, a receiver for the native service
 * state event is registered and the engine is started. When that event arrives, the screen opens
 * Wi-Fi calling settings and finishes. onCreate must build the handler and dialog before any click
 * or callback uses them.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.registration.SafetyNetHandler;

/**
 * Activity prompts users to take safetynet action.
 */
public class SafetyNetActivity extends HandleBlackListActivity implements SafetyNetHandler.SafetyNetCallback {
    /**
     * Created once in onCreate and reused for every check; shown and dismissed only from
     * main-thread code.
     */
    private AlertDialog progressDialog;
    /**
     * Stays null until a successful completion registers it, so non-null means registered and
     * onDestroy must unregister it.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Built in onCreate; handleOkayClick and onCompletion call it without a null check.
     */
    private SafetyNetHandler safetyNetHandler;

    private static final String TAG = "SmartChat:SafetyNetActivity";

    private void createProgressDialog() {
        Log2.Logger2.info(TAG, "createProgressDialog()");
        // Only created here, not shown; if the factory gives null, showProgressDialog logs and
        // skips showing.
        this.progressDialog = (AlertDialog) DialogFactory.ProgressDialogs.create(this, getString(R.string.safetynet_progress_dialog));

    }

    @Override
    public void onProgressStart() {
        // Message 1 makes the handler show the dialog on the UI thread.
        this.progressDialogHandler.sendMessage(this.progressDialogHandler.obtainMessage(1));
    }

    public void showProgressDialog() {
        Log2.Logger2.info(TAG, "showProgressDialog()");
        if (this.progressDialog != null) {
            // Not cancelable, so the back key cannot close it while the check runs; only onProgressStop
            // dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.getWindow().addFlags(2);
            this.progressDialog.show();

        } else {
            Log2.Logger2.debug(TAG, "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * Bound to the main looper so onProgressStart and onProgressStop may be called from any thread while the dialog
     * is always shown and dismissed on the UI thread. What 1 shows the dialog and what 2 dismisses
     * it.
     */
    private final Handler progressDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log2.Logger2.debug(TAG, "progressDialogHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case 1:
                    Log2.Logger2.info(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                case 2:
                    Log2.Logger2.info(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public void openWifiCallingSettings() {
        Intent intent = new Intent(this, WiFiCallingSettingsScreen.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.Logger2.info(TAG, "Enter onActivityResult");
        Log2.Logger2.debug(TAG, "onActivityResult: requestCode (" + requestCode + "), resultCode (" + resultCode + ")");

        // 2000 matches the request code given to SafetyNetHandler in onCreate, so the result of
        // the screen it launched goes back to it; any other code goes to the base class.
        if (requestCode == 2000) {
            if (safetyNetHandler != null) {
                safetyNetHandler.onSafetyNetDialogResult(resultCode, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log2.Logger2.info(TAG, "Enter onActivityResult");
        super.onCreate(savedInstanceState);
        createProgressDialog();

        // Passes this activity both as the host that launches the resolution screen and as the
        // callback for progress and completion.
        safetyNetHandler = new SafetyNetHandler(this, 2000, this);

        TextView reasonDesc = (TextView) findViewById(com.rbbn.wfc.R.id.errortext_blacklist);
        if (reasonDesc != null) {
            reasonDesc.setText(getString(R.string.black_list_safetynet_changed));
        }

        int appStatus = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        TextView errCode = (TextView) findViewById(com.rbbn.wfc.R.id.errcode_blacklist);
        // The SafetyNet error code is appended only when the blacklist status is 0; for example,
        // status 0 adds a space and the code after the layout text, while any other status leaves
        // the text unchanged.
        if (errCode != null && appStatus == 0) {
            errCode.append(" " + ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode());
        }

        Button okButton = (Button) findViewById(com.rbbn.wfc.R.id.btn_blacklist_ok);
        if (okButton != null) {
            okButton.setText(R.string.black_list_next);
        }
    }

    @Override
    protected void onDestroy() {
        Log2.Logger2.info(TAG, "Enter onDestroy");
        // Pending show or dismiss messages are dropped first, so a queued show cannot reopen the
        // dialog after the activity is gone.
        progressDialogHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        // Unregisters only when a receiver was actually registered, since unregistering an unknown
        // receiver would throw.
        if (receiver != null)
            this.unregisterReceiver(receiver);
    }

    @Override
    protected void handleOkayClick(View v) {
        Log2.Logger2.info(TAG, "handleOkayButtonClick");
        // A true result closes the screen at once; on false it stays open and waits for the
        // handler's callbacks.
        if (safetyNetHandler.checkSafetyNet()) {
            finish();
        }
    }

    @Override
    public void onProgressStop() {
        // Message 2 makes the handler dismiss the dialog on the UI thread.
        this.progressDialogHandler.sendMessage(this.progressDialogHandler.obtainMessage(2));

    }

    @Override
    public void onCompletion(SafetyNetHandler.SafetyNetCallback.CompletionResult result) {
        Log2.Logger2.info(TAG, "Enter onSafetyNetHandlerCompletion");
        if (SafetyNetHandler.SafetyNetCallback.CompletionResult.SAFETY_NET_HANDLER_COMPLETION_RESULT_OK == result) {
            // The check is run again after completion; only a passing check leads to the receiver
            // and engine start.
            if (safetyNetHandler.checkSafetyNet()) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log2.Logger2.info(TAG, "Enter BroadcastReceiver::onReceive() " + intent.getAction());

                        if (NativeService.stateEventAction.equals(intent.getAction())) {

                            saveBlacklistedFlag();
                            NativeService.cancelNotification(SafetyNetActivity.this);

                            openWifiCallingSettings();
                            finish();
                        }
                    }
                };

                registerReceiver(receiver, new IntentFilter(NativeService.stateEventAction));

                // The receiver is registered before this call, so a state event broadcast once the
                // engine runs can reach it.
                SmartChatEngine.getInstance().startEngine();
            }
        }
    }
}
