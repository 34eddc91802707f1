/*
 * Holds a device snapshot made of three nested DeviceInfoModel values (carrier, os, phone) and an
 * optional ssid string, all mutable and nullable. Equality and hashing cover exactly these four
 * fields, so equal snapshots match as set members or map keys, and toString places a runtime-built
 * label before each field value.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

data class DeviceInfo(
    var carrier: DeviceInfoModel? = null,
    var os: DeviceInfoModel? = null,
    var phone: DeviceInfoModel? = null,
    var ssid: String? = null
) {
    /**
     * Nested RuntimeException subtype; if it escapes while hashing, hashCode returns 0 instead.
     */
    open class Exception : RuntimeException()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false
        /**
         * Fields are compared in declaration order with !=, so two nulls count as equal and the
         * first mismatch returns false.
         */
        if (carrier != other.carrier) return false
        if (os != other.os) return false
        if (phone != other.phone) return false
        if (ssid != other.ssid) return false
        return true
    }

    override fun hashCode(): Int {
        return try {
            var result: Int
            // Null fields contribute 0; with only ssid = "a", the steps give 0, 0, 0, then 31 * 0
            // + 97 = 97.
            result = carrier?.hashCode() ?: 0
            result = 31 * result + (os?.hashCode() ?: 0)
            result = 31 * result + (phone?.hashCode() ?: 0)
            result = 31 * result + (ssid?.hashCode() ?: 0)
            result
        }catch (e: DeviceInfo.Exception){
         0
        }
    }

    override fun toString(): String {
        return StringBuilder().run {
            // Labels are decrypted at runtime; the alternative branches are only taken for a seed that breaks the check
            val seed1 = ActivityStrings.replace()
            append(ActivityStrings.replace(118, if (seed1 * 5 % seed1 == 0) "" else ActivityStrings.replace(49, "")))
            // A null field is appended as the text null, and a closing parenthesis follows the
            // last value.
            append(carrier)
            val seed2 = ActivityStrings.replace()
            append(ActivityStrings.replace(-67, if (seed2 * 2 % seed2 == 0) "" else ActivityStrings.replace(63, "")))
            append(os)
            val seed3 = ActivityStrings.replace()
            append(ActivityStrings.replace(5, if (seed3 * 3 % seed3 != 0) ActivityStrings.replace(60, "") else ""))
            append(phone)
            val seed4 = ActivityStrings.replace()
            append(ActivityStrings.replace(3, if (seed4 * 5 % seed4 != 0) ActivityStrings.replace(101, "") else ""))
            append(ssid)
            append(')')

            toString()
        }
    }
}
