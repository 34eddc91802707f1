/*
 * Shows a push authorisation request and sends the member's one answer back. onCreate fills the
 * title and body from the launching intent's extras. Each button calls answer, which builds a
 * PushAuthResponse from the same intent's extras plus the device id, the chosen answer and the
 * current UTC time. It then hands the response to PushAuthService. The screen closes on every
 * outcome, with a toast when the answer was not accepted.
 */
package com.jalretia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks the member to approve or deny a push authorisation request (opened by
 * A3FirebaseMessagingService.displayPushAuth with the message's data as extras).
 */
public class PushAuthActivity extends AppCompatActivity {

    /**
     * Sent as the response field of the request body, so the strings are the wire values.
     */
    public static final String APPROVE = "AUTHORIZE";
    public static final String DENY = "DENY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_auth);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.push_auth_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.push_auth_body)).setText(intent.getStringExtra("body"));
        findViewById(R.id.push_auth_approve).setOnClickListener(v -> answer(APPROVE));
        findViewById(R.id.push_auth_deny).setOnClickListener(v -> answer(DENY));
    }

    private void answer(String answer) {
        Intent intent = getIntent();
        PushAuthResponse response = new PushAuthResponse(MainActivity.getDeviceId(this),
                intent.getStringExtra("sessionId"),
                intent.getStringExtra("userId"),
                intent.getStringExtra("eventType"),
                intent.getStringExtra("transactionId"),
                intent.getStringExtra("nonce"),
                answer,
                Utils.getISO8601Timestamp());
        // Both buttons go off before the request is queued, so a second tap cannot send another
        // answer while the first is in flight.
        findViewById(R.id.push_auth_approve).setEnabled(false);
        findViewById(R.id.push_auth_deny).setEnabled(false);
        new PushAuthService().sendResponse(response, this,
                reply -> {
                    // optString gives an empty string when resultCode is missing, so a reply
                    // without it also counts as a failure.
                    if (!"OK".equals(reply.optString("resultCode"))) {
                        Toast.makeText(this, R.string.push_auth_failure, Toast.LENGTH_LONG).show();
                    }
                    // The screen closes whether or not the answer was accepted, so each request is
                    // answered at most once from here.
                    finish();
                },
                error -> {
                    Toast.makeText(this, R.string.push_auth_failure, Toast.LENGTH_LONG).show();
                    finish();
                });
    }
}
