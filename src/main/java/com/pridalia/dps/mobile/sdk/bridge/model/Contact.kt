/*
 * Mutable contact record whose fields are all nullable and default to null.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

data class Contact(var name: String? = null,
                   var phone: String? = null,
                   var email: String? = null) {
    class ArrayOutOfBoundsException : RuntimeException();
}
