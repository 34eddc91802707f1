/*
 * Keeps secrets in the Android Keystore. It can generate an RSA key pair and return the public
 * half as PEM, and it can store an auth token in the default shared preferences, encrypted with
 * AES-GCM under a keystore AES key. saveAuthToken encrypts the token with a fresh 12-byte IV and
 * stores both the ciphertext and the IV as hex. getAuthToken reads both back, gets or creates the
 * AES key through getAuthTokenKey, gets the IV through getIv, and decrypts. Both calls must get
 * the same setting name, key alias and IV setting name, and the public constants give one such
 * set. Most failures are logged and become empty strings or null, but getAuthToken and getIv
 * rethrow.
 */
package com.jalretia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class CryptoHelper {
	private final String TAG = "CryptoHelper";

	// setting the widget auth token key
	public static final String WIDGET_TOKEN_SETTING = "WidgetAuthToken";
	// the iv setting name
	public static final String WIDGET_TOKEN_IV = "WidgetAuthTokenIv";
	// the key for encrypting the token
	public static final String WIDGET_TOKEN_KEY_ALIAS = "WidgetAuthTokenKey";
	// the key alias for the rsa key
	public static final String WIDGET_KEY_ALIAS = "WidgetRSAKey";

	// aes mode
	private final String AES_MODE = "AES/GCM/NoPadding";

	public CryptoHelper() {}

	/**
	 * Generates a 2048-bit RSA pair in AndroidKeyStore under keyAlias and returns the public key
	 * as PEM. The pair can encrypt, decrypt, sign and verify, using PKCS#1 padding with SHA-256 or
	 * SHA-512. The private half stays in the keystore and is reached through getPrivateKey.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	@NonNull
	public String createSecureKeyPair(String keyAlias, Boolean requiresAuth) {
		Log.d(TAG, "createSecureKeyPair()");

		String publicKeyString = "";

		try {
			// begin android only
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

				KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

				KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
					keyAlias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN
						| KeyProperties.PURPOSE_VERIFY)
					.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
					.setKeySize(2048)
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.setUserAuthenticationRequired(requiresAuth); 	// api >= 23
				// The biometric-enrolment setting exists only from API 24, so on API 23 it is not
				// applied.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					spec.setInvalidatedByBiometricEnrollment(true); 	// api >= 24
				}
				kpg.initialize(spec.build());

				KeyPair kp = kpg.generateKeyPair();

				PublicKey publicKey = kp.getPublic();

				String pem = PEMConverter.toPEM(publicKey);
				Log.d(TAG, "createSecureKeyPair(): publicKeyString ** redacted ** ");
				return pem;
			}
			// end android only
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
		}

		// Reached after a caught exception, or below API 23.
		return publicKeyString;
	}

	/**
	 * Removes the keystore entry for keyAlias; any error is only logged.
	 */
	public void deleteSecureKeyPair(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// AndroidKeyStore takes a null load parameter and must be loaded before entries can be
			// read or deleted.
			keyStore.load(null);
			keyStore.deleteEntry(keyAlias);
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	public PrivateKey getPrivateKey(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// AndroidKeyStore entries need no protection parameter, so null is passed; the
			// returned PrivateKey is used through Cipher or Signature rather than exported.
			KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
			// A missing alias gives a null entry, and an AES secret entry is a different type, so
			// both return null here.
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				Log.w(TAG, "Not an instance of a PrivateKeyEntry");
				return null;
			}
			return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Reverses saveAuthToken: it decrypts the hex ciphertext stored under widgetTokenSetting and
	 * returns the text, or returns an empty string when nothing is stored. Errors are logged and
	 * rethrown, such as a GCM tag mismatch after the key or IV changed.
	 */
	@SuppressLint("NewApi")
	public String getAuthToken(Context context, String widgetTokenSetting, String widgetTokenKeyAlias, String widgetTokenIv) throws Exception {
		Log.v(TAG, "getAuthToken()");

		String authToken = "";

		try {
			SharedPreferences keyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String encryptedToken = keyPrefs.getString(widgetTokenSetting, "");

			Log.d(TAG, "getAuthToken(): encrypted token from preferences: ** redacted **");

			if (encryptedToken.length() > 0) {

				Cipher c = Cipher.getInstance(AES_MODE);

				// The 128-bit GCM tag length and the IV must match what saveAuthToken used, or
				// doFinal fails its tag check.
				c.init(
					Cipher.DECRYPT_MODE,
					getAuthTokenKey(context, widgetTokenKeyAlias),
					new GCMParameterSpec(128, getIv(context, widgetTokenIv)));

				byte[] decrypted = c.doFinal(Utils.decodeHex(encryptedToken.toCharArray()));
				authToken = new String(decrypted);

				Log.d(TAG, "getAuthToken(): decrypted authToken: ** redacted **");
			}

			return authToken;
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			throw e;
		}
	}

	/**
	 * Returns the AES key under widgetTokenKeyAlias and creates it on first use. Returns null if
	 * keystore access fails, or below API 23 when the alias is absent, where a toast is shown.
	 */
	private Key getAuthTokenKey(Context context, String widgetTokenKeyAlias) {
		Log.v(TAG, "getAuthTokenKey()");

		try {
			// setup keystore
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			if (!keyStore.containsAlias(widgetTokenKeyAlias)) {

				if (android.os.Build.VERSION_CODES.M <= android.os.Build.VERSION.SDK_INT) {
					// android only
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

					// Uses GCM with no padding to match AES_MODE. Randomized encryption is turned
					// off so that callers can pass their own IV to Cipher.init, which the keystore
					// otherwise refuses for encryption.
					keyGenerator.init(new KeyGenParameterSpec.Builder(
						widgetTokenKeyAlias,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.setRandomizedEncryptionRequired(false)
						.build());

					keyGenerator.generateKey();
					keyStore.load(null);
				}
				else {
					Toast.makeText(context, "Widget Security requires Android 6.0 or newer", Toast.LENGTH_LONG).show();
				}
			}

			return keyStore.getKey(widgetTokenKeyAlias, null);

		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Returns the GCM IV stored as hex under widgetTokenIv; any error is logged and rethrown.
	 */
	@SuppressLint("NewApi")
	private byte[] getIv(Context context, String widgetTokenIv) throws Exception {

		Log.v(TAG, "getIv()");
		SharedPreferences keyPrefs;
		SharedPreferences.Editor editor;
		String ivString;
		// 12 bytes (96 bits) is the standard GCM nonce size; the decoded bytes below replace this
		// buffer.
		byte[] iv = new byte[12];

		try {
			keyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			ivString = keyPrefs.getString(widgetTokenIv, "");

			// The first call creates a random IV and persists it. Later calls read back the same
			// bytes, so decrypt uses the IV that saveAuthToken stored with the token.
			if (ivString.length() == 0) {

				SecureRandom random = new SecureRandom();
				random.nextBytes(iv);
				ivString = Utils.toHexString(iv);
				editor = keyPrefs.edit();
				editor.putString(widgetTokenIv, ivString);
				// commit writes synchronously, so the new IV is stored before this method returns.
				editor.commit();
			}

			iv = Utils.decodeHex(ivString.toCharArray());
			Log.d(TAG, "iv bytes: ** redacted **");

			return iv;
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			throw e;
		}
	}

	/**
	 * Encrypts authToken as UTF-8 and stores it as hex. The ciphertext carries the 16-byte tag at
	 * its end, so a 20-byte token becomes 36 bytes and 72 hex characters. Failures are logged and
	 * shown as a toast, not thrown.
	 */
	@SuppressLint("NewApi")
	public void saveAuthToken(String authToken, Context context, String widgetTokenSetting, String widgetTokenKeyAlias,
			String widgetTokenIv) {
		Log.v(TAG, "fingerprintSaveAuthToken()");
		try {
			Log.d(TAG, "fingerprintSaveAuthToken: before encryption: ** redacted **");

			// Each save takes a fresh random IV, since GCM must never reuse one under the same key.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance(AES_MODE);
			c.init(
				Cipher.ENCRYPT_MODE,
				getAuthTokenKey(context, widgetTokenKeyAlias),
				new GCMParameterSpec(128, iv));

			byte[] encrypted = c.doFinal(authToken.getBytes(StandardCharsets.UTF_8));

			String encryptedToken = Utils.toHexString(encrypted);
			Log.d(TAG, "saveAuthToken: after encryption: ** redacted **");

			SharedPreferences keyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = keyPrefs.edit();
			// Token and IV are written in one commit, so a stored ciphertext is never left paired
			// with an older IV.
			editor.putString(widgetTokenSetting, encryptedToken);
			editor.putString(widgetTokenIv, Utils.toHexString(iv));
			editor.commit();

			Log.v(TAG, "saveAuthToken(): saved token");
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			// Also reached when getAuthTokenKey returned null, because Cipher.init throws on a
			// null key.
			Toast.makeText(context, context.getResources().getString(R.string.widget_auth_setup_failure), Toast.LENGTH_LONG).show();
		}
	}
}
