/*
 * Process-wide application object holding shared static state: the application context saved in
 * onCreate, the current user id and a Volley request queue created on first use. getAppContext and
 * getApplicationName read the context that onCreate stores, so they depend on onCreate having run
 * first. On Android 8 and later, onCreate also creates the default notification channel that push
 * notifications post to. setUserId stores the id and also passes it on to NudgeHelper and
 * Apptentive.
 */
package com.jalretia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.apptentive.android.sdk.Apptentive;

public class BankingApplication extends Application {

    private static String TAG = "BankingApplication";
    private static Context context;
    private static String userId;
    private static RequestQueue requestQueue;

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BankingApp constructor");
        BankingApplication.context = getApplicationContext();

        // push notifications are posted on this channel, which must exist on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static Context getAppContext() {
        return BankingApplication.context;
    }

    /**
     * The one queue for the app's requests to the bank, started on first use.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static String getUrl() {
        // The URL is fixed at build time in BuildConfig; nothing here changes it at run time.
        String configuredUrl = BuildConfig.spa_url;
        Log.d(TAG, "configured url from fi-settings.xml is " + configuredUrl);
        return configuredUrl;
    }

    public static void setUserId(String userId) {

        try {
            Log.i(TAG, "setUserId(\"LuminUserID\"): " + userId);
            BankingApplication.userId = userId;
            NudgeHelper nudgeHelper = new NudgeHelper();
            nudgeHelper.init(MainActivity.getmInstanceActivity(), userId);
            Apptentive.addCustomPersonData("LuminUserID", userId);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public static String getUserId(String userId) {
        return BankingApplication.userId;
    }

    public static String getApplicationName() {
        Context ctx = getAppContext();
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        // labelRes is 0 when the label is a literal string rather than a resource, and
        // nonLocalizedLabel is used in that case.
        int stringId = appInfo.labelRes;
        return stringId == 0 ? appInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }
}
