/*
 * Checks contact details. Each check treats null as invalid, trims surrounding spaces and requires
 * the whole string, not just a part of it, to match.
 */
package com.pridalia.dps.mobile.sdk.utils

import org.json.JSONObject

object Validator {

    private val NAME = Regex("\\p{L}[\\p{L} .'-]*")
    /**
     * Only the characters are checked here; the digit count is checked separately. For example, +1
     * (555) 123-4567 has 11 digits and passes.
     */
    private val PHONE_CHARACTERS = Regex("\\+?[0-9 ().-]+")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")

    /** Letters, then letters, spaces, dots, apostrophes or hyphens. */
    fun validateName(name: String?): Boolean = name != null && NAME.matches(name.trim())

    /** 10 to 15 digits, written with optional +, spaces, dots, dashes or brackets. */
    fun validateMobileNumber(number: String?): Boolean =
        number != null && PHONE_CHARACTERS.matches(number.trim()) && number.count { it.isDigit() } in 10..15

    fun validateEmail(email: String?): Boolean = email != null && EMAIL.matches(email.trim())

    /** A contact (as a QR code carries it) has a valid name and a valid phone or email. */
    fun validateContact(contact: JSONObject): Boolean =
        validateName(contact.optString("name")) &&
            (validateMobileNumber(contact.optString("phone")) || validateEmail(contact.optString("email")))
}
