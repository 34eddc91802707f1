package com.jalretia;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.threatmetrix.TrustDefender.TMXConfig;
import com.threatmetrix.TrustDefender.TMXEndNotifier;
import com.threatmetrix.TrustDefender.TMXProfiling;
import com.threatmetrix.TrustDefender.TMXProfilingHandle;
import com.threatmetrix.TrustDefender.TMXProfilingOptions;

import java.util.ArrayList;

/**
 * Service class that exposes methods and properties for ThreatMetrix. This class is used to be able
 * to access ThreatMetrix device fingerprint methods through JavaScript.
 */
public class ThreatMetrixService {
    // TAG send to log methods
    private final String TAG = "ThreatMetrixService";
    // Web view instance
    private WebView mWebView;

    /*
     * Constructor
     */
    ThreatMetrixService (WebView webView) {
        mWebView = webView;
    }

    /**
     * Inits ThreatMetrix
     *
     * @param orgId - Project org id; a default is used when null or empty.
     */
    public void initThreatMetrix (String orgId) {
        try {
            // Both null and empty fall back to the fixed org id.
            if (orgId == null || orgId.length() == 0) {
                orgId = "YOUR_TMX_ORG_ID";
            }

            Log.d(TAG, "orgId in initThreatMetrix(): " + orgId);

            TMXConfig config = new TMXConfig()
                    .setOrgId(orgId)
                    .setFPServer("h-sdk.online-metrix.net")
                    .setContext(BankingApplication.getAppContext());
            TMXProfiling.getInstance().init(config);
            Log.i(TAG, "Successfully init-ed TrustDefender");
        } catch (Exception ex) {
            // Failures are only logged, so the caller gets no sign that init failed.
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Completion notifier class
     */
    private class CompletionNotifier implements TMXEndNotifier {

        /**
         * Called on complete, prints status message in Android console.
         *
         * @param result profiling result.
         */
        @Override
        public void complete(final TMXProfilingHandle.Result result) {
            Log.d(TAG, "Profile completed with: " + result.getStatus().toString() + " - " + result.getStatus().getDesc());
        }
    }

    /**
     * Do profiling.
     *
     * @param sessionId session id to profile with.
     */
    private void doProfile(String sessionId) {
        try {
            Log.i(TAG, "doProfile(sessionId:'" + sessionId + "') using TMXProfiling version: 6.2-97");

            // An empty list means no custom attributes are sent with the profile.
            final ArrayList<String> customAttributes = new ArrayList<String>();

            final TMXProfilingOptions profilingOptions = new TMXProfilingOptions()
                    .setCustomAttributes(customAttributes);
            // Use the session ID passed in from the web view
            profilingOptions.setSessionID(sessionId);
            // The profiling outcome is reported later through CompletionNotifier.complete; the
            // returned handle is only used here to log the session id.
            TMXProfilingHandle handle = TMXProfiling.getInstance().profile(profilingOptions, new CompletionNotifier());
            Log.d(TAG, "Session id = " + handle.getSessionID());
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Public JavaScript method that is exposed to do a ThreatMetrix profile.
     */
    @JavascriptInterface
    public void doTMXProfile() {
        // Methods marked @JavascriptInterface run on a background thread, but WebView calls must
        // run on the UI thread, so the work is posted to the web view.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript only exists from KITKAT (API 19) onwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("get_tmx_session_id()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The value comes JSON-encoded: a quoted string, or null when the page
                            // returned nothing.
                            s = new Gson().fromJson(s, String.class);
                            // Without a session id there is nothing to profile, so profiling is
                            // skipped.
                            if (s == null) {
                                Log.d(TAG, "get_tmx_session_id() did not return a sessionId. Not calling doProfile()");
                                return;
                            }

                            doProfile(s);
                            Log.d(TAG, "got sessionId from js: " + s);
                            Log.d(TAG, s);
                        }
                    });
                } else {
                    // A javascript: URL runs the script but returns no value, so doProfile is
                    // never called on this path.
                    mWebView.loadUrl("javascript:" + "get_tmx_session_id()");
                }
            }
        });
    }
}
