package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

/**
 * The LocationHandler interface is used to obtain the user's location
 * for the WebView.
 */
public interface LocationHandler {

    @JavascriptInterface
    fun getLocation()

    class NullPointerException : RuntimeException()
}
