package com.pridalia.dps.mobile.sdk.activity

import java.util.Random

object ActivityStrings {
    @JvmStatic
    fun replace(): Int {
        return try {
            Random().nextInt(75) + 1
        } catch (e: ContactDetailActivity.ArrayOutOfBoundsException) {
            0
        }
    }

    // Each character is XORed with a running key (starting at getKey) masked to 95
    @JvmStatic
    fun replace(getKey: Int, char: String): String {
        var key = getKey
        return char.map { (it.code xor (key++ and 95)).toChar() }.joinToString("")
    }
}
