/*
 * Holds one answer to a push authorisation request. The fields are only set in the constructor and
 * read by Gson through reflection, so the field names are the JSON keys of the body.
 */
package com.jalretia;

/**
 * The member's answer to a push authorisation request; Gson makes it the request body.
 */
public class PushAuthResponse {

    private final String deviceId;
    private final String sessionId;
    private final String userId;
    private final String eventType;
    private final String transactionId;
    private final String nonce;
    // "AUTHORIZE" or "DENY"
    private final String response;
    /**
     * PushAuthActivity fills this from Utils.getISO8601Timestamp, a UTC time with milliseconds.
     */
    private final String timestamp;

    public PushAuthResponse(String deviceId, String sessionId, String userId, String eventType, String transactionId,
                            String nonce, String response, String timestamp) {
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.userId = userId;
        this.eventType = eventType;
        this.transactionId = transactionId;
        this.nonce = nonce;
        this.response = response;
        this.timestamp = timestamp;
    }
}
