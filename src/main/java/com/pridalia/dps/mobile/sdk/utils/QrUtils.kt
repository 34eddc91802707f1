/*
 * Accepts QR data only if it parses as JSON and Validator.validateContact approves it; any
 * exception gives false.
 */
package com.pridalia.dps.mobile.sdk.utils

import org.json.JSONObject

object QrUtils {

    fun checkQrCode(data: String): Boolean {
        return try {
            val jsonObject = JSONObject(data)
            Validator.validateContact(jsonObject)
        } catch (e: kotlin.Exception) {
            false
        }
    }

    class Exception : RuntimeException()
}
