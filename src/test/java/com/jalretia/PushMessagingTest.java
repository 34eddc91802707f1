/*
 * Drives the Firebase messaging service directly under Robolectric and checks what each kind of
 * incoming message produces. A message can produce a posted notification whose tap opens a page in
 * MainActivity, nothing at all for nudges and data-less messages, an automatic push-authorization
 * answer sent to the local BankServer, or the PushAuthActivity screen whose buttons send that
 * answer. The bank records answers, which tests read back by session id and nonce. Each test
 * builds its own service in setUp. message() assembles the Bundle form that RemoteMessage parses,
 * and PUSH_AUTH is the shared base payload that tests copy and alter.
 */
package com.jalretia;

import static com.jalretia.QuickBalanceWidgetTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.jalretia.standin.BankServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    /**
     * One server serves the whole class: it is started before the first test and stopped after the
     * last. Tests that need separate answers therefore use distinct session ids, such as s-approve
     * and s-deny.
     */
    static BankServer bank;

    Application app;
    A3FirebaseMessagingService service;
    NotificationManager notifications;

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
        MainActivityTest.startHost();
        app = RuntimeEnvironment.getApplication();
        // Built and created through Robolectric so its lifecycle runs; tests then call
        // onMessageReceived and onNewToken on it directly instead of going through Firebase.
        service = Robolectric.buildService(A3FirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The message as Firebase Cloud Messaging delivers it: data entries and an optional notification. */
    static RemoteMessage message(String title, String body, String... data) {
        // The notification keys are only added when a title is given, so passing null yields a
        // data-only message, which the last step of pushAuthScreenSendsApproveOrDeny relies on.
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        // data is read as key, value pairs. An odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a repeated key keeps the later value.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Key, value pairs for a push-authorization request. Tests clone it and overwrite a value by
     * index: index 5 holds the nonce value and index 7 the session id value.
     */
    static final String[] PUSH_AUTH = {"messageType", "PUSH_AUTH", "userId", "member-1", "nonce", "n-1",
            "sessionId", "s-1", "eventType", "LOGIN", "transactionId", "t-1"};

    /**
     * Appends more pairs after the base ones without changing the base array; for example,
     * PUSH_AUTH's 12 entries plus autoRespond, true give a 14-entry array.
     */
    static String[] with(String[] data, String... more) {
        String[] all = java.util.Arrays.copyOf(data, data.length + more.length);
        System.arraycopy(more, 0, all, data.length, more.length);
        return all;
    }

    @Test
    public void notificationMessageIsPostedAndOpensItsPage() {
        service.onMessageReceived(message("Deposit received", "Your deposit of $20 posted.", "actionPage", "/accounts/chk-100"));
        // Exactly one notification must be posted, on the banking_notifications channel, which the
        // service must also have created.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("banking_notifications", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("banking_notifications"));
        assertEquals("Deposit received", posted.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent carries actionPage from the message data, which is how MainActivity
        // learns which page to open.
        assertEquals("/accounts/chk-100", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("actionPage"));

        // a newer message replaces the notification, and its tap opens the newer page
        service.onMessageReceived(message("Transfer sent", "Your transfer posted.", "actionPage", "/transfers"));
        posted = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Launching MainActivity with the tap intent must load BASE followed by the message's
        // actionPage, here BASE + /transfers.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(MainActivityTest.BASE + "/transfers", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void nudgesAndMessagesWithoutDataPostNothing() {
        // isNudge true suppresses the notification even though actionPage is present. A message
        // with no data entries at all is dropped as well.
        service.onMessageReceived(message("Hi", "nudge", "isNudge", "true", "actionPage", "/x"));
        service.onMessageReceived(message("No data", "only a notification"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // an unknown messageType takes the default path
        service.onMessageReceived(message("Other", "text", "messageType", "OTHER"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void autoRespondedPushAuthReachesTheBank() throws Exception {
        // autoRespond true makes the service answer without showing anything. The answer goes over
        // the network, so waitFor polls until the bank has recorded it for session s-1 and nonce
        // n-1.
        service.onMessageReceived(message("Sign-in", "Approve?", with(PUSH_AUTH, "autoRespond", "true")));
        waitFor(() -> bank.pushAuthAnswer("s-1", "n-1") != null);
        JsonObject answer = bank.pushAuthAnswer("s-1", "n-1");
        assertEquals("AUTHORIZE", answer.get("response").getAsString());
        assertEquals("member-1", answer.get("userId").getAsString());
        assertEquals("LOGIN", answer.get("eventType").getAsString());
        assertEquals("t-1", answer.get("transactionId").getAsString());
        // The device id in the answer must match the one MainActivity derives for this
        // application.
        assertEquals(MainActivity.getDeviceId(app), answer.get("deviceId").getAsString());
        // Only the ending Z, marking a UTC timestamp, is checked, since the exact time cannot be
        // predicted.
        assertTrue(answer.get("timestamp").getAsString().endsWith("Z"));
        // No notification is posted for an auto-answered request.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Sends a push-authorization request with the given session id and no autoRespond entry. It
     * checks that the service started PushAuthActivity with appInForeground true and the nonce
     * n-1, then builds that activity from the same intent so its buttons can be pressed.
     */
    PushAuthActivity openPushAuth(String sessionId) {
        String[] data = PUSH_AUTH.clone();
        data[7] = sessionId;
        service.onMessageReceived(message("Sign-in request", "Is this you?", data));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAuthActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("appInForeground", false));
        assertEquals("n-1", intent.getStringExtra("nonce"));
        return Robolectric.buildActivity(PushAuthActivity.class, intent).setup().get();
    }

    @Test
    public void pushAuthScreenSendsApproveOrDeny() throws Exception {
        PushAuthActivity approve = openPushAuth("s-approve");
        assertEquals("Sign-in request", ((TextView) approve.findViewById(R.id.push_auth_title)).getText().toString());
        assertEquals("Is this you?", ((TextView) approve.findViewById(R.id.push_auth_body)).getText().toString());
        approve.findViewById(R.id.push_auth_approve).performClick();
        // waitFor polls until the screen is finishing, and only then is the bank asked for the
        // answer recorded under s-approve.
        waitFor(approve::isFinishing);
        assertEquals("AUTHORIZE", bank.pushAuthAnswer("s-approve", "n-1").get("response").getAsString());

        PushAuthActivity deny = openPushAuth("s-deny");
        deny.findViewById(R.id.push_auth_deny).performClick();
        waitFor(deny::isFinishing);
        assertEquals("DENY", bank.pushAuthAnswer("s-deny", "n-1").get("response").getAsString());

        // a data-only message, without a notification, opens the screen too
        service.onMessageReceived(message(null, null, PUSH_AUTH));
        assertEquals(PushAuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIncompleteAnswerIsRefusedWithAToast() throws Exception {
        // Index 5 is the nonce value, so the request reaches the screen with an empty nonce.
        String[] data = PUSH_AUTH.clone();
        data[5] = "";
        service.onMessageReceived(message("Sign-in request", "Is this you?", data));
        PushAuthActivity screen = Robolectric.buildActivity(PushAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.push_auth_approve).performClick();
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.push_auth_failure), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTokenIsStoredAndHandedToThePage() {
        service.onNewToken("fcm-token-1");
        // The token is saved under FirebaseToken in the default preferences, which is where the
        // page hand-off below finds it.
        assertEquals("fcm-token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("FirebaseToken", ""));
        MainActivity activity = MainActivityTest.launch(null);
        // Calling onPageFinished by hand plays a finished page load. The activity then hands the
        // stored token to the page by evaluating registerVendorPushId.
        shadowOf(activity.getWebView()).getWebViewClient().onPageFinished(activity.getWebView(), MainActivityTest.BASE);
        assertEquals("registerVendorPushId('fcm-token-1');", shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationViewShowsItsLayout() {
        NotificationView view = Robolectric.buildActivity(NotificationView.class).setup().get();
        assertFalse(view.isFinishing());
        // The title view is reached by position: the first child of the first child of the content
        // frame.
        TextView name = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Banking", name.getText().toString());
    }
}
