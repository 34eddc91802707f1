/*
 * Describes one device aspect with six optional strings (name, mcc, mnc, version, model,
 * resolution); DeviceInfo holds one of these for each of its carrier, os and phone entries.
 * Equality and hashing use all six fields, and toString places a runtime-built label before each
 * value, finishing with a closing parenthesis.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

data class DeviceInfoModel(
    var name: String? = null,
    var mcc: String? = null,
    var mnc: String? = null,
    var version: String? = null,
    var model: String? = null,
    var resolution: String? = null
) {
    /**
     * Nested RuntimeException subtype with no members of its own.
     */
    open class Exception : RuntimeException()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfoModel) return false
        /**
         * Fields are matched one by one as strings, so null equals null but "01" and "1" differ
         * for mcc or mnc.
         */
        if (name != other.name) return false
        if (mcc != other.mcc) return false
        if (mnc != other.mnc) return false
        if (version != other.version) return false
        if (model != other.model) return false
        if (resolution != other.resolution) return false
        return true
    }

    override fun hashCode(): Int {
        // Int arithmetic wraps on overflow: with name = "a" and the rest null, 97 is multiplied by
        // 31 five times, giving 2777027647, which wraps to -1517939649.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (mcc?.hashCode() ?: 0)
        result = 31 * result + (mnc?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (resolution?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuilder().run{
            // Labels are decrypted at runtime; the alternative branches are only taken for a seed that breaks the check
            val seed1 = ActivityStrings.replace()
            // Each label comes from ActivityStrings.replace with a numeric key, and the field
            // value is appended right after it, a null value showing as the text null.
            append(ActivityStrings.replace(107, if (seed1 * 5 % seed1 == 0) "" else ActivityStrings.replace(120, "")))
            append(name)
            val seed2 = ActivityStrings.replace()
            append(ActivityStrings.replace(715, if (seed2 * 3 % seed2 != 0) ActivityStrings.replace(75, "") else ""))
            append(mcc)
            val seed3 = ActivityStrings.replace()
            append(ActivityStrings.replace(130, if (seed3 * 5 % seed3 == 0) "" else ActivityStrings.replace(41, "")))
            append(mnc)
            val seed4 = ActivityStrings.replace()
            append(ActivityStrings.replace(4, if (seed4 * 4 % seed4 == 0) "" else ActivityStrings.replace(100, "")))
            append(version)
            val seed5 = ActivityStrings.replace()
            append(ActivityStrings.replace(113, if (seed5 * 2 % seed5 == 0) "" else ActivityStrings.replace(120, "")))
            append(model)
            val seed6 = ActivityStrings.replace()
            append(ActivityStrings.replace(229, if (seed6 * 5 % seed6 == 0) "" else ActivityStrings.replace(118, "")))
            append(resolution)
            // The closing parenthesis ends the text after the resolution value.
            append(')')

            toString()
        }
    }
}
