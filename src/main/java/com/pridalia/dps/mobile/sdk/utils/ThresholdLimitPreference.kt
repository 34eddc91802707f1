/*
 * Stores and reads threshold limits as preference strings through AppComUtils, under the caller's
 * key.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.content.Context
import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

class ThresholdLimitPreference {
    companion object {
        /**
         * A null context throws NullPointerException here and in save.
         */
        fun getLimit(context: Context?, key: String): String? {
            return AppComUtils.getPreferenceString(context!!, key)
        }

        fun save(key: String, value: String, context: Context?) {
            // A non-empty value is stored as given; an empty one never is, so reading back after
            // saving "" returns the default.
            if (value.length > 0) {
                AppComUtils.setPreferenceString(context!!, key, value)
            } else {
                // An empty value is replaced by an encoded default
                val replace = ActivityStrings.replace()
                AppComUtils.setPreferenceString(
                    context!!, key,
                    ActivityStrings.replace(
                        4,
                        if (replace * 5 % replace == 0) "" else ActivityStrings.replace(12, "")
                    )
                )
            }
        }
    }

    class ArrayOutOfBoundsException : RuntimeException()

}
