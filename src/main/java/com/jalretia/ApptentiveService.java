/*
 * Connects the Apptentive SDK to the app and its web page. init registers the SDK with the app key
 * and signature. The @JavascriptInterface methods let page script log named events and pass on the
 * signed-in user id. logApptentiveSpaEvent logs events from native code, using each event's
 * toString() as the name. Every method catches and logs its own exceptions, so a failing SDK call
 * does not reach the caller or the page.
 */
package com.jalretia;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.ApptentiveConfiguration;

public class ApptentiveService {

    private static final String TAG = "ApptentiveService";

    MainActivity mMainActivity;

    String mAppKey;
    String mAppSignature;

    ApptentiveService(MainActivity mainActivity, String appKey, String appSignature) {
        mMainActivity = mainActivity;
        mAppKey = appKey;
        mAppSignature = appSignature;
    }

    public void init() {
        Log.i(TAG, "Apptentive init()");
        try {
            // "UNSET-VALUE" means no key is configured: a long toast is shown and the SDK is not
            // registered. A null mAppKey throws here, and the catch below logs it.
            if (mAppKey.equals("UNSET-VALUE")) {
                Toast.makeText(mMainActivity.getApplicationContext(), "Apptentive Key is UNSET-VALUE", Toast.LENGTH_LONG).show();
            }
            else {
                ApptentiveConfiguration configuration =
                        new ApptentiveConfiguration(mAppKey, mAppSignature);
                Apptentive.register(mMainActivity.getApplication(), configuration);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @JavascriptInterface
    public void logApptentiveEvent(String eventName) {
        try {
            Log.i(TAG, "Logging Apptentive Event: " + eventName);
            Apptentive.engage(mMainActivity.getApplicationContext(), eventName);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public static void logApptentiveSpaEvent(SpaEvent event, Context context) {
        try {
            Log.i(TAG, "Logging Apptentive Event: " + event);
            Apptentive.engage(context.getApplicationContext(), event.toString());
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @JavascriptInterface
    public void updateApptentiveWithUserId(String userId) {
        try {
            Log.i(TAG, "Apptentive.addCustomPersonData(\"LuminUserID\"): " + userId);
            // The id is not passed to Apptentive directly here; BankingApplication.setUserId
            // stores it, starts NudgeHelper and adds it as the LuminUserID custom person data.
            BankingApplication.setUserId(userId);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
}
