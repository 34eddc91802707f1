/*
 * Provider that moves the home-screen widget between its states: passcode error, sign-in prompt,
 * account prompt and balance view, with the balance view drawn by QuickBalanceService. Every
 * broadcast first checks for a device passcode; without one it removes the stored widget token,
 * stops the refresh alarm and shows an error. With a passcode, an empty token in the default
 * preferences means the sign-in view. Otherwise the action decides whether to queue service work,
 * show the account prompt or save a widget-to-account mapping. Mappings live in the preferences
 * file named by package plus PREFERENCES_FILE; onDeleted trims them and onDisabled clears them.
 */
package com.jalretia;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.RemoteViews;

import com.google.gson.Gson;

public class QuickBalanceWidget extends AppWidgetProvider {
    private final String TAG = "QuickBalanceWidget";
    private final String DEVICE_NOT_SECURE_MSG = "Device Passcode required to enable this feature. Please enable Passcode and retry.";

    /**
     * Key in the default preferences holding the refresh interval in minutes, stored as a string.
     */
    public static final String WIDGET_REFRESH_MINUTES = "WIDGET_REFRESH_MINUTES";
    /**
     * Intent extra read by QuickBalanceService and forwarded as the request's noCache flag.
     */
    public static final String REFRESH_NO_CACHE = "refreshNoCache";

    /**
     * Suffix appended to the package name to name the file mapping widget ids to account ids.
     */
    public static final String PREFERENCES_FILE = ".PREFERENCE_FILE_KEY";

    /**
     * Action suffixes are always prefixed with the package name when sent and when compared.
     */
    public static final String ACTION_APPWIDGET_UPDATE = ".APPWIDGET_UPDATE";
    public static final String ACTION_AUTHENTICATE = ".AUTHENTICATE";
    public static final String ACTION_AUTHENTICATED = ".AUTHENTICATED";
    public static final String ACTION_DISPLAY_ACCOUNT_LIST = ".DISPLAY_ACCOUNT_LIST";
    public static final String ACTION_ACCOUNT_SELECTED = ".ACCOUNT_SELECTED";

    /**
     * Extra holding one account's data as JSON, read by both this provider and the service.
     */
    public static final String EXTRA_ACCOUNT_RESPONSE = "ACCOUNT_RESPONSE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (isDeviceSecure(context)) {
            SharedPreferences widgetAuthPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String  sharedPrefsToken = widgetAuthPrefs.getString(CryptoHelper.WIDGET_TOKEN_SETTING, "");

