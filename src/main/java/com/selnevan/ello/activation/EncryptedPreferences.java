/*
 * Wraps an app-private SharedPreferences file so string values are stored AES/CBC-encrypted and
 * Base64-encoded, with the AES key taken from the SHA-256 digest of the password. The constructor
 * builds and initialises all three ciphers once, and every read and write reuses them; doFinal
 * returns each cipher to its initialised state, so calls can follow one another. When
 * keysEncrypted is set, key names pass through the ECB cipher, which maps a given name to the same
 * stored name each time, so lookups find earlier writes. Crypto and encoding failures surface as
 * the unchecked CryptoException.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences {

	private final SharedPreferences prefs;
	private final Cipher decryptCipher, encryptCipher, ecbCipher;
	private final boolean keysEncrypted;
	
	public EncryptedPreferences(Context c, String prefsName, String password, boolean keysEncrypted){
		try{
			encryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			decryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			ecbCipher = Cipher.getInstance(CIPHER_ECB_ALGO);
			initCiphers( password );
		}catch(GeneralSecurityException e){
			throw new CryptoException(e);
		}catch(UnsupportedEncodingException e2){
			throw new CryptoException(e2);
		}
		prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.keysEncrypted = keysEncrypted;
	}
	
	public void remove2(String key){
		prefs.edit().remove( getStorageKey(key) ).apply();
	}
	
	private void putEncryptedString(String key, String value) throws CryptoException {
		String encrypted = encryptString(value, encryptCipher);
		prefs.edit().putString(key, encrypted).apply();
	}
	
	/**
	 * Returns null when no entry exists; the "" default is never used because contains is checked
	 * first. A stored value that fails to decode or decrypt throws CryptoException.
	 */
	public String getString(String key) throws CryptoException {
		if (prefs.contains( getStorageKey(key) ))
			return decryptString(prefs.getString( getStorageKey(key), ""));
		return null;
	}
	
	/**
	 * A null value deletes the entry, so getString later returns null. putEncryptedString receives
	 * the already-transformed key, so the key is encrypted exactly once.
	 */
	public void putString3(String key, String value){
		if (value == null)
			prefs.edit().remove( getStorageKey(key) ).apply();
		else
			putEncryptedString( getStorageKey(key), value);
	}
	
	
	
	
	//Get a key for saving in the preferences. It will return the key unchanged if keysEncrypted is false,
	//otherwise it will encrypt it using ECB so that all keys will encrypt consistently
	//and the stored key names are unreadable
	private String getStorageKey(String key){
		if (keysEncrypted)
			return encryptString(key, ecbCipher);
		else
			return key;
	}
	
	
	
	
	
	
	private static final String CIPHER_ALGORITHM="AES/CBC/PKCS5Padding";
	private static final String DIGEST_ALGORITHM="SHA-256";
	private static final String IV_STRING="fldsjfodasjifudslfjdsaofshaufihadsf";
	private static final String CIPHER_ECB_ALGO = "AES/ECB/PKCS5Padding";
	private static final String CIPHER_KEY_SPEC_ALGO = "AES/CBC/PKCS5Padding";
	
	
	
	
	
	protected IvParameterSpec createIv()
	{
		// The IV is the first block-size bytes (16 for AES) of IV_STRING in the platform charset,
		// so IV_STRING must supply at least that many bytes or arraycopy throws. Encryption and
		// decryption share this IV.
		byte[] iv = new byte[encryptCipher.getBlockSize()];
		System.arraycopy(IV_STRING.getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
		return new IvParameterSpec(iv);
	}
	
	
	
	protected SecretKeySpec createKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// SHA-256 yields 32 bytes, so any password becomes a 256-bit AES key.
		byte[] keyBytes = hashSha256( password );
		return new SecretKeySpec(keyBytes, CIPHER_KEY_SPEC_ALGO);
	}
	
	protected void initCiphers(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		IvParameterSpec IV = createIv();
		SecretKeySpec skeySpec = createKey( password);
		encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
		decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
		// The ECB cipher is set up for encryption only, since stored key names are compared and
		// never decrypted.
		ecbCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	}
	
	
	protected byte[] hashSha256(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
	    md.reset();
		byte[] buffer=password.getBytes("UTF-8");
	    return md.digest(buffer);
	}
	
	protected String encryptString(String str, Cipher cipher) throws CryptoException
	{
		byte[] input;
		try {
			input = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
		byte[] encrypted = doCipher(cipher, input );
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
	
	protected String decryptString(String str){
		byte[] input = Base64.decode(str, Base64.NO_WRAP);
		byte[] encrypted = doCipher(decryptCipher, input);
		try {
			return new String(encrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}
	
	
	private static byte[] doCipher(Cipher cipher, byte[] input){
		try {
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	
	public static class CryptoException extends RuntimeException {
		public CryptoException(Throwable e) {
			super(e);
		}
	}
	
	
	
	
}
