package com.selnevan.ello.registration;

/**
 * Result type of attestation request.
 *
 */
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

public class SafetyNetAttestation extends JsonWebToken.Payload {

	@Key private Boolean ctsProfileMatch;

	@Key private String nonce;

	@Key private String apkPackageName;

	@Key private String error;

	@Key private String[] apkCertificateDigestSha256;

	@Key private String apkDigestSha256;

	@Key private String advice;

	@Key private Boolean basicIntegrity;

	@Key private Long timestampMs;

	/**
	 * Returns the advice field of the attestation.
	 * See {@link #hasAdvice()}.
	 */
	public String getAdvice() {
		return advice;
	}

	/**
	 * Returns SHA256 of the APK signing certificates of the app that sent this request
	 */
	public byte[][] getCertificateDigests() {
		// Only call this when hasApkCertificateDigestSha256() is true, because a null array fails
		// on its length. The result has one entry per digest string, in the same order.
		byte[][] rawCertificateDigests = new byte[apkCertificateDigestSha256.length][];
		for (int i = 0; i < rawCertificateDigests.length; ++i) {
			rawCertificateDigests[i] = Base64.decodeBase64(apkCertificateDigestSha256[i]);
		}
		return rawCertificateDigests;
	}

	/**
	 * Returns SHA256 of the APK that sent this request
	 */
	public byte[] getApkDigestBytes() {
		// Only meaningful when hasApkDigestSha256() is true.
		return Base64.decodeBase64(apkDigestSha256);
	}

	/**
	 * Returns package name of the app that sent this request
	 */
	public String getApkPackageName() {
		return apkPackageName;
	}

	/**
	 * Returns SHA256 of the APK signing certificates of the app that sent this request
	 */
	public String[] getApkCertificateDigestSha256() {
		return apkCertificateDigestSha256;
	}

	/**
	 * Returns shA256 of the APK that sent this request
	 */
	public String getApkDigestSha256() {
		return apkDigestSha256;
	}

	/**
	 * Returns the error reported for the attestation, if any.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Returns nonce the application provided in the request
	 */
	public byte[] getNonceBytes() {
		// Only meaningful when hasNonce() is true.
		return Base64.decodeBase64(nonce);
	}

	/**
	 * Returns the timestamp of the response, or 0 when it is missing.
	 */
	public long getTimestampMs() {
		// The check comes before unboxing, since unboxing a null Long would throw. A missing
		// timestamp reads as 0, not as an error.
		return hasTimestampMs() ? timestampMs : 0;
	}

	/**
	 * Whether the method getAdvice() should be used.
	 */
	public boolean hasAdvice() {
		return advice != null;
	}

	/**
	 * Whether {@link #getApkCertificateDigestSha256()} has information
	 */
	public boolean hasApkCertificateDigestSha256() {
		return apkCertificateDigestSha256 != null;
	}

	/**
	 * Whether {@link #getApkDigestSha256()} has information
	 */
	public boolean hasApkDigestSha256() {
		return apkDigestSha256 != null;
	}

	/**
	 * Whether {@link #getApkPackageName()} has information
	 */
	public boolean hasApkPackageName() {
		return apkPackageName != null;
	}

	/**
	 * Returns the basic integrity verdict, or null when it is missing.
	 */
	public Boolean getBasicIntegrity() {
		// This stays a Boolean so that a missing verdict (null) can be told apart from false.
		return basicIntegrity;
	}

	/**
	 * Whether {@link #getBasicIntegrity()} has information
	 */
	public boolean hasBasicIntegrity() {
		return basicIntegrity != null;
	}

	/**
	 * Whether {@link #getCtsProfileMatch()} has information
	 */
	public boolean hasCtsProfileMatch() {
		return ctsProfileMatch != null;
	}

	/**
	 * Whether {@link #getError()} has an information
	 */
	public boolean hasError() {
		return error != null;
	}

	/**
	 * Whether {@link #getNonceBytes} has information
	 */
	public boolean hasNonce() {
		return nonce != null;
	}

	/**
	 * Whether all fields in {@link SafetyNetAttestation} except advice and error have information.
	 */
	public boolean isComplete() {
		// The answer stays false until all seven of these fields are present. Advice and error are
		// left out, so they may be null on a complete result.
		return hasNonce() && hasTimestampMs() && hasApkPackageName() && hasApkDigestSha256() &&
				hasApkCertificateDigestSha256() && hasCtsProfileMatch() && hasBasicIntegrity();
	}

	/**
	 * Whether {@link #getTimestampMs} has information
	 */
	public boolean hasTimestampMs() {
		return timestampMs != null;
	}


	/**
	 * Returns the CTS profile match verdict, or null when it is missing.
	 */
	public Boolean getCtsProfileMatch() {
		return ctsProfileMatch;
	}

}
