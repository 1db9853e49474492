/*
 * Builds a TLS socket factory whose certificate trust decisions come from a BKS keystore read from
 * a stream that MmsManager supplies, rather than from the system's default trust store. All setup
 * happens in the constructor: it loads the keystore, builds a trust manager factory from it, picks
 * the first X509 trust manager, wraps it in a logging delegate, and initializes a TLS SSLContext
 * with that delegate. The createSocket overload that wraps an already connected socket passes the
 * call to that context's own socket factory.
 */
package app.mms.receiver;

import android.content.Context;
import android.util.Log;

import app.mms.MmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WifiSslSocketFactory extends SSLSocketFactory {
    /**
     * Assigned only at the end of a successful constructor run, which is why the layered
     * createSocket checks it before use.
     */
    SSLContext sslContext = null;

    /**
     * Any failure is logged and rethrown, so no instance is produced without an initialized
     * context. The certificate stream is closed in the finally block whether setup succeeds or
     * fails.
     */
    public WifiSslSocketFactory(Context context) throws Exception {
        super();

        Log.i("mmslib:WifiSSLSocketFty", "Enter newSslSocketFactory");
        InputStream clientCertStream = null;

        try {
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            Log.d("mmslib:WifiSSLSocketFty", "loaded BKS");

            // A null stream is turned into an exception because KeyStore.load with a null stream
            // would create an empty keystore, and then no certificate would be trusted.
            clientCertStream = MmsManager.getInstance().openMmsStream(context);
            if (clientCertStream == null) {
                Log.d("mmslib:WifiSSLSocketFty", "could not get clientCertStream");
                throw new Exception("Could not get clientCertStream to create SSLCert");
            }

            Log.d("mmslib:WifiSSLSocketFty", "got client stream");
            clientKeyStore.load(clientCertStream, "server_trust".toCharArray());
            Log.d("mmslib:WifiSSLSocketFty", "loaded Keystore");

            // Initializing with the loaded keystore makes its certificates the trust anchors in
            // place of the platform defaults.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(clientKeyStore);
            Log.d("mmslib:WifiSSLSocketFty", "initialized tmf");

            // use the first X509 trust manager of the loaded keystore, if any
            X509TrustManager x509tm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                Log.d("mmslib:WifiSSLSocketFty", "tm type: " + tm.toString());
                if (tm instanceof X509TrustManager) {
                    Log.d("mmslib:WifiSSLSocketFty", "tm X509 type found");
                    x509tm = (X509TrustManager) tm;
                    break;
                }
            }

            // The loop variable x509tm is reassigned, so it is not effectively final; the
            // anonymous class below can only capture this final copy.
            final X509TrustManager trustManager = x509tm;

            // delegates to the keystore trust manager
            X509TrustManager myTrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.i("mmslib:WifiSSLSocketFty", "checkClientTrusted chain: " + chain[0] + " authType: " + authType);
                    trustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.i("mmslib:WifiSSLSocketFty", "checkServerTrusted chain: " + chain[0] + " authType: " + authType);
                    trustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    Log.i("mmslib:WifiSSLSocketFty", "getAcceptedIssuers: " + trustManager.getAcceptedIssuers().toString());
                    return trustManager.getAcceptedIssuers();
                }
            };

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider choose its default source.
            sslContext.init(null, new TrustManager[]{myTrustManager}, null);
            Log.d("mmslib:WifiSSLSocketFty", "Using custom Trust Manager, in sslContext");

        } catch (Exception ee) {
            Log.e("mmslib:WifiSSLSocketFty", "Exception in newSslSocketFactory" + ee);
            throw ee;
        } finally {
            try {
                // If closing the stream fails, that exception is rethrown and can replace an
                // exception already thrown from the try block.
                if (clientCertStream != null) clientCertStream.close();
            } catch (Exception ee) {
                Log.e("mmslib:WifiSSLSocketFty", "Exception in newSslSocketFactory" + ee);
                throw ee;
            }
        }

        Log.i("mmslib:WifiSSLSocketFty", "Exit newSslSocketFactory");
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Log.d("mmslib:WifiSSLSocketFty", "Inside createSocket with S host, and  port ");
        if (sslContext != null) {
            Log.d("mmslib:WifiSSLSocketFty", "sslContext is not null. creating ssl socket");
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        } else {
            Log.d("mmslib:WifiSSLSocketFty", "sslContext is null. Why?");
            return null;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        Log.d("mmslib:WifiSSLSocketFty", "getDefaultCipherSuites");
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        Log.d("mmslib:WifiSSLSocketFty", "getSupportedCipherSuites");
        return null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Log.d("mmslib:WifiSSLSocketFty", "Inside createSocket host " + host + " port " + port);
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Log.d("mmslib:WifiSSLSocketFty", "Inside createSocket local host, and port ");
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Log.d("mmslib:WifiSSLSocketFty", "Inside createSocket InetAddresshost " + host + " port " + port);
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        Log.d("mmslib:WifiSSLSocketFty", "Inside createSocket InetAddress local host " + host + " port " + port);
        return null;
    }
}
