/*
 * Gates the app behind a device-security check: it first asks Google Play services whether they
 * are usable, then either requests a SafetyNet attestation (when an API key is configured) or
 * reads the Verify Apps setting, and can chain from a passed attestation into the Verify Apps
 * query. Progress is tracked in a private state enum that also lets asynchronous listeners drop
 * responses that arrive after the run has moved on, while a 60-second countdown timer bounds each
 * remote query. With an Activity, problems are shown as Play services or terminal dialogs and
 * outcomes go to a SafetyNetCallback. With only a Context, problems set a blacklist error code and
 * show a notification. A static flag records a pass for all instances in the process.
 */
package com.selnevan.ello.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.rbbn.wfc.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An instance can be reused: onSafetyNetFailure puts the state back to INIT so a later
 * checkSafetyNet starts again, while the FAILED and COMPLETED states stop checkSafetyNet from
 * starting a new run.
 */
public class SafetyNetHandler {
    private static final String TAG = "SmartChat:SafetyNetHandler";
    /**
     * Shared by every instance in the process; only onSafetyNetSuccess sets it, nothing here
     * clears it, and needsPostActivationCheck reads it.
     */
    private static boolean safetyNetPassed;
    /**
     * Source of the 24 random bytes that start every nonce.
     */
    private final SecureRandom random = new SecureRandom();
    private String packageName;
    private Context context;
    private Activity activity;
    private ProgressState state;
    private int dialogRequestCode;
    /**
     * Kept from the latest attestation request so verifyNonce can compare the returned nonce byte
     * for byte; each new request replaces it.
     */
    private byte[] nonce;
    /**
     * Milliseconds at the latest attestation request; it is part of the nonce data and is logged
     * when the response arrives.
     */
    private long requestTime;
    private CountDownTimer responseTimer = null;
    private AlertDialog terminalDialog;
    /**
     * Set by stopResponseTimer and cleared by startResponseTimer; onProgressTimeout does nothing
     * while it is set, so a timer finish after a handled response has no effect.
     */
    private boolean responseTimerStopped;
    /**
     * Counts timer ticks for logging only; reset on each start.
     */
    private int tickCount;
    private SafetyNetCallback callback;
    /**
     * Pairs onProgressStart with onProgressStop, so each fires at most once per busy period
     * however often notifyBusy or notifyIdle is called.
     */
    private boolean callbackActive;
    /**
     * Availability result from the previous checkGooglePlayServices call; its start value 0
     * differs from SERVICE_VERSION_UPDATE_REQUIRED, so the first result is never remapped.
     */
    private int lastGpResult = 0;

