/*
 * Builds activation and configuration GET requests for an auto-configuration server, sends them
 * over HttpURLConnection or HttpsURLConnection, and wraps each reply as an Apache-style
 * HttpResponse. Each send method first lets setAddress fill a static address list once. It then
 * calls buildActivationUrl, which either takes the head of that list (first-stage requests) or
 * reuses currentAddress (second-stage requests), and sets the hostname used for the Host header
 * and certificate check. The request then goes through one of two static connection fields, and
 * handleHttpResponse or handleHttpsResponse with toHttpEntity turn the reply into a response
 * object. Failures come back as a null response plus lastException, and shutdownConnection
 * releases whichever connection is open. All of this state is static and shared, so overlapping
 * requests would overwrite each other's connection and address fields.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.BaseEngine;
import com.selnevan.ello.ngn.util.NgnConfig;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicHttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

	/**
	 * Set by the send methods before a connection is opened; newSslSocketFactory reads it to open
	 * the trust store asset, so an HTTPS connection opened before any send method has run has no
	 * context to load from.
	 */
	private static Context appContext;
	/**
	 * Read once when the class is initialised, so the application instance must already exist at
	 * that point; the read timeout is a separate fixed value set in the open methods.
	 */
	private static final int connectTimeoutMs = SmartChatApplication
			.getInstance().getResources()
			.getInteger(R.integer.config_HTTP_CONNECTION_TIMEOUT_MS_default);
	/**
	 * When true, setAddress keeps the configured host name as the only list entry and the
	 * connection resolves it; when false, the name is resolved up front with InetAddress and each
	 * resolved address becomes a list entry.
	 */
	private static final boolean useNativeNameResolution = SmartChatApplication
			.getInstance()
			.getResources()
			.getBoolean(R.bool.config_USE_NATIVE_NAME_RESOLUTION_default);

	/**
	 * Only one plain and one TLS connection are held; each open call replaces the reference, and
	 * shutdownConnection disconnects and clears both.
	 */
	private static HttpURLConnection httpConnection = null;
	private static HttpsURLConnection httpsConnection = null;
	/**
	 * Cleared at the start of each request and read by callers after the call returns; depending
	 * on the method it holds only timeouts or any failure, and TLS setup errors are stored here as
	 * well.
	 */
	public static Exception lastException = null;
	/**
	 * Filled by setAddress only while it is null; each first-stage buildActivationUrl call removes
	 * the head entry, so repeated calls walk through the addresses until hasMoreAddress turns
	 * false. An emptied list stays non-null, so setAddress will not refill it.
	 */
	public static ArrayList<String> acsIpAddressList = null;
	/**
	 * The address most recently taken from the list; second-stage URLs are built on it, so a
	 * first-stage call must come before any second-stage call.
	 */
	private static String currentAddress = null;
	/**
	 * Sent as the Host header and checked by hostnameVerifier; holds the configured domain name
	 * when one was given, otherwise the IP address used in the URL.
	 */
	private static String hostname = null;
	/**
	 * Set to true once by setAddress when the configured address is a name; from then on
	 * buildActivationUrl leaves hostname unchanged.
	 */
	private static boolean isFqdn = false;
	/**
	 * One slot per carrier DNS query type, all filled with the carrier HTTP port when a DNS lookup
	 * is made.
	 */
	public static int acsPorts[] = null;
	/**
	 * String copy of acsPorts; buildActivationUrl takes one entry per call, in step with the
	 * addresses, when the carrier port type is the DNS port type.
	 */
	static List<String> portList = null;

	/**
	 * Prepares the connection without connecting. A failure building the TLS socket factory is
	 * logged and stored in lastException, and the connection then keeps the platform's default
	 * factory and verifier.
	 */
	public static void openHttpsConnection(String URL, String method)
			throws IOException {
		Log2.Logger2
				.info("SmartChat:HttpUtil", "Enter getHttpsURLConnection, Connection Timeout:"
						+ connectTimeoutMs);
		URL sUrl = new URL(URL);
		// The cast throws ClassCastException for a non-HTTPS URL; the callers only pass URLs that
		// start with "https:".
		httpsConnection = (HttpsURLConnection) sUrl.openConnection();
		try {
			SSLSocketFactory sslSocketFactory = newSslSocketFactory();
			httpsConnection.setSSLSocketFactory(sslSocketFactory);
			httpsConnection.setHostnameVerifier(hostnameVerifier);
		} catch (Exception e) {
			e.printStackTrace();
			lastException = e;
		}
		httpsConnection.setRequestMethod(method);
		httpsConnection.setConnectTimeout(connectTimeoutMs);
		// The read timeout is fixed at 10000 ms, while the connect timeout comes from the resource
		// value.
		httpsConnection.setReadTimeout(10000);
		httpsConnection.setDoInput(true);
		httpsConnection.setDoOutput(false);
		// Installs a new process-wide cookie manager with its own in-memory store on every open,
		// so cookies from earlier responses are not carried over; the second-stage requests send
		// their session cookie explicitly in a Cookie header.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/**
	 * getResponseCode sends the request and reads the status if connect has not already done it.
	 * The status line is labelled "HTTPS" 1.1, the body is wrapped by toHttpEntity, and headers
	 * are copied one value each.
	 */
	private static HttpResponse handleHttpsResponse() throws IOException {
		ProtocolVersion ver = new ProtocolVersion("HTTPS", 1, 1);
		Log2.Logger2.debug("SmartChat:HttpUtil", "handleHttpsResponse 1");
		BasicStatusLine line = new BasicStatusLine(ver,
				httpsConnection.getResponseCode(),
				httpsConnection.getResponseMessage());
		Log2.Logger2.debug("SmartChat:HttpUtil", "handleHttpsResponse 2");
		HttpResponse response = new BasicHttpResponse(line);
		Log2.Logger2.debug("SmartChat:HttpUtil", "handleHttpsResponse 3");
		response.setEntity(toHttpEntity(httpsConnection));
		Log2.Logger2.debug("SmartChat:HttpUtil", "handleHttpsResponse 4");
		Map<String, List<String>> map = httpsConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			// The entry with a null key holds the raw status line, which is already represented by
			// BasicStatusLine.
			if (entry.getKey() == null)
				continue;
			// For a header that arrived with several values, for example two Set-Cookie lines,
			// only the first element of the list reaches the response.
			response.addHeader(new BasicHeader(entry.getKey(), entry.getValue()
					.get(0)));
		}
		Log2.Logger2.debug("SmartChat:HttpUtil", "handleHttpsResponse 5");
		return response;
	}

	/**
	 * Returns false before setAddress has run and after every address has been taken; for example,
	 * a list of two addresses gives true for two first-stage URL builds and false afterwards.
	 */
	public static boolean hasMoreAddress() {

		if (acsIpAddressList == null) {

			Log2.Logger2.debug("SmartChat:HttpUtil",
					"hasMoreAddress mAcSIpAddressList null");
		} else {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"hasMoreAddress mAcSIpAddressList size: "
							+ acsIpAddressList.size());
		}
		return (acsIpAddressList != null && acsIpAddressList.size() > 0);
	}

	/**
	 * Verifies the expected hostname unless hostname verification is
	 * disabled in the configuration
	 */
	static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		// The URL carries an address taken from the list, so s is that address; the check is made
		// against the stored hostname instead, which is the configured domain name when one was
		// given. When the configuration disables the check, every name is accepted.
		public boolean verify(String s, SSLSession sslSession) {
			Log2.Logger2.info("SmartChat:HttpUtil", "HostnameVerifier " + s);
			if (ConfigStore.Activation.isHostnameCheckDisabled()) {
				Log2.Logger2
						.info("SmartChat:HttpUtil", "Hostname verification disabled");
				return true;
			} else {
				Log2.Logger2.info("SmartChat:HttpUtil",
						"Hostname verification enabled, verify " + hostname);
			}
			HostnameVerifier mhv = HttpsURLConnection
					.getDefaultHostnameVerifier();
			return mhv.verify(hostname, sslSession);
		}
	};

	/**
	 * Loads a BKS trust store from the app assets, builds the platform's default trust manager
	 * factory over it, and wraps the first X509 trust manager in a logging delegate. It returns a
	 * TLS socket factory whose server checks use only the certificates in that store. Any failure
	 * is logged, stored in lastException and rethrown to openHttpsConnection.
	 */
	private static SSLSocketFactory newSslSocketFactory() throws Exception {
		Log2.Logger2.info("SmartChat:HttpUtil", "Enter newSslSocketFactory");

		SSLContext ctx = null;
		InputStream in = null;
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			KeyStore trusted = KeyStore.getInstance("BKS");
			// Open the keystore with the trusted certificates
			in = AppLibBridge.Assets.openServerTrustStore(appContext);
			// Initialize the keystore with the provided trusted
			// certificates
			// Also provide the password of the keystore
			trusted.load(in, "server_trust".toCharArray());
			// Build the trust managers from the keystore

			TrustManagerFactory trustManagerFactory = null;

			trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trusted);
			TrustManager[] trustManagers = trustManagerFactory
					.getTrustManagers();

			X509TrustManager foundTrustManager = null;

			// Takes the first X509TrustManager the factory returns and stops there; other manager
			// types are only logged.
			for (TrustManager tm : trustManagers) {
				Log2.Logger2.info("SmartChat:HttpUtil", "tm type: " + tm.toString());
				if (tm instanceof X509TrustManager) {
					Log2.Logger2.info("SmartChat:HttpUtil", "tm X509 type found");
					foundTrustManager = (X509TrustManager) tm;
					break;
				}
			}

			// Copied into a final local so that the anonymous trust manager below can capture it.
			final X509TrustManager xtm = foundTrustManager;

			// Each check logs the first certificate of the chain and then forwards the call, so
			// the accept-or-throw decision comes entirely from the trust store's manager.
			X509TrustManager mytm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					// Always verified against the trust store
					Log2.Logger2.info("SmartChat:HttpUtil",
							"checkClientTrusted chain: " + chain[0]
									+ " authType: " + authType);
					xtm.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					Log2.Logger2.info("SmartChat:HttpUtil",
							"checkServerTrusted chain: " + chain[0]
									+ " authType: " + authType);
					xtm.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					Log2.Logger2.info("SmartChat:HttpUtil",
							"getAcceptedIssuers: "
									+ xtm.getAcceptedIssuers().toString());
					return xtm.getAcceptedIssuers();
				}
			};

			ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			ctx.init(null, new TrustManager[] { mytm }, null);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in newSslSocketFactory" + e);
			lastException = e;
			throw e;
		} finally {
			// The stream is closed whether or not loading succeeded; a failure while closing is
			// stored and rethrown, and it replaces any exception already leaving the try block.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log2.Logger2.error("SmartChat:HttpUtil",
							"Exception in newSslSocketFactory" + e);
					lastException = e;
					throw e;
				}
			}
		}

		Log2.Logger2.info("SmartChat:HttpUtil", "Exit newSslSocketFactory");
		return ctx.getSocketFactory();
	}

	// shutdown if any connection established
	public static void shutdownConnection() {
		// Safe to call with nothing open, since each field is checked for null; both fields are
		// cleared so a later request opens fresh connections.
		Log2.Logger2.info("SmartChat:HttpUtil", "Enter shutdownConnection for cleanup");
		if (httpConnection != null) {
			httpConnection.disconnect();
			httpConnection = null;
		}
		if (httpsConnection != null) {
			httpsConnection.disconnect();
			httpsConnection = null;
		}
	}

	/**
	 * Sets the same method, timeouts, input-only mode and cookie manager as openHttpsConnection,
	 * but does no TLS setup; the cellular first-stage request always goes through here.
	 */
	public static void openHttpConnection(String URL, String method)
			throws IOException {

		Log2.Logger2.info("SmartChat:HttpUtil", "Enter getHttpURLConnection, Connection Timeout:"
				+ connectTimeoutMs);
		URL sUrl = new URL(URL);
		httpConnection = (HttpURLConnection) sUrl.openConnection();
		httpConnection.setRequestMethod(method);
		httpConnection.setConnectTimeout(connectTimeoutMs);
		httpConnection.setReadTimeout(10000);
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(false);
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

		Log2.Logger2.debug("SmartChat:HttpUtil", "exit getHttpClient");
	}

	/**
	 * Send HttpGet Request To Auto Configuration Server GET Request parameters
	 * To be sent along with the Url
	 *
	 * 1. HTTP Client 2. Set the URL 3. Set the request parameter 4. Send the
	 * Http Request 5. Return the Http Response
	 */
	public static HttpResponse sendHttpOtpRequest(Context context,
			String msisdn, String termModel, String termSoftwareVersion,
			String altMsisdn, String terminalBuildNumber) {
		// Sends the first-stage OTP request over HTTPS to the next address in the list. It returns
		// null without any network activity when no carrier rules are available or every address
		// has already been used.
		HttpResponse response = null;
		String httpGetUrl = null;
		appContext = context;
		setAddress(ConfigStore.Activation.getActivationInternetAddresses());
		// Consumes one address; calling this method again after a failure therefore tries the
		// following address.
		httpGetUrl = buildActivationUrl(false, true);
		if (httpGetUrl == null) {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"Enter httpOTPRequest httpGetUrl is null");
			return response;
		}
		Log2.Logger2.debug(
				"SmartChat:HttpUtil",
				"Enter httpOTPRequest httpGetUrl from DNS Query: "
						+ httpGetUrl);

		boolean isAltMSISDNEnable = false;

		isAltMSISDNEnable=ConfigStore.Activation.isAlternateNumberEnabled();

		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		String manufacturerName = ServiceActivationUtil.getManufacturer(context);
		// Makes sure exactly one '?' separates the activation path from the query built below.
		if (!httpGetUrl.endsWith("?")) {
			httpGetUrl = httpGetUrl + '?';
		}

		// The list order is the order in which the parameters appear in the query string.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("vers", "0"));

		String activationMode = ConfigStore.Activation.getProvisioningMode();

		// Only the mode "AUTO-PROVISIONING" (in any letter case) sends the number, and it is sent
		// twice, as msisdn and as kw_provisioned_id.
		if (activationMode.equalsIgnoreCase("AUTO-PROVISIONING")) {
			params.add(new BasicNameValuePair("msisdn", msisdn));
			params.add(new BasicNameValuePair("kw_provisioned_id", msisdn));
		} else {
			Log2.Logger2
					.info("SmartChat:HttpUtil",
							"No msisdn and kw_provision_id in HTTPRequest since mode is Pre-Provisioned");
		}

		params.add(new BasicNameValuePair("token", ""));
		params.add(new BasicNameValuePair("rcs_version", "5.1B"));
		params.add(new BasicNameValuePair("client_vendor", "KWI1"));
		params.add(new BasicNameValuePair("sms_port", "0"));

		String ellovers=null;
		try {

			// Example: a version name "1.2.3-build-456789" (18 characters) is cut to
			// "1.2.3-build-456". If the package lookup fails, client_version is simply left out of
			// the query.
			ellovers = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// client_version is limited to 15 characters
			if(ellovers.length()>15){
				ellovers=ellovers.substring(0,15);
			}
			params.add(new BasicNameValuePair("client_version", ellovers));

		} catch (PackageManager.NameNotFoundException e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in extractign client version " + e);
		}

		params.add(new BasicNameValuePair("device_type", "other"));
		params.add(new BasicNameValuePair("terminal_vendor", manufacturerName));
		params.add(new BasicNameValuePair("terminal_model", termModel));

		if(termSoftwareVersion.length()>10){
			Log2.Logger2.info("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
			termSoftwareVersion = termSoftwareVersion.substring(0,10);
		}

		params.add(new BasicNameValuePair("terminal_sw_version",
				termSoftwareVersion));

		params.add(new BasicNameValuePair("terminal_build_number",
				terminalBuildNumber));

		params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

		// Reads the IMSI for slot 0 and leaves the parameter out when none is available.
		String imsi = TelephonyInfo.getInstance(AppContext.getContext()).getSubscriberId2(0);

		if (imsi != null) {
			params.add(new BasicNameValuePair("IMSI", imsi));
		}

		// IMEI is always sent: the slot 0 device id when present, otherwise the fallback value.
		String imei = TelephonyInfo.getInstance(AppContext.getContext()).getDeviceIdBySlotId(0);
		if (imei != null) {
			params.add(new BasicNameValuePair("IMEI", imei));
		} else {
			imei=ServiceActivationUtil.getFallbackImei();
			params.add(new BasicNameValuePair("IMEI", imei));
		}

		String operatorId = ConfigStore.Activation.getOperatorId();
		// Any string containing "none" has at least four characters, so the substring cannot fail;
		// for example, "NONE123" is sent as "NONE".
		if (operatorId.contains("none") || operatorId.contains("NONE")) {
			operatorId = operatorId.substring(0, 4);
		}
		params.add(new BasicNameValuePair("kw_operator_id", operatorId));

		// alt_msisdn is only sent when it is enabled in the configuration
		if (isAltMSISDNEnable) {
			params.add(new BasicNameValuePair("alt_msisdn", altMsisdn));
		} else {
			Log2.Logger2
					.info("SmartChat:HttpUtil",
							"No alt_msisdn in HTTPRequest since alt_msisdn is not enabled");
		}

		// Joins the pairs as name=value with '&', form-encoding each name and value as UTF-8.
		String reqParam = URLEncodedUtils.format(params, "utf-8");
		httpGetUrl = httpGetUrl + reqParam;

		Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl completed is : "
				+ httpGetUrl);

		// Cleared just before the network step, so a value seen after the call belongs to this
		// request or to its TLS setup.
		lastException = null;
		try {
			if (httpGetUrl.startsWith("https:")) {
				openHttpsConnection(httpGetUrl, "GET");
				Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl 1");
				// The URL names an IP address, so the Host header carries the stored hostname,
				// which is the domain name when one was configured.
				httpsConnection.setRequestProperty("Host", hostname);
				Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl 2");
				httpsConnection.connect();
				Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl 3");
				response = handleHttpsResponse();
				Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl 4");
			} else {
				openHttpConnection(httpGetUrl, "GET");
				httpConnection.setRequestProperty("Host", hostname);
				httpConnection.connect();
				response = handleHttpResponse();
			}
			Log2.Logger2.debug("SmartChat:HttpUtil", "Http OTP Response: "
					+ response);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil", "Exception in httpOTPRequest " + e);
			// Only timeouts are recorded here; other failures just return null, which lets a
			// caller tell a timeout apart from other errors.
			if ((e instanceof SocketTimeoutException)
					|| (e instanceof ConnectTimeoutException)) {
				Log2.Logger2.error("SmartChat:HttpUtil", "Setting as Timeout exception ");
				lastException = e;
			}

		}

		return response;
	}

	/**
	 * Same conversion as handleHttpsResponse, with the status line labelled "HTTP" 1.1.
	 */
	private static HttpResponse handleHttpResponse() throws IOException {
		Log2.Logger2.debug("SmartChat:HttpUtil",
				" throwingHTTPError 3");
		ProtocolVersion ver = new ProtocolVersion("HTTP", 1, 1);
		BasicStatusLine line = new BasicStatusLine(ver,
				httpConnection.getResponseCode(),
				httpConnection.getResponseMessage());
		HttpResponse response = new BasicHttpResponse(line);

		response.setEntity(toHttpEntity(httpConnection));

		Map<String, List<String>> map = httpConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			if (entry.getKey() == null)
				continue;
			response.addHeader(new BasicHeader(entry.getKey(), entry.getValue()
					.get(0)));
		}
		return response;
	}

	/**
	 * Wraps the reply body in a streaming entity whose length, encoding and type are taken from
	 * the connection headers; the length is -1 when the server gave none.
	 */
	private static HttpEntity toHttpEntity(final URLConnection urlConnection) {
		BasicHttpEntity entity = new BasicHttpEntity();
		InputStream inputStream;
		try {
			// HttpURLConnection throws here for error statuses such as 404, so the body of an
			// error reply is read from the error stream instead.
			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
			if (urlConnection instanceof HttpsURLConnection) {
				inputStream = ((HttpsURLConnection) urlConnection)
						.getErrorStream();
			} else {
				inputStream = ((HttpURLConnection) urlConnection)
						.getErrorStream();
			}
		}
		// a response without a body (e.g. an empty 403) reads as empty
		entity.setContent(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]));
		entity.setContentLength(urlConnection.getContentLength());
		entity.setContentEncoding(urlConnection.getContentEncoding());
		entity.setContentType(urlConnection.getContentType());
		return entity;
	}

	/**
	 * Send HttpGet Request To Configuration Server GET Request parameters
	 * constructed from the passed GET Url
	 *
	 * 1. HTTP Client 2. Set the URL 3. Set the request parameter 4. Send the
	 * Http Request 5. Return the Http Response
	 */
	public static HttpResponse sendHttpConfigurationRequest(Context context,
			String GET_URL, String OTP, String sidCookie) {

		// Second-stage request that exchanges the OTP for configuration. GET_URL is replaced below
		// by a URL built from currentAddress, so the request goes to the address the first stage
		// used.
		HttpResponse response = null;
		Log2.Logger2.debug("SmartChat:HttpUtil",
				"Enter httpConfigurationRequest GET Url : " + GET_URL);
		appContext = context;
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		String httpGetUrl = buildActivationUrl(true, true) + "?";

		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("OTP", OTP));
		params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

		String operatorId = ConfigStore.Activation.getOperatorId();

		if (operatorId.contains("none") || operatorId.contains("NONE")) {
			operatorId = operatorId.substring(0, 4);
		}

		params.add(new BasicNameValuePair("kw_operator_id", operatorId));
		params.add(new BasicNameValuePair("product_type", "Ello"));

		String req_param = URLEncodedUtils.format(params, "utf-8");

		GET_URL = httpGetUrl + req_param;

		// The query holds the OTP, so only the base URL is logged
		Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl completed is : "
				+ httpGetUrl);
		lastException = null;
		try {
			if (GET_URL.startsWith("https:")) {
				openHttpsConnection(GET_URL, "GET");
				httpsConnection.setRequestProperty("Host", hostname);
				// sidCookie is passed through unchanged as the whole Cookie header value.
				httpsConnection.setRequestProperty("Cookie", sidCookie);
				httpsConnection.connect();
				response = handleHttpsResponse();
			} else {
				openHttpConnection(GET_URL, "GET");
				httpConnection.setRequestProperty("Host", hostname);
				httpConnection.setRequestProperty("Cookie", sidCookie);
				httpConnection.connect();
				response = handleHttpResponse();
			}
			Log2.Logger2
					.debug("SmartChat:HttpUtil", "httpConfigurationRequest Response: "
							+ response);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in httpConfigurationRequest " + e);
			// Unlike the first-stage requests, any exception is recorded here, not only timeouts.
			lastException = e;
		}
		return response;

	}

	public static HttpResponse sendHttpConfigVersionValidityRequest(
			Context context, String version, String token, String rcsVersion,
			String idClientVendor, String idClientVersion,
			String terminalVendor, String terminalModel,
			String terminalSoftwareVersion, String buildNum,
			String smsIpSecPort, String imsi, String imei,String msisdn) {
		// Asks the server whether a stored configuration version is still valid. Most values come
		// from the caller; the MAC address, operator id and registration status are gathered here.
		String httpGetUrl = "";
		HttpResponse response = null;
		appContext = context;
		setAddress(ConfigStore.Activation.getActivationInternetAddresses());
		httpGetUrl = buildActivationUrl(false, true);
		if (httpGetUrl == null) {
			Log2.Logger2
					.debug("SmartChat:HttpUtil",
							"Enter httpConfigVersionValidityrequest httpGetUrl: "
									+ httpGetUrl);
			return response;
		}
		Log2.Logger2
				.debug("SmartChat:HttpUtil",
						"Enter httpConfigVersionValidityrequest httpGetUrl returned from DNS Query: "
								+ httpGetUrl);

		// Always appends '?', unlike the OTP request, which adds one only when it is missing.
		httpGetUrl = httpGetUrl + '?';

		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("vers", version));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("rcs_version", rcsVersion));
		params.add(new BasicNameValuePair("client_vendor", idClientVendor));

		// client_version is limited to 15 characters
		if(idClientVersion.length()>15){
			idClientVersion= idClientVersion.substring(0,15);
		}
		params.add(new BasicNameValuePair("client_version", idClientVersion));
		params.add(new BasicNameValuePair("terminal_vendor", terminalVendor));
		params.add(new BasicNameValuePair("terminal_model", terminalModel));

		// terminal_sw_version is limited to 10 characters
		if(terminalSoftwareVersion.length()>10){
			Log2.Logger2.info("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
			terminalSoftwareVersion = terminalSoftwareVersion.substring(0,10);
		}

		params.add(new BasicNameValuePair("terminal_sw_version",
				terminalSoftwareVersion));

		params.add(new BasicNameValuePair("terminal_build_number", buildNum));
		params.add(new BasicNameValuePair("IMSI", imsi));
		params.add(new BasicNameValuePair("IMEI", imei));
		params.add(new BasicNameValuePair("sms_port", "0"));
		params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

		String carrierId = ConfigStore.Activation.getOperatorId();
		if (carrierId.contains("none") || carrierId.contains("NONE")) {
			carrierId = carrierId.substring(0, 4);
		}

		// TextUtils.isEmpty treats both null and "" as empty, so in either case neither number
		// parameter is sent.
		if (!TextUtils.isEmpty(msisdn)) {
			params.add(new BasicNameValuePair("msisdn", msisdn));
			params.add(new BasicNameValuePair("kw_provisioned_id", msisdn));
		}

		params.add(new BasicNameValuePair("kw_operator_id", carrierId));
		Log2.Logger2.info("SmartChat:HttpUtil",
				"httpConfigVersionValidityrequest operatorId is : " + carrierId);

		// kw_ims_reg_status reflects the IMS registration state
		Boolean mstatusResgistration = SmartChatEngine.getInstance().getConfigurationService()
				.getBoolean("REGISTRATION_STATUS", NgnConfig.DEFAULT_REGISTRATION_STATUS);
		if (mstatusResgistration) {
			params.add(new BasicNameValuePair("kw_ims_reg_status", "1"));
		} else {
			params.add(new BasicNameValuePair("kw_ims_reg_status", "0"));
		}

		String req_param = URLEncodedUtils.format(params, "utf-8");

		// The query holds the token, so only the base URL is logged
		Log2.Logger2
				.info("SmartChat:HttpUtil",
						"httpConfigVersionValidityrequest completed is : "
								+ httpGetUrl);

		// The query is appended only after logging, so the log shows the base URL alone.
		httpGetUrl = httpGetUrl + req_param;

		lastException = null;
		try {

			if (httpGetUrl.startsWith("https:")) {
				openHttpsConnection(httpGetUrl, "GET");
				httpsConnection.setRequestProperty("Host", hostname);
				httpsConnection.connect();
				response = handleHttpsResponse();
			} else {
				openHttpConnection(httpGetUrl, "GET");
				httpConnection.setRequestProperty("Host", hostname);
				httpConnection.connect();
				response = handleHttpResponse();
			}
			Log2.Logger2
					.debug("SmartChat:HttpUtil",
							"httpConfigVersionValidityrequest Response: "
									+ response);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in httpConfigVersionValidityrequest " + e);
			if ((e instanceof SocketTimeoutException)
					|| (e instanceof ConnectTimeoutException)) {
				Log2.Logger2.error("SmartChat:HttpUtil", "Setting as Timeout exception ");
				lastException = e;
			}

		}

		return response;
	}

	public static HttpResponse sendHttpCellularActivationStage1Request(
			Context context, boolean isAdvOption, String msisdn) {
		String httpGetUrl;
		HttpResponse response = null;

		setAddress(ConfigStore.Activation.getActivationCellularAddresses());
		// Takes the next address and, when the carrier uses DNS-supplied ports, the next port from
		// portList.
		httpGetUrl = buildActivationUrl(false, false);
		if (httpGetUrl == null) {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"httpCellularActivationStage1Request httpUrl is null");
			return response;
		} else {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"httpGetUrl returned from DNS Query: " + httpGetUrl);
		}

		// Set only after the URL is built; this path never opens a TLS connection, so the trust
		// store is not needed.
		appContext = context;
		lastException = null;
		try {
			openHttpConnection(httpGetUrl, "GET");
			if (isAdvOption) {
				Log2.Logger2.debug("SmartChat:HttpUtil", "MSISDN is true :" + msisdn);
				httpConnection.setRequestProperty("X-MSISDN", msisdn);
			}

			httpConnection.setRequestProperty("Host", hostname);
			httpConnection.connect();
			response = handleHttpResponse();
			Log2.Logger2
					.debug("SmartChat:HttpUtil",
							"httpCellularActivationStage1Request Response: "
									+ response);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in httpCellularActivationStage1Request " + e);
			if ((e instanceof SocketTimeoutException)
					|| (e instanceof ConnectTimeoutException)) {
				Log2.Logger2.error("SmartChat:HttpUtil", "Setting as Timeout exception ");
				lastException = e;
			}
		}
		return response;
	}

	/**
	 * This method has been used for GET request of Cellular Activation
	 * **/
	public static HttpResponse sendHttpCellularConfigurationRequest(
			Context context, String sidCookie, String carrierId,
			boolean useDefaultVersion, String terminalModel,
			String terminalSoftwareVersion, String imsFlags) {

		// Second-stage cellular configuration request. It always uses HTTPS on currentAddress,
		// even though the first stage went over plain HTTP, and it sends the session cookie from
		// the first stage.
		HttpResponse response = null;
		appContext = context;
		String cellularGetActivationUrl = buildActivationUrl(true, true);
		Log2.Logger2.debug("SmartChat:HttpUtil",
				"Enter httpCellularConfigurationRequest GET Cellular Url: "
						+ cellularGetActivationUrl);

		cellularGetActivationUrl = cellularGetActivationUrl + "?";

		List<NameValuePair> params = new LinkedList<NameValuePair>();

		String manufacturerName = ServiceActivationUtil.getManufacturer(context);
		String configVersion;

		// Sends version "0" to ask for a full configuration, otherwise the version stored in the
		// configuration service.
		if (useDefaultVersion) {
			params.add(new BasicNameValuePair("vers", "0"));
		} else {
			configVersion = SmartChatEngine.getInstance().getConfigurationService()
					.getString("configAcs_ACTIVATION_VERSION", NgnConfig.DEFAULT_ACTIVATION_VERSION);
			params.add(new BasicNameValuePair("vers", configVersion));
		}

		String imsi = TelephonyInfo.getInstance(AppContext.getContext()).getSubscriberId2(0);
		if (imsi != null) {
			params.add(new BasicNameValuePair("IMSI", imsi));
		}

		params.add(new BasicNameValuePair("rcs_version", "5.1B"));
		params.add(new BasicNameValuePair("client_vendor", "KWI1"));

		// client_version is limited to 15 characters
		String client_version=null;
		try {
			client_version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			if(client_version.length()>15){
				client_version= client_version.substring(0,15);
			}
			params.add(new BasicNameValuePair("client_version", client_version));
		} catch (PackageManager.NameNotFoundException e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in extractign client version " + e);
		}

		params.add(new BasicNameValuePair("terminal_vendor", manufacturerName));
		params.add(new BasicNameValuePair("terminal_model", terminalModel));
		params.add(new BasicNameValuePair("terminal_sw_version",
				terminalSoftwareVersion));

		// The caller's imsFlags value is sent in the terminal_build_number field.
		params.add(new BasicNameValuePair("terminal_build_number", imsFlags));

		String imei = TelephonyInfo.getInstance(AppContext.getContext()).getDeviceIdBySlotId(0);
		if (imei != null) {
			params.add(new BasicNameValuePair("IMEI", imei));
		} else {
			imei=ServiceActivationUtil.getFallbackImei();
			params.add(new BasicNameValuePair("IMEI", imei));
		}
		// Same cut as elsewhere: a carrier id such as "none-x" is sent as "none".
		if (carrierId.contains("none") || carrierId.contains("NONE")) {
			carrierId = carrierId.substring(0, 4);
		}

		Boolean mstatusResgistration = SmartChatEngine.getInstance().getConfigurationService()
				.getBoolean("REGISTRATION_STATUS", NgnConfig.DEFAULT_REGISTRATION_STATUS);
		Boolean minitialActivationconfigPullStatus = SmartChatEngine.getInstance()
				.getConfigurationService()
				.getBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS",
						NgnConfig.aocInitialConfigPullStatus);

		Log2.Logger2.debug("SmartChat:HttpUtil", "mInitialActivationConfigPullStatus :"
				+ minitialActivationconfigPullStatus
				+ " mRegistration_status :" + mstatusResgistration);

		// Three cases: after the initial pull has completed, no status is sent; before it, "1" is
		// sent when registered and "0" when not.
		if (mstatusResgistration && !minitialActivationconfigPullStatus) {
			params.add(new BasicNameValuePair("kw_ims_reg_status", "1"));
		} else if (!minitialActivationconfigPullStatus) {
			params.add(new BasicNameValuePair("kw_ims_reg_status", "0"));
		}

		params.add(new BasicNameValuePair("kw_operator_id", carrierId));
		params.add(new BasicNameValuePair("product_type", "Ello"));

		String req_param = URLEncodedUtils.format(params, "utf-8");

		cellularGetActivationUrl = cellularGetActivationUrl + req_param;

		Log2.Logger2.debug("SmartChat:HttpUtil", "httpGetUrl completed is : "
				+ cellularGetActivationUrl);
		lastException = null;
		try {
			if (cellularGetActivationUrl.startsWith("https:")) {
				openHttpsConnection(cellularGetActivationUrl, "GET");
				httpsConnection.setRequestProperty("Host", hostname);
				httpsConnection.setRequestProperty("Cookie", sidCookie);
				httpsConnection.connect();
				response = handleHttpsResponse();
			} else {
				openHttpConnection(cellularGetActivationUrl, "GET");
				httpConnection.setRequestProperty("Host", hostname);
				httpConnection.setRequestProperty("Cookie", sidCookie);
				httpConnection.connect();
				response = handleHttpResponse();
			}
			Log2.Logger2
					.debug("SmartChat:HttpUtil",
							"httpCellularConfigurationRequest Response: "
									+ response);
		} catch (Exception e) {
			Log2.Logger2.error("SmartChat:HttpUtil",
					"Exception in httpCellularConfigurationRequest " + e);
			lastException = e;
		}
		return response;

	}

	/**
	 * Resolves a domain name to a list of literal addresses and, as a side effect, resets
	 * acsPorts. It returns an empty list for an empty name or an unknown host, and never null.
	 */
	private static ArrayList<String> getIpAddressListFromDnsQuery(
			String fullyQualifiedDomainName) {
		Log2.Logger2.debug("SmartChat:HttpUtil",
				"getIpAddressListFromDNSQuery >> sFQDN: "
						+ fullyQualifiedDomainName);

		BaseEngine mEngine = SmartChatEngine.getInstance();
		if (mEngine != null) {
			Log2.Logger2.debug("SmartChat:HttpUtil", "mEngine.isStarted(): "
					+ mEngine.isStarted());
		} else {
			Log2.Logger2.debug("SmartChat:HttpUtil", "mEngine is NULL");
		}

		ArrayList<String> ipAddressList = new ArrayList<String>();
		if (TextUtils.isEmpty(fullyQualifiedDomainName) == false) {

			// One port slot per DNS query type; an address lookup gives no ports, so each
			// address is reached on the carrier's HTTP port
			int numOfDnsQueryTypes = AppLibBridge.getCarrierRules().getDnsQueryTypeCount();
			acsPorts = new int[numOfDnsQueryTypes];
			// Example: three query types and carrier HTTP port "80" give acsPorts {80, 80, 80}; a
			// non-numeric port throws NumberFormatException.
			Arrays.fill(acsPorts, Integer.parseInt(AppLibBridge.getCarrierRules().getHttpPort()));

			// Starts as an empty array, so an UnknownHostException falls through to the
			// empty-result branch below.
			InetAddress[] arr = new InetAddress[0];
			try {
				arr = InetAddress.getAllByName(fullyQualifiedDomainName);
			} catch (UnknownHostException e) {

				e.printStackTrace();
			}

			if (arr != null && arr.length > 0) {
				// If address found for this query add it
				for (InetAddress address : arr) {
					// IPv6 results come back as text containing ':', which buildActivationUrl
					// wraps in brackets.
					ipAddressList.add(address.getHostAddress());
				}
			} else {
				Log2.Logger2
						.debug("SmartChat:HttpUtil",
								"mIpAddressArray is returned NULL from dnsQueryForIPAddress");
			}
		}
		return ipAddressList;
	}

	/**
	 * Returns null when carrier rules are missing or, on the first stage, when no address is left.
	 * The second stage reuses currentAddress; without HTTPS it returns the bare address with no
	 * scheme, port or path.
	 */
	private static String buildActivationUrl(boolean isStage2, boolean useHttps) {
		String addressPort = null;
		CarrierRules mIcrInstance = AppLibBridge
				.getCarrierRules();

		if (mIcrInstance == null) {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"buildActivationUrl: mIcrInstance null");
			return addressPort;
		}

		Log2.Logger2.debug("SmartChat:HttpUtil", "buildActivationUrl: isStage2:"
				+ isStage2 + " useHttps:" + useHttps);

		if (isStage2) {
			String protocol = "https://";
			String port = useHttps ? mIcrInstance.getHttpsPort()
					: (String) null;
			if (useHttps) {
				if (currentAddress.contains(":")) {
					addressPort = protocol + "[" + currentAddress + "]"
							+ ":" + port
							+ ConfigStore.Activation
									.getActivationPath();
				} else {
					addressPort = protocol + currentAddress + ":" + port
							+ ConfigStore.Activation
									.getActivationPath();
				}
			} else {
				addressPort = currentAddress;
			}
		} else if (hasMoreAddress()) {
			String protocol = "http://";
			String port = null;
			if (useHttps) {
				port = mIcrInstance.getHttpsPort();
				protocol = "https://";
			} else {
				// With portList ["8080", "8081"] and two addresses, the first call uses 8080 and
				// the second 8081; once the ports run out, the carrier HTTP port is used.
				int portType = mIcrInstance.getPortType();
				if (portType == mIcrInstance.getDnsPortType()) {
					if (portList != null && portList.size() > 0) {
						port = portList.get(0);
						portList.remove(0);
					} else {
						Log2.Logger2.debug("SmartChat:HttpUtil",
								"buildActivationUrl: ports list is empty or null: ");
						port = mIcrInstance.getHttpPort();
					}
				} else {
					port = mIcrInstance.getHttpPort();
				}
			}
			// The address is trimmed before use, and the same trimmed value becomes the hostname
			// when no domain name was configured.
			currentAddress = acsIpAddressList.get(0).trim();
			if (currentAddress.contains(":")) {
				addressPort = protocol + "[" + currentAddress + "]" + ":"
						+ port
						+ ConfigStore.Activation
								.getActivationPath();
			} else {
				addressPort = protocol + currentAddress + ":" + port
						+ ConfigStore.Activation
								.getActivationPath();
			}
			// With IP-only configuration, the certificate and Host checks follow the address
			// actually used.
			if (!isFqdn) {
				hostname = acsIpAddressList.get(0).trim();
			}
			Log2.Logger2.debug("SmartChat:HttpUtil", "Hostname: " + hostname
					+ " isFQDN: " + isFqdn);
			// Removing the head is what advances to the next address; after the last one,
			// hasMoreAddress is false and later first-stage calls return null.
			acsIpAddressList.remove(0);
		} else {
			Log2.Logger2.debug("SmartChat:HttpUtil",
					"buildActivationUrl: no more IP addresses");
		}

		Log2.Logger2.debug("SmartChat:HttpUtil", "buildActivationUrl:"
				+ addressPort);
		return addressPort;
	}

	/**
	 * Fills acsIpAddressList only while it is null; any port suffix in the configured entries is
	 * dropped, and ports come from the carrier rules or the DNS port list instead.
	 */
	private static void setAddress(Set<String> addresses) {

		Log2.Logger2.debug("SmartChat:HttpUtil", "setAddress: " + addresses);
		if (acsIpAddressList == null) {
			if (addresses.size() > 0) {
				// The first entry returned by the set's iterator decides the mode: if it is a
				// name, only that entry is used and the others are ignored.
				String address = addresses.iterator().next();
				if (address.indexOf(":") != -1) {
					address = (address.substring(0, address.indexOf(":")))
							.trim();
				}
				if (!PhoneUtils.isIpAddress(address)) {
					hostname = address;
					isFqdn = true;
					Log2.Logger2.debug("SmartChat:HttpUtil",
							"Hostname: " + hostname + " isFQDN: " + isFqdn);
					// The name itself becomes the only list entry, and the connection resolves it
					// when it connects.
					if (useNativeNameResolution) {
						acsIpAddressList = new ArrayList<String>();
						acsIpAddressList.add(address);
					} else {
						// Do DNS query and Update mAcSIpAddressList
						acsIpAddressList = getIpAddressListFromDnsQuery(address);
						Log2.Logger2.debug("SmartChat:HttpUtil", "AcS ports length: "
								+ acsPorts.length);
						CarrierRules mIcrInstance = AppLibBridge
								.getCarrierRules();
						// The port list is built only when the carrier port type is the DNS port
						// type; otherwise portList keeps any earlier value.
						if (acsPorts != null && acsPorts.length > 0
								&& mIcrInstance.getPortType() == mIcrInstance.getDnsPortType()) {
							portList = new ArrayList<String>();
							int k = 0;
							while (k < acsPorts.length) {
								String acsPortsStr = Integer
										.toString(acsPorts[k]);
								portList.add(acsPortsStr);
								k++;
							}
							Log2.Logger2.debug("SmartChat:HttpUtil",
									"Ports from DNS query: " + portList);
						} else {
							Log2.Logger2.debug("SmartChat:HttpUtil",
									"Ports from DNS query is empty or null");
						}
					}
					Log2.Logger2.debug("SmartChat:HttpUtil", "AcS address list: "
							+ acsIpAddressList);
				} else {
					// IP mode: every entry has its port removed, and entries that are not valid IP
					// addresses are skipped.
					acsIpAddressList = new ArrayList<String>();
					for (String addr : addresses) {
						// Strip the port before validating the address
						String ipaddress_port = addr;
						if (ipaddress_port.indexOf(":") != -1) {
							ipaddress_port = (ipaddress_port.substring(0,
									ipaddress_port.indexOf(":"))).trim();

						}
						// If every entry is invalid, the list ends up empty but non-null, so later
						// calls neither retry the configuration nor find an address.
						if (!PhoneUtils.isIpAddress(ipaddress_port)) {
							Log2.Logger2.debug("SmartChat:HttpUtil",
									"Invalid ip address: " + addr);
							continue;
						}
						acsIpAddressList.add(ipaddress_port);
					}
				}
			}
		} else {
			// The existing list, even an empty one, is kept; refilling needs acsIpAddressList to
			// be null again.
			Log2.Logger2.debug("SmartChat:HttpUtil", "IP address is already set");
		}

	}

}
