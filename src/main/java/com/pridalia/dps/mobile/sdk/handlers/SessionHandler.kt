package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

/**
 * The SessionHandler interface is used to manage session
 * states across the bridge.
 */
public interface SessionHandler {

    /**
     * Handle the session as a timeout.
     */
    @JavascriptInterface
    abstract fun sessionTimeout()

    /**
     * Handle the session as a timeout.
     *
     * @param tag tag passed along with the timeout.
     */
    @JavascriptInterface
    abstract fun sessionTimeout(tag: String)

    class Exception : RuntimeException()
}
