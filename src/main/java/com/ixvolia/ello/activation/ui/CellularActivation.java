/*
 * Runs a two-stage cellular service activation and reports a numeric result code. An attempt
 * starts from a cellular network request, whose first onAvailable calls startActivation, or at API
 * 21 and below directly from CdConnectivityTask. startActivation holds a partial wake lock and
 * runs ActivationRequestTask; after a successful first response, ActivationResponseTask sends the
 * Set-Cookie value it kept and fetches, parses, validates and stores the configuration. Where
 * scheduled, a 10-second CdTimerTask reports 1111 if no network arrives, and endCdConnectivity
 * unbinds the process and releases the wake lock. Codes go to ActivationStartActivity handlers or
 * to ConfigPullManager, depending on the context and RegistrationRules.activationInProgress.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.SmartChatEngine;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CellularActivation implements CellularSignalListener.CellularServiceListener {

	/**
	 * Shared by all instances; the shown code assigns it only in the NetworkCallbackListener
	 * constructor, and beginCdConnectivity reuses whatever request and callback are stored at that
	 * moment.
	 */
	public static NetworkRequest cellularNetworkRequest;
	public static ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Makes onAvailable act only once per request; it is cleared before each requestNetwork call
	 * and by onLost, so a later onAvailable can start activation again.
	 */
	public static boolean networkCallbackHandled;
	/**
	 * Result of validateActivationParams; only 0, together with a non-null IMSI, lets the parsed
	 * configuration be stored.
	 */
	private int activationErrorCode;
	private BroadcastReceiver connectivityReceiver = null;
	/**
	 * Passed to the configuration request; it stays true unless setUseSecureConnection changes it.
	 */
	private boolean useSecureConnection = true;
	/**
	 * Created lazily by createWakeLock, acquired by startActivation and released only through
	 * endCdConnectivity.
	 */
	private PowerManager.WakeLock wakeLock;
	private CellularState cellularState = CellularState.NOT_INITIALIZED;
	private HttpState httpState = HttpState.NOT_INITIALIZED;
	private CellularState previousCellularState = CellularState.NOT_INITIALIZED;
	/**
	 * True from the start of a connectivity attempt until endCdConnectivity; the post-execute
	 * handlers check it so teardown is not repeated once it has run.
	 */
	private boolean cdConnectivityActive = false;
	private Context context;
	/**
	 * A new task is made for each attempt because a TimerTask can be scheduled only once.
	 */
	private CdTimerTask cdTimer;
	private ConnectivityManager connectivityManager;
	/**
	 * Read from telephony in the request task, then replaced in the response task before it is
	 * copied into the configuration.
	 */
	private String imsi;
	/**
	 * Filled from the stage-one Set-Cookie header and sent with the configuration request; if
	 * several such headers arrive, the last one wins.
	 */
	private String cookie;
	private String deviceIdentifier;
	private ConfigurationDetails activationConfig;
	public ActivationRequestTask requestTask;
	public ActivationResponseTask responseTask;

	/**
	 * The context type decides routing: an ActivationStartActivity receives codes through its
	 * handlers, other contexts mostly through ConfigPullManager.
	 */
	public CellularActivation(Context ctx) {
		context = ctx;
	}

	/**
	 * The isHeld check makes a repeated call, or a call before any acquire, do nothing.
	 */
	private void releaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld()) {
			Log2.Logger2.debug("SmartChat:CellularActivation","BENCHMARKING Wakelock mWakeLock CellularActivationHelper releaseWakeLock");
			wakeLock.release();
		}
	}

	/**
	 * Clears the process-wide network binding with the API of the platform level
	 * (bindProcessToNetwork from 23, setProcessDefaultNetwork for 21 and 22, nothing below 21) and
	 * unregisters the stored callback. Exceptions, such as unregistering a callback that was never
	 * registered, are logged and swallowed so endCdConnectivity still reaches the wake-lock
	 * release.
	 */
	private void unbindProcessFromNetwork() {

		int sdkint = AppContext.getSdkVersion();
		ConnectivityManager connectivityManager = (ConnectivityManager) com.ixvolia.ello.ui.SmartChatApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager) {
			Log2.Logger2.error("SmartChat:CellularActivation", "unbindProcessToNetwork() Failed to retrieve a connection manager");
			return;
		}
		try {
			if (sdkint >= 23) {
				connectivityManager.bindProcessToNetwork(null);
				if(networkCallback != null) {
					connectivityManager.unregisterNetworkCallback(networkCallback);
				}
			} else if (sdkint >= 21) {
				ConnectivityManager.setProcessDefaultNetwork(null);
				if(networkCallback != null) {
					connectivityManager.unregisterNetworkCallback(networkCallback);
				}
			}
		} catch(Exception ex) {
			Log2.Logger2.debug("SmartChat:CellularActivation","unbindProcessToNetwork() API level=" + android.os.Build.VERSION.SDK_INT,ex);
		}
	}

	/**
	 * Requires createWakeLock to have run, since wakeLock is null before that. No timeout is
	 * given, so the lock stays held until releaseWakeLock.
	 */
	private void acquireWakeLock() {

		Log2.Logger2.debug("SmartChat:CellularActivation","BENCHMARKING Wakelock mWakeLock CellularActivationHelper acquireWakeLock");
		wakeLock.acquire();
	}

	/**
	 * Synchronized so concurrent callers create one lock. Because the lock is not reference
	 * counted, a single release drops it however many times it was acquired, for example after
	 * onAvailable starts activation a second time.
	 */
	private synchronized void createWakeLock() {

		if (wakeLock == null) {
			PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
			//wakelock created with ref count false.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CellularActivationHelper");
			wakeLock.setReferenceCounted(false);
			Log2.Logger2.debug("SmartChat:CellularActivation", "CellularActivationHelper createWakeLock created with reference count false");
		}
	}

	/* Resets the HTTP state once both the HTTP and the cellular state are known. */
	private void handleActivation2() {
		Log2.Logger2.debug("SmartChat:CellularActivation", "Enter handleActivation(). http state : " + httpState);
		Log2.Logger2.debug("SmartChat:CellularActivation", "Enter handleActivation(). cellular state : " + cellularState);
		{
			if (httpState == HttpState.NOT_INITIALIZED
					|| cellularState == CellularState.NOT_INITIALIZED) {
				Log2.Logger2.debug("SmartChat:CellularActivation", "http ok response has not been received!!"
						+ "  http response: " + httpState + ".  cellular serv: " + cellularState);
			} else {

				// The unavailable case is only logged; both AVAILABLE and UNAVAILABLE reach the
				// reset below.
				if (cellularState == CellularState.UNAVAILABLE) {
					Log2.Logger2.debug("SmartChat:CellularActivation", "Enter cellular service not available condition ");
				}
				{
					httpState = HttpState.NOT_INITIALIZED;
				}
			}
		}
	}

	public ActivationResponseTask createResponseTask() {
		Log2.Logger2.info("SmartChat:CellularActivation", "Enter CellularActivation Response Task");
		responseTask = new ActivationResponseTask();
		return responseTask;
	}

	/**
	 * The lock must exist before it is acquired, and it is held before the request task starts so
	 * the CPU stays awake through the HTTP exchange. The thread-pool executor lets the task run
	 * alongside other AsyncTasks.
	 */
	public void startActivation() {
		createWakeLock();
		acquireWakeLock();
		createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A failure to begin connectivity becomes result 1111, sent to the activity's
	 * cellularRequestHandler when the context is an ActivationStartActivity and to
	 * ConfigPullManager otherwise.
	 */
	public void triggerCdConnectivity() {
		Log2.Logger2.debug("SmartChat:CellularActivation","triggerCDConnectivity");
		try {
			int result = beginCdConnectivity();
			if (result == -1) {
				if (context instanceof ActivationStartActivity)
					((ActivationStartActivity) context).cellularRequestHandler.sendMessage(
							((ActivationStartActivity) context).cellularRequestHandler.obtainMessage(1111));
				else
					ConfigPullManager.getInstance().handleConfigPullResult(1111);
			}
		} catch (IOException e) {
			Log2.Logger2.error("SmartChat:CellularActivation","Attempt to extend use of CD connectivity failed: " + e.getMessage());
			if (context instanceof ActivationStartActivity)
				((ActivationStartActivity) context).cellularRequestHandler.sendMessage(
						((ActivationStartActivity) context).cellularRequestHandler.obtainMessage(1111));
			else
				ConfigPullManager.getInstance().handleConfigPullResult(1111);
		}
	}

	/**
	 * API 21+ start: marks connectivity active, arms a 10,000 ms timeout and asks the system for a
	 * cellular network with internet capability; onAvailable then starts activation.
	 */
	public void triggerCdConnectivityForLollipop() {
		Log2.Logger2.debug("SmartChat:CellularActivation","triggerCDConnectivityForLollipop");
		cdConnectivityActive = true;
		cdTimer = new CdTimerTask(10000L);
		connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reset so the first onAvailable of this new request is handled.
		networkCallbackHandled = false;

		// Must come before requestNetwork, because this constructor is what builds
		// cellularNetworkRequest.
		networkCallback = new NetworkCallbackListener();
		try {
			// The timer is scheduled before requestNetwork so an early onAvailable finds it
			// scheduled; a stop before schedule() would find no Timer to cancel.
			cdTimer.schedule();
			connectivityManager.requestNetwork(cellularNetworkRequest, networkCallback);
		}
		catch (SecurityException e) {
			Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationHelper security exception. " +
					"Found only in Android 6.0 - Google bug that it does not support WRITE_SETTINGS. Try enabling WRITE_SETTINGS manually" + e);
		}
	}

	public void setUseSecureConnection(boolean useSecureConnection) {
		this.useSecureConnection = useSecureConnection;
	}

	/**
	 * Each call makes a new task because an AsyncTask runs only once; the timeout retry in
	 * onPostExecute depends on this.
	 */
	public ActivationRequestTask createRequestTask() {
		Log2.Logger2.info("SmartChat:CellularActivation", "Enter CellularActivation Request  Task");
		requestTask = new ActivationRequestTask();
		return requestTask;
	}

	/**
	 * The try/finally releases the wake lock even if unbinding throws.
	 */
	protected void endCdConnectivity() {
		try
		{
			Log2.Logger2.debug("SmartChat:CellularActivation","endCDConnectivity");
			cdConnectivityActive = false;
			unbindProcessFromNetwork();
		}
		finally	{
			releaseWakeLock();
		}
	}

	/**
	 * Marks connectivity active and creates, but does not schedule, a timer. Above API 21 it files
	 * a network request so onAvailable starts activation; it then runs CdConnectivityTask with the
	 * stage-one URL's host, which starts activation directly at API 21 and below. Any exception
	 * becomes an IOException, which triggerCdConnectivity turns into 1111.
	 */
	protected int beginCdConnectivity() throws IOException {
		Log2.Logger2.debug("SmartChat:CellularActivation","beginCDConnectivity");
		cdConnectivityActive = true;
		cdTimer = new CdTimerTask(10000L);

		try {
			connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			// Relies on the request and callback already held in the static fields.
			if (AppContext.getSdkVersion() > 21) {
				networkCallbackHandled = false;
				connectivityManager.requestNetwork(cellularNetworkRequest, networkCallback);
			}

			Log2.Logger2.debug("SmartChat:CellularActivation","CD Connection Already Active ");

			Uri uri = Uri.parse(UiUtils.getServiceActivationUrlStage1());
			String[] params = new String[1];
			params[0] = uri.getHost();
			new CdConnectivityTask().execute(params);
			return 0;
		} catch (Exception e) {
			throw new IOException("Cannot establish CD connectivity");
		}
	}

	/**
	 * Routes through ConnectivityState by API level: setProcessDefaultNetwork for 21 and 22,
	 * bindProcessToNetwork from 23, only a log below 21. onAvailable calls it before
	 * startActivation, so the binding is in place when the request task starts.
	 */
	private void bindProcessToNetwork2(Network network) {
		ConnectivityManager connectivityManager = (ConnectivityManager) com.ixvolia.ello.ui.SmartChatApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log2.Logger2.error("SmartChat:CellularActivation","bindProcessToNetwork() Failed to retrieve a connection manager");
			return;
		}

		int sdkint = AppContext.getSdkVersion();
		if (sdkint < 21) {
			Log2.Logger2.error("SmartChat:CellularActivation","bindProcessToConnection not implemented for API level ");
		} else if (sdkint < 23) {
			com.selnevan.ello.ngn.sip.ConnectivityState.setProcessDefaultNetwork(network);
		} else {
			com.selnevan.ello.ngn.sip.ConnectivityState.bindProcessToNetwork(network);
		}
	}

	/**
	 * Logs every response header, then parses the entity's content stream as configuration XML.
	 * Parser and I/O exceptions propagate to the response task, which maps each of them to 1006.
	 */
	private ConfigurationDetails parseActivationConfig(HttpResponse response) throws IllegalStateException, IOException, ParserConfigurationException, SAXException {
		ConfigurationDetails configDetails;
		InputStream in = response.getEntity().getContent();
		//read your headers in response.getAllHeaders()
		for (Header header : response.getAllHeaders())
		{
			String name = header.getName();
			String value = header.getValue();
			Log2.Logger2.debug("SmartChat:CellularActivation","header name : " + name);
			Log2.Logger2.debug("SmartChat:CellularActivation","header value : " + value);
		}
		configDetails = XmlParser.parseConfigurationXml(in);
		return configDetails;
	}

	/**
	 * handleActivation2 runs only when availability differs from the previous callback; the first
	 * call always differs because previousCellularState starts as NOT_INITIALIZED. The previous
	 * state is updated after the comparison so that the comparison sees the old value.
	 */
	@Override
	public void onServiceAvailabilityChanged(boolean isCellularServiceAvailable) {

		Log2.Logger2.debug("SmartChat:CellularActivation","onCellularStateChanged : isCellularServiceAvailable: " + isCellularServiceAvailable);
		cellularState = isCellularServiceAvailable ? CellularState.AVAILABLE : CellularState.UNAVAILABLE;
		Log2.Logger2.debug("SmartChat:CellularActivation","mCellularServiceAvailableState: " + cellularState + " mPrevCellularServiceAvailableState: "
				+ previousCellularState);
		if (previousCellularState != cellularState) {
			Log2.Logger2.debug("SmartChat:CellularActivation","Call handleActivation as cellular service state has changed!");
			handleActivation2();
		}
		previousCellularState = cellularState;
	}

	private enum HttpState {
		NOT_INITIALIZED, INITIALIZED
	}

	private enum CellularState {
		NOT_INITIALIZED, AVAILABLE, UNAVAILABLE
	}

	/**
	 * One-shot timeout for a connectivity attempt; each schedule() creates its own Timer, whose
	 * thread is ended by stopTimer or by run.
	 */
	private class CdTimerTask extends TimerTask {
		private Timer timer;
		private long delayMillis;

		public CdTimerTask(long delay) {
			delayMillis = delay;
		}

		/**
		 * Call at most once per instance, because java.util.Timer rejects a task that has already
		 * been scheduled.
		 */
		public void schedule() {
			Log2.Logger2.debug("SmartChat:CellularActivation", "Start CD Timer for " + delayMillis + " milliseconds");
			timer = new Timer();
			timer.schedule(this, delayMillis);
		}

		/**
		 * Does nothing before schedule(), while timer is still null; once cancelled, run is not
		 * called unless it has already started.
		 */
		public void stopTimer() {
			Log2.Logger2.debug("SmartChat:CellularActivation", "Stop CD Timer");
			if (timer != null)
				timer.cancel();
		}

		@Override
		public void run() {
			Log2.Logger2.debug("SmartChat:CellularActivation", "CD Timer Expired");
			// Cancelling the Timer lets its thread exit, since the task never repeats.
			timer.cancel();
			try
			{
				// Cleanup happens before 1111 is reported. If an IllegalArgumentException escapes,
				// the catch still reports 1111.
				endCdConnectivity();
				if (context instanceof ActivationStartActivity)
					((ActivationStartActivity) context).cellularRequestHandler.sendMessage(
							((ActivationStartActivity) context).cellularRequestHandler.obtainMessage(1111));
				else
					ConfigPullManager.getInstance().handleConfigPullResult(1111);
			} catch (IllegalArgumentException e) {
				Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationHelper IllegalArgumentException " + e);
				if (context instanceof ActivationStartActivity)
					((ActivationStartActivity) context).cellularRequestHandler.sendMessage(
							((ActivationStartActivity) context).cellularRequestHandler.obtainMessage(1111));
				else
					ConfigPullManager.getInstance().handleConfigPullResult(1111);
			}
		}
	}

	/**
	 * Stage one: sends the activation request and returns its HTTP status, or 408 or 1007 when no
	 * response came, or 2222 for an empty CDMA line number.
	 */
	public class ActivationRequestTask extends AsyncTask<Void, Void, Integer> {

		Integer result;
		/**
		 * Code passed on to the next step; each onPostExecute sets it to 1007 before mapping.
		 */
		int activationCode = 0;

		@Override
		public Integer doInBackground(Void... params) {
			Log2.Logger2.debug("SmartChat:CellularActivation","Enter CellularActivationRequestTask doInBackground");
			HttpResponse response = null;
			String msisdn = null;

			// Written here and read later by the response task, which copies deviceIdentifier into
			// the configuration.
			deviceIdentifier = ServiceActivationUtil.getActivationKey(context);
			TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
			imsi = telephonyInfo.getSubscriberId2(0);

			// CDMA phones send their line number, prefixed by UiUtils.getMsisdnPrefix(), with the
			// request; other phone types send none.
			if (telephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
			{
				msisdn = telephonyInfo.getLine1Number2(0);
				// 2222 is returned without sending any request when the line number is empty.
				if(StringUtils.isEmpty(msisdn))
					return 2222;
				msisdn = UiUtils.getMsisdnPrefix() + msisdn;
				Log2.Logger2.debug("SmartChat:CellularActivation","CDMA Phone MSISDN " + msisdn);
				response = HttpUtil.sendHttpCellularActivationStage1Request(context, true, msisdn);
			}
			else
			{
				Log2.Logger2.debug("SmartChat:CellularActivation","Not CDMA Phone: ");
				response = HttpUtil.sendHttpCellularActivationStage1Request(context, false, null);
			}

			// Keeps the last Set-Cookie value in cookie for the configuration request; the HTTP
			// status code becomes the result.
			if (null != response)
			{
				Log2.Logger2.debug("SmartChat:CellularActivation","HTTP Response1 is " + response);
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					// the session cookie is kept out of the log
					String headerValue = headers[i].getName().contains("Set-Cookie") ? "<hidden>" : headers[i].getValue();
					Log2.Logger2.debug("SmartChat:CellularActivation",headers[i].getName() + "*** " + headerValue + "\r\n");
					if (headers[i].getName().contains("Set-Cookie")) {
						Log2.Logger2.debug("SmartChat:CellularActivation","cookie received\r\n");
						cookie = headers[i].getValue();
					}
				}
				result = response.getStatusLine().getStatusCode();
				Log2.Logger2.debug("SmartChat:CellularActivation","statuscode for CellularActivationhelper : " + result);
			}
			else
			{
				// Without a response, HttpUtil.lastException decides: a connect or socket timeout
				// gives 408, and any other exception, or none recorded, gives 1007.
				if (null != HttpUtil.lastException) {
					if ((HttpUtil.lastException instanceof ConnectTimeoutException) ||
							(HttpUtil.lastException instanceof SocketTimeoutException)) {
						result = 408;
						Log2.Logger2.debug("SmartChat:CellularActivation", "HttpUtil.exceptionType : ConnectTimeoutException");
					} else {
						result = 1007;
					}
				} else {
					result = 1007;
				}
			}
			HttpUtil.shutdownConnection();
			return result;
		}

		@Override
		public void onPreExecute() {
			Log2.Logger2.debug("SmartChat:CellularActivation","Enter CellularActivationRequestTask onPreExecute");
			super.onPreExecute();
		}

		@Override
		public void onPostExecute(Integer requestTaskResult) {
			Log2.Logger2.debug("SmartChat:CellularActivation", "PostExecute Request Task result : " + requestTaskResult);
			activationCode=1007;
			super.onPostExecute(requestTaskResult);
			// Here connectivity is torn down only after a failure that will not be retried, and
			// never in TRUSTEDAP mode: a 200 keeps the binding for the response task, and a 408
			// with another address left keeps it for the retry. Example: 408 with no address left
			// outside TRUSTEDAP ends connectivity.
			if (requestTaskResult != 200 &&
					(requestTaskResult != 408 || !HttpUtil.hasMoreAddress()) &&
					!UiUtils.getCurrentActivationMode().equals("TRUSTEDAP")) {
				if (cdConnectivityActive) {
					endCdConnectivity();
				}
			}

			// TRUSTEDAP mapping: 200 stays 200, 511 becomes 1012, 404 or 408 become 1202, and any
			// other result, such as 2222 or 1007, becomes 1203.
			if (UiUtils.getCurrentActivationMode().equals("TRUSTEDAP")) {

				if (requestTaskResult == 200)
					activationCode = 200;

				else {

					if (requestTaskResult == 511)
						activationCode = 1012;
					else if (requestTaskResult == 404 ||
							requestTaskResult == 408)
						activationCode = 1202;
					else
						activationCode = 1203;

				}
				// During an activation, a raw result of 200, 0 or 1105 clears
				// AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS and starts the response task; any other
				// code goes to ConfigPullManager. Outside an activation, the context is cast to
				// ActivationStartActivity without a type check, so it has to be one.
				if (RegistrationRules.activationInProgress) {
					if (requestTaskResult == 200 || requestTaskResult == 0 || requestTaskResult == 1105) {
						Log2.Logger2.info("SmartChat:CellularActivation","handleMessage Cellular : 200 OK");
						SmartChatEngine.getInstance().getConfiguration().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
						SmartChatEngine.getInstance().getConfiguration().commit();
						responseTask = createResponseTask();
						if (responseTask == null) {
							Log2.Logger2.debug("SmartChat:CellularActivation", "No Response Task");
							ConfigPullManager.getInstance().handleConfigPullResult(1006);
						} else {
							responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							Log2.Logger2.debug("SmartChat:CellularActivation", "YES Response Task");
						}
					} else {
						ConfigPullManager.getInstance().handleConfigPullResult(activationCode);
					}
				} else {
					((ActivationStartActivity) context).trustedApHandler.sendMessage(
							((ActivationStartActivity) context).trustedApHandler.obtainMessage(activationCode));
				}
			}


			else
			{

				// Cellular mapping: 200, 0 and 1105 become 200; 400 becomes 1011; 511 becomes
				// 1012; 408 becomes 1101; any other result keeps 1007, for example 404 or 2222.
				if (requestTaskResult == 200)
					activationCode = 200;
				else if (requestTaskResult == 0)
					activationCode = 200;

				else if (requestTaskResult == 1105)
					activationCode = 200;

				else if (requestTaskResult == 400)
					activationCode = 1011;

				else if (requestTaskResult == 511)
					activationCode = 1012;

				else if (requestTaskResult == 408)
					activationCode = 1101;

				// During an activation, success starts stage two as above. 1101 retries with a new
				// request task while HttpUtil.hasMoreAddress() is true, still holding the current
				// wake lock and network binding, and every other code goes to ConfigPullManager.
				// Outside an activation the code goes to cellularRequestHandler, again through an
				// unchecked cast.
				if (RegistrationRules.activationInProgress) {
					if (requestTaskResult == 200 || requestTaskResult == 0 || requestTaskResult == 1105) {

						Log2.Logger2.info("SmartChat:CellularActivation", "handleMessage Cellular : 200 OK");
						SmartChatEngine.getInstance().getConfiguration().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
						SmartChatEngine.getInstance().getConfiguration().commit();
						responseTask = createResponseTask();
						if (responseTask == null) {
							Log2.Logger2.debug("SmartChat:CellularActivation", "No Response Task");
							ConfigPullManager.getInstance().handleConfigPullResult(1006);
						} else {
							responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							Log2.Logger2.debug("SmartChat:CellularActivation", "YES Response Task");
						}
					} else if (activationCode == 1012) {
						ConfigPullManager.getInstance().handleConfigPullResult(activationCode);
					} else if (activationCode == 1101) {
						if (HttpUtil.hasMoreAddress()) {
							Log2.Logger2.debug("SmartChat:CellularActivation", "Request TimeOut. Retry with Another list.");
							createRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ConfigPullManager.getInstance().handleConfigPullResult(activationCode);
						}
					} else {
						ConfigPullManager.getInstance().handleConfigPullResult(activationCode);
					}

				} else {
					((ActivationStartActivity) context).cellularRequestHandler.sendMessage(
							((ActivationStartActivity) context).cellularRequestHandler.obtainMessage(activationCode));
				}
			}
		}
	}

	/**
	 * Stage two: requests the configuration with the stage-one cookie and the device details,
	 * turns the outcome into a result code, and on success parses, validates and stores the
	 * configuration.
	 */
	public class ActivationResponseTask extends AsyncTask<Void, Void, Integer> {

		Integer result;

		@Override
		public Integer doInBackground(Void... params) {
			Log2.Logger2.debug("SmartChat:CellularActivation","Enter CellularActivationResponseTask doInBackground");
			HttpResponse response = null;
			String sdkVersion = String.valueOf(AppContext.getInstance().getSdkVersion());
			String cellModel = AppContext.getInstance().getDeviceModel();
			String guid = AppContext.getInstance().getDeviceGuid();
			String operatorId = ConfigStore.Activation.getOperatorId();

			response = HttpUtil.sendHttpCellularConfigurationRequest(context, cookie, operatorId, useSecureConnection, cellModel, sdkVersion, guid);
			// 1006 remains when there is neither a response nor a recorded exception, and the
			// switch also uses it for any status it does not list.
			int httpResponseStatusCode = 1006;
			int defaultErrCode = 1006;
			if (response != null)
			{
				httpResponseStatusCode = response.getStatusLine().getStatusCode();
			}
			else if(null != HttpUtil.lastException){
				if ((HttpUtil.lastException instanceof KeyManagementException) ||
						(HttpUtil.lastException instanceof UnrecoverableKeyException) ||
						(HttpUtil.lastException instanceof KeyStoreException) ||
						(HttpUtil.lastException instanceof NoSuchAlgorithmException) ||
						(HttpUtil.lastException instanceof CertificateException)) {
					httpResponseStatusCode = 403;
				} else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
					httpResponseStatusCode = 408;
				} else if (HttpUtil.lastException instanceof IOException) {
					// IOException messages are matched by substring: "KeyStore integrity check
					// failed" gives 403, "Unable to resolve host" gives 404, and any other
					// message, or none, gives 408.
					if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("KeyStore integrity check failed")) {
						httpResponseStatusCode = 403;
					} else if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("Unable to resolve host")) {
						Log2.Logger2.error("SmartChat:CellularActivation","Unable to resolve host ");
						httpResponseStatusCode = 404;
					} else {
						httpResponseStatusCode = 408;
					}
				} else {
					httpResponseStatusCode = 404;
				}
				// Cleared so a later request does not pick up this failure.
				HttpUtil.lastException = null;	//setting lastException as null
			}

			Log2.Logger2.debug("SmartChat:CellularActivation","HTTP Response2 is : " + response + "statusCode is : " + httpResponseStatusCode);
			switch (httpResponseStatusCode)
			{
				// The configuration-pull and registration flags are committed before parsing, so
				// they stay cleared even if parsing then fails.
				case 200:
					Log2.Logger2.debug("SmartChat:CellularActivation", "200 OK received for configuration pull");

					SmartChatEngine.getInstance().getConfiguration().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
					SmartChatEngine.getInstance().getConfiguration().putBoolean("REGISTRATION_STATUS", false);
					SmartChatEngine.getInstance().getConfiguration().commit();
					// 0 means parsed. A null result or any parse exception changes it to 1006, and
					// only 0 continues to certificate download and validation.
					result = 0;
					try {
						activationConfig = parseActivationConfig(response);
						if(activationConfig == null) {
							Log2.Logger2.warn("SmartChat:CellularActivation", "Invalid response");
							result = defaultErrCode;
						}
					} catch (IllegalStateException e) {
						Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationResponseTask IllegalStateException " + e);
						result = defaultErrCode;
					} catch (ParserConfigurationException e) {
						Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationResponseTask ParserConfigurationException " + e);
						result = defaultErrCode;
					} catch (SAXException e) {
						Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationResponseTask SAXException " + e);
						result = defaultErrCode;
					} catch (IOException e) {
						Log2.Logger2.error("SmartChat:CellularActivation","CellularActivationResponseTask IOException " + e);
						result = defaultErrCode;
					}
					if (result == 0) {
						//adding certificate paths to activationConfig
						Log2.Logger2.debug("SmartChat:CellularActivation","Certificates URL : " + activationConfig.sbcCertificateName + "---" + activationConfig.segwCertificateName);
						// Each certificate is downloaded only when the configuration names one,
						// and the returned path is kept on the configuration.
						if (activationConfig.sbcCertificateName != null) {
							activationConfig.sbcCertPath = ServiceActivationUtil.downloadFile(AppContext.context, activationConfig.sbcCertificateName,
									NgnConfig.SBC_CERT_PATH_KEY);
						}
						Log2.Logger2.debug("SmartChat:CellularActivation","configDetails.mSBCCert_Path is : " + activationConfig.sbcCertPath);
						if (activationConfig.segwCertificateName != null) {
							activationConfig.segwCertPath = ServiceActivationUtil.downloadFile(AppContext.context, activationConfig.segwCertificateName,
									NgnConfig.SEGW_CERT_PATH_KEY);
						}
						// The IMSI comes from the private user identity when AppLibBridge asks for
						// it, otherwise from telephony again; either way it replaces the stage-one
						// value.
						if (AppLibBridge.appInterface.isImsiFromImpi()) {
							imsi = PhoneUtils.getIMSIFromIMPI(activationConfig.privateUserIdentity);
						} else {
							TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppContext.getContext());
							imsi = telephonyInfo.getSubscriberId2(0);
						}
						Log2.Logger2.debug("SmartChat:CellularActivation","CellularActivationResponseTask : imsi : " + imsi);
						activationConfig.imsi = imsi;
						activationConfig.deviceId = deviceIdentifier;
						activationConfig.activationDate = System.currentTimeMillis();

						// Storage needs validation code 0 and a non-null IMSI. A stored activation
						// version equal to NgnConfig.DEFAULT_ACTIVATION_VERSION, or no stored
						// version, means every parameter is stored as an initial activation; any
						// other stored version stores by version. A stored configuration yields
						// 1001 and a rejected one 1010.
						activationErrorCode = activationConfig.validateActivationParams(activationConfig, true);
						Log2.Logger2.debug("SmartChat:CellularActivation","activation_errcode : " + activationErrorCode);
						if (activationErrorCode == 0 && imsi != null) {
							Log2.Logger2.debug("SmartChat:CellularActivation","Valid parameters from activation");
							Log2.Logger2.debug("SmartChat:CellularActivation","server_version : " + activationConfig.activationVersion);
							String activationMode = SmartChatEngine.getInstance().getConfiguration().
									getString("configAcs_ACTIVATION_VERSION", NgnConfig.DEFAULT_ACTIVATION_VERSION);

							if(activationMode.equals(NgnConfig.DEFAULT_ACTIVATION_VERSION))
							{
								Log2.Logger2.debug("SmartChat:CellularActivation","Fresh activation. Storing all the parameters");
								activationConfig.storeAllParameters(SmartChatEngine.getInstance().getConfiguration(), activationConfig, ConfigurationDetails.ActivationMode.INITIAL_ACTIVATION);
							}
							else {
								Log2.Logger2.debug("SmartChat:CellularActivation","Configuration pull. Storing values based on version received form sevrer");
								activationConfig.storeVersionedParameters(SmartChatEngine.getInstance().getConfiguration(), activationConfig);
							}
							result = 1001;
						} else {
							Log2.Logger2.debug("SmartChat:CellularActivation","Invalid parameters from activation");
							result = 1010;
						}
					}

					break;

				// The remaining statuses map one to one: 401 to 1004, 408 to 1005, 404 to 1007 and
				// 511 to 1012.
				case 401:
					result = 1004;
					break;

				case 408:
					result = 1005;
					break;

				case 404:
					result = 1007;
					break;

				case 511:
					result = 1012;
					break;

				case 403:
					// Check json if this is a Black listed reply
					result = 1008;
					// 1009 replaces 1008 only when a real 403 response carries a body recognised
					// as blacklisted JSON; a 403 derived from a key-store or certificate exception
					// has no response and stays 1008, as does a body that fails to read.
					if (response != null && response.getStatusLine().getStatusCode() == 403)
					{
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String json = null;
							try {
								json = EntityUtils.toString(entity);
								if (ServiceActivationUtil.isJsonBlacklisted(json)) {
									result = 1009;
								}
							} catch (IOException e) {
								Log2.Logger2.debug("SmartChat:CellularActivation", "IOException ", e);
							}
						}
					}
					break;

				default:
					result = defaultErrCode;
					break;

			}
			HttpUtil.shutdownConnection();
			return result;
		}

		@Override
		public void onPreExecute() {
			Log2.Logger2.debug("SmartChat:CellularActivation","Enter CellularActivationResponseTask PreExecute");
			super.onPreExecute();
		}

		/**
		 * Ends connectivity first, so the binding and wake lock are dropped whatever the result,
		 * then routes the code to cellularResponseHandler or to ConfigPullManager.
		 */
		@Override
		public void onPostExecute(Integer response) {
			Log2.Logger2.debug("SmartChat:CellularActivation","Enter CellularActivationResponseTask onPostExecute: result : " + response);
			if (cdConnectivityActive) {
				endCdConnectivity();
			}

			if (context instanceof ActivationStartActivity)
				((ActivationStartActivity) context).cellularResponseHandler.sendMessage(
						((ActivationStartActivity) context).cellularResponseHandler.obtainMessage(response));
			else
				ConfigPullManager.getInstance().handleConfigPullResult(response);

			super.onPostExecute(response);
		}
	}

	/**
	 * Starts activation when the requested cellular network becomes available.
	 */
	private class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

		/**
		 * Each construction replaces the shared cellularNetworkRequest with a request for a
		 * cellular network with internet capability.
		 */
		public NetworkCallbackListener() {
			cellularNetworkRequest = new NetworkRequest.Builder()
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.build();
		}

		@Override
		public void onAvailable(Network network) {

			Log2.Logger2.info("SmartChat:CellularActivation","NetworkCallbackListener.onAvailable: network : " + network);
			// Only the first onAvailable per request acts. It stops the timeout before starting
			// work, so the timer cannot end an attempt that has begun, and binds the network
			// before the request task runs; stopping a timer that beginCdConnectivity never
			// scheduled does nothing.
			if (!networkCallbackHandled) {

				cdTimer.stopTimer();
				bindProcessToNetwork2(network);
				startActivation();
				networkCallbackHandled = true;
			}
		}

		@Override
		public void onLost(Network network) {

			Log2.Logger2.warn("SmartChat:CellularActivation","NetworkCallbackListener.onLost: network : " + network);
			// Clearing the flag lets a later onAvailable start activation again; the attempt
			// already running is not stopped.
			networkCallbackHandled = false;
		}
	}

	private class CdConnectivityTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The hostname is only logged; at API 21 and below this task starts activation from
			// its background thread.
			String hostname = params[0];
			Log2.Logger2.info("SmartChat:CellularActivation","hostname : " + hostname);
			// Above API 21 the request made in beginCdConnectivity starts activation from onAvailable.
			if (AppContext.getSdkVersion() <= 21) {
				startActivation();
			}
			return null;
		}
	}
}
