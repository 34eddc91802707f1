// Stand-in for the FIS digital payments SDK (com.fis.digitalpayments.sdk, not served by any
// registry). It gives the widget page in the screen's WebView a JavaScript channel,
// FisDigitalPayments.postEvent(type, message), turns each posted event into a WebEvent for the
// listener on the UI thread, and drops the channel on dispose().
package com.fis.digitalpayments.sdk;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fis.digitalpayments.sdk.messaging.WebEvent;
import com.fis.digitalpayments.sdk.messaging.WebEventListener;
import com.fis.digitalpayments.sdk.messaging.WebEventType;

public class SDKManager {

    static final String CHANNEL = "FisDigitalPayments";

    private final Activity activity;
    private final WebView webView;
    private final WebEventListener listener;

    private SDKManager(Activity activity, WebView webView, WebEventListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    public static SDKManager create(Activity activity, WebView webView, String[] allowedHosts, WebEventListener listener) {
        SDKManager manager = new SDKManager(activity, webView, listener);
        webView.addJavascriptInterface(manager, CHANNEL);
        return manager;
    }

    @JavascriptInterface
    public void postEvent(String type, String message) {
        final WebEventType eventType;
        try {
            eventType = WebEventType.valueOf(type);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w("SDKManager", "unknown web event type: " + type);
            return;
        }
        activity.runOnUiThread(() -> listener.onWebEvent(new WebEvent(eventType, message)));
    }

    public void dispose() {
        webView.removeJavascriptInterface(CHANNEL);
    }
}
