/*
 * Runs the phone-number step of service activation. The continue button stores the entered number
 * and starts ActivationRequestTask, which asks the activation server for a one-time code and turns
 * the HTTP status, or the exception left in HttpUtil.lastException, into a result code.
 * activationResultHandler acts on that code on the main thread: it retries the next server
 * address, shows an error dialog, starts a timed delayed-provisioning retry loop, or passes the
 * number and cookie to the next screen. Without code verification, ActivationResponseTask fetches,
 * validates and stores the configuration, and resultHandler opens the welcome screen. stateSaved
 * guards the dialogs, and the static pendingBundle and pendingFlow let onResume replay navigation
 * that was held back for permissions.
 */
package com.ixvolia.ello.activation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity.ActivationFlow;
import com.ixvolia.ello.carrier.CarrierCustomizeUiHelper;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.PhoneNumberFormattingTextWatcher;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.ConfigurationDetails.ActivationMode;
import com.selnevan.ello.activation.CountryCodeFinder;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.BlacklistErrorCode;
import com.selnevan.ello.activation.ServiceActivationUtil.ConnectivityState;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.Preferences;

import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.rssi.services.TimerHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Here the user enters the Phone number and we send request for the OTP.
 * Upon receiving the response from the Activation server, this fragment hands
 * over to the next activation step.
 */
