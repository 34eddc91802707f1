/*
 * Holds an error's id and message as mutable strings, compares and hashes by both fields, and
 * renders them between text fetched from ActivityStrings, ending with a closing parenthesis.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

data class ErrorObject(var id: String, var msg: String) {

    class NullPointerException: RuntimeException()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return try {
            if (other !is ErrorObject) return false
            when {
                id != other.id -> return false
                msg != other.msg -> return false
                else -> true
            }
        } catch (e: NullPointerException) {
            // In this scope the catch names the nested NullPointerException type declared above;
            // such an exception during comparison counts as not equal.
            false
        }
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Combines both fields as 31 * hash(id) + hash(msg), so id "a" (97) and msg "b" (98) give
        // 3105, and equal objects hash alike.
        result = 31 * result + msg.hashCode()
        return result
    }

    override fun toString(): String {
        // The text around the values comes from encoded strings; the fallback branch is only taken for a zero key.
        val key = ActivityStrings.replace()
        val start = ActivityStrings.replace(2457, if (key * 2 % key == 0) "" else ActivityStrings.replace(110, ""))
        val key1 = ActivityStrings.replace()
        val middle = ActivityStrings.replace(6, if (key1 * 5 % key1 == 0) "" else ActivityStrings.replace(120, ""))
        // Output is start, then id, middle, msg and ")".
        return "$start$id$middle$msg)"
    }
}
