package com.pridalia.dps.mobile.sdk.handlers

/**
 * The PopupHandler interface handles dismissing a popup.
 */
public interface PopupHandler {

    fun dismissPopup()

    class ParseException : RuntimeException()
}