@SuppressLint("ValidFragment")
public class ActivationNumberVerificationFragment extends ActivationFragment
		implements CellularSignalListener.CellularServiceListener {

	private static final String LOG_TAG = "SmartChat:FragmentServiceActivationNumberVerification";
	/**
	 * Compared with the configured provisioning mode. In this mode the request task sends an empty
	 * number instead of the typed one, startActivationActivate leaves the number extra null, and
	 * activationResultHandler prefers preProvContext for its dialogs.
	 */
	private static final String PROV_PRE_PROVISIONING = "PRE-PROVISIONING";

	// Messages of the progress handler
	private static final int SHOW_PROGRESS_DIALOG = 1;
	private static final int DISMISS_PROGRESS_DIALOG = 2;
	/**
	 * The delayed-provisioning pair shows or dismisses the wait dialog built by
	 * showDelayedProvDialog; the show message is dropped while delayedProvHalted is set.
	 */
	private static final int SHOW_DELPROV_DIALOG = 3;
	private static final int DISMISS_DELPROV_DIALOG = 4;

	// Messages of the delayed provisioning progress handler
	private static final int SHOW_DELAYED_PROV_PROGRESS_DIALOG = 1;
	/**
	 * These values repeat 1 and 2 from the progress handler messages above, but only the handler
	 * created in the constructor reads them, so they live in a separate message space.
	 */
	private static final int DISMISS_DELAYED_PROV_PROGRESS_DIALOG = 2;

	// Activation result codes
	private static final int ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 = 1000;
	/**
	 * The fragment's own result codes start at 1000 so they cannot clash with the raw HTTP
	 * statuses (400, 401, 403, 404, 500, 503) that ActivationRequestTask passes unchanged into the
	 * same activationResultHandler switch.
	 */
	private static final int ACTIVATION_COMPLETED = 1001;
	private static final int ERROR_ICT_FAILED = 1002;
	private static final int ERROR_HTTP_AUTHORIZATION_FAILED = 1004;
	private static final int ERROR_HTTP_REQUEST_TIMEOUT = 1005;
	private static final int ERROR_HTTP_GET_ERROR = 1006;
	private static final int ERROR_HTTP_NOT_FOUND = 1007;
	private static final int ERROR_INVALID_ACCESS_CODE = 1008;
	private static final int DELAYED_PROVISIONING_MODE = 1009;
	private static final int ERROR_HTTP_VALIDATE_ERROR = 1010;
	private static final int ERROR_SC_SERVICE_UNAVAILABLE = 1011;
	private static final int ERROR_NETWORK_AUTHENTICATION = 1012;
	private static final int ERROR_AIRPLANE_MODE_ON = 1013;
	private static final int ERROR_NOT_CAPABLE_OF_SMS = 1014;
	private static final int ERROR_BLACKLISTED = 1015;
	private static final int ERROR_HTTP_NOT_FOUND_PHASE1 = 1102;
	/**
	 * ActivationRequestTask maps any status without its own case to ERROR_HTTP_GET_ERROR_PHASE1,
	 * including 0, which it uses when there was neither a response nor a recorded exception.
	 */
	private static final int ERROR_HTTP_GET_ERROR_PHASE1 = 1103;
	private static final int HTTP_RESPONSE_OK = 1105;
	/**
	 * These are the phase-1 success codes: HTTP_RESPONSE_OK for a 200 reply, and
	 * HTTP_RESPONSE_DELAYED_PROV_OK when a 200 reply also carries a Set-Cookie value containing
	 * "kw_dp=".
	 */
	private static final int HTTP_RESPONSE_DELAYED_PROV_OK = 1106;

	/**
	 * Status 511, Network Authentication Required, for which HttpURLConnection has no constant;
	 * both tasks map it to ERROR_NETWORK_AUTHENTICATION.
	 */
	private static final int HTTP_NETWORK_AUTHENTICATION_REQUIRED = 511;

	/**
	 * The preference store is fetched once when the fragment is built; startPhase2Engine writes
	 * the region code of the typed number into it under "config_COUNTRYCODE".
	 */
	Preferences configStore = SmartChatEngine.getInstance().getPreferences();

	private String deviceId;
	private String subscriberId;
	private ConfigurationDetails configDetails;
	/**
	 * Sent as the access-code argument of the stage-2 configuration request in
	 * ActivationResponseTask.
	 */
	private String accessCode = "1234";
	/**
	 * Holds the result of validateActivationParams. Zero means the parsed configuration passed; a
	 * non-zero value is shown inside the configuration error dialog.
	 */
	private int activationErrorCode;
	private View rootView;
	private PhoneNumberFormattingTextWatcher phoneNumberWatcher = null;
	private EditTextBackEvent editTextPhoneNumber;
	private Spinner countryCodes;
	/**
	 * The phase-1 request currently in flight. startPhase2Engine and attachListener cancel it
	 * before replacing it; the timeout/401 retry path replaces it without cancelling.
	 */
	private ActivationRequestTask serviceActivationTask;
	/**
	 * Set in onCreateView and overwritten by every ActivationRequestTask constructor, so it holds
	 * the context of the most recent request. Dialogs prefer it over getActivity(), and the
	 * settings dialogs cast it to Activity to launch settings.
	 */
	private Context activityContext;
	private AlertDialog progressDialog;
	/**
	 * True from onSaveInstanceState until onStart, or until a permission replay in onResume. Every
	 * error dialog method returns early while it is set, so no dialog is built after the fragment
	 * state has been saved.
	 */
	private boolean stateSaved = false;
	/**
	 * The remaining delayed-provisioning budget in minutes. It is set from a kw_dp cookie only
	 * while it is zero, reduced by delayIntervalMinutes on each timer finish, and reset to zero by
	 * the halt dialog.
	 */
	private int overallTimeoutMinutes = 0;
	private AlertDialog delayedProvDialog;
	private CountDownTimer delayTimer;
	/**
	 * Both values come from the kw_dp cookie. delayMinutes is the first number and is shown as the
	 * wait time; delayIntervalMinutes is the second and sizes each timer round.
	 */
	private int delayMinutes = 0;
	private int delayIntervalMinutes = 0;
	/**
	 * Set when the delayed-provisioning budget reaches zero, which marks the next request as the
	 * last check. While it is set, the request task shortens the timer to 5 s, the progress dialog
	 * is not dismissed, the wait dialog is not shown, and the timer's finish shows the halt dialog
	 * instead of retrying.
	 */
	private boolean delayedProvHalted = false;
	/**
	 * Timer length and tick length for delayTimer in milliseconds, written by
	 * ActivationRequestTask from the cookie before the posted startDelayTimer runnable reads them.
	 */
	private int timerTotalMs;
	private int timerTickMs;
	/**
	 * Ticks counted since startSafetyNetTimer last reset it; the fifth tick swaps the progress
	 * dialog for the wait dialog.
	 */
	private int tickCount;
	/**
	 * retryActivation only re-sends the request while this is false; startSafetyNetTimer clears it
	 * on each start.
	 */
	private boolean safetyNetDisabled;
	private AlertDialog confirmDialog;
	private Dialog noCountryDialog = null;
	/**
	 * The single error dialog slot. Each show method overwrites it, and the button handlers
	 * dismiss whatever it holds at click time.
	 */
	AlertDialog errorDialog;
	/**
	 * When set, onStop and onSaveInstanceState dismiss errorDialog. The timeout/401 path, the
	 * validation error and the service-unavailable error set it; the abort dialog's OK (when asked
	 * to) and the configuration dialog's dismiss listener clear it.
	 */
	private boolean errorDialogShown = false;

	/**
	 * Set by screenLockedReceiver when the screen turns off after a request has started.
	 */
	private boolean screenOff;
	/**
	 * Set in the request task's onPreExecute and cleared before each new request launched from the
	 * continue button or the confirmation dialog. screenLockedReceiver only records a screen-off
	 * while it is true.
	 */
	private boolean activationRequested = false;

	/**
	 * Value of the last Set-Cookie header in a 200 phase-1 reply. It goes out with the stage-2
	 * configuration request and in the extras of the activate screen.
	 */
	private String cookie = null;

	/**
	 * Tracks registration of screenLockedReceiver so that onDestroy only unregisters what onStart
	 * registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * cellularState stays NOT_INITIALIZED until the first cellular callback. Because
	 * prevCellularState starts there too, the first report always differs from it and reaches
	 * handleActivation.
	 */
	private enum CellularState {
		NOT_INITIALIZED, AVAILABLE, UNAVAILABLE
	}

	/**
	 * httpState records which phase-1 reply is pending: INITIALIZED after a plain 200, DELAY_PROV
	 * after a delayed-provisioning one. handleActivation and handleDelayedProvisioning return at
	 * once while it is NOT_INITIALIZED and set it back after acting, so each reply is acted on
	 * once.
	 */
	private enum ActivationState {
		NOT_INITIALIZED, INITIALIZED, DELAY_PROV
	}

	private CellularState cellularState = CellularState.NOT_INITIALIZED;
	private ActivationState httpState = ActivationState.NOT_INITIALIZED;
	private CellularState prevCellularState = CellularState.NOT_INITIALIZED;
	private ActivationRequestTask preProvTask;
	/**
	 * Static, so that activationResultHandler can use the pre-provisioning caller's context for
	 * its dialogs even though the fragment then has no view.
	 */
	private static Context preProvContext;
	/**
	 * Captures the two numbers of a "kw_dp=<a>:<b>:" cookie part. For "kw_dp=30:5:", group 1 is 30
	 * (the delay in minutes) and group 2 is 5 (the interval in minutes).
	 */
	private static final Pattern delayProvPattern = Pattern
			.compile("kw_dp=([0-9]+):([0-9]+):");
	/**
	 * Static navigation target stored by startActivation. When permissions or whitelisting were
	 * missing, onResume replays listener.onNext with these values once everything is granted and
	 * haveShownPermissionDozeMode is set.
	 */
	private static ActivationFlow pendingFlow;
	private static Bundle pendingBundle;
	private static boolean haveShownPermissionDozeMode;

	/**
	 * A Handler built without an explicit Looper binds to the looper of the thread that builds the
	 * fragment. Show and dismiss requests from task callbacks and from the countdown timer
	 * therefore all run there, in posting order.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				Logger2.d(LOG_TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
				showProgressDialog();
				break;
			case DISMISS_PROGRESS_DIALOG:
				Logger2.d(LOG_TAG,
						"handleMessage : DISMISS_PROGRESS_DIALOG mProgressDialog: "
								+ String.valueOf(progressDialog));
				// While delayedProvHalted is set, the progress dialog stays up through the last
				// provisioning check; showHaltDelayedProvDialog dismisses it later.
				if (progressDialog != null && !delayedProvHalted) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case SHOW_DELPROV_DIALOG:
				if (!delayedProvHalted) {
					Logger2.d(LOG_TAG, "handleMessage : SHOW_DELPROV_DIALOG");
					showDelayedProvDialog();
				}
				break;
			case DISMISS_DELPROV_DIALOG:
				Logger2.d(LOG_TAG,
						"handleMessage : DISMISS_DELPROV_DIALOG mDelayedProvDialog: "
								+ String.valueOf(delayedProvDialog));
				if (delayedProvDialog != null) {
					delayedProvDialog.dismiss();
					delayedProvDialog = null;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	// Handles the results of the activation request (phase 1).
	private final Handler activationResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger2.d(LOG_TAG, "serviceActivationEventHandler called : msg.what : "
					+ msg.what);
			// In pre-provisioning mode, dialogs use the context given to attachListener when there
			// is one and fall back to getActivity(); in other modes getActivity() is used.
			Context context = ConfigStore.Activation.getProvisioningMode()
					.equalsIgnoreCase(PROV_PRE_PROVISIONING)
					? (preProvContext != null ? preProvContext : getActivity())
					: getActivity();

			// The resolved server address list is kept only for the timeout and 401 results, which
			// retry against the next address below; every other result ends this attempt, so the
			// list is cleared here.
			if (msg.what != ERROR_HTTP_REQUEST_TIMEOUT_PHASE1
					&& msg.what != HttpURLConnection.HTTP_UNAUTHORIZED) {
				Logger2.d(LOG_TAG, "Setting DnsIpAdressList to Null");
				HttpUtil.acsIpAddressList = null;
			} else {
				Logger2.d(LOG_TAG,
						"Status is HttpTimeOut or HttpURLConnection.HTTP_UNAUTHORIZED.Need to Handle DnsIpAddresslist for request timeout");
			}

			// Each error branch first posts DISMISS_PROGRESS_DIALOG. The two success branches
			// leave the dialog to the next stage: handleActivation or the delayed-provisioning
			// timer.
			switch (msg.what) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			case HttpURLConnection.HTTP_UNAVAILABLE:
			case ERROR_NETWORK_AUTHENTICATION:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_HTTP_REQUEST_PHASE1 :"
						+ msg.what);
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				// No dialog is built when the activity is finishing or the state was saved;
				// returning here has the same effect as the break.
				if (getActivity().isFinishing() || stateSaved) {
					Logger2.d(LOG_TAG,
							"showICTFailedDialog finish is in progress do not create dialog");
					return;
				}
				showActivationAbortDialog(context,
						R.string.alert_message_activation_error_http, false);
				break;

			// A 401 or a timeout moves to the next resolved server address while
			// HttpUtil.hasMoreAddress() reports one, starting a fresh request task and returning
			// before any dialog. Only when the list is exhausted does the abort dialog appear.
			// errorDialogShown is set first so that onStop can dismiss that dialog.
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case ERROR_HTTP_REQUEST_TIMEOUT_PHASE1:
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 ");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				errorDialogShown = true;
				if (HttpUtil.hasMoreAddress()) {
					Logger2.d(LOG_TAG,
							"Request TimeOut.Retry with another mAcSIpAddressList. mAcSIpAddressList.size(): "
									+ HttpUtil.acsIpAddressList.size());
					serviceActivationTask = new ActivationRequestTask(getActivity());
					if (serviceActivationTask != null) {
						serviceActivationTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					return;
				}
				Logger2.d(LOG_TAG,
						"DnsIpAddressList list is exhausted.Treating it as a timeout error");
				HttpUtil.acsIpAddressList = null;
				if (!getActivity().isFinishing() && !stateSaved) {
					// Passing true lets the OK button clear errorDialogShown, which was set at the
					// start of this branch.
					showActivationAbortDialog(context,
							R.string.alert_message_activation_error_http, true);
				} else {
					Logger2.d(LOG_TAG,
							"showICTFailedDialog finish is in progress do not create dialog");
				}
				break;

			// A 403 from the server, or a key or certificate failure that the request task mapped
			// to 403, ends activation with the network-authentication message.
			case HttpURLConnection.HTTP_FORBIDDEN:
				Logger2.d(LOG_TAG, "handleMessage : SC_FORBIDDEN");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (!getActivity().isFinishing() && !stateSaved) {
					showActivationAbortDialog(context,
							R.string.alert_message_network_auth_inet, false);
				} else {
					Logger2.d(LOG_TAG,
							"showICTFailedDialog finish is in progress do not create dialog");
				}
				break;

			// Besides a real 404, this covers an unresolvable host and unclassified exceptions,
			// which the request task also maps to 404.
			case HttpURLConnection.HTTP_NOT_FOUND:
				Logger2.d(LOG_TAG, "handleMessage : SC_NOT_FOUND");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (!getActivity().isFinishing() && !stateSaved) {
					showActivationAbortDialog(context,
							R.string.alert_message_activation_error_http, false);
				} else {
					Logger2.d(LOG_TAG,
							"showICTFailedDialog finish is in progress do not create dialog");
				}
				break;

			case ERROR_ICT_FAILED:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_ICT_FAILED");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				// showICTFailedDialog makes its own finishing and saved-state check.
				showICTFailedDialog(context);
				break;

			case ERROR_HTTP_NOT_FOUND_PHASE1:
			case ERROR_HTTP_GET_ERROR_PHASE1:
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				if (getActivity() != null && getActivity().isFinishing()
						|| stateSaved) {
					Logger2.d(LOG_TAG,
							"showICTFailedDialog finish is in progress do not create dialog");
					return;
				}
				showActivationAbortDialog(context,
						R.string.alert_message_activation_error_http, false);
				break;

			// On a plain 200, handleActivation either warns about missing cellular service or,
			// when code verification is required, moves to the activate screen. Without
			// verification, the configuration is fetched here directly.
			case HTTP_RESPONSE_OK:
				Logger2.d(LOG_TAG, "handleMessage : INITIAL_CHECKS_DONE");
				httpState = ActivationState.INITIALIZED;
				handleActivation();
				if (!CarrierCustomizeUiHelper.otpVerificationRequired) {
					new ActivationResponseTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;

			// Order matters. startDelayTimer posts the timer's creation to the main looper before
			// DelayedProvisioningTask starts, so that post is queued ahead of the task's result
			// and delayTimer normally exists when resultHandler calls startSafetyNetTimer.
			case HTTP_RESPONSE_DELAYED_PROV_OK:
				Logger2.d(LOG_TAG, "HTTP_RESPONSE_DELAYED_PROV_OK received "
						+ delayMinutes + " minutes");
				httpState = ActivationState.DELAY_PROV;
				handleDelayedProvisioning();
				startDelayTimer();
				new DelayedProvisioningTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;

			case ERROR_AIRPLANE_MODE_ON:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showAirplaneModeOnDialog(context);
				break;

			case ERROR_NOT_CAPABLE_OF_SMS:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_NOT_CAPABLE_OF_SMS");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showNotCapableOfSMSErrorDialog(context);
				break;

			// Blacklisting comes from a 403 body that ServiceActivationUtil.isJsonBlacklisted
			// accepts.
			case ERROR_BLACKLISTED:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_BLACKLISTED");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showBlacklistedDialog(context);
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Receives the results of ActivationResponseTask and DelayedProvisioningTask, the stage after
	 * the phase-1 request.
	 */
	public Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger2.d(LOG_TAG, "serviceActivationEventHandler called : msg.what : "
					+ msg.what);
			switch (msg.what) {
			// On success, the connection type is recorded and completion is persisted both as
			// ACTIVATION_STATUS and through UiUtils. The welcome step is then requested through
			// startActivation, which holds it back if permissions are missing.
			case ACTIVATION_COMPLETED: {
				Logger2.d(LOG_TAG, "handleMessage : ACTIVATION_COMPLETED");
				int connNetType = com.selnevan.ello.ngn.sip.ConnectivityState.getConnectedNetworkType();
				Logger2.d(LOG_TAG, "connNetType " + connNetType);
				AnalyticsUtil.setConnectionType(connNetType);
				RegistrationRules.onActivationCompleted();
				updatePersistence();
				UiUtils.markActivationCompleted(getActivity());
				startWelcomeActivity(getActivity());
				break;
			}
			// Unlike the phase-1 case, a failed connectivity check here offers a settings shortcut
			// plus the retry controls.
			case ERROR_ICT_FAILED:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_ICT_FAILED");
				showInternetSettingsDialog();
				break;
			case ERROR_HTTP_AUTHORIZATION_FAILED:
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showAuthorizationFailedDialog();
				break;
			case ERROR_HTTP_REQUEST_TIMEOUT:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showHttpRequestTimeoutDialog();
				break;
			case ERROR_HTTP_GET_ERROR:
			case ERROR_HTTP_NOT_FOUND:
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				showHttpGetErrorDialog();
				break;
			// Both an invalid access code and a 511 from stage 2 lead to the access-code dialog,
			// whose button reveals the retry controls.
			case ERROR_INVALID_ACCESS_CODE:
			case ERROR_NETWORK_AUTHENTICATION:
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_NETWORK_AUTHENTICATION || ERROR_INVALID_ACCESS_CODE");
				showAccessCodeErrorDialog();
				break;
			// DelayedProvisioningTask only ever yields this code; it starts the countdown that
			// startDelayTimer prepared.
			case DELAYED_PROVISIONING_MODE:
				Logger2.d(LOG_TAG, "Activation is in delayed provisioning mode");
				startSafetyNetTimer();
				break;
			// errorDialogShown is set so that onStop dismisses the dialog; the dialog's dismiss
			// listener clears the flag again.
			case ERROR_HTTP_VALIDATE_ERROR:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_HTTP_VALIDATE_ERROR");
				errorDialogShown = true;
				showConfigurationErrorDialog();
				break;
			case ERROR_SC_SERVICE_UNAVAILABLE:
				Logger2.d(LOG_TAG, "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE");
				errorDialogShown = true;
				showServiceUnavailableErrorDialog();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	// Keeps the cursor at the end and follows the country of the entered number.
	TextWatcher countryCodeWatcher = new TextWatcher() {
		// Country index of the text before the edit. It is compared afterwards so that the spinner
		// only moves when the detected country changes.
		int previousIndex = -1;

		@Override
		public void afterTextChanged(Editable editable) {
			// Unless the text contains "+84", the cursor is forced to the end after every change.
			if (!editable.toString().contains("+84")) {
				Selection.setSelection(editTextPhoneNumber.getText(),
						editTextPhoneNumber.getText().length());
			}
			// CountryCodeFinder index n maps to spinner position n + 1 because position 0 is the
			// "Select Country" entry. A result of -1 means no country was recognised and leaves
			// the spinner alone.
			int index = CountryCodeFinder.getCountryIndex(editable.toString());
			if (previousIndex != index && index > -1) {
				countryCodes.setSelection(index + 1);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			previousIndex = CountryCodeFinder.getCountryIndex(s.toString());
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Registered in onStart and unregistered in onDestroy. It only records a screen-off that
	 * happens after a request has started.
	 */
	private final BroadcastReceiver screenLockedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger2.d(LOG_TAG, "Enter screenLockedReceiver");
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (activationRequested) {
					screenOff = true;
					Logger2.d(LOG_TAG, "isScreenOff :: true");
				}
				Logger2.d(LOG_TAG, "isScreenOff :: false");
			}
		}
	};

	/**
	 * Builds a Handler that answers the delayed-provisioning progress messages by showing or
	 * dismissing progressDialog.
	 */
	public ActivationNumberVerificationFragment() {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_DELAYED_PROV_PROGRESS_DIALOG:
					Logger2.d(LOG_TAG,
							"handleMessage : SHOW_DELAYED_PROV_PROGRESS_DIALOG");
					showProgressDialog();
					break;
				case DISMISS_DELAYED_PROV_PROGRESS_DIALOG:
					Logger2.d(LOG_TAG,
							"handleMessage : DISMISS_DELAYED_PROV_PROGRESS_DIALOG mProgressDialog: "
									+ String.valueOf(progressDialog));
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger2.i(LOG_TAG, "Enter onCreateView");
		activityContext = getActivity();

		Logger2.d(LOG_TAG, "Enter onCreateView getArguments()" + getArguments());
		// With "is_preprovision" in the arguments, no view is built. attachListener creates a
		// request task bound to the activity context, the task is started at once, and null is
		// returned. Results still reach activationResultHandler, but cellular callbacks are not
		// registered on this path.
		if (getArguments() != null) {
			boolean preProv = getArguments().getBoolean("is_preprovision");
			if (preProv) {
				preProvTask = attachListener(activityContext);
				if (preProvTask != null) {
					preProvTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				return null;
			}
		}

		CellularSignalListener.getInstance().addCellularStateListener(this);

		// A device width of 480 or less selects the compact layout.
		int deviceWidth = PhoneUtils.getDeviceWidth();
		if (deviceWidth <= 480) {
			rootView = inflater
					.inflate(
							com.rbbn.wfc.R.layout.service_activation_number_verification_normal,
							container, false);
		} else {
			rootView = inflater
					.inflate(
							com.rbbn.wfc.R.layout.service_activation_number_verification,
							container, false);
		}

		// Check permissions
		if (PhoneUtils.isMarshmallowOrHigher()) {

			// On Marshmallow or later, missing runtime permissions, missing whitelisting or a
			// missing write-settings permission stop this screen. The permission screen opens, the
			// activation activities are told to finish, and the inflated but unwired view is
			// returned.
			if (!PhoneUtils.areAllPermsGranted()
					|| !PhoneUtils.isAppInWhiteList()
					|| SonusDevice.getInstance()
							.needsWriteSettingsPermission()) {
				Logger2.warning(LOG_TAG,
						"All permissions are not granted/ App is not in whitelist.");
				UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
				ActivationStartActivity.sendFinishBroadcast(getActivity());
				getActivity().finishAffinity();
				return rootView;
			}
		}

		stateSaved = false;

		countryCodes = ((Spinner) rootView
				.findViewById(com.rbbn.wfc.R.id.ser_act_countryCodes));

		TelephonyInfo t = TelephonyInfo.getInstance(AppContext
				.getApplicationContext());

		// The number stored on the SIM in slot 0, used below to prefill the field; when it is null
		// or empty the field starts blank.
		String msisdn = t.getLine1Number2(0);
		Logger2.d(LOG_TAG, "Msisdn is : " + msisdn + " Country code is "
				+ t.getSimCountryIso(0));
		// Set when the SIM country is "be"; getMsisdn receives it when turning the SIM number into
		// the prefilled text.
		boolean be_flag = false;

		CountryCodes.init();
		String[] countryArrays = getResources().getStringArray(
				com.rbbn.wfc.R.array.country_arrays);

		final BrandingConfig brandingConfig = BrandingConfig
				.getInstance(AppContext.getApplicationContext());

		// Initialize Data Provider for Country Codes
		ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(),
				brandingConfig.getSpinnerLayoutId(), countryArrays);

		// A non-zero constant country code hides the spinner; getCountryIndex then derives the
		// index from that code instead of from the spinner position.
		int constantCc = ConfigStore.Identity.getConstantCountryCode();
		if (constantCc != 0) {
			countryCodes.setVisibility(View.GONE);
		}
		countryCodes.setAdapter(ad);
		/**
		 * listener to act upon country selection, also handles case for pasting
		 * number into the msisdn field.
		 */
		countryCodes
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Spinner position 0 is the "Select Country" entry, so position n maps to
						// region index n - 1. Position 1 gives index 0, and position 0 gives -1.
						String countryRegionCode = CountryCodes
								.getRegionCode(position - 1);
						Logger2.d(LOG_TAG, "Index is : " + position
								+ " selected countryRegionCode is : "
								+ countryRegionCode);

						// Only an existing number is reworked. The formatting watcher is removed
						// first so the setText calls below are not reformatted by the old region's
						// watcher; for position 0 it stays removed, leaving plain digits.
						if (editTextPhoneNumber != null
								&& editTextPhoneNumber.getText() != null
								&& !editTextPhoneNumber.getText().toString().equals(""))
						{

							/**
							 * Remove this listener first before operating on the
							 * textView
							 */
							editTextPhoneNumber
									.removeTextChangedListener(phoneNumberWatcher);

							/** If "Select Country" option is selected */
							if (position == 0) {
								/**
								 * Cursor should remain at the same position
								 * after pasting number
								 */
								int cursorPosition = editTextPhoneNumber
										.getSelectionEnd();
								Logger2.d(LOG_TAG, "start :: " + cursorPosition);

								// The cursor returns to where it was, clamped to the new length: a
								// cursor at 12 in text that shrinks to 10 characters lands at 10.
								editTextPhoneNumber
										.setText(ServiceActivationUtil
												.stripPhoneFormatting(editTextPhoneNumber
														.getText().toString()));
								Spannable spannable = editTextPhoneNumber
										.getText();

								/** Adjust the cursor, if necessary */
								if (spannable.length() < cursorPosition)
									cursorPosition = spannable.length();
								editTextPhoneNumber
										.setSelection(cursorPosition);
								return;
							}
							/**
							 * If any other value is selected get the
							 * countryRegionCode for the current value in the
							 * editText field. Set that iso region in the
							 * formatting watcher
							 */
							int index = CountryCodeFinder
									.getCountryIndex(editTextPhoneNumber
											.getText().toString());

							// A country recognised from the number's own prefix overrides the
							// spinner selection for formatting.
							if (index > -1) {
								countryRegionCode = CountryCodes
										.getRegionCode(index);
							}

							// A new watcher for the chosen region is attached before the text is
							// reformatted with formatNumber, and the cursor is clamped the same
							// way as above.
							if (countryRegionCode != null) {
								Logger2.d(LOG_TAG, "countryRegionCode is : "
										+ countryRegionCode);
								phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(
										countryRegionCode.toUpperCase());
								editTextPhoneNumber
										.addTextChangedListener(phoneNumberWatcher);

								// Formatting the already entered text
								int cursorPosition = editTextPhoneNumber
										.getSelectionEnd();
								Logger2.d(LOG_TAG, "cursorPosition :: "
										+ cursorPosition);

								editTextPhoneNumber
										.setText(ServiceActivationUtil
												.formatNumber(
														editTextPhoneNumber
																.getText()
																.toString(),
														countryRegionCode
																.toUpperCase()));
								Spannable spannable = editTextPhoneNumber
										.getText();

								/** Adjust the cursor, if necessary */
								if (spannable.length() < cursorPosition)
									cursorPosition = spannable.length();
								editTextPhoneNumber
										.setSelection(cursorPosition);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						Logger2.d(LOG_TAG, "Nothing has been selected");

					}
				});

		/** setting the country Spinner on Create */

		String countryCodeInit = PhoneUtils.getCountryIso(0);
		// The SIM country preselects the spinner (again offset by one for the "Select Country"
		// entry) and sets the formatting region. Without it, the spinner stays on "Select Country"
		// and the watcher has no region.
		if (countryCodeInit != null) {
			// init is repeated here in case the index map is still null.
			if (CountryCodes.codeIndexMap == null) {
				CountryCodes.init();

			}
			if (CountryCodes.codeIndexMap.size() > 0
					&& CountryCodes.codeIndexMap.containsKey(countryCodeInit)) {

				if (countryCodeInit.equals("be")) {
					Logger2.d(LOG_TAG, "be");
					be_flag = true;
				} else {
					Logger2.d(LOG_TAG, "!be");
				}

				Logger2.d(LOG_TAG, "set selection ");
				countryCodes.setSelection(CountryCodes.codeIndexMap
						.get(countryCodeInit) + 1);
			}

			phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(
					countryCodeInit.toUpperCase());
		} else {
			Logger2.d(LOG_TAG, "set selection 0");
			countryCodes.setSelection(0);
			phoneNumberWatcher = new PhoneNumberFormattingTextWatcher();
		}

		editTextPhoneNumber = (EditTextBackEvent) rootView
				.findViewById(com.rbbn.wfc.R.id.phone_number_edit);

		// Setting the Phone Number EditText if we have one from the SIM
		if (msisdn != null && !msisdn.equals("")) {
			// The SIM number is converted with getMsisdn and formatted for the SIM country when
			// that country is known. This happens before the formatting watcher is attached, so
			// the prefill is not formatted a second time.
			SpannableStringBuilder sb = new SpannableStringBuilder();
			String enteredNumber = ServiceActivationUtil.getMsisdn(msisdn,
					be_flag);
			if (countryCodeInit != null) {
				sb.append(ServiceActivationUtil.formatNumber(enteredNumber,
						countryCodeInit));
			} else {
				sb.append(enteredNumber);
			}
			editTextPhoneNumber.setText(sb);
		}

		// When the finger lifts, the BrandingConfig keyboard flag is cleared. Returning false
		// leaves normal touch handling to the field.
		editTextPhoneNumber.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger2.d(LOG_TAG, "mEditTextPhoneNumber OnTouch");
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Logger2.d(LOG_TAG, "KeyEvent.ACTION_UP");
					brandingConfig.setKeyboardShown(getActivity(), false);
				}
				return false;
			}
		});

		// Enter sets the keyboard flag if it is not already set; the key event is not consumed.
		editTextPhoneNumber.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logger2.d(LOG_TAG, "typeMessage OnKey");
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					Logger2.d(LOG_TAG, "KeyEvent.KEYCODE_ENTER");
					if (!brandingConfig.isKeyboardShown(getActivity())) {
						brandingConfig.setKeyboardShown(getActivity(), true);
					}
				}
				return false;
			}
		});

		// The IME back key sets the keyboard flag the same way.
		editTextPhoneNumber
				.setOnEditTextImeBackListener(new EditTextImeBackListener() {
					@Override
					public void onImeBack(EditText ctrl, String text) {
						Logger2.d(LOG_TAG, "onImeBack");
						if (!brandingConfig.isKeyboardShown(getActivity())) {
							brandingConfig.setKeyboardShown(getActivity(),
									true);
						}
					}
				});

		// Set Phone Number EditText
		editTextPhoneNumber.addTextChangedListener(phoneNumberWatcher);

		/** Checking whether sim is present and set text appropriately */
		TextView tv = (TextView) rootView
				.findViewById(com.rbbn.wfc.R.id.ser_act_number_verification_message);

		// The hint text depends on whether a SIM is present and whether the confirmation popup is
		// configured.
		if (AppLibBridge.getAppLib().isSimPresent()) {
			if (ConfigStore.Activation.isOtpPopUpShown()) {
				tv.setText(getResources().getString(
						R.string.service_activation_screen2_message1));
			} else {
				tv.setText(getResources()
						.getString(
								R.string.service_activation_screen2_message1_with_pre_provisioned_otp));
			}

		} else {
			if (ConfigStore.Activation.isOtpPopUpShown()) {
				tv.setText(getResources().getString(
						R.string.service_activation_screen2_withoutMessaging));
			} else {
				tv.setText(getResources()
						.getString(
								R.string.service_activation_screen2_without_messaging_with_pre_provisioned_otp));
			}
		}

		// Continue Button
		final Button button = (Button) rootView
				.findViewById(com.rbbn.wfc.R.id.btn_number_verify_continue);

		// Validates the number, then either asks for a country, shows the confirmation dialog, or
		// stores the number and starts the phase-1 request.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger2.d(LOG_TAG, "mContinueButton : onClick");

				// Disable the button for 2 sec to avoid double activation requests.
				button.setEnabled(false);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						button.setEnabled(true);
					}
				}, 2000);

				// Modify keyboard shown flag and call hidekeyboard.
				brandingConfig.setKeyboardShown(getActivity(), true);
				// The keyboard flag is set and the soft keyboard hidden before any dialog or
				// request appears.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextPhoneNumber
						.getApplicationWindowToken(), 0);

				PhoneUtils phoneUtil = new PhoneUtils();
				int index = getCountryIndex();
				Logger2.d(LOG_TAG, " mEditTextPhoneNumber : "
						+ editTextPhoneNumber.getText().toString());
				// The number must be non-empty and pass PhoneUtils.isPhoneNumber; otherwise a
				// Snackbar reports it as invalid.
				if (editTextPhoneNumber != null
						&& editTextPhoneNumber.getText() != null
						&& !editTextPhoneNumber.getText().toString().equals("")
						&& phoneUtil.isPhoneNumber(editTextPhoneNumber
								.getText().toString())) {

					// Index of a country recognised from the typed prefix, or -1 when there is
					// none.
					int enterNum = CountryCodeFinder
							.getCountryIndex(editTextPhoneNumber.getText()
									.toString());

					// No country selected in the list and none found in the number
					if (index == 0 && enterNum < 0)
					{
						// The listener reads the noCountryDialog field, which is assigned just
						// below before the dialog can be shown.
						View.OnClickListener okListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								noCountryDialog.dismiss();
							}
						};

						noCountryDialog = DialogFactory
								.createAlertDialog(
										getActivity(),
										R.string.alert_message_select_country,
										okListener, 0, 0, R.string.ok_button);
						noCountryDialog.show();
					} else {
						// With code verification and the popup enabled, the confirmation dialog
						// decides. Without the popup, the number is stored and phase 1 starts
						// unless the alternate-number condition holds. Without verification, phase
						// 1 starts directly. activationRequested is cleared before each launch.
						if (CarrierCustomizeUiHelper.otpVerificationRequired) {
							if (ConfigStore.Activation.isOtpPopUpShown()) {
								showPhoneNumberConfirmDialog();
							} else {
								activationRequested = false;
								storeMsisdn();
								if (ConfigStore.Activation
										.isAlternateNumberEnabled()
										&& ConfigStore.Activation
												.isOtpPopUpShown()) {
									startAltNumberActivity();
								} else {
									startPhase2Engine();
								}
							}
						} else {
							activationRequested = false;
							startPhase2Engine();
						}
					}
				} else {
					Snackbar.make(button, R.string.alert_phone_number_invalid,
							Snackbar.LENGTH_SHORT).show();
				}
			}
		});

		UiUtils.setStatusBarTint(getActivity(), getResources().getColor(
				com.rbbn.wfc.R.color.ColorPrimary));
		return rootView;
	}

	/**
	 * Zeroes the layout's progress bar, when both the view and the bar exist, before each new
	 * request.
	 */
	private void resetProgressBar() {

		if (rootView == null) {
			return;
		}
		ProgressBar bar = (ProgressBar) rootView
				.findViewById(com.rbbn.wfc.R.id.progress);
		if (bar != null) {
			bar.setProgress(0);
		}
	}

	public static ActivationNumberVerificationFragment newInstance() {
		return new ActivationNumberVerificationFragment();
	}

	/**
	 * Cancels the delayed-provisioning timer and dismisses the progress dialog so neither acts
	 * after the fragment is gone. Unregistering the receiver is guarded, and the flag is cleared
	 * even when unregistering throws.
	 */
	@Override
	public void onDestroy() {
		Logger2.i(LOG_TAG, "OnDestroy");
		super.onDestroy();

		if (delayTimer != null) {
			delayTimer.cancel();
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (receiverRegistered) {
			try {
				getActivity().unregisterReceiver(screenLockedReceiver);
				receiverRegistered = false;
			} catch (Exception e) {
				Logger2.d(LOG_TAG, " screenLockedReceiver Exception: ", e);
				receiverRegistered = false;
			}
		}
		CellularSignalListener.getInstance().removeCellularStateListener(this);
	}

	/**
	 * If the BrandingConfig keyboard flag is not set, sets it and hides the soft keyboard before
	 * the fragment pauses.
	 */
	@Override
	public void onPause() {
		Logger2.i(LOG_TAG, "onPause Enter");
		if (getActivity() != null) {
			BrandingConfig brandingConfig = BrandingConfig
					.getInstance((Context) getActivity());

			if (brandingConfig != null
					&& !brandingConfig.isKeyboardShown(getActivity())) {
				brandingConfig.setKeyboardShown(getActivity(), true);

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (editTextPhoneNumber != null && imm != null) {
					imm.hideSoftInputFromWindow(editTextPhoneNumber
							.getApplicationWindowToken(), 0);
				}
			}
		}
		super.onPause();
	}

	/**
	 * After the permission screen, if everything is now granted, the flag is cleared, the settings
	 * screens started with request codes 100 and 101 are finished, and the navigation held by
	 * startActivation is replayed with pendingBundle and pendingFlow.
	 */
	@Override
	public void onResume() {
		Logger2.i(LOG_TAG, "onResume");
		super.onResume();
		Logger2.d(LOG_TAG, "onResume:Engine.getInstance().isStarted(): "
				+ SmartChatEngine.getInstance().isStarted()
				+ " mHaveShownPermissionDozeMode: "
				+ haveShownPermissionDozeMode);
		// Check permissions.
		if (PhoneUtils.isMarshmallowOrHigher() && haveShownPermissionDozeMode) {
			if (PhoneUtils.areAllPermsGranted()
					&& PhoneUtils.isAppInWhiteList()
					&& !SonusDevice.getInstance()
							.needsWriteSettingsPermission()) {
				haveShownPermissionDozeMode = false;
				Logger2.d(LOG_TAG,
						"All permissions are granted/ App is in whitelist.");

				stateSaved = false;
				getActivity().finishActivity(100);
				getActivity().finishActivity(101);
				if (listener != null) {
					listener.onNext(pendingBundle, pendingFlow);
				}

			} else {
				Logger2.warning(LOG_TAG,
						"All permissions are not granted/ App is not in whitelist.");
			}
		}

	}

	/**
	 * Marks the state as saved so later dialog requests are skipped, and dismisses errorDialog
	 * when errorDialogShown is set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger2.d(LOG_TAG, "Enter onSaveInstanceState");
		stateSaved = true;
		if (errorDialogShown == true && errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		super.onSaveInstanceState(outState);
		Logger2.d(LOG_TAG, "Exit onSaveInstanceState");
	}

	/**
	 * Clears the saved-state flag, finishes settings screens started with request codes 100 and
	 * 101, and registers the screen-off receiver that onDestroy unregisters.
	 */
	@Override
	public void onStart() {
		Logger2.i(LOG_TAG, "onStart Enter");
		stateSaved = false;
		getActivity().finishActivity(100);
		getActivity().finishActivity(101);
		super.onStart();

		// Set Cursor at last number, when country Code is provided by the
		// Operator.
		if (ConfigStore.Identity.getConstantCountryCode() != 0) {
			if (editTextPhoneNumber != null) {
				Selection.setSelection(editTextPhoneNumber.getText(),
						editTextPhoneNumber.getText().length());
				Selection.setSelection(editTextPhoneNumber.getText(),
						editTextPhoneNumber.getText().length());
				// countryCodeWatcher is only attached when the operator fixes the country code.
				editTextPhoneNumber.addTextChangedListener(countryCodeWatcher);
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		getActivity().registerReceiver(screenLockedReceiver, filter);
		receiverRegistered = true;
	}

	/**
	 * Dismisses any open progress dialog, and dismisses the error dialog only when
	 * errorDialogShown is set.
	 */
	@Override
	public void onStop() {
		Logger2.i(LOG_TAG, "onStop Enter");
		super.onStop();

		Logger2.d(LOG_TAG, "onStop Enter : " + errorDialogShown);
		if (errorDialogShown && errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows the btn_nocode button and replaces the hint with centred retry text; the access-code
	 * and internet-settings dialogs call it.
	 */
	private void displayRetry() {
		Logger2.d(LOG_TAG, "Enter displayRetry");
		((Button) rootView.findViewById(com.rbbn.wfc.R.id.btn_nocode))
				.setVisibility(View.VISIBLE);
		TextView tv = (TextView) rootView
				.findViewById(com.rbbn.wfc.R.id.ser_act_number_verification_message);
		tv.setGravity(Gravity.CENTER);
		tv.setText(R.string.progress_dialog_retry);
	}

	// Request for activation and retrieve configuration details from auto
	// activation server.
	public class ActivationRequestTask extends
			AsyncTask<Void, Void, Integer> {
		Integer resultCode;

		String msisdn;

		/**
		 * The constructor points activityContext at the given context. The background work uses it
		 * for the airplane-mode, telephony and connectivity checks and for the request itself.
		 */
		public ActivationRequestTask(Context context) {
			Logger2.d(LOG_TAG, " servActnReqtask context : " + context);
			activityContext = context;
		}

		/**
		 * Shows the progress dialog through progressHandler and marks a request as started, which
		 * the screen-off receiver checks.
		 */
		@Override
		protected void onPreExecute() {
			Logger2.d(LOG_TAG,
					"Enter ServiceActivationRequestTask onPreExecute");
			// Send message to handler with SHOW_PROGRESS_DIALOG
			progressHandler.sendMessage(progressHandler
					.obtainMessage(SHOW_PROGRESS_DIALOG));
			activationRequested = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Logger2.d(LOG_TAG,
					"Enter ServiceActivationRequestTask doInBackground");

			try {
				// Airplane mode only blocks the request when activation needs cellular service. A
				// setting that cannot be read is reported as airplane mode by the catch below.
				if (!ConfigStore.Activation.isActivationAllowedWithoutCellular()) {
					if (ServiceActivationUtil
							.isAirplaneModeOn(activityContext))
						return ERROR_AIRPLANE_MODE_ON;
				}

				TelephonyInfo info = TelephonyInfo
						.getInstance(activityContext);
				// SMS is treated as unavailable when the phone type is NONE or SIP.
				boolean smsAvailable = (info.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
						&& (info.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP);
				if (!smsAvailable) {
					return ERROR_NOT_CAPABLE_OF_SMS;
				}

				// Internet Conditional test
				if (ServiceActivationUtil.checkInternetConnectivity(activityContext) == ConnectivityState.ICT_FAILED) {
					return ERROR_ICT_FAILED;
				}

				String prefActMode = ServiceActivationUtil
						.getPreferredActivationMode();

				String oprID = ConfigStore.Activation.getOperatorId();

				ConfigStore.Activation.isOtpHidden();
				String ProvMode = ConfigStore.Activation.getProvisioningMode();

				Logger2.d(LOG_TAG, "prefActMODE : " + prefActMode + " oprID : "
						+ oprID + " ProvMode : " + ProvMode);

				// In pre-provisioning mode the text field is not read and an empty number is sent.
				// Otherwise getMsisdnForAlert combines the typed number with the selected country
				// and the result is stripped of formatting.
				if (ProvMode.equals(PROV_PRE_PROVISIONING)) {
					Logger2.d(LOG_TAG,
							" Provisioning mode is pre prov. MSISD will be taken from device");
					msisdn = "";
					Logger2.d(LOG_TAG, " verify number from device : "
							+ msisdn);
				} else {
					Logger2.d(LOG_TAG,
							" Provisioning mode is auto. MSISD will be what user entered");
					msisdn = ServiceActivationUtil.getMsisdnForAlert(
							editTextPhoneNumber.getText().toString(),
							getCountryIndex());
					msisdn = ServiceActivationUtil
							.stripPhoneFormatting(msisdn);
				}

				Logger2.d(LOG_TAG, "msisdn used in OTP Request is : " + msisdn);

				// Software version, model and build number are sent with the code request.
				AppContext.initDeviceInfo();
				String terminal_sw_version = String.valueOf(AppContext
						.getSoftwareVersion());
				AppContext.initDeviceInfo();
				String terminal_model = AppContext.getDeviceModel();
				String terminal_build_number = AppContext.getBuildNumber();

				Logger2.d(LOG_TAG, "terminal_sw_version : "
						+ terminal_sw_version + " terminal_model : "
						+ terminal_model + " terminal_build_number : "
						+ terminal_build_number);

				// The server answer. It is null when the request failed, with the cause left in
				// HttpUtil.lastException.
				HttpResponse response = HttpUtil.sendHttpOtpRequest(
						activityContext, msisdn, terminal_model,
						terminal_sw_version, "",
						terminal_build_number);

				int statusCode;

				// Without a response, the exception picks a status. Key and certificate errors
				// give 403; connect or socket timeouts give 408. An IOException gives 403 for a
				// keystore integrity message, 404 for an unresolved host and 408 otherwise; any
				// other exception gives 404. lastException is then cleared. With no exception the
				// status is 0, which the default branch turns into ERROR_HTTP_GET_ERROR_PHASE1.
				if (response != null) {
					Logger2.d(LOG_TAG, "statusCode from network is "
							+ response.getStatusLine().getStatusCode());
					statusCode = response.getStatusLine().getStatusCode();
				} else {
					Logger2.d(LOG_TAG, "statusCode 1");
					if (HttpUtil.lastException != null) {
						Logger2.d(LOG_TAG, "HttpUtil.exceptionType "
								+ HttpUtil.lastException);
						if (HttpUtil.lastException instanceof KeyManagementException
								|| HttpUtil.lastException instanceof UnrecoverableKeyException
								|| HttpUtil.lastException instanceof KeyStoreException
								|| HttpUtil.lastException instanceof NoSuchAlgorithmException
								|| HttpUtil.lastException instanceof CertificateException) {
							Logger2.error(LOG_TAG, "HttpUtil.exceptionType "
									+ HttpUtil.lastException);
							statusCode = 403; // Assign 403 as the error code
						} else if (HttpUtil.lastException instanceof ConnectTimeoutException
								|| HttpUtil.lastException instanceof SocketTimeoutException) {
							Logger2.d(LOG_TAG,
									"HttpUtil.exceptionType : ConnectTimeoutException");
							statusCode = 408; // Assign 408 as the error code
						} else if (HttpUtil.lastException instanceof IOException) {

							// String.valueOf turns a null message into "null", so contains()
							// cannot throw here.
							if (String.valueOf(HttpUtil.lastException.getMessage()).contains(
									"KeyStore integrity check failed")) {
								Logger2.error(LOG_TAG,
										"KeyStore integrity check failed ");
								statusCode = 403;
							} else if (String.valueOf(HttpUtil.lastException.getMessage())
									.contains("Unable to resolve host")) {
								Logger2.error(LOG_TAG, "Unable to resolve host ");
								statusCode = 404;
							} else {
								statusCode = 408;
							}
						} else {
							statusCode = 404;
						}
						// Reset so that it is not taken for the next request
						HttpUtil.lastException = null;
					} else {
						statusCode = 0;
					}
				}

				Logger2.d(LOG_TAG, "statusCode is : " + statusCode);
				switch (statusCode) {
				// A 200 defaults to HTTP_RESPONSE_OK. Every Set-Cookie header is visited and
				// cookie ends up holding the last one; any value containing "kw_dp=" switches the
				// result to delayed provisioning.
				case HttpURLConnection.HTTP_OK:
					Logger2.d(LOG_TAG, "HTTP_OK received");
					resultCode = HTTP_RESPONSE_OK;

					Logger2.d(LOG_TAG, "Http Response: "
							+ response.toString());
					Header[] cookies = response.getHeaders("Set-Cookie");
					for (int i = 0; i < cookies.length; ++i) {
						Logger2.d(LOG_TAG, "cookie: " + cookies[i].getValue()
								+ "\r\n");

						cookie = cookies[i].getValue();
						if (cookie.contains("kw_dp=")) {
							// On the last check the timer is shortened to 5 s with 1 s ticks, so
							// its finish shows the halt dialog soon after.
							if (delayedProvHalted) {
								Logger2.d(LOG_TAG,
										"*** Stop checking for activation ***");
								timerTotalMs = 5 * 1000;
								timerTickMs = 1 * 1000;
							} else {
								Logger2.d(LOG_TAG, "Delayed Provisioning");
								Matcher matcher = delayProvPattern
										.matcher(cookie);
								// For "kw_dp=30:5:" this gives delayMinutes 30,
								// overallTimeoutMinutes 30 (only while it is zero),
								// delayIntervalMinutes 5, timerTotalMs 300000 and timerTickMs
								// 5000. That makes sixty ticks per round, with the fifth after 25
								// s. If the pattern does not match, the earlier timer values stay.
								if (matcher != null && matcher.find()) {
									String delayedMins = matcher.group(1);
									delayMinutes = Integer.valueOf(delayedMins);
									if (overallTimeoutMinutes == 0) {
										overallTimeoutMinutes = delayMinutes;
									}
									String intervalMins = matcher.group(2);
									delayIntervalMinutes = Integer
											.valueOf(intervalMins);
									timerTotalMs = delayIntervalMinutes * 1000
											* 60;
									timerTickMs = delayIntervalMinutes * 1000;
								}
								Logger2.d(LOG_TAG,
										"Delayed Provisioning: wait="
												+ delayMinutes
												+ " minutes. Interval="
												+ delayIntervalMinutes);
							}
							resultCode = HTTP_RESPONSE_DELAYED_PROV_OK;
						}
					}
					break;

				// The body of a 408 is consumed to release its resources before the retry that
				// activationResultHandler may start; the result is the phase-1 timeout code.
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					if (response != null
							&& response.getStatusLine().getStatusCode() == 408) {
						HttpEntity rspEntity = response.getEntity();
						if (rspEntity != null) {
							try {
								rspEntity.consumeContent();
							} catch (IOException e) {
								Logger2.d(LOG_TAG, "IOException ", e);
							}
						}
					}
					resultCode = ERROR_HTTP_REQUEST_TIMEOUT_PHASE1;
					break;

				// 500, 503 and 400 pass through unchanged and end activation with the HTTP error
				// message.
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
				case HttpURLConnection.HTTP_UNAVAILABLE:
				case HttpURLConnection.HTTP_BAD_REQUEST:
					resultCode = statusCode;
					break;

				case HTTP_NETWORK_AUTHENTICATION_REQUIRED:
					resultCode = ERROR_NETWORK_AUTHENTICATION;
					break;

				// A 401 body is consumed and the raw 401 returned; activationResultHandler treats
				// it like a timeout and tries the next address.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (response != null
							&& response.getStatusLine().getStatusCode() == 401) {
						HttpEntity rspEntity = response.getEntity();
						if (rspEntity != null) {
							try {
								rspEntity.consumeContent();
							} catch (IOException e) {
								Logger2.d(LOG_TAG, "IOException ", e);
							}
						}
					}
					resultCode = statusCode;
					break;

				// A 403 body is read as text and checked with isJsonBlacklisted. A match turns the
				// result into ERROR_BLACKLISTED; otherwise, or if reading fails, it stays 403.
				case HttpURLConnection.HTTP_FORBIDDEN:
					resultCode = HttpURLConnection.HTTP_FORBIDDEN;
					if (response != null
							&& response.getStatusLine().getStatusCode() == 403) {
						HttpEntity rspEntity = response.getEntity();
						if (rspEntity != null) {
							try {
								String jsonResponse = EntityUtils
										.toString(rspEntity);
								if (ServiceActivationUtil
										.isJsonBlacklisted(jsonResponse)) {
									resultCode = ERROR_BLACKLISTED;
								}
							} catch (IOException e) {
								Logger2.d(LOG_TAG, "IOException ", e);
							}
						}
					}
					break;

				// The 404 body is consumed and the raw 404 returned.
				case HttpURLConnection.HTTP_NOT_FOUND:
					if (response != null
							&& response.getStatusLine().getStatusCode() == 404) {
						HttpEntity rspEntity = response.getEntity();
						if (rspEntity != null) {
							try {
								rspEntity.consumeContent();
							} catch (IOException e) {
								Logger2.d(LOG_TAG, "IOException ", e);
							}
						}
					}
					resultCode = statusCode;
					break;

				default:
					resultCode = ERROR_HTTP_GET_ERROR_PHASE1;
				}

			} catch (Settings.SettingNotFoundException e) {
				Logger2.error(LOG_TAG,
						"ServiceActivationRequestTask SettingNotFoundException "
								+ e);
				resultCode = ERROR_AIRPLANE_MODE_ON;
			}

			// Reached after the switch or the catch. The three early returns above leave before
			// any request is sent, so they do not pass here.
			HttpUtil.shutdownConnection();
			return resultCode;
		}

		/**
		 * The result code becomes msg.what on activationResultHandler, so the main thread acts on
		 * it.
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			Logger2.d(LOG_TAG, "Enter onPostExecute");
			activationResultHandler.sendMessage(activationResultHandler
					.obtainMessage(resultCode));
		}
	}

	// Retrieve configuration details from auto activation server.
	private class ActivationResponseTask extends
			AsyncTask<Void, Void, Integer> {
		Integer resultCode;

		/**
		 * Shows the progress dialog; onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			progressHandler.sendMessage(progressHandler
					.obtainMessage(SHOW_PROGRESS_DIALOG));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Logger2.d(LOG_TAG,
					"Enter ServiceActivationResponseTask doInBackground");

			// This stage uses getActivity() for the connectivity check, the activation key and the
			// telephony service.
			if (ServiceActivationUtil.checkInternetConnectivity(getActivity()) == ConnectivityState.ICT_FAILED) {
				return ERROR_ICT_FAILED;
			}

			deviceId = ServiceActivationUtil.getActivationKey(getActivity());
			TelephonyManager tmanager = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = tmanager.getSubscriberId();

			String activationUrl = UiUtils.getServiceActivationUrlStage2();

			Logger2.d(LOG_TAG, "ActivationUrl is : " + activationUrl);
			Logger2.d(LOG_TAG, "Stage2 Cookie is  : " + cookie);
			// Stage 2 sends accessCode and the cookie kept from the phase-1 reply.
			HttpResponse response = HttpUtil.sendHttpConfigurationRequest(getActivity(),
					activationUrl, accessCode, cookie);
			int statusCode;
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
			} else {
				// Same exception mapping as phase 1, except that SocketTimeoutException has no
				// check of its own. It is handled as an IOException and gives 408 unless its
				// message matches. With no exception the status is 1006, which the default branch
				// turns into ERROR_HTTP_GET_ERROR.
				if (HttpUtil.lastException != null) {
					if (HttpUtil.lastException instanceof KeyManagementException
							|| HttpUtil.lastException instanceof UnrecoverableKeyException
							|| HttpUtil.lastException instanceof KeyStoreException
							|| HttpUtil.lastException instanceof NoSuchAlgorithmException
							|| HttpUtil.lastException instanceof CertificateException) {
						statusCode = 403; // Assign 403 as the error code
					} else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
						statusCode = 408; // Assign 408 as the error code
					} else if (HttpUtil.lastException instanceof IOException) {
						if (String.valueOf(HttpUtil.lastException.getMessage()).contains(
								"KeyStore integrity check failed")) {
							statusCode = 403;
						} else if (String.valueOf(HttpUtil.lastException.getMessage())
								.contains("Unable to resolve host")) {
							Logger2.error(LOG_TAG, "Unable to resolve host ");
							statusCode = 404;
						} else {
							statusCode = 408;
						}
					} else {
						statusCode = 404;
					}
					// Reset so that it is not taken for the next request
					HttpUtil.lastException = null;
				} else {
					statusCode = 1006;
				}
			}

			Logger2.d(LOG_TAG, "statusCode is : " + statusCode);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				Logger2.d(LOG_TAG, "200 OK received for activation");
				// 0 marks a parsed response. A parse failure or a null result replaces it with
				// ERROR_HTTP_GET_ERROR, which skips the steps below.
				resultCode = 0;
				try {
					configDetails = parseActivationResponse(response);

					if (configDetails == null) {
						Logger2.warning(LOG_TAG, "Invalid response");
						resultCode = ERROR_HTTP_GET_ERROR;
					}
				} catch (IllegalStateException e) {
					Logger2.error(LOG_TAG,
							"ServiceActivationResponseTask IllegalStateException "
									+ e);
					resultCode = ERROR_HTTP_GET_ERROR;
				} catch (ParserConfigurationException e) {
					Logger2.error(LOG_TAG,
							"ServiceActivationResponseTask ParserConfigurationException "
									+ e);
					resultCode = ERROR_HTTP_GET_ERROR;
				} catch (SAXException e) {
					Logger2.error(LOG_TAG,
							"ServiceActivationResponseTask SAXException " + e);
					resultCode = ERROR_HTTP_GET_ERROR;
				} catch (IOException e) {
					Logger2.error(LOG_TAG,
							"ServiceActivationResponseTask IOException " + e);
					resultCode = ERROR_HTTP_GET_ERROR;
				}

				// The parsed configuration is completed with certificate paths, IMSI, device id
				// and activation time, then validated.
				if (resultCode == 0) {
					// Certificates named in the configuration are downloaded and their local paths
					// written back; an absent name leaves its path unassigned.
					if (configDetails.sbcCertificateName != null) {
						configDetails.sbcCertPath = ServiceActivationUtil
								.downloadFile(
										AppContext.context,
										configDetails.sbcCertificateName,
										NgnConfig.SBC_CERT_PATH_KEY);
					}
					Logger2.d(LOG_TAG, "configDetails.mSBCCert_Path is : "
							+ configDetails.sbcCertPath);

					if (configDetails.segwCertificateName != null) {
						configDetails.segwCertPath = ServiceActivationUtil
								.downloadFile(
										AppContext.context,
										configDetails.segwCertificateName,
										NgnConfig.SEGW_CERT_PATH_KEY);
					}

					// The IMSI comes from the private user identity when the app interface asks
					// for that, otherwise from the SIM in slot 0.
					if (AppLibBridge.appInterface.usesImpiForImsi()) {
						subscriberId = PhoneUtils
								.getIMSIFromIMPI(configDetails.privateUserIdentity);
					} else {
						subscriberId = TelephonyInfo.getInstance(
								AppContext
										.getApplicationContext())
								.getSubscriberId2(0);
					}
					configDetails.imsi = subscriberId;
					configDetails.deviceId = deviceId;
					configDetails.activationDate = System
							.currentTimeMillis();

					activationErrorCode = configDetails.validateActivationParams(
							configDetails, true);
					Logger2.d(LOG_TAG, "activation_errcode : "
							+ activationErrorCode);

					// Nothing is stored unless validation returned zero and the IMSI is known;
					// otherwise the result is ERROR_HTTP_VALIDATE_ERROR.
					if ((activationErrorCode == 0)
							&& (subscriberId != null)) {
						Logger2.d(LOG_TAG, "Valid parameters from activation");
						// store configuration details
						configDetails
								.storeAllParameters(
										SmartChatEngine.getInstance()
												.getPreferences(),
										configDetails,
										ActivationMode.INITIAL_ACTIVATION);
						// After storing, the self number is recomputed, the version validity flag
						// is cleared and the validity timer is restarted with the interval from
						// ConfigPullManager.
						AppContext.selfNumber = PhoneUtils
								.getSelfNumberWithoutCC();

						ConfigPullManager.getInstance()
								.setVersionValidityFlag(false);
						long validityInterval = ConfigPullManager
								.getInstance()
								.getValidityTimerInterval(0L);
						TimerHandler.getInstance()
								.manageActivationVersionValidityTimer(true,
										validityInterval);

						resultCode = ACTIVATION_COMPLETED;
					} else {
						Logger2.d(LOG_TAG,
								"Invalid parameters from activation");
						resultCode = ERROR_HTTP_VALIDATE_ERROR;
					}
				}
				break;
			// 401 and 403 both become an authorization failure, whose dialog only offers to close.
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
				resultCode = ERROR_HTTP_AUTHORIZATION_FAILED;
				break;

			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				resultCode = ERROR_HTTP_REQUEST_TIMEOUT;
				break;

			case HttpURLConnection.HTTP_UNAVAILABLE:
				resultCode = ERROR_SC_SERVICE_UNAVAILABLE;
				break;

			case HTTP_NETWORK_AUTHENTICATION_REQUIRED:
				resultCode = ERROR_NETWORK_AUTHENTICATION;
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				resultCode = ERROR_HTTP_NOT_FOUND;
				break;

			default:
				resultCode = ERROR_HTTP_GET_ERROR;
			}

			HttpUtil.shutdownConnection();
			return resultCode;
		}

		/**
		 * A completed activation restarts the token validity timer and clears TOKEN_EXPIRED_FLAG.
		 * Then the progress dialog is dismissed and the result is handed to resultHandler.
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			Logger2.d(LOG_TAG, "Enter ServiceActivationResponseTask onPostExecute");

			// Updating validity timer for fresh activation
			if (resultCode == ACTIVATION_COMPLETED) {
				Logger2.d(LOG_TAG, "Starting token validity timer afer fresh activation");
				UiUtils.startActivationTokenValidityTimer(0L);
				SmartChatEngine.getInstance().getPreferences().putBooleanFlag(NgnConfig.TOKEN_EXPIRED_FLAG, false, true);
			}
			// Send message to progress handler with DISMISS_PROGRESS_DIALOG
			progressHandler.sendMessage(progressHandler
					.obtainMessage(DISMISS_PROGRESS_DIALOG));
			resultHandler.sendMessage(resultHandler.obtainMessage(resultCode));
		}
	}

	/**
	 * Does no network work. It returns DELAYED_PROVISIONING_MODE so that resultHandler, running on
	 * the main thread after the timer creation posted earlier, starts the countdown.
	 */
	private class DelayedProvisioningTask extends
			AsyncTask<Void, Void, Integer> {

		Integer resultCode;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Logger2.d(LOG_TAG,
					"Enter DelayedProvisioningResponseTask doInBackground");

			resultCode = DELAYED_PROVISIONING_MODE;
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer resultCode) {

			Logger2.d(LOG_TAG,
					"Enter DelayedProvisioningResponseTask onPostExecute");

			// Updating validity timer for fresh activation
			if (resultCode == ACTIVATION_COMPLETED) {
				Logger2.d(LOG_TAG, "Starting token validity timer afer fresh activation");
				UiUtils.startActivationTokenValidityTimer(0L);
				SmartChatEngine.getInstance().getPreferences().putBooleanFlag(NgnConfig.TOKEN_EXPIRED_FLAG, false, true);
			}
			resultHandler.sendMessage(resultHandler.obtainMessage(resultCode));
		}
	}

	// Method to send an intent to start Alternate number activity to fetch the
	// mobile number
	public void startAltNumberActivity() {
		Logger2.d(LOG_TAG, "Enter startAltNumberActivity");
		// The number stored by storeMsisdn, plus the start_dialer argument when it is set, is
		// passed to the alternate-number step.
		Bundle bundle = new Bundle();
		if (getArguments() != null) {
			boolean start_dialer = getArguments().getBoolean("start_dialer",
					false);
			if (start_dialer) {
				bundle.putBoolean("start_dialer", true);
			}
		}
		bundle.putString("number", ServiceActivationUtil.stored);
		startActivation(bundle, ActivationFlow.ACTIVATION_ALT_NO);
	}

	/**
	 * Uses the context of the latest request when there is one. The dialog cannot be cancelled by
	 * the user and dims the screen behind it.
	 */
	public void showProgressDialog() {
		Logger2.i(LOG_TAG, "showProgressDialog()");

		Context context;
		if (activityContext != null) {
			Logger2.d(LOG_TAG, "verify SAS context");
			context = activityContext;
		} else {
			Logger2.d(LOG_TAG, "verify this context");
			context = getActivity();
		}

		progressDialog = (AlertDialog) DialogFactory.createProgressDialog(context, context
				.getString(R.string.progress_provisioning_check));

		if (progressDialog != null) {
			progressDialog.setCancelable(false);
			progressDialog
					.getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.show();
		} else {
			Logger2.d(LOG_TAG,
					"progressDialog == null : cannot show progress dialog");
		}
	}

	/**
	 * Unless safetyNetDisabled is set, dismisses the wait dialog and sends the phase-1 request
	 * again through startPhase2Engine.
	 */
	private void retryActivation() {
		Logger2.d(LOG_TAG, "retry activation invoked");
		if (safetyNetDisabled == false) {
			Logger2.d(LOG_TAG, "safe to retry activation");
			progressHandler.sendMessage(progressHandler
					.obtainMessage(DISMISS_DELPROV_DIALOG));
			startPhase2Engine();
		}
	}

	// Creates the delayed provisioning timer on the main thread.
	private void startDelayTimer() {
		// The CountDownTimer is created on the main looper so its callbacks run on the main thread
		// whichever thread calls this. It is only started later, by startSafetyNetTimer.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				delayTimer = new CountDownTimer(timerTotalMs, timerTickMs) {
					@Override
					public void onTick(long millisUntilFinished) {
						// On the fifth tick, if the progress dialog is still up and the flow is
						// not halted, it is swapped for the wait dialog showing the delay figures.
						tickCount++;

						if (tickCount == 5) {
							if (progressDialog != null) {
								if (!delayedProvHalted) {
									progressDialog.dismiss();
									progressDialog = null;
									progressHandler
											.sendMessage(progressHandler
													.obtainMessage(SHOW_DELPROV_DIALOG));
								}
							}
						}
					}

					@Override
					public void onFinish() {
						// Retry activation or halt delayed provisioning
						if (delayedProvHalted) {

							Logger2.d(LOG_TAG,
									"*** Halt Delayed Provisioning ***");
							showHaltDelayedProvDialog();
						} else {
							// Each finished round spends one interval. With 30 minutes and a
							// 5-minute interval, the first five finishes retry with 25, 20, 15, 10
							// and 5 minutes left; the sixth reaches 0, sets delayedProvHalted and
							// makes one last request.
							overallTimeoutMinutes -= delayIntervalMinutes;
							Logger2.d(LOG_TAG, "OverallTimeout = "
									+ overallTimeoutMinutes);
							if (overallTimeoutMinutes > 0) {
								delayedProvHalted = false;
								Logger2.d(LOG_TAG,
										"kw_dpi_val delay timer has expired, retry activation");
							} else {
								delayedProvHalted = true;
								Logger2.d(LOG_TAG,
										"*** Last check for provisioning ***");
							}
							retryActivation();
						}
					}
				};
			}
		});
	}

	/**
	 * Starts the timer prepared by startDelayTimer with a fresh tick count and the retry guard
	 * open; without a timer it only logs.
	 */
	private void startSafetyNetTimer() {
		Logger2.i(LOG_TAG, "Enter startSafetyNetResponseTimer");
		tickCount = 0;
		safetyNetDisabled = false;
		if (delayTimer != null) {
			delayTimer.start();
		} else {
			Logger2.error(LOG_TAG, "Unable to start response timer.");
		}
	}

	/**
	 * Builds the text from three string parts and three minute plurals: the wait from the cookie,
	 * the remaining overall budget and the retry interval.
	 */
	public void showDelayedProvDialog() {

		Logger2.i(LOG_TAG, "showDelayedProvDialog()");

		CarrierRules cfg = AppLibBridge.getAppLib();

		String message;
		Context context;
		if (activityContext != null) {
			Logger2.d(LOG_TAG, "verify SAS context");
			context = activityContext;
		} else {
			Logger2.d(LOG_TAG, "verify this context");
			context = getActivity();
		}

		delayedProvDialog = null;

		String msg1 = getString(
				R.string.progress_delayed_prov_remaining_time_1,
				cfg.getServerAddress());
		String min1 = getResources().getQuantityString(
				com.rbbn.wfc.R.plurals.num_of_minutes, delayMinutes,
				delayMinutes);
		String msg2 = getString(R.string.progress_delayed_prov_remaining_time_2);
		String min2 = getResources().getQuantityString(
				com.rbbn.wfc.R.plurals.num_of_minutes_remaining,
				overallTimeoutMinutes, overallTimeoutMinutes);
		String msg3 = getString(R.string.progress_delayed_prov_remaining_time_3);
		String min3 = getResources().getQuantityString(
				com.rbbn.wfc.R.plurals.num_of_minutes, delayIntervalMinutes,
				delayIntervalMinutes);

		message = msg1 + min1 + msg2 + min2 + msg3 + min3;

		delayedProvDialog = (AlertDialog) DialogFactory.createProgressDialog(context,
				message);

		if (delayedProvDialog != null) {
			delayedProvDialog.setCancelable(false);
			delayedProvDialog
					.getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			delayedProvDialog.show();
		} else {
			Logger2.d(LOG_TAG,
					"mDelayedProvDialog == null : cannot show progress dialog");
		}
	}

	/**
	 * Clears overallTimeoutMinutes and delayedProvHalted so that a new kw_dp cookie starts a fresh
	 * budget. It then shows the halt message with the server address and the customer-services
	 * number.
	 */
	private void showHaltDelayedProvDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		overallTimeoutMinutes = 0;

		delayedProvHalted = false;

		CarrierRules cfg = AppLibBridge.getAppLib();

		String message = getString(R.string.halt_delayed_prov_msg_1)
				+ getString(R.string.halt_delayed_prov_msg_2,
						cfg.getServerAddress())
				+ ConfigStore.Activation.getCustomerServicesNumber();

		AlertDialog fHaltDelayedProvDialog = new AlertDialog.Builder(
				getActivity()).setMessage(message).setPositiveButton("OK", null).create();

		fHaltDelayedProvDialog
				.setOnShowListener(new HaltDelayedProvShowListener(this,
						fHaltDelayedProvDialog));
		fHaltDelayedProvDialog.show();
	}

	/**
	 * Static nested listener that holds the fragment and the dialog explicitly. The OK handler is
	 * installed in onShow because AlertDialog.getButton returns the button only once the dialog
	 * exists. Replacing the click handler means OK finishes activation and opens the
	 * alternate-number step without the default dismiss.
	 */
	private static class HaltDelayedProvShowListener implements
			DialogInterface.OnShowListener {
		private final ActivationNumberVerificationFragment fragment;
		private final AlertDialog ad;

		HaltDelayedProvShowListener(ActivationNumberVerificationFragment fragment,
				AlertDialog ad) {
			this.fragment = fragment;
			this.ad = ad;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			Button btnPositive = this.ad
					.getButton(DialogInterface.BUTTON_POSITIVE);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivationStartActivity
							.sendFinishBroadcast(fragment.getActivity());
					fragment.startActivation(null,
							ActivationFlow.ACTIVATION_ALT_NO);
				}
			});
		}

	}

	/**
	 * Shows the number as getMsisdnForAlert renders it. Yes stores it and opens the
	 * alternate-number step or the phase-1 request; No only closes the dialog.
	 */
	private void showPhoneNumberConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.alert_title_phone_number_verification));

		builder.setMessage(getString(
				R.string.alert_message_phone_number_verification,
				ServiceActivationUtil.getMsisdnForAlert(
						editTextPhoneNumber.getText().toString(),
						getCountryIndex()), AppContext.getApplicationContext()
						.getResources().getString(R.string.yes)));

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int approveButtonId) {
						Logger2.d(LOG_TAG, "Approve Button:: onClicked()");
						activationRequested = false;
						storeMsisdn();
						if (ConfigStore.Activation.isAlternateNumberEnabled()) {
							startAltNumberActivity();
						} else {
							startPhase2Engine();
						}
						confirmDialog.dismiss();

						if (!CarrierCustomizeUiHelper.otpVerificationRequired) {
							new ActivationResponseTask()
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

					}
				});

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int cancelButtonId) {
						confirmDialog.dismiss();
					}
				});

		confirmDialog = builder.create();

		confirmDialog.show();
	}

	/**
	 * Writes the number, combined with the country and stripped of formatting, to
	 * ServiceActivationUtil.stored, which startAltNumberActivity passes on. An empty field leaves
	 * the previous value.
	 */
	private void storeMsisdn() {
		if (editTextPhoneNumber != null
				&& editTextPhoneNumber.getText() != null
				&& !editTextPhoneNumber.getText().toString().equals("")) {

			ServiceActivationUtil.stored = ServiceActivationUtil
					.stripPhoneFormatting(ServiceActivationUtil
							.getMsisdnForAlert(editTextPhoneNumber.getText()
									.toString(), getCountryIndex()));
		}
	}

	/**
	 * Cancels any running phase-1 task and starts a new one with the activity context. It then
	 * records the region code of the typed number and starts engine phase 2 through the worker
	 * service unless phase 2 is already started or starting.
	 */
	private void startPhase2Engine() {
		Logger2.d(LOG_TAG, "Enter startPhase2Engine");
		resetProgressBar();
		if (serviceActivationTask != null) {
			Logger2.d(LOG_TAG, "mServiceActivationTask != null");
			serviceActivationTask.cancel(true);
		}
		serviceActivationTask = new ActivationRequestTask(getActivity());
		if (serviceActivationTask != null) {
			serviceActivationTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (editTextPhoneNumber != null) {
			configStore.putStr("config_COUNTRYCODE", ServiceActivationUtil
					.getRegionCode(editTextPhoneNumber.getText().toString(),
							getCountryIndex()));
		}
		if (!SmartChatEngine.getInstance().isPhase2Started()
				&& !SmartChatEngine.getInstance().isPhase2Starting()) {
			Intent intent = new Intent(
					"com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
			intent.setClass(getActivity(), NgnWorkerService.class);
			GlobalBroadcastReceiver.startWorkerService(getActivity(), intent);
		} else if (AppLogger.debugEnabled) {
			AppLogger.debug(LOG_TAG,
					"startPhase2Engine() Engine phase 2 already started");
		}
	}

	private void updatePersistence() {
		Logger2.d(LOG_TAG, "updatePersistence");
		SmartChatEngine.getInstance().getPreferences()
				.putBoolean("ACTIVATION_STATUS", true);
	}

	/**
	 * Returns the spinner position, where 0 means no country. When the operator fixes the country
	 * code, the index is derived from that code instead.
	 */
	public int getCountryIndex() {
		int cc = ConfigStore.Identity.getConstantCountryCode();
		if (cc != 0) {
			return ServiceActivationUtil.getIndexFromCountryCode(String
					.valueOf(ConfigStore.Identity.getConstantCountryCode()));
		} else {
			return countryCodes.getSelectedItemPosition();
		}
	}

	private void clearTask(Context context) {
		Logger2.d(LOG_TAG, "Enter clearTask");

		ActivationStartActivity.sendFinishBroadcast(context);
	}

	private void startWelcomeActivity(Context context) {
		startActivation(null, ActivationFlow.ACTIVATION_WELCOME);
	}

	// Creates the activation request task, used for pre-provisioning
	public ActivationRequestTask attachListener(Context context) {
		Logger2.d(LOG_TAG,
				"Enter returnServiceActivationRequestTask Return New Task");
		if (serviceActivationTask != null) {
			Logger2.d(LOG_TAG, "mServiceActivationTask != null");
			serviceActivationTask.cancel(true);
		}
		preProvContext = context;
		serviceActivationTask = new ActivationRequestTask(context);
		return serviceActivationTask;
	}

	/**
	 * Parses the response body as configuration XML. Apart from the header logging, exceptions
	 * from reading or parsing go to the caller.
	 */
	private ConfigurationDetails parseActivationResponse(
			HttpResponse response) throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException {
		InputStream inputStream = response.getEntity().getContent();
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			Logger2.d(LOG_TAG, "header name : " + header.getName()
					+ " header value : " + header.getValue());
		}

		return XmlParser.parseConfigurationXml(inputStream);
	}

	/**
	 * Only a change in availability calls handleActivation, and that call does nothing unless a
	 * phase-1 reply is pending in httpState.
	 */
	@Override
	public void onServiceAvailabilityChanged(boolean isCellularServiceAvailable) {
		Logger2.d(LOG_TAG, "onCellularStateChanged : isCellularServiceAvailable: "
				+ isCellularServiceAvailable);

		cellularState = isCellularServiceAvailable ? CellularState.AVAILABLE
				: CellularState.UNAVAILABLE;
		Logger2.d(LOG_TAG, "mCellularServiceAvailableState: " + cellularState
				+ " mPrevCellularServiceAvailableState: "
				+ prevCellularState);

		if (prevCellularState != cellularState) {
			Logger2.d(LOG_TAG,
					"Call handleActivation as cellular service state has changed!");
			handleActivation();
		}
		prevCellularState = cellularState;
	}

	/**
	 * Stores the target first so that onResume can replay it. On Marshmallow or later the listener
	 * is only called when permissions, whitelisting and write-settings are in place; otherwise the
	 * permission screen opens and haveShownPermissionDozeMode is set.
	 */
	private void startActivation(Bundle bundle, ActivationFlow flow) {
		pendingBundle = bundle;
		pendingFlow = flow;
		if (PhoneUtils.isMarshmallowOrHigher()) {
			if (PhoneUtils.areAllPermsGranted()
					&& PhoneUtils.isAppInWhiteList()
					&& !SonusDevice.getInstance()
							.needsWriteSettingsPermission()) {
				if (listener != null) {
					listener.onNext(bundle, flow);
				}
			} else {
				Logger2.warning(LOG_TAG,
						"All permissions are not granted/ App is not in whitelist.");
				UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
				haveShownPermissionDozeMode = true;
			}
		} else {
			if (listener != null) {
				listener.onNext(bundle, flow);
			}
		}
	}

	/**
	 * Needs a pending phase-1 reply. Without cellular service, the progress dialog closes and a
	 * warning appears; its OK continues to the activate step only when activation is allowed
	 * without cellular and code verification is required. With service, verification leads
	 * straight to the activate step. Either way the reply is marked handled at the end.
	 */
	private void handleActivation() {
		Logger2.d(LOG_TAG, "Enter handleActivation(). http state : "
				+ httpState + " Enter handleActivation(). cellular state : "
				+ cellularState);

		if (httpState == ActivationState.NOT_INITIALIZED) {
			Logger2.d(LOG_TAG,
					"http ok response has not been received!!  http response: "
							+ httpState + ".  cellular serv: " + cellularState);
			return;
		}
		if (cellularState == CellularState.UNAVAILABLE) {
			Logger2.d(LOG_TAG,
					"Enter cellular service not available condition ");
			View.OnClickListener cellularListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					errorDialog.dismiss();

					if (!ConfigStore.Activation
							.isActivationAllowedWithoutCellular()) {
						Logger2.d(LOG_TAG,
								"Do not continue activation no cellular service");

					} else if (CarrierCustomizeUiHelper.otpVerificationRequired)
						startActivationActivate();
				}
			};
			progressHandler.sendMessage(progressHandler
					.obtainMessage(DISMISS_PROGRESS_DIALOG));
			if (ConfigStore.Activation.isActivationAllowedWithoutCellular()) {
				errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
						getActivity(), R.string.dialog_msg_no_cellular_service,
						cellularListener,
						R.string.dialog_title_no_cellular_service, -1,
						R.string.ok_button);
			} else {
				// When cellular service is required, the message differs between a phone with a
				// SIM and one without.
				int msgId = AppLibBridge.getAppLib().isSimPresent() ? R.string.dialog_msg_no_cellular_service_osb
						: R.string.dialog_msg_no_cellular_service_osb_voice_only;
				errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
						getActivity(), msgId, cellularListener,
						R.string.dialog_title_no_cellular_service_osb, -1,
						R.string.ok_button);
			}
			errorDialog.show();
		} else {
			Logger2.d(LOG_TAG, "start startActivationActivate");
			if (CarrierCustomizeUiHelper.otpVerificationRequired) {
				progressHandler.sendMessage(progressHandler
						.obtainMessage(DISMISS_PROGRESS_DIALOG));
				startActivationActivate();
			}
		}
		httpState = ActivationState.NOT_INITIALIZED;
	}

	/**
	 * Only consumes the pending delayed-provisioning reply; the caller starts the timer work.
	 */
	private void handleDelayedProvisioning() {
		Logger2.d(LOG_TAG, "Enter handleDelayedProvisioning(). http state : "
				+ httpState + ". cellular state : " + cellularState);

		if (httpState == ActivationState.NOT_INITIALIZED) {
			Logger2.d(LOG_TAG,
					"http ok response has not been received!!  http response: "
							+ httpState + ".  cellular serv: " + cellularState);
			return;
		}

		httpState = ActivationState.NOT_INITIALIZED;
	}

	/**
	 * The extras carry the stripped number (null in pre-provisioning or with no mode), the phase-1
	 * cookie, start_dialer when asked, and the raw field text as "msisdn".
	 */
	private void startActivationActivate() {
		String provMode = ConfigStore.Activation.getProvisioningMode();
		Logger2.d(LOG_TAG,
				"startActivationActivate : prov mode = " + provMode);
		// If Pre-prov, no need to send msisdn in button press
		String msisdn = null;
		if (provMode != null && !provMode.equalsIgnoreCase(PROV_PRE_PROVISIONING)) {
			msisdn = ServiceActivationUtil
					.stripPhoneFormatting(ServiceActivationUtil
							.getMsisdnForAlert(editTextPhoneNumber.getText()
									.toString(), getCountryIndex()));
		}
		Bundle extras = new Bundle();
		extras.putString("number", msisdn);
		extras.putString("cookie", cookie);

		Logger2.d(LOG_TAG,
				"Putting getArguments()" + getArguments() + " number: " + msisdn + " mCookie: " + cookie);
		if(getArguments() != null){
			boolean start_dialer = getArguments().getBoolean("start_dialer", false);
			if(start_dialer){
				extras.putBoolean("start_dialer", true);
			}
		}
		if (editTextPhoneNumber != null && editTextPhoneNumber.getText() != null
				&& !editTextPhoneNumber.getText().toString().equals("")) {
			extras.putString("msisdn", editTextPhoneNumber.getText().toString());
		}
		startActivation(extras, ActivationFlow.ACTIVATION_ACTIVATE);
	}

	// Shows an activation error; confirming or pressing back closes the
	// activation.
	private void showActivationAbortDialog(Context context, int messageId,
			final boolean resetErrorDialogShown) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
				if (resetErrorDialogShown) {
					errorDialogShown = false;
				}
				abortActivation();
			}
		};
		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(context,
				messageId, listener, R.string.alert_title_activation_error,
				android.R.drawable.ic_dialog_alert, R.string.ok_button);
		errorDialog.show();
		errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				errorDialog.dismiss();
				abortActivation();
				return true;
			}
		});
	}

	/**
	 * Tells the activation activities to finish, finishes this activity together with those below
	 * it sharing its affinity, and resets the reconfiguration counters.
	 */
	private void abortActivation() {
		ActivationStartActivity.sendFinishBroadcast(getActivity());
		getActivity().finishAffinity();
		ConfigPullManager.resetReconfigurationCounters();
	}

	/**
	 * OK opens wireless settings from activityContext with request code 101, which onStart and
	 * onResume later finish.
	 */
	private void showICTFailedDialog(Context context) {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showICTFailedDialog finish is in progress do not create dialog");
			return;

		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent i = new Intent(
						Settings.ACTION_WIRELESS_SETTINGS);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) activityContext).startActivityForResult(
						i, 101);
				errorDialog.dismiss();
			}
		};
		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				context, R.string.alert_message_internet_connection,
				listener, R.string.alert_title_internet_connection,
				android.R.drawable.ic_dialog_alert, R.string.ok_button);
		errorDialog.show();

	}

	/**
	 * Same settings shortcut as the connectivity dialog. A failure to start settings is only
	 * logged and leaves the dialog open.
	 */
	private void showAirplaneModeOnDialog(Context context) {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.i(LOG_TAG,
					"finish is in progress do not create dialog");
			return;

		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final Intent i = new Intent(
							Settings.ACTION_WIRELESS_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Activity) activityContext).startActivityForResult(
							i, 101);
					errorDialog.dismiss();

				} catch (Exception e) {
					Logger2.i(
							LOG_TAG,
							"Exception while calling startActivityForResult "
									+ e);
				}
			}
		};
		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				context, R.string.alert_message_airplane_mode, listener,
				R.string.alert_title_airplane_mode,
				android.R.drawable.ic_dialog_alert, R.string.ok_button);
		errorDialog.show();
	}

	/**
	 * Retry only closes the dialog; the user starts again with the continue button.
	 */
	private void showAuthorizationFailedDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showAuthorizationFailed, finish is in progress do not create dialog");
			return;
		}

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		};

		errorDialog = (AlertDialog) DialogFactory
				.createAlertDialog(getActivity(),
						R.string.alert_message_activation_error, handler,
						R.string.alert_title_activation_error,
						android.R.drawable.ic_dialog_alert, R.string.retry);

		errorDialog.show();
	}

	/**
	 * Retry closes the dialog and reveals the retry controls through displayRetry.
	 */
	private void showAccessCodeErrorDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showAccessCodeErrorDialog, finish is in progress do not create dialog");
			return;

		}
		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
				displayRetry();
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				getActivity(),
				R.string.alert_message_activation_error_invalid_access_code,
				handler, R.string.alert_title_activation_error,
				android.R.drawable.ic_dialog_alert, R.string.retry);

		errorDialog.show();
	}

	/**
	 * OK closes the dialog and finishes the hosting activity.
	 */
	private void showNotCapableOfSMSErrorDialog(Context context) {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.i(LOG_TAG,
					"finish is in progress do not create dialog");
			return;

		}

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();

				// Exit the application
				getActivity().finish();
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				context, R.string.alert_message_sms_capability_error,
				handler, R.string.alert_title_simcard_error,
				android.R.drawable.ic_dialog_alert, R.string.ok_button);
		errorDialog.show();
	}

	/**
	 * Settings opens wireless settings from the fragment with request code 100 and shows the retry
	 * controls; cancel only closes the dialog.
	 */
	private void showInternetSettingsDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showAccessCodeErrorDialog, finish is in progress do not create dialog");
			return;
		}

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// goto settings
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivityForResult(intent, 100);
				errorDialog.dismiss();
				displayRetry();
			}
		};

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		};
		errorDialog = (AlertDialog) DialogFactory.createConfirmDialog(getActivity(),
				getString(R.string.alert_title_internet_connection),
				getString(R.string.alert_message_internet_connection), handler,
				cancelListener, 0, R.string.settings_hint, android.R.string.cancel);

		errorDialog.show();
	}

	/**
	 * activationErrorCode is shown in the message. Retry finishes the activation activities and
	 * starts ActivationStartActivity again; dismissal by any means clears errorDialogShown.
	 */
	private void showConfigurationErrorDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showAccessCodeErrorDialog, finish is in progress do not create dialog");
			return;

		}
		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
				errorDialog.dismiss();
				clearTask(getActivity());
				Intent intent = new Intent(getActivity(),
						ActivationStartActivity.class);
				startActivity(intent);
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialogWithMessage(getActivity(),
				handler, R.string.validation_error_title, getString(
						R.string.validation_error_config_error,
						activationErrorCode), R.string.retry);

		errorDialog.show();
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
				errorDialogShown = false;

			}
		});

	}

	/**
	 * Shows no dialog. It records the blacklist source, marks activation inactive, finishes the
	 * activation activities and opens HandleBlackListActivity with the given context.
	 */
	private void showBlacklistedDialog(Context context) {

		if (getActivity().isFinishing() || stateSaved) {
			Logger2.d(LOG_TAG,
					"showICTFailedDialog finish is in progress do not create dialog");
			return;
		}

		ServiceActivationUtil
				.setBlacklistErrorCode(BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);

		UiUtils.setActivationState(context, false, false);
		ActivationStartActivity.sendFinishBroadcast(context);

		Intent startBlack = new Intent(context, HandleBlackListActivity.class);
		context.startActivity(startBlack);

	}

	/**
	 * Retry finishes the current activation activities and restarts activation from
	 * ActivationStartActivity.
	 */
	private void showServiceUnavailableErrorDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showAccessCodeErrorDialog, finish is in progress do not create dialog");
			return;

		}
		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger2.d(LOG_TAG,
						"handleMessage : ERROR_SC_SERVICE_UNAVAILABLE ");
				errorDialog.dismiss();
				clearTask(getActivity());
				Intent intent = new Intent(getActivity(),
						ActivationStartActivity.class);
				startActivity(intent);
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				getActivity(), R.string.alert_message_service_unavailable,
				handler, R.string.alert_title_activation_error,
				android.R.drawable.ic_dialog_alert, R.string.retry);

		errorDialog.show();
	}

	/**
	 * Stage-2 timeout; Retry only closes the dialog.
	 */
	private void showHttpRequestTimeoutDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showHttpRequestTimeout, finish is in progress do not create dialog");
			return;

		}

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				getActivity(),
				R.string.alert_message_activation_error_no_response, handler,
				R.string.alert_title_activation_error,
				android.R.drawable.ic_dialog_alert, R.string.retry);

		errorDialog.show();
	}

	/**
	 * Stage-2 404 or an unreadable response; Retry only closes the dialog.
	 */
	private void showHttpGetErrorDialog() {
		if (getActivity().isFinishing() || stateSaved) {

			Logger2.d(LOG_TAG,
					"showHttpRequestTimeout, finish is in progress do not create dialog");
			return;

		}

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		};

		errorDialog = (AlertDialog) DialogFactory.createAlertDialog(
				getActivity(), R.string.alert_message_activation_error_http,
				handler, R.string.alert_title_activation_error,
				android.R.drawable.ic_dialog_alert, R.string.retry);
		errorDialog.show();
	}
}
