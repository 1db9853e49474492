/*
 * Transparent host Activity that shows one dialog, picked by boolean extras in its launch intent:
 * an MMI error alert, a USSD progress spinner, a SIM choice for an outgoing number, an emergency
 * call over Wi-Fi prompt, or a reminder. For USSD, a broadcast receiver takes progress-dismiss and
 * response events and passes them to a Handler. The Handler's codes 1, 2 and 3 show the spinner,
 * dismiss it, and hang up the session. Parsed XML responses open either an input dialog, which
 * sends the user's reply as a SIP INFO on the same AvSession and shows the spinner again, or a
 * final dialog whose closing hangs up and finishes. The fields alertDialog, progressDialog and
 * ussdSessionId are shared by all these callbacks.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.OperationState;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ussd.UssdResponse;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class SCTransparentActivity extends Activity{

    /**
     * Set by registerUSSDReceiver and cleared in onDestroy, so the receiver is unregistered at
     * most once per registration.
     */
    private boolean mReceiverRegistered = false;
    private ProgressDialog progressDialog;
    /**
     * Intent that started this activity; its extras choose which dialog onCreate builds.
     */
    private Intent launchIntent = null;
    /**
     * Holds whichever AlertDialog is showing now; each USSD step replaces it, and dismiss paths
     * check it for null.
     */
    private AlertDialog alertDialog;
    private Button ussdSendButton;
    /**
     * Last text the user typed into the USSD input dialog, sent back to the network by
     * sendClickListener.
     */
    private String ussdChoice = null;
    private EditText ussdEditText;
    /**
     * Error-code values compared against the parsed USSD response in the Success branch: the first
     * two map to the invalid-MMI message, the third to the unknown-application message.
     */
    private String ussdErrorCode1 = "1";
    private String ussdErrorCode2 = "2";
    private String ussdErrorCode3 = "3";
    /**
     * AvSession id of the USSD call, read from the launch extras with a default of 0; 0 means no
     * session, and both sending a reply and hanging up are skipped then.
     */
    private long ussdSessionId;
    /**
     * Dial string kept from the launch extras so a Failure response with code 404 can pass it to
     * RegistrationRules for a retry over cellular.
     */
    private String mmiPhoneNumber = null;

    /**
     * Broadcast intent for the USSD expiry alarm; the matching PendingIntent is built once per
     * class load so each set call replaces the same alarm.
     */
    static Intent ussdExpiryTimerIntent = new Intent(
            "com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER");
    private static final PendingIntent ussdExpiryPendingIntent = PendingIntent
            .getBroadcast(AppContext.getContext(), 0,
                    ussdExpiryTimerIntent, 0);

    @Override
    protected void onCreate(Bundle data) {
        // Registered before any dialog is built so a USSD response or dismiss broadcast sent right
        // after launch is not missed.
        registerUSSDReceiver();
        Log2.d("SmartChat:SCTransparentActivity", "onCreate ");
        launchIntent = this.getIntent();
        if (launchIntent != null) {
            Bundle passedData = launchIntent.getExtras();
            if (passedData != null) {
                boolean isMMIAlertMsg = passedData.getBoolean("is_mmi_alert_msg");
                boolean isSIMSelectionMsg = passedData.getBoolean("simSelection");
                final boolean isEmergencyRedirect = passedData.getBoolean("emergencyCallRedirect");
                boolean isShowReminder = passedData
                        .getBoolean("showReminderToMoveMessagingAppIcons");
                Log2.d("SmartChat:SCTransparentActivity", "isShowReminderToMoveMessagingAppIcons : " + isShowReminder);
                Log2.d("SmartChat:SCTransparentActivity", "isSIMSelectionMsg : " + isSIMSelectionMsg);
                Log2.d("SmartChat:SCTransparentActivity", "isMMIAlertMsg : " + isMMIAlertMsg);
                boolean isUSSDProgressDialog = passedData.getBoolean("is_ussd_progress_dialog");
                Log2.d("SmartChat:SCTransparentActivity","isUSSDProgressDialog : "+isUSSDProgressDialog);

                // The flags are checked in a fixed order and only the first true one is handled;
                // with no extras or no flag set, no dialog is shown and the activity stays open.
                if (isMMIAlertMsg) {
                    // Single-button alert built from a string resource id in the extras; OK both
                    // dismisses and finishes the activity.
                    this.setTheme(com.rbbn.wfc.R.style.Theme_Transparent);
                    int messageId = passedData.getInt("mmi_msg");
                    alertDialog = (AlertDialog) DialogFactory.createAlertDialog(this, messageId , new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            finish();
                        }
                    }, R.string.alert_title_mmi_error, 0, R.string.ok_button);
                    alertDialog.show();
                }
                else  if(isUSSDProgressDialog){
                    this.setTheme(com.rbbn.wfc.R.style.Theme_Transparent);
                    // The number is kept only if present; without it a 404 Failure later just
                    // dismisses the spinner and does not retry.
                    if (passedData.getString("mmi_msg") != null) {
                        mmiPhoneNumber = passedData.getString("mmi_msg");
                        Log2.d("SmartChat:SCTransparentActivity", "mPhoneNumber : " + mmiPhoneNumber);
                    }
                    ussdSessionId = passedData.getLong("com.selnevan.ello.ussd_sessionid",0);
                    // Queued rather than called directly, so the spinner and its expiry alarm
                    // start after onCreate returns, through the same handler path as later steps.
                    progressHandler.sendMessage(progressHandler.obtainMessage(1));
                }
                else if (isSIMSelectionMsg) {
                    this.setTheme(com.rbbn.wfc.R.style.Opaque_80percent);
                    final String phoneNumber = passedData.getString("contact_number");
                    Log2.d("SmartChat:SCTransparentActivity", "phoneNumber : " + phoneNumber);
                    // First listener handles the SIM-0 choice, second the SIM-1 choice; each
                    // records the route state with PhoneUtils before dismissing and finishing.
                    alertDialog = DialogFactory.createSimSelectionDialog(this, phoneNumber, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log2.d("SmartChat:SCTransparentActivity", "sim1Listener");
                            String phoneNumber2 = phoneNumber;
                            // If the dialed string parses as an MMI code, it is routed as an MMI
                            // command instead of a call, and the Wi-Fi and device checks below are
                            // skipped.
                            GsmMmiCodeParser gsmMmiParser = GsmMmiCodeParser
                                    .newFromDialString(
                                            phoneNumber2,
                                            AppContext.getContext(),
                                            false);
                            if (gsmMmiParser != null) {
                                Log2.d("SmartChat:SCTransparentActivity",
                                        "GsmMmiParser is NOT Null, SIM-0 is selected ");
                                UiUtils.handleMmiCommandRouting(
                                        SCTransparentActivity.this, phoneNumber2,
                                        gsmMmiParser);
                                PhoneUtils.setRouteState(0);
                                alertDialog.dismiss();
                                finish();
                                return;
                            }
                            // A normal call on SIM 0 goes over Wi-Fi only when both the MMTEL
                            // feature tag and SIP are registered; otherwise it is handed to the
                            // device with slot 0 and an expiry timer starts for the route.
                            if (RegistrationRules.FeatureTags.mmtelRegistered
                                    && SipService.registered) {
                                UiUtils.routeCallOverWifi(phoneNumber);
                            } else {
                                DeviceManager.getInstance(SCTransparentActivity.this).sendMessage(
                                        SCTransparentActivity.this,
                                        phoneNumber, 0);
                                PhoneUtils.startCallRouteExpiryTimer(SCTransparentActivity.this);
                            }
                            PhoneUtils.setRouteState(0);
                            alertDialog.dismiss();
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            Log2.d("SmartChat:SCTransparentActivity",
                                    "sim2Listener");
                            // An existing AV session blocks a second-SIM call. The check is for
                            // exactly one session, and the user sees a toast before the activity
                            // closes.
                            if (AvSession.getSessionCount() == 1) {
                                Log2.d(
                                        "SmartChat:SCTransparentActivity",
                                        "Cannot place a call on SIM1 while there is a call on SIM0");
                                Toast.makeText(
                                        SCTransparentActivity.this,
                                        getString(R.string.toast_sim2_reject), Toast.LENGTH_LONG)
                                        .show();
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                finish();
                                return;
                            }
                            // Slot 1 selects the second SIM; the route expiry timer is started the
                            // same way as for the SIM-0 device path.
                            DeviceManager.getInstance(SCTransparentActivity.this).sendMessage(
                                    SCTransparentActivity.this,
                                    phoneNumber, 1);
                            PhoneUtils
                                    .startCallRouteExpiryTimer(SCTransparentActivity.this);
                           PhoneUtils.setRouteState(1);
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                    // Cancelling the dialog (for example by back or outside touch) finishes the
                    // activity, so the transparent window never stays behind empty.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log2.d("SmartChat:SCTransparentActivity", "onCancel");
                            finish();
                        }
                    });
                } else if (isEmergencyRedirect) {

                    final String Number = passedData.getString("contact_number");
                    // Plain Dialog reusing a two-button layout; the text views and buttons are
                    // relabelled for the emergency prompt.
                    final Dialog dialog = new Dialog(SCTransparentActivity.this);
                    Log2.i("SmartChat:SCTransparentActivity", "showPopUPForEmergencyRedirect  and Number is "+Number);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(com.rbbn.wfc.R.layout.custom_dialog_delete_conversation);
                    TextView text1 = (TextView) dialog.findViewById(com.rbbn.wfc.R.id.mTxt1);
                    final TextView text2 = (TextView) dialog.findViewById(com.rbbn.wfc.R.id.mTxt2);
                    text1.setText(getResources().getString(R.string.emergency_call));
                    text2.setText(getResources().getString(R.string.emergency_call_over_wi_fi));
                    final Button btnPositive = (Button) dialog.findViewById(com.rbbn.wfc.R.id.dialog_delete_btn);
                    btnPositive.setText(getResources().getString(R.string.ok));
                    final Button btnCancel = (Button) dialog.findViewById(com.rbbn.wfc.R.id.dialog_cancel_btn);

                    btnCancel.setText(getResources().getString(R.string.cancel_cap));

                    // Adds a right margin of 100 pixels to the cancel button to space it from the
                    // OK button in this layout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnCancel.getLayoutParams();
                    params.setMargins(0, 0, 100, 0);
                    btnCancel.setLayoutParams(params);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Dismissed before routing so the call screen is not covered, then the
                            // activity finishes.
                            UiUtils.routeCallOverWifi(Number);
                            SCTransparentActivity.this.finish();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            SCTransparentActivity.this.finish();
                        }
                    });
                    dialog.show();
                } else if (isShowReminder) {

                    this.setTheme(com.rbbn.wfc.R.style.Opaque_30percent);
                    // Reminder dialog with a single acknowledge action; both that action and
                    // cancel end the activity.
                    alertDialog = DialogFactory.createReminderDialog(this, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log2.d("SmartChat:SCTransparentActivity", "onCancel");
                            finish();
                        }
                    });
                }
            }
        }
        // Called after the dialog setup so the setTheme calls above are applied before the base
        // onCreate runs.
        super.onCreate(data);
        UiUtils.setStatusBarTint(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
    }

    @Override
    protected void onDestroy() {
        Log2.d("SmartChat:SCTransparentActivity", "onDestroy()");
        super.onDestroy();
        // Guarded by the flag because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (mReceiverRegistered) {
            unregisterReceiver(eventReceiver);
            mReceiverRegistered = false;
        }
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.d("SmartChat:SCTransparentActivity", "onPause()");
        // On single-SIM devices, leaving the screen ends the USSD flow: the spinner is dismissed,
        // the session hung up (code 3 reads ussdSessionId when handled), and the activity
        // finishes. On dual-SIM devices it stays open.
        if(!PhoneUtils.isDualSim()){
            // Messages are queued in order, so the spinner is dismissed before the hang-up runs.
            progressHandler.sendMessage(progressHandler.obtainMessage(2));
            progressHandler.sendMessage(progressHandler.obtainMessage(3));
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * USSDonClickListener
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ussdEditText != null) {
                // The keyboard is hidden before the input dialog is dismissed, using the edit
                // text's window token while it is still attached.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(ussdEditText.getWindowToken(), 0);
                }
                ussdChoice = ussdEditText.getText().toString();
                Log2.d("SmartChat:SCTransparentActivity", "onclick Ussd furtherInfo mUssdChoice:: " + ussdChoice
                        + " ussdSessionId: " + ussdSessionId);
                if (ussdChoice != null && !ussdChoice.isEmpty() && ussdSessionId != 0) {
                    // The session is looked up by id each time; if it has ended, only an error is
                    // logged and the dialog is left showing.
                    AvSession avSession = AvSession.findSessionById(ussdSessionId);
                    if (avSession != null) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        // The reply is wrapped in USSD XML, copied into a direct ByteBuffer, and
                        // sent as an INFO with the USSD info-package headers and content type.
                        String sendInfoXml = PhoneUtils.formUSSDXml(ussdChoice);
                        byte[] content = sendInfoXml.getBytes();
                        ByteBuffer contentBuf = ByteBuffer.allocateDirect(content.length);
                        contentBuf.put(content);
                        avSession.addHeader("Recv-Info", "g.3gpp.ussd");
                        avSession.addHeader("Info-Package", "g.3gpp.ussd");
                        boolean sendInfoResult = avSession.sendInfo2(contentBuf,
                                "application/vnd.3gpp.ussd+xml");
                        Log2.d("SmartChat:SCTransparentActivity", "sendListener onclick sendInfoResult: "
                                + sendInfoResult);
                        // The spinner comes back while waiting for the network's next USSD
                        // response broadcast.
                        progressHandler
                                .sendMessage(progressHandler.obtainMessage(1));
                    } else {
                        Log2.e("SmartChat:SCTransparentActivity", "sendListener onclick avSession is Null ");
                    }
                }
            }
        }
    };

    /**
     * Cancel listener
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            progressHandler.sendMessage(progressHandler.obtainMessage(3));
            finish();
        }

    };

    /**
     * Shows or dismisses the USSD progress dialog and hangs up the USSD session.
     */
    private final Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log2.d("SmartChat:SCTransparentActivity", "progressDialogHandler called : msg.what : "
                    + msg.what);
            switch (msg.what) {
                case 1:
                    displayUssdProgressBar();
                    break;
                case 2:
                    dismissUssdProgressBar();
                    break;
                case 3:
                    // Uses the field's value at handling time, so a later change to ussdSessionId
                    // affects hang-ups already queued.
                    hangUpUssdCall(ussdSessionId);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * EventReceiver
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log2.d("SmartChat:SCTransparentActivity", "mEventReceiver onReceive : action : " + action);

            if (action.equals("com.selnevan.ello.DISMISS_USSD_PROGRESS")) {
                Log2.d("SmartChat:SCTransparentActivity", "mEventReceiver onReceive : action USSD Dismiss ");
                // Only the spinner goes away; the session and activity are left as they are.
                progressHandler.sendMessage(progressHandler.obtainMessage(2));
            }else if(action.equals("com.selnevan.ello.USSD_RESPONSE")){
                try {
                    String mUssdStrResponse = intent.getStringExtra("responseXML");
                    // A missing code defaults to 0, which in the Failure branch falls outside the
                    // 300–699 range and gives the invalid-MMI dialog.
                    short ussdCode = intent.getShortExtra("com.selnevan.ello.ussd_code", (short) 0);
                    OperationState ussdResponseType = (OperationState) intent.getSerializableExtra("responseType");
                    Log2.d("SmartChat:SCTransparentActivity", "mEventReceiver onReceive : mUssdStrResponse: "
                            + mUssdStrResponse +" ussdResponseType: "
                            + ussdResponseType +" mUssdCode: "+ ussdCode);
                    handleUssdResponse(mUssdStrResponse,ussdResponseType,ussdCode);

                } catch (Exception ex){
                    Log2.w("SmartChat:SCTransparentActivity","exception in handling USSD response "+ex.getMessage());
                    displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                }
            }
        }
    };

    private void registerUSSDReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.DISMISS_USSD_PROGRESS");
        intentFilter.addAction("com.selnevan.ello.USSD_RESPONSE");
        // RECEIVER_NOT_EXPORTED is required for runtime receivers from API 33; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, intentFilter);
        }
        mReceiverRegistered = true;
    }

    /**
     * display the edit dialog for the NI response
     */
    private void displayUssdInfoDialog(String promptMessage) {
        Log2.d("SmartChat:SCTransparentActivity", "Enter displayUssdInfoPopUpDialog");
        progressHandler.sendMessage(progressHandler.obtainMessage(2));

        // The spinner is dismissed first so the input dialog is not shown under it. Send and
        // cancel use the shared listeners declared above.
        alertDialog = DialogFactory.createUssdInputDialog(SCTransparentActivity.this, promptMessage, R.string.send, R.string.cancel_button, sendClickListener, cancelClickListener);
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    // Back here works like cancel: it hangs up the session and finishes instead of
                    // only closing the dialog.
                    case KeyEvent.KEYCODE_BACK:
                        alertDialog.dismiss();
                        progressHandler.sendMessage(progressHandler.obtainMessage(3));
                        finish();
                        return true;
                }
                return false;
            }
        });
        ussdEditText = (EditText) alertDialog.findViewById(com.rbbn.wfc.R.id.body_text_ussd);
        // The send button is enabled only while the text is non-empty. The watcher reads
        // ussdSendButton only on edits, which happen after the assignment at the end of this
        // method.
        ussdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (text != null && !text.toString().isEmpty()) {
                    ussdSendButton.setEnabled(true);
                } else {
                    ussdSendButton.setEnabled(false);
                }
            }
        });
        ussdSendButton = (Button) alertDialog.findViewById(com.rbbn.wfc.R.id.default_send);
    }

    /**
     * dismissUSSDProgressbar
     */
    private void dismissUssdProgressBar() {
        Log2.d("SmartChat:SCTransparentActivity", "Enter dismissUSSDProgressbar");
        // The reference is cleared after dismissal, so repeated dismiss messages (from onPause,
        // back, or a broadcast) do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * displayUSSDByeResponseDialog
     */
    private void displayUssdByeResponseDialog(String promptMessage) {

        Log2.d("SmartChat:SCTransparentActivity", "enter displayUssdByeResponseDialog ussdByeResponse: "
                + promptMessage);
        // Every final message first dismisses the spinner; a title of 0 shows no title.
        progressHandler.sendMessage(progressHandler.obtainMessage(2));
        alertDialog = (AlertDialog) DialogFactory.createAlertDialog(this, promptMessage, new View.OnClickListener() {
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Closing the final message, by OK or by back, always hangs up the session and
                // finishes the activity.
                progressHandler.sendMessage(progressHandler.obtainMessage(3));
                finish();
            }
        }, 0, 0, R.string.ok_button);
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        progressHandler.sendMessage(progressHandler.obtainMessage(3));
                        finish();
                        return true;
                }
                return false;
            }
        });
        alertDialog.show();
    }

    /**
     * display the USSD Progress Dialog
     */
    private void displayUssdProgressBar() {
        Log2.d("SmartChat:SCTransparentActivity", "Enter displayUSSDProgressBar");
        // A new dialog is made on each call. It is not cancelable, so back reaches only the key
        // listener, which dismisses it, hangs up and finishes on the first back event.
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        progressHandler.sendMessage(progressHandler.obtainMessage(2));
                        progressHandler.sendMessage(progressHandler.obtainMessage(3));
                        finish();
                        return true;
                }
                return false;
            }
        });

        progressDialog.setMessage(getString(R.string.str_ussd_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Timeout is the configured NETWORK_SOC_TIMER times 2 times 1000 ms; with a configured
        // value of 30 this gives 60000 ms after the current elapsed-realtime clock.
        int ussdFailInterval = SmartChatEngine.getInstance().getConfiguration()
                .getInt("NETWORK_SOC_TIMER",
                        NgnConfig.DEFAULT_NETWORK_SOC_TIMER) * 2 * 1000;
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Any earlier expiry alarm is cancelled first, so each new spinner restarts the one
        // pending timeout.
        alarmService.cancel(ussdExpiryPendingIntent);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + ussdFailInterval,
                ussdExpiryPendingIntent);
    }

    /**
     * handleusssdresponse
     *
     * @throws Exception
     */
    private void handleUssdResponse(String mUssdStrResponse, OperationState ussdResponseType, short mUssdCode) throws Exception {
        UssdResponse ussdresponse = null;
        // A null or empty body leaves ussdresponse null, so the branches below fall back to the
        // invalid-MMI message; parse errors propagate to the receiver's catch.
        if (mUssdStrResponse != null && !mUssdStrResponse.isEmpty()) {
            ussdresponse = XmlParser.parseUssdResponseXml(new ByteArrayInputStream(mUssdStrResponse.trim().getBytes()));
            Log2.d("SmartChat:SCTransparentActivity", "ussdresponse.getUssdString() : " + ussdresponse.getUssdString());
            Log2.d("SmartChat:SCTransparentActivity", "ussdresponse.getErrorCode() : " + ussdresponse.getErrorCode());
        }
        if (ussdResponseType != null) {
            // A null response type is ignored, leaving the spinner and current dialog as they are.
            switch (ussdResponseType) {
                case Intermediate:
                    Log2.d("SmartChat:SCTransparentActivity", "handleUSSDResponse Case Intermediate");
                    // Intermediate means the network expects input, so its text becomes the prompt
                    // of the input dialog instead of a final message.
                    if (ussdresponse != null && ussdresponse.getUssdString() != null) {
                        displayUssdInfoDialog(ussdresponse.getUssdString());
                    } else {
                        displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                    }
                    break;
                case Success:
                    Log2.d("SmartChat:SCTransparentActivity", "handleUSSDResponse Case Success");
                    // A USSD string takes priority over an error code. An error code other than
                    // the three compared values shows no dialog.
                    if (ussdresponse != null && ussdresponse.getUssdString() != null) {
                        displayUssdByeResponseDialog(ussdresponse.getUssdString());
                    } else if (ussdresponse != null && ussdresponse.getErrorCode() != null) {
                        if (ussdresponse.getErrorCode().equals(ussdErrorCode1)
                                || ussdresponse.getErrorCode().equals(ussdErrorCode2)) {
                            displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                        } else if (ussdresponse.getErrorCode().equals(ussdErrorCode3)) {
                            displayUssdByeResponseDialog(getString(R.string.str_unknown_application));
                        }
                    } else {
                        displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                    }
                    break;
                case Failure:
                    Log2.d("SmartChat:SCTransparentActivity", "handleUSSDResponse Case Failure mUssdCode: "+mUssdCode);
                    // Codes 300 to 699, or 903, pass the outer check, but only 404 is handled
                    // differently. For example, 486 and 200 both end in the invalid-MMI dialog,
                    // while 404 with a stored number retries.
                    if ((mUssdCode > 299 && mUssdCode <= 699) || mUssdCode == 903) {
                        if (mUssdCode == 404) {
                            Log2.d("SmartChat:SCTransparentActivity","Handle 404 not found response to Invite.Retry USSD command over cellular");
                            progressHandler.sendMessage(progressHandler.obtainMessage(2));
                            if (mmiPhoneNumber != null && !mmiPhoneNumber.isEmpty()) {
                                // The Wi-Fi USSD session is hung up before the same MMI string is
                                // passed to RegistrationRules with true, and the activity finishes
                                // without showing a result.
                                progressHandler.sendMessage(progressHandler.obtainMessage(3));
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }

                                RegistrationRules.onMMICommandProcessingStarted(mmiPhoneNumber, true);
                                finish();
                            }
                        } else {
                            displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                        }
                    } else {
                        displayUssdByeResponseDialog(getString(R.string.str_invalid_mmi));
                    }
                    break;
            }
        }
    }

    /**
     * Hangs up the USSD session if one is active.
     */
    private void hangUpUssdCall(long ussdSessionId) {
        Log2.d("SmartChat:SCTransparentActivity", "Enter hangUpUSSDCall");
        // The parameter shadows the field; 0 means no session was given at launch, so no hang-up
        // is sent.
        if (ussdSessionId != 0) {
            CallController.hangUpCall2(ussdSessionId);
        }
    }

}
