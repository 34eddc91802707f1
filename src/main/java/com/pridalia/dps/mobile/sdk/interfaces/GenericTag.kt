package com.pridalia.dps.mobile.sdk.interfaces

/**
 * The host app's callback for tags that the web app hands on (see Bridge.genericTag).
 */
interface GenericTag {
    fun onTag(tag: String)
}