    /**
     * Interactive form: the activity is needed for every dialog, scopes the attestation listeners,
     * and receives the Play services dialog result under dialogRequestCode, which must be passed
     * on to onSafetyNetDialogResult.
     */
    public SafetyNetHandler(Activity activity,
                            int dialogRequestCode,
                            SafetyNetCallback callback) {
        Log2.info(TAG, "Interactive SafetyNet Handler");
        // Built before anything else; when called off the main thread the timer only exists once
        // the posted runnable has run.
        createResponseTimer();
        this.packageName = activity.getPackageName();
        this.activity = activity;
        this.context = activity;
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_INIT);
        this.dialogRequestCode = dialogRequestCode;
        this.callback = callback;
    }

    /**
     * Context-only form: with no activity and no callback, every problem ends in a blacklist
     * notification or a silent reset instead of a dialog, and no progress or completion events are
     * sent.
     */
    public SafetyNetHandler(Context context) {
        Log2.info(TAG, "Noninteractive SafetyNet Handler");
        createResponseTimer();
        this.packageName = context.getPackageName();
        this.activity = null;
        this.context = context;
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_INIT);
        this.dialogRequestCode = 0;
        this.callback = null;
    }

    /**
     * True only when no instance in this process has passed yet and service activation is already
     * complete; for example, activation done and no pass yet gives true, while a pass earlier in
     * the process gives false.
     */
    public static boolean needsPostActivationCheck(Context context) {
        Log2.info(TAG, "Enter doPostActivationSafetyNetCheck");
        boolean needsCheck = !safetyNetPassed &&
                ServiceActivationUtil.isServiceActivationComplete(context);
        Log2.debug(TAG, "Needs post-activation check? " + needsCheck);
        return needsCheck;
    }

    /**
     * Records the SafetyNet API blacklist code and shows a notification; it leaves handler state
     * to the caller.
     */
    public static void blacklistSafetyNetApi(Context context) {
        Log2.info(TAG, "Enter doSafetyNetApiBlacklist");
        ServiceActivationUtil.setBlacklistErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI);
        AppLibBridge.appInterface.showNotification(context, false, false);
    }

    /**
     * Records the attestation blacklist code and notifies; before activation is complete it also
     * finishes the activation screens by broadcast and opens HandleBlackListActivity, while after
     * activation only the notification is shown.
     */
    public static void blacklistAttestation(Context context) {
        Log2.info(TAG, "Enter doSafetyNetAttestationBlacklist");
        ServiceActivationUtil.setBlacklistErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ATTESTESTION);
        AppLibBridge.appInterface.showNotification(context, false, false);
        if (!ServiceActivationUtil.isServiceActivationComplete(context)) {
            ActivationStartActivity.sendFinishBroadcast(context);
            Intent intent = new Intent(context, HandleBlackListActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Entry point, and the only public call that starts a run. With neither check configured it
     * completes at once and returns true, without a callback and without setting safetyNetPassed.
     * Otherwise a run starts only from INIT, and the return value is false until the asynchronous
     * steps reach COMPLETED; the outcome arrives through the callback.
     */
    public boolean checkSafetyNet() {
        boolean doVerifyApps = ConfigStore.AppSettings.SafetyNet.isSafetyNetVerifyAppsEnabled();
        final String apiKey = ConfigStore.AppSettings.SafetyNet.getSafetyNetApiKey();
        // Attestation is wanted only when the configured key is non-null and non-empty.
        boolean doAttestation = isApiKeyPresent(apiKey);
        Log2.debug(TAG, "doVerifyApps = " + doVerifyApps);
        Log2.debug(TAG, "doAttestation = " + doAttestation);

        if (!doAttestation && !doVerifyApps) {
            setState(ProgressState.SAFETYNET_PROGRESS_STATE_COMPLETED);
        } else {
            // Calls made while a run is already in progress, or after it completed or failed, only
            // report the current completion.
            if (state == ProgressState.SAFETYNET_PROGRESS_STATE_INIT) {
                checkGooglePlayServices();
            }
        }
        Log2.debug(TAG, "state (" + state + "), isDone (" + isComplete() + ")");
        return isComplete();
    }

    private boolean isApiKeyPresent(String apiKey) {
        return (apiKey != null && !apiKey.isEmpty());
    }

    /**
     * Branches on the availability result: success chooses attestation or the Verify Apps query by
     * the API key; a failure shows the Play services dialog, a terminal dialog or, without an
     * activity, the API blacklist notification.
     */
    private void checkGooglePlayServices() {
        Log2.info(TAG, "Enter handleCheckApiRequest");
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int gpResult = googleApi.isGooglePlayServicesAvailable(context);
        Log2.debug(TAG, "GoogleApiAvailability result = " + gpResult);

        setState(ProgressState.SAFETYNET_PROGRESS_STATE_TESTING_GP_AVAILABILITY);
        // Busy is signalled before branching, and notifyBusy fires only once per busy period, so
        // re-running this method after the Play services dialog does not send a second
        // onProgressStart.
        notifyBusy();
        if (gpResult == ConnectionResult.SUCCESS) {
            String apiKey = ConfigStore.AppSettings.SafetyNet.getSafetyNetApiKey();
            if (!isApiKeyPresent(apiKey)) {
                queryVerifyApps();
            } else {
                sendAttestationRequest();
            }
        } else {
            if (hasActivity()) {
                // Dialogs are only shown when running with an activity.
                // A repeated update-required result is handled as a disabled service.
                if (gpResult == lastGpResult && lastGpResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    // For example, the user comes back from the update dialog without updating:
                    // the second SERVICE_VERSION_UPDATE_REQUIRED becomes SERVICE_DISABLED and then
                    // goes through isUserResolvableError.
                    gpResult = ConnectionResult.SERVICE_DISABLED;
                }
                if (googleApi.isUserResolvableError(gpResult)) {
                    // The wait is now on the user, so progress is reported as stopped before the
                    // dialog appears.
                    notifyIdle();
                    setState(ProgressState.SAFETYNET_PROGRESS_STATE_DISPLAYING_GP_DIALOG);
                    // The dialog's result returns to the activity under dialogRequestCode;
                    // onSafetyNetDialogResult then repeats this check.
                    Dialog gpDialog = googleApi.getErrorDialog(activity, gpResult, dialogRequestCode);
                    gpDialog.show();
                } else {
                    displayTerminalDialog(context.getString(R.string.safetynet_terminal_dialog));
                }
            } else {
                displayApiNotification();
            }
        }
        // The possibly remapped value is stored, so after a remap to SERVICE_DISABLED a third
        // update-required result in a row is not remapped.
        lastGpResult = gpResult;
    }

    /**
     * Signals onProgressStart only when no busy period is open and a callback exists.
     */
    private void notifyBusy() {
        if ((!callbackActive) && (callback != null)) {
            callback.onProgressStart();
            callbackActive = true;
        }
    }

    /**
     * Closes the open busy period with onProgressStop; with none open it does nothing.
     */
    private void notifyIdle() {
        if (callbackActive && (callback != null)) {
            callback.onProgressStop();
            callbackActive = false;
        }
    }

    /**
     * Only COMPLETED counts; FAILED and every in-progress state give false.
     */
    public boolean isComplete() {
        return (state == ProgressState.SAFETYNET_PROGRESS_STATE_COMPLETED);
    }

    private void setState(ProgressState state) {
        Log2.debug(TAG, "Old state (" + this.state + "), new state (" + state + ")");
        this.state = state;
    }

    /**
     * Builds a fresh nonce and starts the timer before the request goes out. For package "a.b" and
     * requestTime 1000 the nonce is 24 random bytes followed by the bytes of "a.b1000".
     */
    private void sendAttestationRequest() {
        Log2.info(TAG, "Enter handleAttestationQueryRequest");
        final String apiKey = ConfigStore.AppSettings.SafetyNet.getSafetyNetApiKey();

        setState(ProgressState.SAFETYNET_PROGRESS_STATE_QUERYING_ATTESTATION);
        requestTime = System.currentTimeMillis();
        nonce = buildNonce(packageName + requestTime);
        startResponseTimer();
        if (activity != null) {
            SafetyNetClient client = SafetyNet.getClient(context);
            Task<SafetyNetApi.AttestationResponse> resultTask = client.attest(nonce, apiKey);
            // Activity-scoped listeners are removed when the activity stops, so a response
            // arriving afterwards is not delivered here.
            resultTask.addOnSuccessListener(activity, new AttestationSuccessListener());
            resultTask.addOnFailureListener(activity, new AttestationFailureListener());
        } else {
            SafetyNetClient client = SafetyNet.getClient(context);
            Task<SafetyNetApi.AttestationResponse> resultTask = client.attest(nonce, apiKey);
            resultTask.addOnSuccessListener(new AttestationSuccessListener());
            resultTask.addOnFailureListener(new AttestationFailureListener());
        }
    }

    /**
     * Runs when the 60-second timer finishes without a handled response. The state leaves the
     * querying states here, through the terminal dialog or the reset to INIT, so a response
     * arriving later is ignored by the listeners' state checks.
     */
    private void onProgressTimeout() {
        Log2.info(TAG, "Enter handleProgressDialogTimeout");
        if (!responseTimerStopped) {
            if (hasActivity()) {
                displayTerminalDialog(context.getString(R.string.safetynet_retry_dialog));
            } else
                onSafetyNetFailure();
        }
    }

    /**
     * Marks the run FAILED, blacklists the API and sets the registration status; no completion
     * callback is sent, and checkSafetyNet will not restart this instance.
     */
    private void displayApiNotification() {
        Log2.info(TAG, "Enter displaySafetyNetApiNotification");
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_FAILED);
        blacklistSafetyNetApi(context);
        RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_SAFETYNET_SECURITY_FAILURE);
    }

    /**
     * Same as displayApiNotification but for attestation failures; payloadString is only logged.
     */
    private void displayAttestationNotification(String payloadString) {
        Log2.info(TAG, "Enter displaySafetyNetAttestationNotification");
        Log2.debug(TAG, "payloadString: " + payloadString);
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_FAILED);
        blacklistAttestation(context);
        RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_ATTESTATION_SECURITY_FAILURE);
    }

    /**
     * Resets to INIT so checkSafetyNet can try again, then reports ERROR; it does not call
     * notifyIdle itself.
     */
    private void onSafetyNetFailure() {
        Log2.info(TAG, "Enter handleSafetyNetUnsuccessfulCompletion");
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_INIT);
        if (callback != null) {
            callback.onCompletion(SafetyNetCallback.CompletionResult.SAFETY_NET_HANDLER_COMPLETION_RESULT_ERROR);
        }
    }

    /**
     * The only place that sets COMPLETED after a real check and the shared pass flag; it closes
     * the busy period before reporting OK.
     */
    private void onSafetyNetSuccess() {
        Log2.info(TAG, "Enter handleSafetyNetSuccessfulCompletion");
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_COMPLETED);
        safetyNetPassed = true;
        notifyIdle();
        if (callback != null) {
            callback.onCompletion(SafetyNetCallback.CompletionResult.SAFETY_NET_HANDLER_COMPLETION_RESULT_OK);
        }
    }

    /**
     * All checks must pass and && stops at the first false, so later checks and their error logs
     * are skipped. The first three only require the timestamp, basic integrity and CTS fields to
     * be present; their values are not read here.
     */
    private Boolean verifyAttestationBasic(SafetyNetAttestation response) {
        Log2.info(TAG, "Enter verifyAttestationStatementBasic");
        if (response == null) {
            Log2.error(TAG, "Response is null.");
            return false;
        }
        return response.hasTimestampMs() &&
                response.hasBasicIntegrity() &&
                response.hasCtsProfileMatch() &&
                verifyPackageName(response) &&
                verifyNonce(response) &&
                verifyCertificateDigests(response) &&
                verifyApkDigests(response);
    }

    /**
     * Package names match ignoring case; a missing name counts as a mismatch.
     */
    private boolean verifyPackageName(SafetyNetAttestation response) {
        boolean same = false;
        if (response != null) {
            if (response.hasApkPackageName() &&
                    packageName.equalsIgnoreCase(response.getApkPackageName())) {
                same = true;
            }
            if (!same) {
                Log2.error(TAG, "Package names not the same: " + packageName +
                        ", " + response.getApkPackageName());
            }
        } else {
            Log2.error(TAG, "response is null");
        }
        return same;
    }

    /**
     * Compares with the nonce of this instance's latest request, so a response to an older request
     * fails.
     */
    private boolean verifyNonce(SafetyNetAttestation response) {
        boolean noncesMatch = false;
        if (response != null) {
            if (response.hasNonce() &&
                    Arrays.equals(nonce, response.getNonceBytes())) {
                noncesMatch = true;
            }
            if (!noncesMatch) {
                Log2.error(TAG, "nonces not equal: " + Arrays.toString(nonce) +
                        ", " + Arrays.toString(response.getNonceBytes()));
            }
        } else {
            Log2.error(TAG, "response is null");
        }
        return noncesMatch;
    }

    private boolean verifyCertificateDigests(SafetyNetAttestation response) {
        boolean digestsMatch = false;
        if (response != null) {
            if (response.hasApkCertificateDigestSha256()) {
                // Arrays.equals compares element by element in order, so the signing digests must
                // match in count and order, not just as a set.
                digestsMatch = Arrays.equals(
                        SafetyNetUtils.getSignatureDigests(context, packageName).toArray(),
                        response.getApkCertificateDigestSha256());
            }
        }
        if (!digestsMatch) {
            Log2.error(TAG, "Certificate digests not equal");
        }
        return digestsMatch;
    }

    private boolean verifyApkDigests(SafetyNetAttestation response) {
        boolean digestsMatch = false;
        if (response != null) {
            if (response.hasApkDigestSha256()) {
                // Compares the locally computed Base64 APK digest string with the one in the
                // attestation.
                digestsMatch = SafetyNetUtils.getApkDigestBase64(context).equals(response.getApkDigestSha256());
            }
        }
        if (!digestsMatch) {
            Log2.error(TAG, "APK digests not equal");
        }
        return digestsMatch;
    }

    /**
     * Builds a nonce from 24 random bytes followed by the bytes of the given data.
     *
     * @param nonceData (String) The data appended after the random bytes.
     * @return (byte[]) The combined bytes, or null if writing them fails.
     */
    private byte[] buildNonce(String nonceData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] noncePad = new byte[24];
        random.nextBytes(noncePad);

        try {
            bytes.write(noncePad);
            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            bytes.write(nonceData.getBytes());
        } catch (IOException e) {
            return null;
        }

        byte[] result = bytes.toByteArray();
        return result;
    }

    /**
     * Starts the timer and asks whether Verify Apps is on; the listener is not activity-scoped and
     * gets the result even without an activity.
     */
    private void queryVerifyApps() {
        Log2.info(TAG, "Enter handleVerifyAppsQueryRequest");
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_TESTING_VERIFYAPPS);

        startResponseTimer();
        SafetyNet.getClient(context).isVerifyAppsEnabled()
                .addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
                    @Override
                    public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                        // Check for late responses
                        if (state != ProgressState.SAFETYNET_PROGRESS_STATE_TESTING_VERIFYAPPS) {
                            Log2.info(TAG, "Ignoring late VerifyApps query response.");
                            return;
                        }
                        // Cancelling here, and setting the stopped flag, keeps onProgressTimeout
                        // from also acting on this run.
                        stopResponseTimer();
                        if (task.isSuccessful()) {
                            SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                            // Off with an activity asks the user to enable it; off without one
                            // goes straight to the API blacklist path.
                            if (result.isVerifyAppsEnabled()) {
                                onSafetyNetSuccess();
                            } else {
                                if (hasActivity()) {
                                    enableVerifyApps();
                                } else {
                                    displayApiNotification();
                                }
                            }
                        } else {
                            if (hasActivity()) {
                                displayTerminalDialog(context.getString(R.string.safetynet_retry_dialog));
                            } else
                                onSafetyNetFailure();
                        }
                    }
                });
    }

    /**
     * Asks the user to enable Verify Apps; no timer is started, since the wait is on the user,
     * which is also why progress is stopped first. A refusal shows the terminal text and a failed
     * task the retry text; both dialogs end in onSafetyNetFailure.
     */
    private void enableVerifyApps() {
        Log2.info(TAG, "Enter handleVerifyAppsEnableRequestRequest");
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_ENABLING_VERIFYAPPS);
        notifyIdle();
        SafetyNet.getClient(context).enableVerifyApps().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(@NonNull Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                if (task.isSuccessful()) {
                    SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                    if (result.isVerifyAppsEnabled()) {
                        onSafetyNetSuccess();
                    } else {
                        Log2.info(TAG, "Enable VerifyApps declined.");
                        displayTerminalDialog(context.getString(R.string.safetynet_terminal_dialog));
                    }
                } else {
                    Log2.info(TAG, "Enable VerifyApps not successful.");
                    displayTerminalDialog(context.getString(R.string.safetynet_retry_dialog));
                }
            }
        });
    }

    /**
     * Despite the dialog in its name, it closes the busy period, marks the run FAILED and calls
     * blacklistAttestation, which before activation is complete opens HandleBlackListActivity;
     * unlike displayAttestationNotification it leaves the registration status alone.
     */
    private void displayAttestationBlacklistDialog(String payloadString) {
        Log2.info(TAG, "Enter displaySafetyNetAttestationBlacklistDialog");
        Log2.debug(TAG, "payloadString: " + payloadString);

        notifyIdle();
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_FAILED);
        blacklistAttestation(context);
    }

    /**
     * Needs the activity for DialogFactory. Whatever the message, tapping OK dismisses the dialog
     * and calls onSafetyNetFailure, which resets to INIT and reports ERROR.
     */
    private void displayTerminalDialog(String errorString) {
        Log2.info(TAG, "Enter displaySafetyNetTerminalDialog");
        Log2.debug(TAG, "errorString: " + errorString);

        notifyIdle();
        setState(ProgressState.SAFETYNET_PROGRESS_STATE_DISPLAYING_TERMINAL_DIALOG);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.debug(TAG, "Brightline: displaySafetyNetTerminalDialog on OK");
                if (terminalDialog != null) {
                    terminalDialog.dismiss();
                    terminalDialog = null;
                }

                onSafetyNetFailure();
            }
        };
        terminalDialog = (AlertDialog) DialogFactory.create(activity,
                errorString,
                listener,
                R.string.alert_title_activation_error,
                android.R.drawable.ic_dialog_alert,
                R.string.ok_button);
        terminalDialog.show();
    }

    /**
     * resultCode and data are not read; the availability check simply runs again and either
     * continues with the next step or shows a dialog again.
     */
    public void onSafetyNetDialogResult(int resultCode, Intent data) {
        Log2.info(TAG, "Enter handleSafetyNetDialogDone");
        checkGooglePlayServices();
    }

    /**
     * One timer per instance, reused by startResponseTimer and stopResponseTimer for every remote
     * query.
     */
    private void createResponseTimer() {
        Handler h = new Handler(Looper.getMainLooper());
        Runnable create = new Runnable() {
            @Override
            public void run() {
                // CountDownTimer delivers its ticks and onFinish through a Handler on the thread
                // that builds it, so it is built on the main looper, directly when already there
                // and otherwise inside a post. Until that post runs, responseTimer stays null and
                // startResponseTimer only logs an error.
                responseTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tickCount = tickCount + 1;
                        Log2.debug(TAG, "Tick count = " + tickCount);
                    }

                    @Override
                    public void onFinish() {
                        onProgressTimeout();
                    }
                };
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            create.run();
        } else {
            h.post(create);
        }
    }

    /**
     * Clears the tick count and the stopped flag before starting, so the flag applies only to the
     * query now in flight.
     */
    private void startResponseTimer() {
        Log2.info(TAG, "Enter startSafetyNetResponseTimer");
        tickCount = 0;
        responseTimerStopped = false;
        if (responseTimer != null) {
            responseTimer.start();
        } else {
            Log2.error(TAG, "Unable to start response timer.");
        }
    }

    /**
     * The flag is set before cancel so onProgressTimeout ignores a finish even if onFinish still
     * runs.
     */
    private void stopResponseTimer() {
        Log2.info(TAG, "Enter stopSafetyNetResponseTimer");
        responseTimerStopped = true;
        if (responseTimer != null) {
            responseTimer.cancel();
        }
    }

    private boolean hasActivity() {
        return activity != null;
    }

    /**
     * The listeners compare against QUERYING_ATTESTATION and TESTING_VERIFYAPPS to drop late
     * results, checkSafetyNet starts a run only from INIT, and isComplete accepts only COMPLETED.
     */
    private enum ProgressState {
        SAFETYNET_PROGRESS_STATE_INIT,
        SAFETYNET_PROGRESS_STATE_TESTING_GP_AVAILABILITY,
        SAFETYNET_PROGRESS_STATE_DISPLAYING_GP_DIALOG,
        SAFETYNET_PROGRESS_STATE_QUERYING_ATTESTATION,
        SAFETYNET_PROGRESS_STATE_TESTING_VERIFYAPPS,
        SAFETYNET_PROGRESS_STATE_ENABLING_VERIFYAPPS,
        SAFETYNET_PROGRESS_STATE_DISPLAYING_TERMINAL_DIALOG,
        SAFETYNET_PROGRESS_STATE_COMPLETED,
        SAFETYNET_PROGRESS_STATE_FAILED,
        SAFETYNET_PROGRESS_STATE_NUM_STATES
    }

    /**
     * onProgressStart and onProgressStop come in pairs guarded by callbackActive; onCompletion
     * gets OK from onSafetyNetSuccess and ERROR from onSafetyNetFailure, while the blacklist paths
     * send no completion.
     */
    public interface SafetyNetCallback {
        void onProgressStop();

        void onProgressStart();

        void onCompletion(CompletionResult result);

        enum CompletionResult {
            SAFETY_NET_HANDLER_COMPLETION_RESULT_OK,
            SAFETY_NET_HANDLER_COMPLETION_RESULT_ERROR
        }
    }

    /**
     * Checks run in order: SafetyNetUtils.verifyAttestation must accept the JWS (null means not
     * accepted), then the nonce, then verifyAttestationBasic, then the basic integrity value; the
     * blacklist paths take the label given as payloadString, which is only logged.
     */
    private class AttestationSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            if (state != ProgressState.SAFETYNET_PROGRESS_STATE_QUERYING_ATTESTATION) {
                Log2.info(TAG, "Ignoring late attestation response.");
                return;
            }
            stopResponseTimer();
            String payloadString = response.getJwsResult();
            SafetyNetAttestation payload = SafetyNetUtils.verifyAttestation(payloadString);
            if (payload == null) {
                if (hasActivity()) {
                    displayAttestationBlacklistDialog("signature_error");
                } else {
                    displayAttestationNotification("signature_error");
                }
            } else if (!verifyNonce(payload)) {
                notifyIdle();
                onSafetyNetFailure();
            } else if (verifyAttestationBasic(payload)) {
                if (payload.getBasicIntegrity()) {
                    // With Verify Apps configured, a passed attestation chains into
                    // queryVerifyApps, which restarts the timer; success then needs both checks.
                    if (ConfigStore.AppSettings.SafetyNet.isSafetyNetVerifyAppsEnabled()) {
                        queryVerifyApps();
                    } else {
                        onSafetyNetSuccess();
                    }
                } else {
                    if (hasActivity()) {
                        displayAttestationBlacklistDialog("basic_integrity_failure");
                    } else {
                        displayAttestationNotification("basic_integrity_failure");
                    }
                }
            } else {
                if (hasActivity()) {
                    displayAttestationBlacklistDialog("nonce_mismatch");
                } else {
                    displayAttestationNotification("nonce_mismatch");
                }
            }
            // Request and receive times are logged on every branch that gets past the
            // late-response check.
            Log2.info(TAG, "Request time: " + Long.toString(requestTime));
            Log2.info(TAG, "Receive time: " + Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * Drops failures that arrive after the state has left QUERYING_ATTESTATION, then stops the
     * timer and ends in the retry dialog with an activity or a reset to INIT without one.
     */
    private class AttestationFailureListener implements OnFailureListener {
        @Override
        public void onFailure(@NonNull Exception e) {
            if (state != ProgressState.SAFETYNET_PROGRESS_STATE_QUERYING_ATTESTATION) {
                Log2.info(TAG, "Ignoring late attestation failure.");
                return;
            }
            stopResponseTimer();

            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
            }
            if (hasActivity()) {
                displayTerminalDialog(context.getString(R.string.safetynet_retry_dialog));
            } else
                onSafetyNetFailure();
        }
    }
}
