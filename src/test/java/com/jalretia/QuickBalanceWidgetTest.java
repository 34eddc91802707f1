/*
 * Exercises the quick-balance home-screen widget end to end under Robolectric: enrolment from the
 * web page, the widget's broadcasts, the work they queue for QuickBalanceService, the account-list
 * factory, the refresh alarm and the widget access-token cache. Tests play the parts the system
 * normally plays. runQueuedWork runs the queued job by hand, accountList and clickRow read the
 * launcher's RemoteViews through reflection, and waitFor keeps idling while calls to the local
 * BankServer finish. Most tests call enroll first, since it creates the key pair and stores the
 * auth token that later requests use. Widget-to-account choices live in the mappings preferences,
 * keyed by widget id.
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jalretia.standin.BankServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuickBalanceWidgetTest {

    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * tokenCacheRefreshAndSignedRequest stops it and assigns a new one.
     */
    static BankServer bank;

    Application app;
    MainActivity activity;
    AppWidgetManager widgets;
    ShadowAppWidgetManager shadowWidgets;
    SharedPreferences prefs;
    /**
     * The widget's own preferences file, named from the package name plus PREFERENCES_FILE. It
     * maps each widget id, written as a string, to the account id that widget shows.
     */
    SharedPreferences mappings;

    @BeforeClass
    public static void startBank() throws Exception {
        bank = BankServer.start();
    }

    @AfterClass
    public static void stopBank() {
        bank.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = MainActivityTest.launch(null);
        widgets = AppWidgetManager.getInstance(app);
        shadowWidgets = shadowOf(widgets);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        mappings = app.getSharedPreferences(app.getPackageName() + QuickBalanceWidget.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Every test starts on a secured device; addedWidgetShowsThePromptSignInOrError turns this
        // off to see the passcode error.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        // the host makes a new application each test; JobIntentService keeps the first one's scheduler
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /**
     * Polls up to 1000 times, calling MainActivityTest.idle and sleeping 10 ms each round, so
     * roughly ten seconds plus idling time. It then fails with timed out if the condition still
     * does not hold. PushMessagingTest uses it too.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            MainActivityTest.idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The page's enrolment: getPublicKey, the bank enrols the key for the member, saveAuthToken. */
    void enroll(String member) throws Exception {
        // Uses the same object the page sees as its WidgetAuthService JavaScript interface, so
        // calls made here act as the page's calls.
        WidgetAuthService auth = (WidgetAuthService) shadowOf(activity.getWebView()).getJavascriptInterface("WidgetAuthService");
        auth.getPublicKey();
        MainActivityTest.idle();
        // getPublicKey answers by evaluating widgetAuthEnroll with the device id and the PEM key,
        // the key escaped inside a JavaScript string.
        String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        String deviceId = MainActivity.getDeviceId(app);
        assertTrue(js, js.startsWith("widgetAuthEnroll('" + deviceId + "', '-----BEGIN PUBLIC KEY-----\\n"));
        // Cuts out the second argument, from after the ', ' separator up to the last two
        // characters. It then turns the escaped \n sequences back into real line breaks, so the
        // bank gets a multi-line PEM.
        String pem = js.substring(js.indexOf("', '") + 4, js.length() - 2).replace("\\n", "\n");
        // The bank records the key, the token auth-<member> and the member for this device;
        // disabledMemberSwitchesWidgetsToSignIn passes member-off here.
        bank.enroll(deviceId, pem, "auth-" + member, member);
        auth.saveAuthToken("auth-" + member);
    }

    /** Plays the JobScheduler: the widget enqueued its work, which runs on QuickBalanceService. */
    void runQueuedWork(Intent work) {
        // Asserting a pending job and then cancelling it means the next runQueuedWork can only
        // pass if a new job was queued. The same intent then runs on a freshly created service in
        // the job's place.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(QuickBalanceService.JOB_ID));
        scheduler.cancel(QuickBalanceService.JOB_ID);
        Robolectric.buildService(QuickBalanceService.class).create().get().onHandleWork(work);
    }

    void broadcast(Intent intent) {
        // A new receiver per broadcast, as the system creates one for each delivery.
        new QuickBalanceWidget().onReceive(app, intent);
    }

    Intent widgetIntent(String action, int widgetId) {
        return new Intent(app, QuickBalanceWidget.class).setAction(app.getPackageName() + action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    View view(int widgetId, int id) {
        // Looks the id up in the views the widget manager shadow last applied. It returns null
        // when the current layout lacks that view, which is how waitFor detects a layout switch.
        return shadowWidgets.getViewFor(widgetId).findViewById(id);
    }

    String text(int widgetId, int id) {
        return ((TextView) view(widgetId, id)).getText().toString();
    }

    boolean alarmRunning() {
        return new QuickBalanceAlarm(app).isAlarmRunning();
    }

    /** The launcher's list: the factory behind the widget's account list. */
    RemoteViewsService.RemoteViewsFactory accountList(int widgetId) {
        // The list's adapter keeps its service intent in a field named mIntent; reading it gives
        // the intent the launcher would bind to.
        Object adapter = ((AbsListView) view(widgetId, R.id.account_list)).getAdapter();
        Intent serviceIntent = adapter != null ? ReflectionHelpers.getField(adapter, "mIntent") : null;
        assertNotNull(serviceIntent);
        // The anonymous subclass attaches the application as its base context, since no service
        // lifecycle creates it here.
        RemoteViewsService.RemoteViewsFactory factory = new QuickBalanceListViewService() {
            { attachBaseContext(app); }
        }.onGetViewFactory(serviceIntent);
        // onCreate and then onDataSetChanged, in the order the framework calls them, so rows are
        // ready before getCount or getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** Clicking a row: the ACCOUNT_SELECTED template filled with the row's intent. */
    Intent clickRow(RemoteViewsService.RemoteViewsFactory list, int position, int widgetId) throws Exception {
        RemoteViews row = list.getViewAt(position);
        // Searches the row's recorded actions for the click response on account_row. Its fill-in
        // intent holds the row's extras, which are merged into an ACCOUNT_SELECTED intent the way
        // the launcher fills the widget's click template.
        for (Object action : (java.util.List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == R.id.account_row) {
                Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
                return widgetIntent(QuickBalanceWidget.ACTION_ACCOUNT_SELECTED, widgetId).putExtras(fillIn);
            }
        }
        throw new AssertionError("row without a fill-in intent");
    }

    @Test
    public void enrolmentFromThePageStoresTheTokenAndTellsTheWidget() throws Exception {
        enroll("member-1");
        String stored = prefs.getString("WidgetAuthToken", "");
        assertFalse(stored.isEmpty());
        // The token must be stored, but not as the plain text passed to saveAuthToken.
        assertFalse(stored.equals("auth-member-1"));
        // Enrolment must also broadcast ACTION_AUTHENTICATED, prefixed with the package name and
        // addressed to QuickBalanceWidget.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (app.getPackageName() + QuickBalanceWidget.ACTION_AUTHENTICATED).equals(i.getAction()))
                .findFirst().orElse(null);
        assertNotNull(sent);
        assertEquals(QuickBalanceWidget.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void addedWidgetShowsThePromptSignInOrError() throws Exception {
        int unsigned = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        // Without enrolment the widget shows the sign-in view, whose click opens MainActivity on
        // /widget-enroll.
        view(unsigned, R.id.auth_login).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/widget-enroll", open.getStringExtra("actionPage"));

        enroll("member-1");
        // After enrolment a new widget shows the bank name and the account-selection prompt.
        int prompted = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        assertEquals("Banking", text(prompted, R.id.fi_name));
        assertNotNull(view(prompted, R.id.account_selection));

        // The alarm is started first so the test can see the insecure-device case stop it and
        // clear the auth token.
        new QuickBalanceAlarm(app).startAlarm(15);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
        int insecure = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        assertEquals("Device Passcode required to enable this feature. Please enable Passcode and retry.",
                text(insecure, R.id.err_msg));
        assertEquals("", prefs.getString("WidgetAuthToken", ""));
        assertFalse(alarmRunning());
    }

    @Test
    public void accountListThenSelectionShowsTheBalance() throws Exception {
        enroll("member-1");
        int widget = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        view(widget, R.id.account_selection).performClick();
        // The list request is broadcast and its queued work run by hand. The test then waits for
        // the list view to appear once the network call returns.
        Intent listRequest = widgetIntent(QuickBalanceWidget.ACTION_DISPLAY_ACCOUNT_LIST, widget);
        broadcast(listRequest);
        runQueuedWork(listRequest);
        waitFor(() -> view(widget, R.id.account_list) != null);
        // Loading the list also fetched and cached an access token.
        assertFalse(prefs.getString("WidgetAccessToken", "").isEmpty());

        RemoteViewsService.RemoteViewsFactory list = accountList(widget);
        assertEquals(2, list.getCount());
        Intent selected = clickRow(list, 0, widget);
        // Row 0 carries its account as JSON in EXTRA_ACCOUNT_RESPONSE, here chk-100.
        assertEquals("chk-100", new JSONObject(selected.getStringExtra(QuickBalanceWidget.EXTRA_ACCOUNT_RESPONSE)).getString("accountId"));

        broadcast(selected);
        // The receiver saves the mapping as soon as it gets the selection, before the queued work
        // runs.
        assertEquals("chk-100", mappings.getString(String.valueOf(widget), null));
        runQueuedWork(selected);
        assertEquals("Everyday Checking", text(widget, R.id.account_name));
        assertEquals("$1,250.40", text(widget, R.id.balance));
        assertEquals("Available as of", text(widget, R.id.balance_label));
        // The expected date goes through formatDate itself, so the check holds in any default time
        // zone.
        assertEquals(new QuickBalanceService().formatDate("2024-01-31T12:34:56.789Z"), text(widget, R.id.as_of_date));
        // The lock shortcut is visible for chk-100 and hidden for the savings account picked
        // below; its click opens that account's card-controls page.
        assertEquals(View.VISIBLE, view(widget, R.id.lock).getVisibility());

        view(widget, R.id.transfer).performClick();
        assertEquals("/transfers?fromDeviceFeature=qbWidget", shadowOf(app).getNextStartedActivity().getStringExtra("actionPage"));
        view(widget, R.id.lock).performClick();
        assertEquals("/accounts/card-controls/chk-100", shadowOf(app).getNextStartedActivity().getStringExtra("actionPage"));

        // the list of a second widget leaves out the account already shown
        int second = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        Intent secondList = widgetIntent(QuickBalanceWidget.ACTION_DISPLAY_ACCOUNT_LIST, second);
        broadcast(secondList);
        runQueuedWork(secondList);
        waitFor(() -> view(second, R.id.account_list) != null);
        RemoteViewsService.RemoteViewsFactory rest = accountList(second);
        // Two accounts minus chk-100, already mapped to the first widget, leaves one.
        assertEquals(1, rest.getCount());
        Intent savings = clickRow(rest, 0, second);
        broadcast(savings);
        runQueuedWork(savings);
        assertEquals(View.GONE, view(second, R.id.lock).getVisibility());

        // all accounts shown
        int third = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        Intent thirdList = widgetIntent(QuickBalanceWidget.ACTION_DISPLAY_ACCOUNT_LIST, third);
        broadcast(thirdList);
        runQueuedWork(thirdList);
        waitFor(() -> view(third, R.id.err_msg) != null);
        // With both accounts already shown, the third widget gets this error instead of a list.
        assertEquals("No additional accounts can be added.", text(third, R.id.err_msg));
    }

    /**
     * Creates a widget and maps it straight to an account, skipping the list flow. commit makes
     * the mapping visible before the next step reads it.
     */
    int mappedWidget(String accountId) {
        int widget = shadowWidgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        mappings.edit().putString(String.valueOf(widget), accountId).commit();
        return widget;
    }

    long alarmMinutes() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Exactly one alarm must exist. Its repeat interval in ms divided by 60 000 gives minutes;
        // for example, 900 000 ms gives 15.
        return alarms.getScheduledAlarms().get(0).getIntervalMs() / 60_000;
    }

    /** The widget's broadcast and its queued work, then the network answer. */
    void update(String action, int... shown) throws Exception {
        for (int widget : shown) {
            // Resetting each widget to the auth layout removes account_name, so waiting for it to
            // reappear proves that the update redrew that widget.
            widgets.updateAppWidget(widget, new RemoteViews(app.getPackageName(), R.layout.quick_balance_auth));
        }
        Intent intent = new Intent(app, QuickBalanceWidget.class).setAction(action);
        broadcast(intent);
        runQueuedWork(intent);
        for (int widget : shown) {
            waitFor(() -> view(widget, R.id.account_name) != null);
        }
    }

    @Test
    public void periodicBootAndReplacedUpdatesRefreshEveryMappedWidget() throws Exception {
        enroll("member-1");
        int checking = mappedWidget("chk-100");
        int savings = mappedWidget("sav-200");
        for (String action : new String[]{app.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE,
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Each of the periodic, boot and package-replaced actions must refresh both mapped
            // widgets.
            update(action, checking, savings);
            assertEquals("Everyday Checking", text(checking, R.id.account_name));
            assertEquals("$8,020.00", text(savings, R.id.balance));
        }
        // the boot started the alarm with the stored 15 minutes; the server's 15 changes nothing
        assertEquals(15, alarmMinutes());
        // Restarting the alarm at 30 leaves the stored value at 15. The server sends 15 again, so
        // the update leaves the 30-minute alarm alone.
        new QuickBalanceAlarm(app).startAlarm(30);
        update(app.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE, checking);
        assertEquals(30, alarmMinutes());

        // a changed value restarts it
        prefs.edit().putString(QuickBalanceWidget.WIDGET_REFRESH_MINUTES, "60").commit();
        update(app.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE, checking);
        // The server's 15 differs from the stored 60, so the update stores 15 and restarts the
        // alarm at 15 minutes.
        waitFor(() -> prefs.getString(QuickBalanceWidget.WIDGET_REFRESH_MINUTES, "").equals("15"));
        assertEquals(15, alarmMinutes());
    }

    @Test
    public void disabledMemberSwitchesWidgetsToSignIn() throws Exception {
        // member-off is the enrolment under which the update must clear the auth token, stop the
        // alarm and switch the widget to the sign-in view.
        enroll("member-off");
        int widget = mappedWidget("chk-1");
        new QuickBalanceAlarm(app).startAlarm(15);
        Intent intent = new Intent(app, QuickBalanceWidget.class).setAction(app.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE);
        broadcast(intent);
        runQueuedWork(intent);
        waitFor(() -> view(widget, R.id.auth_login) != null);
        assertEquals("", prefs.getString("WidgetAuthToken", ""));
        assertFalse(alarmRunning());
    }

    @Test
    public void unknownDeviceOrTokenDeletesTheEnrolmentAndAsksToSignInAgain() throws Exception {
        // null leaves the device unknown to the bank, while auth-other enrols the device with a
        // token that differs from the one saved; both rounds must end the same way.
        for (String serverToken : new String[]{null, "auth-other"}) {
            WidgetAuthService auth = new WidgetAuthService();
            auth.getPublicKey();
            MainActivityTest.idle();
            if (serverToken != null) {
                // The PEM is cut from the last script the page evaluated, as in enroll.
                String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
                bank.enroll(MainActivity.getDeviceId(app), js.substring(js.indexOf("', '") + 4, js.length() - 2).replace("\\n", "\n"),
                        serverToken, "member-1");
            }
            auth.saveAuthToken("auth-member-1");
            int widget = mappedWidget("chk-100");
            Intent intent = new Intent(app, QuickBalanceWidget.class).setAction(app.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE);
            broadcast(intent);
            runQueuedWork(intent);
            waitFor(() -> prefs.getString("WidgetAuthToken", "").isEmpty());
            // The widget's private key is deleted along with the token.
            assertNull(new CryptoHelper().getPrivateKey(CryptoHelper.WIDGET_KEY_ALIAS));
            assertEquals("An error occurred validating this device.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            waitFor(() -> view(widget, R.id.auth_login) != null);
        }
    }

    @Test
    public void removingWidgetsDropsTheirMappingsAndTheLastStopsTheAlarm() {
        // Deleting one widget removes only its own mapping and keeps the alarm running for the
        // other.
        int first = mappedWidget("chk-100");
        int second = mappedWidget("sav-200");
        new QuickBalanceAlarm(app).startAlarm(15);
        new QuickBalanceWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        assertNull(mappings.getString(String.valueOf(first), null));
        assertEquals("sav-200", mappings.getString(String.valueOf(second), null));
        assertTrue(alarmRunning());

        // ACTION_APPWIDGET_DISABLED, which Android sends when the last widget goes, must stop the
        // alarm and clear every mapping.
        new QuickBalanceWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(alarmRunning());
        assertTrue(mappings.getAll().isEmpty());
    }

    static String jwt(long expiresInSeconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // exp is the current time in seconds plus the offset: 600 is ten minutes ahead, 240 falls
        // within five minutes, and -10 has already passed.
        String claims = "{\"sub\":\"member-1\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresInSeconds) + "}";
        // Header and claims are base64url without padding, as JWT segments are; the third segment
        // is a fixed string.
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    String token() throws Exception {
        // A one-slot array lets the callback hand its result back. waitFor treats any non-null
        // value, the empty string included, as an answer.
        String[] token = new String[1];
        new WidgetAuthService().getToken(t -> token[0] = t);
        waitFor(() -> token[0] != null);
        return token[0];
    }

    @Test
    public void tokenCacheRefreshAndSignedRequest() throws Exception {
        enroll("member-1");
        String cached = jwt(600);
        // Ten minutes remain, so the cached token comes back unchanged.
        prefs.edit().putString("WidgetAccessToken", cached).commit();
        assertEquals(cached, token());

        // expiring within five minutes, no refresh token: a signed request
        prefs.edit().putString("WidgetAccessToken", jwt(240)).commit();
        String signed = token();
        assertEquals("member-1", new com.auth0.android.jwt.JWT(signed).getSubject());
        // The signed request also stores a refresh token, which the last step of this test uses.
        assertFalse(prefs.getString("WidgetRefreshToken", "").isEmpty());

        // the bank out of reach: the signed request still answers, with an empty token
        prefs.edit().remove("WidgetAccessToken").remove("WidgetRefreshToken").commit();
        // With the bank stopped, the callback must still fire, with an empty string. finally
        // starts a new server so later steps and tests have one, and the device is then enrolled
        // again on it.
        bank.stop();
        try {
            assertEquals("", token());
        } finally {
            bank = BankServer.start();
        }
        enroll("member-1");

        // a refresh the bank refuses falls back to a signed request
        prefs.edit().putString("WidgetAccessToken", jwt(-10)).putString("WidgetRefreshToken", "unknown").commit();
        assertEquals("member-1", new com.auth0.android.jwt.JWT(token()).getSubject());

        // expired with a good refresh token: refreshed (without the signing key, so no signed request)
        String refresh = prefs.getString("WidgetRefreshToken", "");
        // Deleting the signing key rules out a signed request, so a valid token here can only come
        // from the refresh.
        new CryptoHelper().deleteSecureKeyPair(CryptoHelper.WIDGET_KEY_ALIAS);
        prefs.edit().putString("WidgetAccessToken", jwt(-10)).commit();
        assertEquals("member-1", new com.auth0.android.jwt.JWT(token()).getSubject());
        // A successful refresh also replaces the stored refresh token.
        assertFalse(refresh.equals(prefs.getString("WidgetRefreshToken", "")));
    }

    @Test
    public void formatDateIsLocalAndEnglish() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // 12:34 UTC is 07:34 in New York in January, five hours behind; the text uses English
            // names and a 12-hour clock.
            assertEquals("Wednesday, Jan 31, 2024 07:34 AM", new QuickBalanceService().formatDate("2024-01-31T12:34:56.789Z"));
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("Wednesday, Jan 31, 2024 12:34 PM", new QuickBalanceService().formatDate("2024-01-31T12:34:56.789Z"));
            // a date in another form is shown as the server sent it
            assertEquals("2024-01-31", new QuickBalanceService().formatDate("2024-01-31"));
        } finally {
            // The default time zone is process-wide, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(saved);
        }
    }
}
