// Stand-in for the FIS digital payments SDK (not served): one event posted by the widget page.
package com.fis.digitalpayments.sdk.messaging;

public class WebEvent {

    private final WebEventType eventType;
    private final String message;

    public WebEvent(WebEventType eventType, String message) {
        this.eventType = eventType;
        this.message = message;
    }

    public WebEventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "WebEvent{" + eventType + ", message=" + message + "}";
    }
}
