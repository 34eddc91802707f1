package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

/**
 * The QRCodeHandler interface deals with QR codes, which can be
 * scanned directly or selected from photos.
 */
public interface QRCodeHandler {

    @JavascriptInterface
    fun scanQRCode()

    @JavascriptInterface
    fun selectQRCodeFromPhotos()

    class IOException : RuntimeException()
}
