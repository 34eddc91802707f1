/*
 * Drives biometric sign-in for the web page through an RSA signing key held in the Android
 * keystore. To enrol, the page calls biometricGetPublicKey, which creates the key pair and passes
 * the returned key text to biometricsEnroll; biometricSaveAuthToken then stores the server's token
 * through CryptoHelper. To log in, biometricAuthenticate needs a saved token and a prompt built by
 * initBiometricPrompt; it loads the private key into a Signature and shows the prompt. On success,
 * doBiometricLogin signs a JSON of the device id, the token and a timestamp, and hands the JSON
 * and the signature to the page's biometricsLogin. Results and cancellations go back to the page
 * as script posted to mWebView.
 */
package com.jalretia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class BiometricAuth {
    private final String TAG = "BiometricAuth";
    /**
     * Alias of the keystore key pair whose private key signs the login JSON; the same alias is
     * used to create, load and delete it.
     */
    private final String FINGERPRINT_KEY_ALIAS = "FingerprintRSAKey";
    /**
     * These three name the key and the two preference entries CryptoHelper uses for the stored
     * auth token and its IV. biometricUnenroll removes both preference entries.
     */
    private final String AUTH_TOKEN_KEY_ALIAS = "FingerprintAuthTokenKey";
    private final String AUTH_TOKEN_SETTING = "FingerprintAuthToken";
    private final String AUTH_TOKEN_IV = "FingerprintAuthTokenIv";

    private WebView mWebView;
    private MainActivity mMainActivity;
    private CryptoHelper mCryptoHelper = new CryptoHelper();

    /**
     * initSignature prepares this for signing just before each prompt, and it is handed to the
     * prompt inside a CryptoObject.
     */
    private Signature mSignature;

    /**
     * These are static, so the prompt built by the last initBiometricPrompt call is shared by
     * every instance; biometricAuthenticate treats a null prompt as not ready.
     */
    public static BiometricPrompt biometricPrompt;
    public static BiometricPrompt.PromptInfo promptInfo;

    BiometricAuth(MainActivity mainActivity, WebView webView) {
        mMainActivity = mainActivity;
        mWebView = webView;
    }

    public void initBiometricPrompt(Context context) {
        Executor executor = ContextCompat.getMainExecutor(context);
        BiometricAuth biometricAuth = this;

        // The prompt is attached to MainActivity.getmInstanceActivity(); the context passed in
        // only supplies the main-thread executor on which the callbacks run.
        biometricPrompt = new BiometricPrompt(MainActivity.getmInstanceActivity(), executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Every error, including the user choosing Use Password, first resets the
                        // page through cancelBiometricAuth.
                        biometricAuth.cancelBiometricAuth();
                        try {
                            // A lockout also tells the page that enrolment is cancelled because of
                            // too many failed attempts.
                            if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                biometricAuth.biometricCancelledByFailures();
                            }

                            Log.d(TAG, "onAuthenticationError() errorCode: " + errorCode + " errString: " + errString);
                        } catch (Exception e) {
                            Log.e(TAG, "onAuthenticationError(): " + errString, e);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        biometricAuth.doBiometricLogin(result.getCryptoObject());
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                });

    }

    public void doBiometricLogin(BiometricPrompt.CryptoObject cryptoObject) {
        Log.v(TAG, "doBiometricLogin()");
        try {
            String deviceId = MainActivity.getDeviceId(mWebView.getContext());
            // Reads back the token saved by biometricSaveAuthToken, using the same setting, alias
            // and IV names.
            String authToken = mCryptoHelper.getAuthToken(mWebView.getContext(), AUTH_TOKEN_SETTING, AUTH_TOKEN_KEY_ALIAS, AUTH_TOKEN_IV);

            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("authToken", authToken);
            json.put("timestamp", Utils.getISO8601Timestamp());

            String jsonString = json.toString();

            // This is the Signature from initSignature, returned by the successful prompt. It
            // signs the exact UTF-8 bytes of jsonString, which then goes to the page unchanged
            // alongside the hex signature.
            Signature sig = cryptoObject.getSignature();
            sig.update(jsonString.getBytes("UTF-8"));
            byte[] signatureBytes = sig.sign();
            String signature = Utils.toHexString(signatureBytes);
            Log.d(TAG, "json: ** redacted **");
            Log.d(TAG, "signature: ** redacted **");

            // evaluateJavascript has to run on the WebView's thread, so the call is posted to the
            // view rather than run here.
            final String js = "biometricsLogin('" + jsonString + "', '" + signature + "');";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(js, null);
                }
            });

        } catch (Exception e) {
            // Any failure, from reading the token to signing, shows the login-failure toast and
            // resets the page.
            Log.e(TAG, "", e);
            String msg = mMainActivity.getResources().getString(R.string.fingerprint_login_failure);
            Toast.makeText(mMainActivity, msg, Toast.LENGTH_LONG).show();
            cancelBiometricAuth();
        }
    }

    private boolean initSignature() {
        Log.v(TAG, "initSignature()");
        try {
            // The AndroidKeyStore provider must be loaded with null before use, and the key is
            // looked up by its alias with no password.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            PrivateKey key = (PrivateKey) keyStore.getKey(FINGERPRINT_KEY_ALIAS, null);
            mSignature = Signature.getInstance("SHA256withRSA");
            mSignature.initSign(key);
            return true;
        } catch (InvalidKeyException e) {
            Log.e(TAG, "", e);
            fingerprintInvalidated();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return false;
    }

    public void fingerprintInvalidated() {
        Log.v(TAG, "fingerprintInvalidated()");
        final String js = "cancelBiometricsEnrollment('" + MainActivity.getDeviceId(mWebView.getContext()) + "')";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });

        new AlertDialog.Builder(mWebView.getContext(), android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Fingerprint Invalidated")
                .setMessage("Your fingerprint authentication has been invalidated. " +
                        "This usually occurs when a new fingerprint is registered.")
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void biometricCancelledByFailures() {
        Log.v(TAG, "fingerprintCancelledByFailures()");
        final String js = "cancelBiometricsEnrollmentDueToLockout('" + MainActivity.getDeviceId(mWebView.getContext()) + "')";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Runs after every prompt error and every doBiometricLogin failure, and also when
     * biometricAuthenticate finds no token or no prompt.
     */
    public void cancelBiometricAuth() {
        Log.v(TAG, "cancelFingerprintAuth()");
        // Instead of stopping biometric authentication, revert the web UI
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("cancelBiometricsAuth()", null);
            }
        });
    }

    /**
     * Only BIOMETRIC_STRONG counts, the same class the login prompt asks for. No enrolled
     * biometrics and every status not listed here also report false.
     */
    public boolean isBiometricSupported() {
        boolean supported = true;

        BiometricManager biometricManager = BiometricManager.from(BankingApplication.getAppContext());
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(TAG, "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                supported = false;
                Log.e(TAG, "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                supported = false;
                Log.e(TAG, "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Biometric credential needs to be setup...
            default:
                supported = false;
                break;
        }
        Log.d(TAG, "supported: " + supported);
        return supported;
    }

    @JavascriptInterface
    public void biometricGetPublicKey() {
        Log.v(TAG, "biometricGetPublicKey()");
        // The key text is sent with the device id. Newlines become the two characters \n because a
        // raw line break would end the single-quoted script string; for example, lines "AB" and
        // "CD" arrive as 'AB\nCD'.
        String key = mCryptoHelper.createSecureKeyPair(FINGERPRINT_KEY_ALIAS, true);

        final String js = "biometricsEnroll('" + MainActivity.getDeviceId(mWebView.getContext()) + "', '" + key.replace("\n", "\\n") + "')";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    @JavascriptInterface
    public void biometricSaveAuthToken(String authToken) {
        Log.v(TAG, "biometricSaveAuthToken()");
        try {
            // Stores the token under the same names that doBiometricLogin reads. A failure shows
            // the setup-failure toast, and nothing is sent to the page.
            mCryptoHelper.saveAuthToken(authToken, mWebView.getContext(), AUTH_TOKEN_SETTING,
                    AUTH_TOKEN_KEY_ALIAS, AUTH_TOKEN_IV);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            String msg = mMainActivity.getResources().getString(R.string.fingerprint_setup_failure);
            Toast.makeText(mMainActivity, msg, Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void biometricAuthenticate() {
        Log.v(TAG, "biometricAuthenticate()");
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mWebView.getContext());
            // The empty default means no token has been saved yet. In that case, or before
            // initBiometricPrompt has run, the page is reset instead of prompting.
            String savedToken = preferences.getString(AUTH_TOKEN_SETTING, "");

            if (savedToken.length() == 0 || biometricPrompt == null) {
                cancelBiometricAuth();
            } else {
                // JavascriptInterface calls arrive on a WebView background thread, so loading the
                // key and showing the prompt are moved to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (initSignature()) {
                            // Confirmation is turned off, so a passive biometric completes without
                            // an extra tap. The Use Password button ends the prompt through
                            // onAuthenticationError.
                            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Biometric login for " + BankingApplication.getApplicationName())
                                    .setSubtitle("Log in using your biometric credential")
                                    .setNegativeButtonText("Use Password")
                                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                                    .setConfirmationRequired(false)
                                    .build();

                            // Wrapping mSignature here is what lets doBiometricLogin sign with it
                            // after the prompt succeeds.
                            BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(mSignature);
                            biometricPrompt.authenticate(promptInfo, crypto);
                        }
                    }
                });
            }
        }
        catch (SecurityException e) {
            // This catch covers only the code before the post; the Runnable runs later, outside
            // this try.
            Log.e(TAG, "", e);
        }
    }

    @JavascriptInterface
    public void biometricUnenroll() {
        Log.v(TAG, "biometricUnenroll()");
        try {
            // Deletes the key pair and both token entries, then tells the page; apply writes the
            // preferences in the background.
            mCryptoHelper.deleteSecureKeyPair(FINGERPRINT_KEY_ALIAS);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mWebView.getContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(AUTH_TOKEN_SETTING);
            editor.remove(AUTH_TOKEN_IV);
            editor.apply();

            final String js = "biometricsUnenroll('" + MainActivity.getDeviceId(mWebView.getContext()) + "');";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @JavascriptInterface
    public void fingerprintGetPublicKey() {
        // Each fingerprint* entry point gives page script a second name for a biometric* call and
        // only delegates to it.
        Log.v(TAG, "fingerprintGetPublicKey()");
        biometricGetPublicKey();
    }

    @JavascriptInterface
    public void fingerprintSaveAuthToken(String authToken) {
        Log.v(TAG, "fingerprintSaveAuthToken()");
        biometricSaveAuthToken(authToken);
    }

    @JavascriptInterface
    public void fingerprintAuthenticate() {
        Log.v(TAG, "fingerprintAuthenticate()");
        biometricAuthenticate();
    }

    @JavascriptInterface
    public void fingerprintUnenroll() {
        Log.v(TAG, "fingerprintUnenroll()");
        biometricUnenroll();
    }
}
