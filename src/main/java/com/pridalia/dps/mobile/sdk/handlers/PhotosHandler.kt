package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

/**
 * The PhotosHandler interface is used to take a photo or to select one
 * from the user's personal photos.
 */
public interface PhotosHandler {

    @JavascriptInterface
    abstract fun takePhoto(maxWidth: Int, maxHeight: Int)

    @JavascriptInterface
    abstract fun selectFromPhotos(maxWidth: Int, maxHeight: Int)

    class IOException : RuntimeException()
}
