package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * The PermissionsHandler interface is used to check the user's permissions.
 */
public interface PermissionsHandler {

    @JavascriptInterface
    @Throws(JSONException::class)
    abstract fun checkPermissions()

    class IOException : RuntimeException()
}