            if (!sharedPrefsToken.equals("")) {
                // Show the account prompt on the most recently added widget
                displayAccountSelectView(context, new int[] {appWidgetIds[appWidgetIds.length - 1]});
            } else {
                displayAuthView(context, appWidgetIds);
            }
        } else {
            removeWidgetToken(context);
            stopAlarm(context);

            QuickBalanceService.displayError(context, DEVICE_NOT_SECURE_MSG, appWidgetIds);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches the platform callbacks such as onUpdate and onDeleted;
        // the checks below then run for every broadcast, including those.
        super.onReceive(context, intent);

        Log.d(TAG,"Intent: " + intent.getAction());

        if (isDeviceSecure(context.getApplicationContext())) {
            SharedPreferences widgetAuthPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String widgetAuthToken = widgetAuthPrefs.getString(CryptoHelper.WIDGET_TOKEN_SETTING, "");

            if (!widgetAuthToken.equals("")) {
                if (intent.getAction().equals(context.getPackageName() + ACTION_APPWIDGET_UPDATE)) {
                    // Request for balance values has been made (updates)
                    // Only update if the screen is turned on.
                    if (isScreenOn(context.getApplicationContext())) {
                        // A refresh that arrives while the screen is off is dropped, not deferred;
                        // the next alarm tick tries again.
                        QuickBalanceService.enqueueWork(context, intent);
                    }
                } else if (intent.getAction().equals(context.getPackageName() + ACTION_AUTHENTICATE)) {
                    // Display the authorization view
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    // Targets every instance of this provider, not only the widget that sent the
                    // broadcast.
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                    displayAuthView(context, appWidgetIds);
                } else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Restart the alarm to trigger updates when the device is rebooted.
                    startAlarm(context);

                    // The above does not cause an immediate update.
                    QuickBalanceService.enqueueWork(context, intent);
                } else if (intent.getAction().equals(context.getPackageName() + ACTION_AUTHENTICATED)) {
                    // Display the account selection view
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                    displayAccountSelectView(context, appWidgetIds);

                    // A bare intent carrying only the action; the service matches on the action
                    // and reads noCache as false.
                    QuickBalanceService.enqueueWork(context, new Intent(context.getPackageName() + ACTION_APPWIDGET_UPDATE));
                    startAlarm(context);
                } else if (intent.getAction().equals(context.getPackageName() + ACTION_ACCOUNT_SELECTED)) {
                    // Add an entry in the shared preferences based off of the App Widget Id
                    QuickBalanceService.enqueueWork(context, intent);

                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
                    String jsonResponse = intent.getStringExtra(EXTRA_ACCOUNT_RESPONSE);
                    Gson gson = new Gson();
                    QuickBalanceResponse.QuickBalanceData data = gson.fromJson(jsonResponse,
                            QuickBalanceResponse.QuickBalanceData.class);

                    // Add a mapping for the widget id and the account id
                    editor.putString(String.valueOf(appWidgetId), data.getAccountId());
                    editor.apply();

                    // Refresh the account list of every widget
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                    // Asks every widget's account list to reload its data after the new mapping.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.account_list);
                } else if (intent.getAction().equals(context.getPackageName() + ACTION_DISPLAY_ACCOUNT_LIST)) {
                    // Display the account list
                    QuickBalanceService.enqueueWork(context, intent);
                } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    QuickBalanceService.enqueueWork(context, intent);
                }
            } else {
                // Prompt the user to authenticate
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                // Without a token every widget is sent to sign-in, whatever the action was.
                displayAuthView(context, appWidgetIds);
            }
        } else {
            // No passcode: the token is removed before any widget is redrawn, so later broadcasts
            // also fall to sign-in once a passcode is set.
            removeWidgetToken(context);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            stopAlarm(context);

            QuickBalanceService.displayError(context, DEVICE_NOT_SECURE_MSG, appWidgetIds);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Remove the mappings from shared preferences
        for(int appWidgetId : appWidgetIds) {
            // Each id gets its own editor and apply; an id with no entry is a no-op.
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCES_FILE, Context.MODE_PRIVATE).edit();

            editor.remove(String.valueOf(appWidgetId));
            editor.apply();
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Runs when the first instance is added; startAlarm skips the start if an alarm is already
        // running.
        startAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Runs when the last instance is removed. The stored token is left in place; only the
        // alarm and the mapping file are cleared.
        stopAlarm(context);
        clearSharedPreferences(context);
    }

    /*
     * Determines whether the device is protected by a passcode, using isDeviceSecure
     * on API level 23 and above and isKeyguardSecure below it.
     */
    public boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        }

        return keyguardManager.isKeyguardSecure();
    }

    /*
     * Returns the application label shown on the account prompt, or null if it cannot be found.
     */
    private String getAppName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        String appName = null;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (final PackageManager.NameNotFoundException pe) {
            Log.e(TAG, pe.getMessage());
        }

        return appName;
    }

    private void displayAccountSelectView(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + PREFERENCES_FILE, Context.MODE_PRIVATE);

        for(int appWidgetId : appWidgetIds) {
            // Do not overwrite existing widgets
            if (!sharedPreferences.getAll().containsKey(Integer.toString(appWidgetId))) {

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_prompt);
                PendingIntent pendingIntent;

                views.setTextViewText(R.id.fi_name, getAppName(context));

                // Pass the appWidgetId along with the intent that will be created
                Intent intent = new Intent(context, QuickBalanceWidget.class);
                intent.setAction(context.getPackageName() + ACTION_DISPLAY_ACCOUNT_LIST);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Request code appWidgetId lets each prompt carry its own widget id, since
                    // extras alone do not make pending intents distinct.
                    pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                views.setOnClickPendingIntent(R.id.account_selection, pendingIntent);

                // Instruct the widget manager to update the widget
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
            }
        }
    }

    private static void displayAuthView(Context context, int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_auth);
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent;

            intent.putExtra("actionPage", "/widget-enroll");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // With the same request code and launch intent as the widget's transfer intent in
                // updateWidget, FLAG_CANCEL_CURRENT cancels that pending intent and creates a new
                // one. It is immutable because no fill-in is needed.
                pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.auth_login, pendingIntent);

            // Instruct the widget manager to update the widget
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        }
    }

    public static void removeWidgetToken(Context context) {
        SharedPreferences widgetAuthPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String widgetAuthToken = widgetAuthPrefs.getString(CryptoHelper.WIDGET_TOKEN_SETTING, "");

        // Writes only when a token is stored, so an absent token causes no preference write.
        if (!widgetAuthToken.equals("")) {
            SharedPreferences.Editor editor = widgetAuthPrefs.edit();

            editor.remove(CryptoHelper.WIDGET_TOKEN_SETTING);
            editor.apply();
        }
    }

    private void clearSharedPreferences(Context context) {
        SharedPreferences.Editor sharedPrefsEditor = context.getSharedPreferences(context.getPackageName() + PREFERENCES_FILE, Context.MODE_PRIVATE).edit();

        sharedPrefsEditor.clear();
        sharedPrefsEditor.apply();

        Log.d(TAG, "Quick Balance Shared Preferences have been cleared");
    }

    /**
     * On first read the default of 15 is saved and returned; later reads parse the stored string,
     * for example "30" gives 30.
     */
    private static int getRefreshMinutes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String refreshMinutes = prefs.getString(WIDGET_REFRESH_MINUTES, "");

        if (refreshMinutes.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(WIDGET_REFRESH_MINUTES, "15");
            editor.apply();

            return 15;
        } else {
            return Integer.parseInt(refreshMinutes);
        }
    }

    public boolean isScreenOn(Context context) {
        boolean isScreenOn = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        // True if any display is in a state other than STATE_OFF; the power manager must also
        // report the device as interactive.
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                isScreenOn = true;
            }
        }

        return isScreenOn && pm.isInteractive();
    }

    /**
     * A new QuickBalanceAlarm is made on each call, and the running check avoids stopping an alarm
     * that was never started.
     */
    private static void stopAlarm(Context context) {
        QuickBalanceAlarm quickBalanceAlarm = new QuickBalanceAlarm(context.getApplicationContext());

        if (quickBalanceAlarm.isAlarmRunning()) {
            quickBalanceAlarm.stopAlarm();
        }
    }

    private static void startAlarm(Context context) {
        QuickBalanceAlarm quickBalanceAlarm = new QuickBalanceAlarm(context.getApplicationContext());

        // A running alarm is never restarted here, so a changed interval reaches the alarm only
        // through updateRefreshMinutes in the service.
        if (!quickBalanceAlarm.isAlarmRunning()) {
            quickBalanceAlarm.startAlarm(getRefreshMinutes(context));
        }
    }

    public static void disableWidget(Context context, int appWidgetId) {
        // Stopping the alarm and removing the token affect all widgets, but only the given widget
        // is switched to the sign-in view here.
        stopAlarm(context);
        removeWidgetToken(context);

        int[] appWidgetIds = new int[] { appWidgetId };

        displayAuthView(context, appWidgetIds);
    }
}
