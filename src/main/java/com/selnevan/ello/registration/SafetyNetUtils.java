package com.selnevan.ello.registration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.selnevan.ello.activation.Log2;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * This class provides functionality to compute the APK digest, retrieves signature digests, and
 * verifies the SafetyNet attestation statement.
 */
public class SafetyNetUtils {

	/*
	 * Checks that the attestation certificate was issued for the expected hostname.
	 */
	private static final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

	/**
	 * Reads the given input stream to its end and computes the digest with the
	 *given algorithm.
	 * Returns a byte array of the digest value.
	 *
	 * @param inputStream The given input stream is hashed and is being closed.
	 * @param algorithm   The algorithm used for computing the hash, such as "SHA-256".
	 * @return a byte array of the digest value.
	 * @throws Throwable can be any of IOException, NoSuchAlgorithmException
	 */
	public static byte[] computeDigest(InputStream inputStream, String algorithm) throws Throwable {
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		try {
			/*
			 * The DigestInputStream updates the digest with every byte that is read.
			 */
			DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest);

			/*
			 * Now digest the whole stream.
			 */
			byte[] buffer = new byte[2048];
			// The loop body is empty on purpose: reading until -1 is what feeds every byte through
			// the digest. An empty stream gives the digest of zero bytes.
			while (digestInputStream.read(buffer) != -1) {
				// Read the whole stream.
			}
			digestInputStream.close();
		} finally {
			inputStream.close();
		}
		// Taken only after the stream has been read to its end. digest() also resets
		// messageDigest, so it is called once.
		return messageDigest.digest();
	}


	/**
	 * Opens an input stream for reading the current app's APK file and computes the digest with
	 *the SHA-256 function.
	 * Returns a byte array of the digest value, or null if it could not be computed.
	 *
	 * @param context Used to get the path of the APK file.
	 * @return a byte array of the digest value.
	 */
	private static byte[] computeApkDigest(Context context) {
		String apkPackageCodePath = context.getPackageCodePath();
		try {
			return computeDigest(new FileInputStream(apkPackageCodePath), "SHA-256");
		} catch (Throwable e) {
			// Any failure, whether an unreadable APK path or a missing algorithm, is turned into
			// null, so callers must handle a null digest.
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Takes the JWS result, parses the triple dot separated string, verifies the certificate, and
	 *prints the corresponding results.
	 *
	 * @param jwsResult The JWS compact serialization value from the SafetyNet response which
	 *                  consists of three dot-separated Base64url-encoded values.
	 * @return the verified attestation statement, or null if parsing or verification failed.
	 */
	public static SafetyNetAttestation verifyAttestation(String jwsResult) {
		// null covers both a malformed JWS and a failed signature or hostname check.
		SafetyNetAttestation attestationResult = parseAndVerify(jwsResult);
		// Parsing failure or signature verification failed.
		if (attestationResult == null) {
			Log2.error("SmartChat:SafetyNetUtils", "Failure: Failed to parse and " +
					"verify the attestation statement.");
			return null;
		}
		Log2.info("SmartChat:SafetyNetUtils", "Successfully verified the " +
				"attestation statement. The content is:");
		// Claims are logged only when all of them are present. An incomplete statement is still
		// returned below.
		if (attestationResult.isComplete()) {
			Log2.info("SmartChat:SafetyNetUtils", "Nonce: " + Arrays.toString
					(attestationResult.getNonceBytes()));
			Log2.debug("SmartChat:SafetyNetUtils", "Timestamp: " + attestationResult
					.getTimestampMs() + " ms");
			Log2.info("SmartChat:SafetyNetUtils", "APK package name: " +
					attestationResult.getApkPackageName());
			Log2.info("SmartChat:SafetyNetUtils", "APK digest SHA256: " +
					Arrays.toString(attestationResult.getApkDigestBytes()));
			Log2.info("SmartChat:SafetyNetUtils", "APK certificate digest SHA256: " +
					Arrays.deepToString(attestationResult.getCertificateDigests()));
			Log2.debug("SmartChat:SafetyNetUtils", "CTS profile match: " +
					attestationResult.getCtsProfileMatch());
			Log2.debug("SmartChat:SafetyNetUtils", "Has basic integrity: " +
					attestationResult.getBasicIntegrity());
		} else {
			Log2.error("SmartChat:SafetyNetUtils", "Missing all/some required claims" +
					".");
		}

		if (attestationResult.hasAdvice()) {
			Log2.debug("SmartChat:SafetyNetUtils", "Advice: " + attestationResult
					.getAdvice());
		}
		if (attestationResult.hasError()) {
			Log2.error("SmartChat:SafetyNetUtils", "Error: " + attestationResult
					.getError());
		}
		// Only parse or certificate failures give null. Missing claims, advice or an error still
		// return the object, so callers check isComplete and hasError themselves.
		return attestationResult;
	}


	/**
	 * Parses the JWS result into its building blocks, i.e. header, payload and
	 *signature, with a SafetyNetAttestation payload.
	 *
	 * @param jwsResult A header, a payload, and a signature - separated by a dot.
	 * @return A JWS object that represents the token derived from the JWS result, or null if the
	 *         result is not valid JWS.
	 */
	private static JsonWebSignature parseJws(String jwsResult) {
		// An IOException while parsing becomes null, which parseAndVerify treats as an invalid
		// statement.
		try {
			JsonWebSignature.Parser builder = JsonWebSignature.parser(GsonFactory.getDefaultInstance());
			builder.setPayloadClass(SafetyNetAttestation.class);
			return builder.parse(jwsResult);
		} catch (IOException e) {
			Log2.error("SmartChat:SafetyNetUtils", "Failure: " + jwsResult +
					" is not " +
					"valid JWS format.");
			return null;
		}
	}


	/**
	 * Queries the digest of this APK file with a convenient wrapper around the digest computation.
	 *
	 * @param context This is used to get the package code path.
	 * @return A Base64 encoded String of the APK digest.
	 */
	public static String getApkDigestBase64(Context context) {
// The APK digest is hashed with the SHA-256 hash function.
		return Base64.encodeToString(computeApkDigest(context), Base64.NO_WRAP);
	}


	/**
	 * Queries the signature digests of the given package and returns a list of Base64 encoded
	 *String values.
	 * If the package is signed with multiple different certificates, then this method returns a list
	 *with multiple entries.
	 *
	 * @param context     The context is needed for the package manager.
	 * @param packageName The name of the package you want to attest.
	 * @return A list of Base64 encoded String values.
	 */
	public static List<String> getSignatureDigests(Context context, String packageName) {
		List<String> result = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package yields an empty list, never null.
			return result;
		}
		// One entry per signature, in the order the package manager reports them.
		for (Signature signature : packageInfo.signatures) {
			MessageDigest messageDigest = null;
			try {
				// A fresh instance per signature keeps each digest limited to that one
				// certificate.
				messageDigest = MessageDigest.getInstance("SHA-256");
				messageDigest.update(signature.toByteArray());
				// NO_WRAP keeps the Base64 text on one line without a trailing newline.
				result.add(Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP));
			} catch (NoSuchAlgorithmException e) {
				// If SHA-256 is unavailable the signature is skipped, so the list can be shorter
				// than the number of signatures.
				e.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * This method is the inner part of the workflow for verifying SafetyNet attestation messages.
	 * It runs the cryptographic verification of the signature and verifies the hostname.
	 *
	 * @param jws A JWS object whose signature is to be verified.
	 * @return true if both verification checks succeed.
	 */
	private static boolean verifyCertificate(JsonWebSignature jws) {
		X509Certificate certificate;
		try {
			certificate = jws.verifySignature();
			// A null certificate counts as failed signature verification, the same as a
			// GeneralSecurityException below.
			if (certificate == null) {
				Log2.error("SmartChat:SafetyNetUtils", "Failure: Signature " +
						"verification failed.");
				return false;
			}
		} catch (GeneralSecurityException e) {
			Log2.error("SmartChat:SafetyNetUtils", "Failure: Error during " +
					"cryptographic verification of the JWS signature.");
			return false;
		}

		// Checked only after a certificate was obtained. A valid signature alone is not accepted
		// unless the certificate was also issued for the attestation service host.
		if (!verifyHostname("attest.android.com", certificate)) {
			Log2.error("SmartChat:SafetyNetUtils", "Failure: Certificate isn't " +
					"issued for the hostname attest.android.com.");
			return false;
		}

// Cryptographic signature verification and hostname verification succeeded.
		return true;
	}


	/**
	 * Verifies if a certificate has been issued for the given hostname.
	 * This method uses a DefaultHostnameVerifier object to verify the certificate. It does not
	 *verify if the certificate remains valid.
	 *
	 * @param hostname    A string that contains the hostname.
	 * @param certificate The certificate that has been issued for and sent from the hostname.
	 * @return boolean true if verifying the hostname passes, otherwise false.
	 */
	private static boolean verifyHostname(String hostname, X509Certificate certificate) {
		try { //Verify the hostname. Throws SSLException if it fails.
			// DefaultHostnameVerifier reports a mismatch by throwing SSLException rather than by a
			// return value, so the catch is the failure path. Certificate expiry is not checked
			// here.
			hostnameVerifier.verify(hostname, certificate);
		} catch (SSLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Splits the JWS result into its building blocks, verifies the cryptographic signature and
	 *hostname, and returns the attestation result.
	 *
	 * @param jwsResult The JWS compact serialization value from the SafetyNet response which
	 *                  consists of three dot-separated Base64url-encoded values.
	 * @return SafetyNetAttestation object that contains the information from the JWT token, or
	 *         null if parsing or verification failed.
	 */
	private static SafetyNetAttestation parseAndVerify(String jwsResult) {
		JsonWebSignature jws = parseJws(jwsResult);
		if (jws == null) {
			return null;
		}
		// Header and payload are logged before verification, so they appear even for statements
		// that later fail.
		Log2.info("SmartChat:SafetyNetUtils", "Header " + jws.getHeader());
		Log2.info("SmartChat:SafetyNetUtils", "Payload " + jws.getPayload());
//Verify the certificate and return the payload as Java object.
		if (verifyCertificate(jws)) {
			// The payload is returned only when verifyCertificate passed both the signature and
			// the hostname checks.
			return (SafetyNetAttestation) jws.getPayload();
		}
		return null;
	}
}
