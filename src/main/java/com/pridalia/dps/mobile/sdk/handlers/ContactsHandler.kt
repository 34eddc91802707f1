package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface
import org.json.JSONException
import java.text.ParseException

/**
 * The ContactsHandler interface is used to read the user's contacts.
 */
public interface ContactsHandler {

    @JavascriptInterface
    @Throws(ParseException::class, JSONException::class)
    fun getContacts()

    @JavascriptInterface
    fun getOneContact()

    class NullPointerException : RuntimeException()
}
