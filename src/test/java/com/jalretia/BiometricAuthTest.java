/*
 * Robolectric tests of the BiometricAuth bridge that MainActivity's WebView exposes to its page.
 * Each test calls bridge methods, runs the main looper, and reads the last JavaScript the activity
 * evaluated to see what the page was told. The calls share state: the RSA key under
 * FingerprintRSAKey in the Android keystore, and the encrypted token and its IV in the default
 * preferences. Enrolment comes first, and a saved token lets the prompt open. Prompt outcomes are
 * injected through the callback the androidx prompt keeps.
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthTest {

    MainActivity activity;
    ShadowWebView shadowWeb;
    BiometricAuth auth;
    String deviceId;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch(null);
        shadowWeb = shadowOf(activity.getWebView());
        // The bridge object registered under the JavaScript name BiometricAuth.
        auth = (BiometricAuth) shadowWeb.getJavascriptInterface("BiometricAuth");
        deviceId = MainActivity.getDeviceId(activity);
    }

    /**
     * Reads the private mClientCallback field of the activity-scoped BiometricViewModel, the
     * callback the prompt reports to. This lets tests play a success or an error without a real
     * sensor.
     */
    BiometricPrompt.AuthenticationCallback promptCallback() {
        BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        return ReflectionHelpers.getField(model, "mClientCallback");
    }

    static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before use, and the Android keystore takes null as its load
        // parameter.
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void enrolSaveAuthenticateAndLogIn() throws Exception {
        auth.fingerprintGetPublicKey();
        MainActivityTest.idle();
        String enroll = shadowWeb.getLastEvaluatedJavascript();
        // The PEM key sits inside a JavaScript string, so its line breaks appear as backslash-n.
        assertTrue(enroll, enroll.startsWith("biometricsEnroll('" + deviceId + "', '-----BEGIN PUBLIC KEY-----\\n"));

        auth.biometricAuthenticate();
        MainActivityTest.idle();
        // With no token saved yet, authentication answers by cancelling.
        assertEquals("cancelBiometricsAuth()", shadowWeb.getLastEvaluatedJavascript());

        auth.fingerprintSaveAuthToken("token-123");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String stored = prefs.getString("FingerprintAuthToken", "");
        assertNotEquals("", stored);
        // The stored value is not the token's hex. The token only reads back by decrypting through
        // CryptoHelper with the key and IV entries.
        assertFalse(stored.contains(Utils.toHexString("token-123".getBytes("UTF-8"))));
        // The IV entry is a 24-character string.
        assertEquals(24, prefs.getString("FingerprintAuthTokenIv", "").length());
        assertEquals("token-123", new CryptoHelper().getAuthToken(activity, "FingerprintAuthToken",
                "FingerprintAuthTokenKey", "FingerprintAuthTokenIv"));
        // saving again takes a new IV (GCM never reuses one under a key), and the token still reads back
        String firstIv = prefs.getString("FingerprintAuthTokenIv", "");
        auth.fingerprintSaveAuthToken("token-123");
        assertNotEquals(firstIv, prefs.getString("FingerprintAuthTokenIv", ""));
        assertNotEquals(stored, prefs.getString("FingerprintAuthToken", ""));
        assertEquals("token-123", new CryptoHelper().getAuthToken(activity, "FingerprintAuthToken",
                "FingerprintAuthTokenKey", "FingerprintAuthTokenIv"));

        // with a saved token the prompt opens instead of cancelling
        activity.getWebView().evaluateJavascript("marker()", null);
        auth.fingerprintAuthenticate();
        MainActivityTest.idle();
        assertEquals("marker()", shadowWeb.getLastEvaluatedJavascript());
        // The prompt shows as a fragment of the activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().size() > 0);

        // the device accepts the biometric and hands back the CryptoObject
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The signature is initialised with the enrolled private key, as the prompt hands it back
        // once unlocked.
        signature.initSign((PrivateKey) keyStore().getKey("FingerprintRSAKey", null));
        // AuthenticationResult has no public constructor, so reflection builds one carrying the
        // CryptoObject and the biometric result type.
        promptCallback().onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(signature)),
                ReflectionHelpers.ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        MainActivityTest.idle();
        // The login call carries the JSON payload text and a lowercase hex signature of it.
        Matcher login = Pattern.compile("biometricsLogin\\('(.*)', '([0-9a-f]+)'\\);").matcher(shadowWeb.getLastEvaluatedJavascript());
        assertTrue(login.matches());
        JSONObject json = new JSONObject(login.group(1));
        assertEquals(deviceId, json.getString("deviceId"));
        assertEquals("token-123", json.getString("authToken"));
        // An ISO 8601 timestamp in UTC with three millisecond digits.
        assertTrue(json.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(keyStore().getCertificate("FingerprintRSAKey").getPublicKey());
        // The signature covers the exact UTF-8 bytes of the JSON text, so it verifies with the
        // public key of the same keystore entry.
        verify.update(login.group(1).getBytes("UTF-8"));
        assertTrue(verify.verify(Utils.decodeHex(login.group(2).toCharArray())));
    }

    @Test
    public void lockoutCancelsEnrollmentAndOtherErrorsOnlyCancel() {
        auth.biometricGetPublicKey();
        // A user cancel during enrolment only cancels the authentication.
        promptCallback().onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled");
        MainActivityTest.idle();
        assertEquals("cancelBiometricsAuth()", shadowWeb.getLastEvaluatedJavascript());

        // Lockout instead cancels the enrolment and names the device.
        promptCallback().onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "too many attempts");
        MainActivityTest.idle();
        assertEquals("cancelBiometricsEnrollmentDueToLockout('" + deviceId + "')", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void unenrolRemovesKeyAndToken() throws Exception {
        // The biometric and fingerprint method names are mixed here: enrolling through one and
        // unenrolling through the other act on the same key and entries.
        auth.biometricGetPublicKey();
        auth.biometricSaveAuthToken("token-9");
        auth.fingerprintUnenroll();
        MainActivityTest.idle();
        assertEquals("biometricsUnenroll('" + deviceId + "');", shadowWeb.getLastEvaluatedJavascript());
        // Unenrolment deletes the key pair and both token entries.
        assertFalse(keyStore().containsAlias("FingerprintRSAKey"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.contains("FingerprintAuthToken"));
        assertFalse(prefs.contains("FingerprintAuthTokenIv"));
    }

    @Test
    public void aTokenThatNoLongerDecryptsFailsTheLogin() throws Exception {
        auth.biometricGetPublicKey();
        auth.biometricSaveAuthToken("token-1");
        // Overwrites the ciphertext so that decryption fails while the key and IV stay in place.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("FingerprintAuthToken", "00ff").commit();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keyStore().getKey("FingerprintRSAKey", null));
        // Calls the login step directly with a signed CryptoObject, skipping the prompt.
        auth.doBiometricLogin(new BiometricPrompt.CryptoObject(signature));
        MainActivityTest.idle();
        // A failed decryption cancels on the page and shows the login-failure toast.
        assertEquals("cancelBiometricsAuth()", shadowWeb.getLastEvaluatedJavascript());
        assertEquals(activity.getString(R.string.fingerprint_login_failure), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
