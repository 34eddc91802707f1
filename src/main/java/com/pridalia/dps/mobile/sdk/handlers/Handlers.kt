/*
 * Exposes one object whose methods page script can call, and forwards each call to a dedicated
 * implementation object for that feature: device info, permissions, contacts, location, QR codes,
 * photos, sharing and printing, popups, and sessions. The constructor builds every implementation
 * around the same fragment, so all features act on one bridge instance. Most forwarding methods
 * wrap the call in a try block that swallows only the nested IOException declared at the end of
 * this class. Nothing is returned to the caller; any results reach the page through the evaluateJS
 * callback held by the implementations.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.app.Activity
import android.webkit.JavascriptInterface
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONException

/**
 * The Handlers class is what handles all the actions that the user
 * takes on the web app or bridge itself. These features include
 * permissions from the user to utilize different forms of technology
 * like the camera or photo gallery and more.
 */
internal class Handlers :
    DeviceInfoHandler,
    PermissionsHandler,
    ContactsHandler,
    LocationHandler,
    QRCodeHandler,
    PhotosHandler,
    ShareHandler,
    PopupHandler,
    SessionHandler {

    // Handler variables.
    private val deviceInfoHandler: DeviceInfoHandlerImpl
    /**
     * Each field is created once in the constructor and never reassigned, so every call for a
     * given feature reaches the same implementation instance.
     */
    private val permissionsHandler: PermissionsHandlerImpl
    private val contactsHandler: ContactsHandlerImpl
    private val locationHandler: LocationHandlerImpl
    private val qrCodeHandler: QRCodeHandlerImpl
    private val photosHandler: PhotosHandlerImpl
    private val shareHandler: ShareHandlerImpl
    private val popupHandler: PopupHandlerImpl
    private val sessionHandler: SessionHandlerImpl

    /**
     * The constructor of Handlers is where
     * all the variables are initialized and
     * set to their respective handlers classes.
     */
    constructor(activity: Activity, fragment: BridgeFragment, evaluateJS: (String) -> Unit) {
        // The first six implementations receive evaluateJS, which gives them a way to run script
        // back in the page; the share, popup and session implementations receive only the
        // fragment.
        deviceInfoHandler = DeviceInfoHandlerImpl(fragment, evaluateJS)
        permissionsHandler = PermissionsHandlerImpl(fragment, evaluateJS)
        contactsHandler = ContactsHandlerImpl(fragment, evaluateJS)
        locationHandler = LocationHandlerImpl(fragment, evaluateJS)
        qrCodeHandler = QRCodeHandlerImpl(fragment, evaluateJS)
        photosHandler = PhotosHandlerImpl(fragment, evaluateJS)
        shareHandler = ShareHandlerImpl(fragment)
        popupHandler = PopupHandlerImpl(fragment)
        sessionHandler = SessionHandlerImpl(fragment)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    override fun checkPermissions() {
        // This catch names the nested IOException declared at the end of this class, not
        // java.io.IOException, since no other IOException is imported. Any other exception thrown
        // by the implementation passes through to the caller.
        try {
            permissionsHandler.checkPermissions()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    @Throws(IllegalAccessException::class, JSONException::class)
    override fun getDeviceInfo() {
        try {
            deviceInfoHandler.getDeviceInfo()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    @Throws(java.text.ParseException::class, JSONException::class)
    override fun getContacts() {
        try {
            contactsHandler.getContacts()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun getOneContact() {
        try {
            contactsHandler.getOneContact()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun getLocation() {
        try {
            locationHandler.getLocation()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun selectQRCodeFromPhotos() {
        try {
            qrCodeHandler.selectQRCodeFromPhotos()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun scanQRCode() {
        try {
            qrCodeHandler.scanQRCode()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun takePhoto(maxWidth: Int, maxHeight: Int) {
        try {
            photosHandler.takePhoto(maxWidth, maxHeight)
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
        try {
            photosHandler.selectFromPhotos(maxWidth, maxHeight)
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun shareText(text: String, url: String?) {
        try {
            shareHandler.shareText(text, url)
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun sharePhoto(base64Image: String, text: String?, url: String?) {
        // There is no try block here, so any exception from sharePhoto propagates unchanged;
        // printPhoto below behaves the same way.
        shareHandler.sharePhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun printPhoto(base64Image: String, text: String?, url: String?) {
        shareHandler.printPhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun sessionTimeout() {
        try {
            sessionHandler.sessionTimeout()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    @JavascriptInterface
    override fun sessionTimeout(tag: String) {
        // Unlike the no-argument overload, this call has no try block, so even the nested
        // IOException propagates.
        sessionHandler.sessionTimeout(tag)
    }

    /**
     * PopupHandler does not mark dismissPopup with JavascriptInterface, but this annotation lets
     * page script reach it through this class.
     */
    @JavascriptInterface
    override fun dismissPopup() {
        try {
            popupHandler.dismissPopup()
        } catch (e: IOException) {
            // Silently fail
        }
    }

    /**
     * Every catch clause in this class refers to this type, a RuntimeException subclass. It is
     * distinct from the same-named nested classes in PermissionsHandler, PhotosHandler and
     * QRCodeHandler.
     */
    class IOException : RuntimeException()
}
