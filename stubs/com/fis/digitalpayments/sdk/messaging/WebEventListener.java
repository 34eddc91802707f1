// Stand-in for the FIS digital payments SDK (not served): the screen's listener for widget events.
package com.fis.digitalpayments.sdk.messaging;

public interface WebEventListener {

    void onWebEvent(WebEvent event);
}
