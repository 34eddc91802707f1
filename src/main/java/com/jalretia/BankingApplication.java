package com.jalretia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.apptentive.android.sdk.Apptentive;

public class BankingApplication extends Application {

    private static String TAG = "BankingApplication";
    private static Context context;
    private static String userId;

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BankingApp constructor");
        BankingApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return BankingApplication.context;
    }

    public static String getUrl() {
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
        int stringId = appInfo.labelRes;
        return stringId == 0 ? appInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }
}
