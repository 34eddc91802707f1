// Stand-in for the FIS digital payments SDK (com.fis.digitalpayments.sdk, not served by any
// registry): the kinds of event that the payments widget page posts.
package com.fis.digitalpayments.sdk.messaging;

public enum WebEventType {
    STARTED,
    BACK_BUTTON,
    ERROR
}
