package com.pridalia.dps.mobile.sdk.utils

import android.content.Context

class AppComUtils {
    companion object {
        private const val PREFERENCES = "com.pridalia.dps.mobile.sdk.preferences"

        fun getPreferenceString(context: Context, key: String): String? =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

        fun setPreferenceString(context: Context, key: String, value: String) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }
    }
}
