/*
 * Sends one MMS PDU over HTTP or HTTPS and returns the response body bytes, or null on any
 * failure. sendMmsRequest first rewrites http URLs to https when MMS is allowed and builds an
 * optional HTTP proxy. It then asks openConnection for an OkHttp-backed HttpURLConnection set up
 * for the URL's scheme, adds the Accept, language, agent, profile and configured extra headers,
 * writes the PDU for POST, and reads the body on a 2xx status. Each connection variant installs an
 * authenticator that answers digest challenges through generateDigestHeader. These authenticators
 * share the authAttempts counter: openConnection resets it, and after three tries the
 * authenticators broadcast an auth-error intent. WifiNetworkManager resolves host names for every
 * client built here.
 */
package app.mms.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.mms.MmsManager;
import com.android.mms.MmsConfig;

import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.impl.auth.DigestScheme;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicHttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/***
 * For making HTTP(s) MMS requests via WiFi using OkHttp.
 */
public class WifiMmsClient {

    /**
     * Request method names; METHOD_CONNECT is used only for HTTPS proxy challenges, where
     * generateDigestHeader switches the digest URI to host:port.
     */
    private static String METHOD_POST = "POST";
    private static String METHOD_GET = "GET";
   private static String METHOD_CONNECT = "CONNECT";
    // accepts every host name; only used when hostname verification is disabled
    static HostnameVerifier ALLOW_ALL_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    /**
     * Handed to OkHttp's internal network hook in both connection variants, so its
     * resolveInetAddresses does the DNS lookups.
     */
    private WifiNetworkManager networkManager;
    /**
     * Counts authenticator callbacks across both the web and the proxy authenticator, so a mix of
     * 401 and 407 challenges counts against one limit of three; openConnection resets it to 0.
     */
    private int authAttempts = 0;
    /**
     * Used by the authenticators to send the auth-error broadcast.
     */
    Context context;

    /**
     * Stores the context and network manager that later requests use.
     */
    public WifiMmsClient(Context context, SocketFactory socketFactory, WifiNetworkManager networkManager, com.squareup.okhttp.ConnectionPool connectionPool){
        //initialize variables.
        this.context = context;
        this.networkManager = networkManager;

    }


    private static String extractHost(String urlString) {
        String sFQDN = urlString.substring(urlString.indexOf("//") + 2);

        if (sFQDN.indexOf("/") != -1) {
            sFQDN = sFQDN.substring(0, sFQDN.indexOf("/")).trim();
        }
        Log.d("mmslib:WifiMMSClient", "sFQDN: " + sFQDN);
        return sFQDN;
    }

    /**
     * Lists the default locale first and then en-US as a fallback, so French in France gives
     * "fr-FR, en-US" and Locale.US gives just "en-US"; the comma is added only when appendLocale
     * wrote something.
     */
    private String buildAcceptLanguage(Locale locale) {
        StringBuilder builder = new StringBuilder();
        appendLocale(builder, locale);
        if (!Locale.US.equals(locale)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append("en-US");
        }
        return builder.toString();
    }

