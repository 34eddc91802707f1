package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

/**
 * The ShareHandler interface is used to share text and images,
 * and to print images.
 */
public interface ShareHandler {

    @JavascriptInterface
    abstract fun sharePhoto(base64Image: String, text: String?, url: String?)

    @JavascriptInterface
    abstract fun printPhoto(base64Image: String, text: String?, url: String?)

    @JavascriptInterface
    abstract fun shareText(text: String, url: String?)

    class ParseException : RuntimeException()
}
