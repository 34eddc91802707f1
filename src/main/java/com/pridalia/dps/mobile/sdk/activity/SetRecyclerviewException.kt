/*
 * Declares an unchecked exception type with no message or extra fields.
 */
package com.pridalia.dps.mobile.sdk.activity

class SetRecyclerviewException : RuntimeException()
