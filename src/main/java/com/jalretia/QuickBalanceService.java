/*
 * Runs queued widget work in the background: it fetches quick-balance account data and draws it
 * into home-screen widgets. onHandleWork branches on the intent action. Refresh, boot and
 * package-replaced intents read the saved widget-to-account map and send one request whose
 * listener redraws each mapped widget. The account-list action sends a request whose listener
 * shows a selectable list, and the account-selected action draws the chosen account from JSON
 * carried in the intent. makeRequest gets a token, posts it on the shared Volley queue stored in
 * requestQueue, and relies on that field being set first.
 */
package com.jalretia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickBalanceService extends JobIntentService {
    private final String TAG = "QuickBalanceService";
    private RequestQueue requestQueue;
    /**
     * Extra key under which the full JSON response, as a string, is handed to the list view
     * service that fills the account list.
     */
    public static final String EXTRA_SERVICE_RESPONSE = "SERVICE_RESPONSE";
    /**
     * Job id used by every enqueueWork call from this class, so all widget work shares one
     * JobIntentService queue.
     */
    public static final int JOB_ID = 1;


    /**
     * Entry point for the widget provider; JobIntentService delivers queued intents one at a time
     * to onHandleWork on a background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, QuickBalanceService.class, JOB_ID, work);
    }

    /**
     * Static so the provider can call it without a service instance. It replaces the whole layout
     * of every id in appWidgetIds with the error layout, and an empty array updates nothing.
     */
    public static void displayError(Context context, String errorMessage, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget_error);
        views.setTextViewText(R.id.err_msg, errorMessage);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // False unless the sender set the extra; the value is copied unchanged into the request
        // body by makeRequest.
        boolean noCache = intent.getBooleanExtra(QuickBalanceWidget.REFRESH_NO_CACHE, false);

        // Custom actions are the package name followed by a suffix, so only broadcasts built by
        // this app match. Boot and package-replaced use platform actions and are treated exactly
        // like a refresh.
        if (intent.getAction().equals(getApplicationContext().getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE) ||
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // makeRequest adds to this field, so the queue must be set before it runs.
            requestQueue = BankingApplication.getRequestQueue(getApplicationContext());

            // Snapshot of widget id keys (decimal strings) to account ids, taken before the
            // request. The listener walks only this snapshot, so a mapping saved while the request
            // is in flight is not redrawn until the next refresh.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + QuickBalanceWidget.PREFERENCES_FILE, MODE_PRIVATE);
            Map<String, ?> keys = sharedPreferences.getAll();

            makeRequest(updateListener(keys), noCache);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + QuickBalanceWidget.ACTION_ACCOUNT_SELECTED)) {
            // No network call here; the selected account's data already travels in the intent.
            setInitialView(intent);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + QuickBalanceWidget.ACTION_DISPLAY_ACCOUNT_LIST)) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing, and that value is then
            // used as the target of the list view.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            requestQueue = BankingApplication.getRequestQueue(getApplicationContext());

            makeRequest(accountListListener(appWidgetId), noCache);
        }
    }

    public String formatDate(String asOfDate) {
        // The same format parses the UTC input and then formats it in the local time zone
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(asOfDate);
            // The same formatter is reused after parsing: a new pattern and the device's default
            // zone make the output local time instead of UTC.
            sdf.applyPattern("EEEE, MMM d, yyyy hh:mm aaa");
            sdf.setTimeZone(TimeZone.getDefault());
        }
        catch (ParseException pe) {
            Log.e(TAG, pe.getMessage());
            // a date that does not parse is shown as the server sent it
            return asOfDate;
        }

        return sdf.format(parsedDate);
    }

    private void setInitialView(Intent intent) {
        // Get the account details from the key that was selected
        String jsonResponse = intent.getStringExtra(QuickBalanceWidget.EXTRA_ACCOUNT_RESPONSE);
        Gson gson = new Gson();
        // Gson yields null when the extra is absent, and in that case no widget is touched.
        QuickBalanceResponse.QuickBalanceData data = gson.fromJson(jsonResponse,
                QuickBalanceResponse.QuickBalanceData.class);

        // Get the id of the app widget that was clicked
        if (data != null) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            updateWidget(getApplicationContext(), data, appWidgetId);
        }
    }

    /**
     * The token arrives in a callback, so the body, the header and the enqueue all happen inside
     * it, and each request carries the token it was built with.
     */
    private void makeRequest(Response.Listener<JSONObject> listener, boolean noCache) {
        WidgetAuthService auth = new WidgetAuthService();

        auth.getToken(token -> {
            String requestUrl = getUrl() + "/gateway/web" + "/native-app-agent" + "/widgets/quick-balance";
            String deviceId = MainActivity.getDeviceId(getApplicationContext());
            JSONObject body = new JSONObject();

            try {
                Log.d(TAG, "decoding jwt");

                // The JWT subject, not the raw token, goes into the body under the "token" key. A
                // DecodeException stops before any request is sent, while a JSONException only
                // logs and the request still goes out with whatever fields were put.
                JWT jwt = new JWT(token);
                String memberProfileId = jwt.getSubject();

                body.put("token", memberProfileId);
                body.put("noCache", noCache);
                body.put("deviceId", deviceId);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            } catch (DecodeException e) {
                // no token: the token request failed, and the widget keeps its view
                Log.e(TAG, "", e);
                return;
            }

            JsonObjectRequest accountRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, body,
                    listener, errorListener()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("authorization", "Bearer " + token);

                    return params;
                }
            };

            // The listener and errorListener run later, when Volley delivers the response.
            requestQueue.add(accountRequest);
        });
    }

    private Response.Listener<JSONObject> accountListListener(int appWidgetId) {
        final Context context = getApplicationContext();

        // Result codes other than OK and WIDGET_DISABLED fall through and leave the widget
        // unchanged.
        return response -> {
            Gson gson = new Gson();
            QuickBalanceResponse balanceResponse = gson.fromJson(response.toString(), QuickBalanceResponse.class);

            if (balanceResponse.getResultCode().equals(ResultCode.OK.name())) {
                try {
                    Log.d(TAG, "into accountListListener");

                    // Compare the number of accounts with the number of widgets that already show one
                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + QuickBalanceWidget.PREFERENCES_FILE, MODE_PRIVATE);
                    Map<String, ?> map = sharedPreferences.getAll();
                    // Throws JSONException, which is caught below, if the response has no "data"
                    // array.
                    int numOfAccounts = response.getJSONArray("data").length();

                    // If every account is already shown, issue an error message
                    if (numOfAccounts == map.size()) {
                        String errorMessage = "No additional accounts can be added.";

                        displayError(context, errorMessage, new int[]{appWidgetId});
                    } else {
                        Intent serviceIntent = new Intent(context, QuickBalanceListViewService.class);
                        RemoteViews views;
                        Intent accountSelectedIntent;
                        PendingIntent pendingIntent;

                        serviceIntent.putExtra(EXTRA_SERVICE_RESPONSE, response.toString());
                        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // A random type between 0 and 999 makes this intent differ under
                        // filterEquals from earlier ones, so the remote adapter is rebound with
                        // the new extras.
                        serviceIntent.setType(String.valueOf(new Random().nextInt(1000)));

                        views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_list);
                        views.setRemoteAdapter(R.id.account_list, serviceIntent);

                        accountSelectedIntent = new Intent(context, QuickBalanceWidget.class);
                        accountSelectedIntent.setAction(context.getPackageName() + QuickBalanceWidget.ACTION_ACCOUNT_SELECTED);
                        accountSelectedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // From API 31 a mutability flag is required. The list template must be
                        // mutable so each row's fill-in intent can add the selected account JSON.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Using appWidgetId as the request code keeps one selection intent per
                            // widget, and FLAG_UPDATE_CURRENT replaces its extras.
                            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, accountSelectedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, accountSelectedIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        views.setPendingIntentTemplate(R.id.account_list, pendingIntent);

                        // Instruct the widget manager to update the widget
                        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                        updateRefreshMinutes(getApplicationContext(), balanceResponse.getRefreshMinutes());
                    }
                }
                catch (JSONException je) {
                    Log.d(TAG, je.getMessage());
                }
            } else if (balanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
                QuickBalanceWidget.disableWidget(getApplicationContext(), appWidgetId);
            }
        };
    }

    /**
     * keys is captured from onHandleWork, so the response is matched against the mappings read
     * before sending.
     */
    private Response.Listener<JSONObject> updateListener(Map<String, ?> keys) {
        return response -> {
            Log.d(TAG, "Response: " + response.toString());

            Gson gson = new Gson();
            QuickBalanceResponse balanceResponse = gson.fromJson(response.toString(), QuickBalanceResponse.class);

            if (balanceResponse.getResultCode().equals(ResultCode.OK.name())) {
                // Loop through the saved widgets and update each with its account
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Keys must be widget ids in decimal; any other key makes parseInt throw.
                    int appWidgetId = Integer.parseInt(entry.getKey());
                    String value = (String) entry.getValue();

                    // Retrieve the correct account details from the response
                    Optional<QuickBalanceResponse.QuickBalanceData> data = balanceResponse
                            .getData()
                            .stream()
                            .filter(a -> a.getAccountId().equals(value))
                            .findFirst();

                    data.ifPresent(quickBalanceData -> {
                        // Update the given widget with the new data
                        updateWidget(getApplicationContext(), quickBalanceData, appWidgetId);
                    });
                }

                // Runs once per OK response, after every widget has been redrawn.
                updateRefreshMinutes(getApplicationContext(), balanceResponse.getRefreshMinutes());
            } else if (balanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
                // Each call to disableWidget also stops the alarm and removes the token, so with
                // several widgets that work repeats but ends in the same state.
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    int appWidgetId = Integer.parseInt(entry.getKey());

                    QuickBalanceWidget.disableWidget(getApplicationContext(), appWidgetId);
                }
            }
        };
    }

    /**
     * Builds the complete layout every time, because updateAppWidget replaces the widget's
     * previous views entirely.
     */
    private void updateWidget(Context context, QuickBalanceResponse.QuickBalanceData data, int appWidgetId) {
        Log.d(TAG, "Updating widget: " + appWidgetId + " - " + data.toString());

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget);
        Intent openMobileAppIntent;
        Intent showLockIntent;
        PendingIntent pendingIntent;

        views.setTextViewText(R.id.account_name, data.getAccountName());
        views.setTextViewText(R.id.balance, data.getBalance());
        // The label and the separately formatted date make up the "… as of …" line.
        views.setTextViewText(R.id.balance_label, data.getBalanceLabel() + " as of");
        views.setTextViewText(R.id.as_of_date, formatDate(data.getAsOfDate()));

        openMobileAppIntent = new Intent(context, MainActivity.class);
        // MainActivity reads the actionPage extra to choose the page that opens; here it is the
        // transfers page tagged as coming from this widget.
        openMobileAppIntent.putExtra("actionPage", "/transfers?fromDeviceFeature=qbWidget");
        openMobileAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openMobileAppIntent.setAction(Intent.ACTION_MAIN);
        openMobileAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code appWidgetId gives each widget its own transfer intent;
            // FLAG_UPDATE_CURRENT refreshes its extras.
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, openMobileAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, openMobileAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.transfer, pendingIntent);

        // When the card-lock button is hidden, no intent is built for it and the transfer button
        // keeps its default padding.
        if (!data.isShowLockCard()) {
            views.setViewVisibility(R.id.lock, View.GONE);
        } else {
            showLockIntent = new Intent(context, MainActivity.class);
            showLockIntent.putExtra("actionPage", "/accounts/card-controls/" + data.getAccountId());
            showLockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            showLockIntent.setAction(Intent.ACTION_MAIN);
            showLockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The offset of 32 keeps the lock intent apart from the transfer intent of the
                // same widget, which has the same component and action; for widget 5 the codes are
                // 5 and 37.
                pendingIntent = PendingIntent.getActivity(context, appWidgetId + 32, showLockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, appWidgetId + 32, showLockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.lock, pendingIntent);
            // Left padding applied only when the lock button is visible.
            views.setViewPadding(R.id.transfer, 50, 0, 0, 0);
        }

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Failures are only logged; the widget keeps whatever it last showed.
     */
    private Response.ErrorListener errorListener() {
        return error -> Log.e(TAG, "", error);
    }

    /**
     * Values are compared as strings against the stored one, which is empty if none is stored.
     * Stored "15" and new "30" restart the alarm at 30 and save "30"; an equal value does nothing.
     * A change must be a decimal string, since it is parsed before it is saved.
     */
    private void updateRefreshMinutes(Context context, String newRefreshMinutes) {
        // Determine if refresh minutes needs updating
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldRefreshMinutes = prefs.getString(QuickBalanceWidget.WIDGET_REFRESH_MINUTES, "");

        if (!oldRefreshMinutes.equals(newRefreshMinutes)) {
            Log.d(TAG, "Updating refresh minutes to: " + newRefreshMinutes);

            new QuickBalanceAlarm(context.getApplicationContext()).startAlarm(Integer.parseInt(newRefreshMinutes));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(QuickBalanceWidget.WIDGET_REFRESH_MINUTES, newRefreshMinutes);
            editor.apply();
        }
    }

    /**
     * Base address that makeRequest appends the quick-balance path to.
     */
    private String getUrl() {
        return "https://bank.example";
    }
}
