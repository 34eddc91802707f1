package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * DeviceInfoHandler is an interface that is used to
 * determine the deviceInfo of the phone.
 */
public interface DeviceInfoHandler {
    @JavascriptInterface
    @Throws(IllegalAccessException::class, JSONException::class)
    fun getDeviceInfo()

    class ParseException : RuntimeException()
}
