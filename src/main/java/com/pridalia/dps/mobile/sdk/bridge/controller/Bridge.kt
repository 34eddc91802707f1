/*
 * Builds bridge presentations from one activity and config. popup() and view() each construct a
 * new instance, returning null if construction throws the nested NullPointerException.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag

class Bridge (private val activity: Activity, private var config: BridgeConfig) {

    companion object {
        /**
         * Shared by all Bridge instances; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var genericTag: GenericTag
    }

    /**
     * Returns popup-style bridge instance
     */
    fun popup(): BridgePopup? {
        return try {
            BridgePopup(activity, config)
        } catch (e: NullPointerException) {
            null
        }
    }

    /**
     * Returns view-style bridge instance
     */
    fun view(): BridgeView? {
        return try {
            BridgeView(activity, config)
        } catch (e: NullPointerException) {
            null
        }
    }

    /**
     * Inside Bridge this name shadows kotlin.NullPointerException, so the catches above match only
     * this type.
     */
    class NullPointerException : RuntimeException();
}
