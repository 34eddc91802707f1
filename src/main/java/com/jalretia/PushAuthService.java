/*
 * Turns a PushAuthResponse into JSON with Gson and POSTs it with Volley to the bank URL plus
 * PUSH_AUTH_PATH. The request goes on the application's shared request queue. Both outcomes are
 * logged before they are passed to the optional listeners.
 */
package com.jalretia;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the member's push authorisation answer to the bank.
 */
public class PushAuthService {

    private static final String TAG = "PushAuthService";
    public static final String PUSH_AUTH_PATH = "/auth/push/response";

    /**
     * The context and listeners are optional: without a context the application's is used, and
     * without listeners the outcome is only logged.
     */
    public void sendResponse(PushAuthResponse pushAuthResponse, Context context,
                             Response.Listener<JSONObject> onAnswer, Response.ErrorListener onError) {
        // Only the application context reaches the request queue, so a caller's activity is not
        // held by it.
        Context appContext = context != null ? context.getApplicationContext() : BankingApplication.getAppContext();
        try {
            // Gson's string output is parsed into the JSONObject that JsonObjectRequest needs; by
            // Gson's default, null fields are left out of the body.
            JSONObject body = new JSONObject(new Gson().toJson(pushAuthResponse));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, BankingApplication.getUrl() + PUSH_AUTH_PATH, body,
                    response -> {
                        // Logs resultCode, or the error field when resultCode is absent, or an
                        // empty string when both are absent.
                        Log.i(TAG, "push auth answer sent: " + response.optString("resultCode", response.optString("error")));
                        if (onAnswer != null) {
                            onAnswer.onResponse(response);
                        }
                    },
                    error -> {
                        Log.e(TAG, "push auth answer failed: " + error);
                        if (onError != null) {
                            onError.onErrorResponse(error);
                        }
                    });
            BankingApplication.getRequestQueue(appContext).add(request);
        } catch (JSONException e) {
            // A body that cannot be parsed is only logged; neither listener is called and nothing
            // is queued.
            Log.e(TAG, "", e);
        }
    }
}
