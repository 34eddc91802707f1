/*
 * Gets an access token for the widget and reports it through a callback, where an empty string
 * means no token could be had. getToken first tries the access token cached in default
 * SharedPreferences, then a stored refresh token through updateToken, and last a full signed
 * request through requestToken; updateToken falls back to requestToken on any failure. A full
 * request needs a prior enrollment: the page in MainActivity's WebView calls getPublicKey, which
 * creates an RSA key pair and hands the public key to the page's widgetAuthEnroll script, and
 * later calls saveAuthToken to store the server's auth token encrypted. If the server rejects the
 * enrollment, it is wiped and the widget is asked to authenticate again.
 */
package com.jalretia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.auth0.android.jwt.JWT;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WidgetAuthService {
    private final String TAG = "WidgetAuthService";
    /**
     * Alias of the RSA pair in AndroidKeyStore: getPublicKey creates it, requestToken signs with
     * it and deleteEnrollment removes it.
     */
    private final String WIDGET_KEY_ALIAS = "WidgetRSAKey";
    /**
     * These three names are handed to CryptoHelper to store and read back the encrypted auth
     * token, its key and its IV.
     */
    private final String WIDGET_TOKEN_KEY_ALIAS = "WidgetAuthTokenKey";
    private final String WIDGET_TOKEN_SETTING = "WidgetAuthToken";
    private final String WIDGET_TOKEN_IV = "WidgetAuthTokenIv";
    /**
     * Preference keys for the server tokens; saveTokens writes both together and deleteTokens
     * removes both together.
     */
    private final String WIDGET_ACCESS_TOKEN_NAME = "WidgetAccessToken";
    private final String WIDGET_REFRESH_TOKEN_NAME = "WidgetRefreshToken";
    //WebView of MainActivity, used to run the enrollment javascript.
    private WebView mWebView;
    /**
     * Creates the key pair and stores the auth token used during the widget authentication process.
     */
    private CryptoHelper mCryptoHelper = new CryptoHelper();

    /**
     * mWebView stays null when no MainActivity exists, so getPublicKey and saveAuthToken need an
     * instance built while the activity was alive.
     */
    WidgetAuthService() {
        /*
         * MainActivity may not be alive when the service is created from the widget,
         * in which case there is no WebView to use.
         */
        if(MainActivity.weakActivity != null) {
            mWebView = MainActivity.getmInstanceActivity().getWebView();
        }
    }

    /**
     * Callback that receives the token asynchronously.
     */
    public interface GetTokenCallbackInterface {
        void onTokenAvailable(String token);
    }

    /**
     * The callback runs at once for a cached token, or later from a Volley listener after a
     * network round trip.
     */
    public void getToken(final GetTokenCallbackInterface callbackInterface){
        String access_token = getCachedToken();

        if(access_token != null) {
            callbackInterface.onTokenAvailable(access_token);
            return;
        } else  {
            String refresh_token = getRefreshToken();
            if(refresh_token != null) {
                updateToken(refresh_token, callbackInterface);
            } else {
                requestToken(callbackInterface);
            }
        }
    }

    /**
     * Returns null when the token is missing or expires within five minutes, so callers refresh
     * early instead of sending a token that may lapse in flight.
     */
    private String getCachedToken() {
        String access_token;
        Context context = BankingApplication.getAppContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        access_token = settings.getString(WIDGET_ACCESS_TOKEN_NAME, "");
        if (access_token.equals("")) {
            Log.d(TAG, "access_token not found in settings.");
            access_token = null;
        } else {
            // 300000 ms is five minutes; a token expiring three minutes from now has its expiry
            // before this moment and is rejected.
            Date now = new Date(Calendar.getInstance().getTimeInMillis() + 300000); // now + 5min
            Date expireAt = new JWT(access_token).getExpiresAt();
            if (expireAt.before(now)) {
                Log.d(TAG, "access_token expires in less than 5 minutes. Expiration date: " + expireAt.toString());
                access_token = null;
            } else {
                Log.d(TAG, "Returning cached access_token");
            }
        }
        return access_token;
    }

    /**
     * An empty stored value is treated the same as no refresh token.
     */
    private String getRefreshToken() {
        String refresh_token;
        Context context = BankingApplication.getAppContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        refresh_token = settings.getString(WIDGET_REFRESH_TOKEN_NAME, "");
        if (refresh_token.equals("")) {
            Log.d(TAG, "refresh_token not found in settings.");
            refresh_token = null;
        }
        return refresh_token;
    }
    //Make network request to authenticate. Returns a JSONObject on the network response listener.
    public void requestToken(final GetTokenCallbackInterface callbackInterface){
        String baseUrl = BankingApplication.getUrl();
        Log.d(TAG, "baseUrl from BankingApplication: " + baseUrl);

        final Context context = BankingApplication.getAppContext();
        String urlString = baseUrl + "/auth/widget";
        Log.d(TAG, "getToken() from " + urlString);
        // The body holds the JSON text authString and a signature over exactly that text, so the
        // server can check it as sent.
        JSONObject json = new JSONObject();
        try {
            String deviceId = MainActivity.getDeviceId(context);
            Log.d(TAG, "deviceId: " + deviceId);
            // Decrypts the auth token stored by saveAuthToken; any failure here, such as no
            // enrollment yet, lands in the catch below.
            String authToken = mCryptoHelper.getAuthToken(context, WIDGET_TOKEN_SETTING, WIDGET_TOKEN_KEY_ALIAS, WIDGET_TOKEN_IV);

            JSONObject jsonAuthString = new JSONObject();
            jsonAuthString.put("deviceId", deviceId);
            jsonAuthString.put("authToken", authToken);
            // The timestamp is inside the signed text, so each signed request differs from earlier
            // ones.
            jsonAuthString.put("timestamp", Utils.getISO8601Timestamp());
            String authString = jsonAuthString.toString();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, with a null parameter, before keys can be read
            // from it.
            keyStore.load(null);
            // If the pair was deleted, getKey gives null, initSign throws and the catch reports an
            // empty token.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(WIDGET_KEY_ALIAS, null);
            Signature signatureService = Signature.getInstance("SHA256withRSA");
            signatureService.initSign(privateKey);
            // The signature covers the UTF-8 bytes of authString, which is why authString is sent
            // as a string and not as a nested object.
            signatureService.update(authString.getBytes("UTF-8"));
            // The raw signature bytes are sent hex-encoded.
            String signature = Utils.toHexString(signatureService.sign());
            Log.d(TAG, "json: ** redacted **");
            Log.d(TAG, "signature: ** redacted **");
            json.put("authString", authString);
            json.put("signature", signature);
        } catch (Exception e) {
            Log.e(TAG, "Error creating request. " + e.getMessage());
            // without a signed request there is no token: the callback receives an empty string
            callbackInterface.onTokenAvailable("");
            return;
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, urlString, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, "GetToken Response: ** redacted **");
                    // Absent fields become empty strings, except error and error_description,
                    // which stay null so that the branches below can tell them apart.
                    String resultCode = response.has("resultCode") ? response.getString("resultCode") : "";
                    String access_token = response.has("access_token") ? response.getString("access_token") : "";
                    String refresh_token = response.has("refresh_token") ? response.getString("refresh_token") : "";
                    String error = response.has("error") ? response.getString("error") : null;
                    String error_description = response.has("error_description") ? response.getString("error_description") : null;
                    // Only a resultCode of "OK" counts as success; the tokens are saved before the
                    // callback gets the access token.
                    if(resultCode.equals("OK")) {
                        saveTokens(context, access_token, refresh_token);
                        callbackInterface.onTokenAvailable(access_token);
                    } else if (error != null) {
                        // These two descriptions mean the server no longer accepts this
                        // enrollment, so the key pair and stored auth token are discarded.
                        if ("RECORD_NOT_FOUND".equals(error_description) || "INVALID_AUTHTOKEN".equals(error_description)) {
                            deleteEnrollment(context);
                            // Ask the widget to authenticate again
                            Intent intent = new Intent(context, QuickBalanceWidget.class);
                            intent.setAction( context.getPackageName() + ".AUTHENTICATE");
                            context.sendBroadcast( intent );
                        }
                        Log.d(TAG, "GetToken error: '" + error + "'.");
                        Toast.makeText(context, "An error occurred validating this device.", Toast.LENGTH_LONG).show();
                        callbackInterface.onTokenAvailable("");
                    } else {
                        callbackInterface.onTokenAvailable("");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing Widget Auth response. " + e.getMessage());
                    callbackInterface.onTokenAvailable("");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "requestToken() Error getting response. " + error.getMessage());
                // a network failure or timeout also ends with an empty string
                callbackInterface.onTokenAvailable("");
            }
        });
        // Queuing returns at once; the listeners above deliver the result later.
        BankingApplication.getRequestQueue(context).add(req);
    }

    /**
     * Trades a refresh token for new tokens at the same endpoint; the body carries only
     * refreshToken, with no signature.
     */
    public void updateToken(String refreshToken, final GetTokenCallbackInterface callbackInterface){
        String baseUrl = BankingApplication.getUrl();
        final Context context = BankingApplication.getAppContext();
        String urlString = baseUrl + "/auth/widget";
        Log.d(TAG, "updateToken() from " + urlString);
        JSONObject json = new JSONObject();
        try {
            // If this put fails, the request is still sent without the field.
            json.put("refreshToken", refreshToken);
        } catch (Exception e) {
            Log.e(TAG, "Error creating request. " + e.getMessage());
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, urlString, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, "RefreshToken Response: ** redacted **");
                    String resultCode = response.has("resultCode") ? response.getString("resultCode") : "";
                    String access_token = response.has("access_token") ? response.getString("access_token") : "";
                    String refresh_token = response.has("refresh_token") ? response.getString("refresh_token") : "";
                    String error = response.has("error") ? response.getString("error") : null;
                    // A success replaces both stored tokens, since the server returns a new
                    // refresh token too.
                    if(resultCode.equals("OK")) {
                        saveTokens(context, access_token, refresh_token);
                        callbackInterface.onTokenAvailable(access_token);
                    } else if (error != null) {
                        Log.d(TAG, "RefreshToken error: '" + error + "'. Requesting new token");
                        deleteTokens(context);
                        requestToken(callbackInterface);
                    } else {
                        callbackInterface.onTokenAvailable("");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing Widget Auth response. " + e.getMessage());
                    deleteTokens(context);
                    requestToken(callbackInterface);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also discards the tokens, so this call and later getToken
                // calls go straight to a full request.
                deleteTokens(context);
                requestToken(callbackInterface);
                Log.e(TAG, "updateToken() Error getting response. " + error.getMessage());
                Log.e(TAG, "access_token and refresh_token deleted from Preferences. " + error.getMessage());
            }
        });

        BankingApplication.getRequestQueue(context).add(req);
    }

    /**
     * commit writes synchronously, so the tokens are stored before the callback hands the access
     * token out.
     */
    private void saveTokens(Context context, String access_token, String refresh_token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(WIDGET_ACCESS_TOKEN_NAME, access_token);
        editor.putString(WIDGET_REFRESH_TOKEN_NAME, refresh_token);
        editor.commit();
    }

    /**
     * apply updates the in-memory preferences at once, so a following getCachedToken already sees
     * the tokens gone.
     */
    private void deleteTokens(Context context) {
        Log.e(TAG, "access_token and refresh_token deleted from Preferences.");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(WIDGET_ACCESS_TOKEN_NAME);
        editor.remove(WIDGET_REFRESH_TOKEN_NAME);
        editor.apply();
    }

    /**
     * Only the key pair and encrypted auth token are removed; any cached access and refresh tokens
     * are left in place.
     */
    private void deleteEnrollment(Context context) {
        Log.e(TAG, "KeyPair and WidgetToken deleted from Preferences. Re-registration will be required.");
        mCryptoHelper.deleteSecureKeyPair(WIDGET_KEY_ALIAS);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(WIDGET_TOKEN_SETTING);
        editor.apply();
    }

    /**
     * Called from the page's JavaScript; such calls arrive off the UI thread, which is why the
     * script is posted to the WebView below.
     */
    @JavascriptInterface
    public void getPublicKey() {
        Log.v(TAG, "WidgetService.getPublicKey()");

        String deviceId = MainActivity.getDeviceId(mWebView.getContext());
        // Returns the public key of the new pair under WIDGET_KEY_ALIAS as base64 text.
        String publicKeyBase64String = mCryptoHelper.createSecureKeyPair(WIDGET_KEY_ALIAS, false);
        // Line breaks in the base64 text are escaped so that it fits inside a single-quoted
        // JavaScript string literal.
        publicKeyBase64String = publicKeyBase64String.replace("\n", "\\n");

        final String script = "widgetAuthEnroll('" + deviceId + "', '" + publicKeyBase64String + "')";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Called by the page with the auth token it received during enrollment; it is encrypted and
     * stored, then the widget gets an AUTHENTICATED broadcast.
     */
    @JavascriptInterface
    public void saveAuthToken(String authToken) {
        Context customWidgetContext = BankingApplication.getAppContext();
        Log.v(TAG, "WidgetService.saveAuthToken()");
        try {
            mCryptoHelper.saveAuthToken(authToken, mWebView.getContext(),WIDGET_TOKEN_SETTING, WIDGET_TOKEN_KEY_ALIAS, WIDGET_TOKEN_IV);
            Intent intent = new Intent(customWidgetContext, QuickBalanceWidget.class);
            intent.setAction( customWidgetContext.getPackageName() + ".AUTHENTICATED" );
            customWidgetContext.sendBroadcast( intent );
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // On failure no broadcast is sent; the user only sees a toast.
            Context ctx = MainActivity.getAppContext();
            Toast.makeText(ctx, ctx.getResources().getString(R.string.widget_auth_setup_failure), Toast.LENGTH_LONG).show();
        }
    }
}