    /**
     * Writes the mapped language, then a hyphen and the country only when the country is
     * non-empty, so a language-only locale "de" gives "de"; nothing is written when the mapping
     * yields null.
     */
    private void appendLocale(StringBuilder builder, Locale locale) {
        String language = mapLanguageCode(locale.getLanguage());
        if (language != null) {
            builder.append(language);
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                builder.append("-");
                builder.append(country);
            }
        }
    }

    /**
     * Null input gives null, and any code other than the three legacy ones passes through
     * unchanged.
     */
    private String mapLanguageCode(String language) {
        if (language == null) {
            return null;
        }
        // Java reports the codes "he", "yi" and "id" as the deprecated
        // "iw", "ji" and "in" respectively for backward compatibility.
        if ("iw".equals(language)) {
            return "he";
        } else if ("in".equals(language)) {
            return "id";
        } else if ("ji".equals(language)) {
            return "yi";
        }
        return language;
    }

    /**
     * Failures are logged and turned into a null return: no connection, a non-2xx status, or any
     * exception. method 1 posts pdu, and 2 sends a GET. Any other value also sends a GET with no
     * body. When MMS is allowed, sUrl and sProxy must be non-null because startsWith runs on both
     * whatever isProxySet is.
     */
    public byte[] sendMmsRequest(Context context, long requestId, String sUrl, byte[] pdu, int method, boolean isProxySet,
                                 String sProxy, int portNumber, String authHeader,
                                 String authHeaderType, boolean authFlag) {
        Log.d("mmslib:WifiMMSClient", "inside handleWifiMMSRequest");

        if (MmsManager.getInstance().isMmsAllowed()) {
            if (sUrl.startsWith("http://")) {
                sUrl = sUrl.replaceFirst("http://", "https://");
            } else {
                Log.d("mmslib:WifiMMSClient", "sUrl does not have http:// = " + sUrl);
            }

            // The proxy string gets the same scheme rewrite before it becomes the proxy host
            // below.
            if (sProxy.startsWith("http://")) {
                Log.d("mmslib:WifiMMSClient", "configuration issue: sProxy STARTS WITH http:// = " + sProxy);
                sProxy = sProxy.replaceFirst("http://", "https://");
            } else {
                Log.d("mmslib:WifiMMSClient", "sProxy does not have http:// = " + sProxy);
            }
        }
        Log.d("mmslib:WifiMMSClient", "sUrl = " + sUrl + " proxy = " + sProxy + " port = " + portNumber);
        Proxy proxy = null;
        // With isProxySet false, proxy stays null, and each branch of openConnection handles that
        // case in its own way.
        if (isProxySet == true) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sProxy, portNumber));
        }
        InputStream bis = null;
        HttpURLConnection httpURLConnection = null;

        // method 1 is POST, anything else is sent as GET
        String httpMethod = (method == 1 ? METHOD_POST : METHOD_GET);

        // Both catch blocks return null, and the finally block closes the stream and disconnects,
        // so every exit releases the connection.
        try {
            //Get the okhttp connection
            httpURLConnection = openConnection(context, sUrl, proxy, authHeader, authHeaderType, httpMethod);

            // openConnection returns null for any scheme other than http and https.
            if (httpURLConnection == null) {
                Log.d("mmslib:WifiMMSClient", "WHy can't I create httpURLConnection");
                return null;
            }

            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(MmsConfig.getHttpSocketTimeout());
            // Accepts any type but names the MMS message and service-indication types explicitly.
            httpURLConnection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            httpURLConnection.setRequestProperty("Accept-Language",
                    buildAcceptLanguage(Locale.getDefault()));

            // User-Agent always comes from configuration. The profile header uses a configured
            // header name and is added only when a profile URL exists.
            String userAgent = MmsConfig.getUserAgent();
            Log.i("mmslib:WifiMMSClient","HTTP: User-Agent=" + userAgent);
            String uaProfUrlTagName = MmsConfig.getUaProfTagName();
            String uaProfUrl = MmsConfig.getUaProfUrl();
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            if (uaProfUrl != null) {
                Log.i("mmslib:WifiMMSClient","HTTP: UaProfUrl=" + uaProfUrl);
                httpURLConnection.setRequestProperty(uaProfUrlTagName, uaProfUrl);
            }

            //adding extra headers
            String extras = MmsConfig.getHttpParams();
            // Extra headers arrive as "Name: value" entries separated by "|". Splitting with a
            // limit of 2 keeps colons inside values, so "X-A: b:c|X-B: d" sets X-A to "b:c" and
            // X-B to "d". Entries without a colon, or with an empty name or value after trimming,
            // are skipped.
            if (extras != null) {
                String telNo = MmsManager.getInstance().getSelfNumber();
                String xwapnum = MmsConfig.getHttpParamsLine1Key();
                String[] extraList = extras.split("\\|");
                for (String item : extraList) {
                    String[] part = item.split(":", 2);
                    if (part.length == 2) {
                        String name = part[0].trim();
                        String value = part[1].trim();
                        // Every occurrence of the configured placeholder key in a value is
                        // replaced by the device's own number.
                        if (xwapnum != null) {
                            value = value.replace(xwapnum, telNo);
                        }
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                            httpURLConnection.setRequestProperty(name, value);
                        }
                    }
                }
            }

            Log.d("mmslib:WifiMMSClient", "set X-MSISDN");
            // The header name comes from getMmsUserAgent and its value is the self number; the
            // header is left out when the name is empty.
            String xMSISDNHeader = MmsManager.getInstance().getMmsUserAgent();
            if (!TextUtils.isEmpty(xMSISDNHeader)) {
                httpURLConnection.setRequestProperty(xMSISDNHeader, MmsManager.getInstance().getSelfNumber());
            }
            Log.d("mmslib:WifiMMSClient", "set X-MSISDN done");
            // The request method is set only after all headers and before getOutputStream. Case 2
            // only repeats setDoInput, so the connection keeps its default GET.
            switch (method) {
                case 1: {
                    try {
                        Log.d("mmslib:WifiMMSClient", "post method");
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                        Log.d("mmslib:WifiMMSClient", "set do output -- no fixed length");
                        httpURLConnection.setDoOutput(true);
                        // Closing in finally ends the request body even when write fails. The
                        // IOException is rethrown so the outer handler logs it and returns null.
                        OutputStream outStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                        try {
                            Log.d("mmslib:WifiMMSClient", "outputstream");

                            outStream.write(pdu);
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }
                    } catch (IOException err) {
                        Log.d("mmslib:WifiMMSClient", "IO Exception " + err.getMessage());
                        err.printStackTrace();
                        throw err;
                    }
                    break;
                }
                case 2: {
                    Log.d("mmslib:WifiMMSClient", "getMentod");
                    httpURLConnection.setDoInput(true);
                    break;
                }
            }
            Log.d("mmslib:WifiMMSClient", "Getting the response");
            // getResponseCode sends the request if it has not been sent yet, and OkHttp consults
            // the authenticators on 401 or 407 before the final code comes back.
            int code = httpURLConnection.getResponseCode();
            Log.d("mmslib:WifiMMSClient", "Response code = " + code);
            String response = httpURLConnection.getResponseMessage();
            Log.d("mmslib:WifiMMSClient","HTTP: " + code + " " + response);

            // Integer division admits 200 to 299 only: 204 / 100 is 2, while 304 / 100 is 3 and
            // throws. The message joins code and reason with no separator, for example "404Not
            // Found".
            if (code / 100 != 2) {
                throw new IOException(code + response);
            }

            bis = new BufferedInputStream(httpURLConnection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // With a 4096-byte buffer, read returns either a positive count or -1, so the loop
            // copies everything until end of stream.
            byte[] buffer = new byte[4096];
            while (true) {
                int count = bis.read(buffer);
                if (count > 0) {
                    baos.write(buffer, 0, count);
                } else {
                    break;
                }
            }
            // Nulling bis after closing keeps the finally block from closing it a second time.
            bis.close();
            bis = null;
            byte[] byteResponse = baos.toByteArray();

            Log.d("mmslib:WifiMMSClient","HTTP: response size=" + (byteResponse != null ? byteResponse.length : 0));

            return byteResponse;
        } catch (IOException e) {
            Log.e("mmslib:WifiMMSClient", "IOException " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (Exception ex) {
            // Any other failure, such as a malformed URL or a runtime error inside OkHttp, also
            // ends in null.
            Log.e("mmslib:WifiMMSClient", "Vanilla exception: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            // Disconnect runs on success and on failure alike.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Creates an OkHttp backed connection for an http or https URL.
     * Returns null for any other protocol.
     */
    private HttpURLConnection openConnection(final Context context, final String sUrl, final Proxy proxy, final String authHeader, final String authHeaderType, final String httpMethod) throws Exception {
        // Each call builds a fresh client, pool and authenticator, so requests share nothing but
        // the authAttempts field. A malformed URL throws to the caller.
        Log.d("mmslib:WifiMMSClient", "inside getOKHttpURLConnection   " + sUrl);
        URL url = new URL(sUrl);
        String protocol = url.getProtocol();
        // Gives each new connection three authentication tries; authenticators from earlier
        // connections still increment this same field.
        authAttempts = 0;
        // Plain HTTP uses cleartext HTTP/1.1 without redirects. The proxy is set both directly and
        // through a selector that returns it, or an empty list when it is null.
        if (protocol.equals("http")) {
            Log.d("mmslib:WifiMMSClient", "It's HTTP!");
            com.squareup.okhttp.OkHttpClient okBuilder = new com.squareup.okhttp.OkHttpClient();
            boolean followRedirectsFlag = false;
            okBuilder.setFollowRedirects(followRedirectsFlag);
            okBuilder.setProtocols(Arrays.asList(new com.squareup.okhttp.Protocol[]{com.squareup.okhttp.Protocol.HTTP_1_1}));
            okBuilder.setProxy(proxy);
            okBuilder.setProxySelector(new ProxySelector() {
                @Override
                public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioe) {
                    Log.e("mmslib:WifiMMSClient", "Inside connectFailed" + ioe.getMessage());
                }

                @Override
                public List<Proxy> select(URI uri) {
                    Log.d("mmslib:WifiMMSClient", "selecing proxy for " + uri);
                    if (proxy != null) {
                        Log.d("mmslib:WifiMMSClient", "returning proxy asList for " + uri);
                        return Arrays.asList(new Proxy[]{proxy});
                    } else {
                        Log.d("mmslib:WifiMMSClient", "returning proxy as ArrayList " + uri);
                        return new ArrayList<Proxy>();
                    }
                }
            });

            // The callback that takes authAttempts to 4 broadcasts the auth-error intent and
            // returns null; returning null makes OkHttp stop retrying and hand back the challenge
            // response, which then fails the 2xx check.
            okBuilder.setAuthenticator(new com.squareup.okhttp.Authenticator() {
                @Override
                public com.squareup.okhttp.Request authenticate(Proxy proxy, com.squareup.okhttp.Response response)
                        throws IOException {
                    Log.d("mmslib:WifiMMSClient", "inside setAuthenticator");
                    authAttempts   = authAttempts + 1;
                    if (authAttempts > 3) {
                        Log.d("mmslib:WifiMMSClient", "Authentication attempts exceed threshold. Sending intent to trigger a config pull");
                        Intent intent = new Intent("com.ixvolia.mmslib.MMS_AUTH_ERROR");
                        WifiMmsClient.this.context.sendBroadcast(intent);
                        return null;
                    }
                    String digestAuth = generateDigestHeader(response, "WWW-Authenticate", authHeader, authHeaderType, httpMethod);

                    if (digestAuth != null) {
                        Log.d("mmslib:WifiMMSClient", "Not null Auth generated");
                        // header replaces any Authorization value left on the challenged request
                        // by an earlier attempt.
                        return response.request().newBuilder().header("Authorization", digestAuth).build();
                    } else {
                        Log.d("mmslib:WifiMMSClient", "returning null for authenticate");
                        return null;
                    }
                }

                @Override
                public com.squareup.okhttp.Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response)
                        throws IOException {
                    // Over plain HTTP the proxy sees the real request rather than a CONNECT
                    // tunnel, so the digest uses the request's own method and full URI.
                    Log.d("mmslib:WifiMMSClient", "Inside authenticate Proxy. will respond with Proxy-Authorization");
                    authAttempts   = authAttempts + 1;
                    if (authAttempts > 3) {
                        Log.d("mmslib:WifiMMSClient", "Authentication attempts exceed threshold. Sending intent to trigger a config pull");
                        Intent intent = new Intent("com.ixvolia.mmslib.MMS_AUTH_ERROR");
                        WifiMmsClient.this.context.sendBroadcast(intent);
                        return null;
                    }
                    String md5_auth = generateDigestHeader(response, "Proxy-Authenticate", authHeader, authHeaderType, httpMethod);
                    Log.d("mmslib:WifiMMSClient", "md5 auth generated = " + (md5_auth != null));
                    if (md5_auth != null) {
                        return response.request().newBuilder().addHeader("Proxy-Authorization", md5_auth).build();
                    } else {
                        return null;
                    }
                }
            });

            // The CLEARTEXT spec limits this client to unencrypted connections.
            okBuilder.setConnectionSpecs(Arrays.asList(new com.squareup.okhttp.ConnectionSpec[]{com.squareup.okhttp.ConnectionSpec.CLEARTEXT}));
            // The per-connection pool keeps at most 3 idle connections for 60000 ms.
            okBuilder.setConnectionPool(new com.squareup.okhttp.ConnectionPool(3, 60000));
            okBuilder.setSocketFactory(SocketFactory.getDefault());
            // Routes DNS lookups through networkManager.resolveInetAddresses via OkHttp's internal
            // hook.
            com.squareup.okhttp.internal.Internal.instance.setNetwork(okBuilder, networkManager);
            if (proxy != null) {
                Log.d("mmslib:WifiMMSClient", "proxy is set");
                okBuilder.setProxy(proxy);
            }
            Log.d("mmslib:WifiMMSClient", "returning httpURLConnection from getOKHttpURLConnection");
            // The internal HttpURLConnectionImpl wraps the configured client, so the caller can
            // use the standard HttpURLConnection API.
            return new com.squareup.okhttp.internal.huc.HttpURLConnectionImpl(url, okBuilder);
        }
        //HTTPS Case
        else if (protocol.equals("https")) {
            // HTTPS follows redirects, checks host names with OkHttp's verifier, and takes TLS
            // sockets from WifiSslSocketFactory.
            Log.d("mmslib:WifiMMSClient", "it is https!!!!");
            com.squareup.okhttp.OkHttpClient okBuilder = new com.squareup.okhttp.OkHttpClient();
            okBuilder.setProtocols(Arrays.asList(new com.squareup.okhttp.Protocol[]{com.squareup.okhttp.Protocol.HTTP_1_1}));
            okBuilder.setFollowRedirects(true);
            Log.i("mmslib:WifiMMSClient","Enable hostname verify");
            okBuilder.setHostnameVerifier(com.squareup.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
            Log.d("mmslib:WifiMMSClient", "setting socketfactory as default");
            okBuilder.setSocketFactory(SocketFactory.getDefault());

            // use the custom SSLSocket factory to create the socket generator
            SSLSocketFactory sslSF = createSslSocketFactory(context);
            // A null factory is only logged and is passed on to the builder as is.
            if (sslSF == null) {
                Log.d("mmslib:WifiMMSClient", "sslSocketFactory is null");
            } else {
                Log.d("mmslib:WifiMMSClient", "sslSocketFactory is not null");
            }

            okBuilder.setSslSocketFactory(sslSF);  //set SSLSF here.

            // With a proxy, the selector returns only that proxy; without one, the platform's
            // default selector decides.
            if (proxy != null) {
                Log.d("mmslib:WifiMMSClient", "Proxy not null. Using proxy!");
                okBuilder.setProxy(proxy);
                okBuilder.setProxySelector(new ProxySelector() {
                    @Override
                    public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioe) {
                        Log.d("mmslib:WifiMMSClient", "failed to Connect. " + ioe.getMessage());
                        ioe.printStackTrace();
                    }

                    @Override
                    public List<Proxy> select(URI uri) {
                        return Arrays.asList(new Proxy[] {proxy});
                    }
                });
            } else {
                Log.w("mmslib:WifiMMSClient", "Proxy is null, so not used.");
                okBuilder.setProxySelector(ProxySelector.getDefault());
            }

            okBuilder.setAuthenticator(new com.squareup.okhttp.Authenticator() {
                @Override
                public com.squareup.okhttp.Request authenticate(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
                    Log.d("mmslib:WifiMMSClient", "inside authenticate");
                    // The same three-try limit and auth-error broadcast apply as in the HTTP
                    // branch.
                    authAttempts  = authAttempts + 1;
                    if (authAttempts > 3) {
                        Log.d("mmslib:WifiMMSClient", "Authentication attempts exceed threshold. Sending intent to trigger a config pull");
                        Intent intent = new Intent("com.ixvolia.mmslib.MMS_AUTH_ERROR");
                        WifiMmsClient.this.context.sendBroadcast(intent);
                        return null;
                    }
                    String digestAuth = generateDigestHeader(response, "WWW-Authenticate", authHeader, authHeaderType, httpMethod);
                    if (digestAuth != null) {
                        return response.request().newBuilder().addHeader("Authorization", digestAuth).build();
                    } else {
                        return null;
                    }
                }

                @Override
                public com.squareup.okhttp.Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {                    Log.d("mmslib:WifiMMSClient", "Inside authenticate Proxy. will respond with Proxy-Authorization");
                    authAttempts  = authAttempts + 1;
                    if (authAttempts > 3) {
                        Log.d("mmslib:WifiMMSClient", "Authentication attempts exceed threshold. Sending intent to trigger a config pull");
                        Intent intent = new Intent("com.ixvolia.mmslib.MMS_AUTH_ERROR");
                        WifiMmsClient.this.context.sendBroadcast(intent);
                        return null;
                    }
                    // Through a proxy, HTTPS first opens a CONNECT tunnel, so the proxy challenge
                    // is answered for CONNECT with a host:port URI rather than the request's
                    // method.
                    String md5_auth = generateDigestHeader(response, "Proxy-Authenticate", authHeader, authHeaderType, METHOD_CONNECT);
                    Log.d("mmslib:WifiMMSClient", "md5 auth generated = " + (md5_auth != null));
                    if (md5_auth != null) {
                        return response.request().newBuilder().addHeader("Proxy-Authorization", md5_auth).build();
                    } else {
                        return null;
                    }

                }
            });


            // MODERN_TLS limits this client to TLS connections using OkHttp's modern cipher
            // suites.
            okBuilder.setConnectionSpecs(Arrays.asList(new com.squareup.okhttp.ConnectionSpec[]{com.squareup.okhttp.ConnectionSpec.MODERN_TLS}));
            Log.d("mmslib:WifiMMSClient", "Using Modern_TLS");

            // Like the HTTP branch, each connection gets its own pool of up to 3 idle connections
            // kept for 60000 ms.
            okBuilder.setConnectionPool(new com.squareup.okhttp.ConnectionPool(3, 60000));

            //Use the network manager for host resolution
            com.squareup.okhttp.internal.Internal.instance.setNetwork(okBuilder, networkManager);


            //Adds the certificate pinning to OkHTTP
            String HOST = extractHost(sUrl);
            // HOST keeps any port present in the URL text, unlike url.getHost used for the pin
            // below, and is sent as the Host header.
            Log.d("mmslib:WifiMMSClient", "setting host as : " + HOST);

            // The pin is registered for url.getHost(). OkHttp rejects the TLS session to that host
            // when no certificate in the chain matches the listed hash.
            com.squareup.okhttp.CertificatePinner.Builder builder = new com.squareup.okhttp.CertificatePinner.Builder();
            String allowed = "sha1/mYO3iyF0vUAUJgsWmwyCVKQpdoQ=";
            builder.add(url.getHost(), allowed);
            okBuilder.setCertificatePinner(builder.build());

            // The SSL factory is set on the connection as well as on the client, and the Host
            // header is set explicitly from the extracted host.
            com.squareup.okhttp.internal.huc.HttpsURLConnectionImpl https = new com.squareup.okhttp.internal.huc.HttpsURLConnectionImpl(url, okBuilder);
            https.setSSLSocketFactory(sslSF);
            https.setRequestProperty("Host", HOST);

            return https;
        }
        // Reached for any scheme other than http and https; the null result makes sendMmsRequest
        // return null.
        Log.d("mmslib:WifiMMSClient", "it is not http or https. why are we here?");
        return null;
    }

    /**
     * Any exception from the WifiSslSocketFactory constructor propagates through openConnection to
     * sendMmsRequest's catch.
     */
    private SSLSocketFactory createSslSocketFactory(Context context) throws Exception {

        SSLSocketFactory sslSocketFactory = new WifiSslSocketFactory(context);
        return sslSocketFactory;
    }

    /**
     * Builds a Digest header value from the challenge found in headerType, with authHeader as the
     * user name and authHeaderType as the password. It returns null when the challenge is missing
     * or malformed or hashing fails, and that null makes the authenticators give up.
     */
    private String generateDigestHeader(com.squareup.okhttp.Response response, String headerType, String authHeader, String authHeaderType, String httpMethod) throws IOException {
        Log.i("mmslib:WifiMMSClient", "Inside generateDigestHeader");

        com.squareup.okhttp.Request request  = response.request();
        String uri = null;
        if (httpMethod.equals(METHOD_CONNECT)) {
            uri = request.httpUrl().host() + ":" + request.httpUrl().port();

        } else {
            uri = request.httpUrl().uri().toString();
        }
        Log.d("mmslib:WifiMMSClient", "Stripped URI = " + uri);
        Log.d("mmslib:WifiMMSClient", "httpMethod = " + httpMethod);
        BasicHttpRequest req = new BasicHttpRequest(httpMethod, uri);

        try {
            DigestScheme digestScheme = new DigestScheme();

            Log.d("mmslib:WifiMMSClient", "Processing the challenge - " + response.header(headerType));
            // processChallenge must run first because it supplies the realm, nonce and other
            // parameters that the response hash needs.
            digestScheme.processChallenge(new BasicHeader(headerType, response.header(headerType)));
            // getValue returns only the header value, which the authenticators attach under their
            // own header name.
            return digestScheme.authenticate(new UsernamePasswordCredentials(authHeader, authHeaderType), req).getValue();
        } catch (Exception e) {
            Log.d("mmslib:WifiMMSClient", "Error generating auth header." + e.getMessage());
            return null;
        }
    }
}
