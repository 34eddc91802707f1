/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its data payload. Nudge messages
 * are logged and dropped. PUSH_AUTH messages either get an immediate AUTHORIZE reply through
 * PushAuthService or open PushAuthActivity with every data entry as an intent extra. Any other
 * type that carries a notification payload is shown as a system notification that opens
 * MainActivity at the given actionPage. A message whose data map is empty is ignored, even if it
 * has a notification. Token changes, whether pushed through onNewToken or fetched with
 * getFirebaseToken, are stored through MainActivity.setFirebaseToken.
 */
package com.jalretia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class A3FirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "A3FirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived(From: " + remoteMessage.getFrom() + ")");

        try {
            // Check if message contains a data payload.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload keys: " + remoteMessage.getData().keySet());

                // Get data map
                Map<String, String> data = remoteMessage.getData();

                // Check if a Nudge is received
                String isNudge = data.get("isNudge");

                // Boolean.parseBoolean returns true only if new String is "true" ignoring case. All other values
                // will return false.
                boolean isNudgeFlag = Boolean.parseBoolean(isNudge);

                // A nudge ends handling here, before the messageType switch, so a message with
                // isNudge=true is never shown or answered even if it is also PUSH_AUTH.
                if (isNudgeFlag) {
                    Log.d(TAG, "nudge notification received");
                    return;
                }

                String actionPage = data.get("actionPage");

                Log.d(TAG, "Push Notification ActionPage: " + actionPage);

                String messageType = data.get("messageType");

                Log.d(TAG, "messageType: " + messageType);

                Log.d(TAG, "otp: ** redacted **");

                // A missing messageType becomes "default" because switching on a null String
                // throws NullPointerException; any unrecognised type also takes the default
                // branch.
                if (messageType == null) {
                    messageType = "default";
                }

                // Check if we can send an auto response.
                final String autoRespond = data.get("autoRespond");
                Log.d(TAG, "autoRespond: " + autoRespond);

                switch (messageType) {
                    case "PUSH_AUTH":
                        Log.d(TAG, "PushAuth handled in onMessageRecieved");
                        // The same rule as isNudge applies: only "true", in any case, enables the
                        // auto response, and a missing key gives false.
                        boolean autoRespondFlag = Boolean.parseBoolean(autoRespond);

                        if (autoRespondFlag) {
                            // Answers without showing anything to the user, using only values from
                            // the data map.
                            sendAutoResponse(data);
                        } else {
                            // a data-only message has no notification, and the screen then shows no title or body
                            if (remoteMessage.getNotification() != null) {
                                // These puts change the same map that displayPushAuth copies into
                                // intent extras, so a notification title or body replaces any data
                                // entries under the keys title and body.
                                data.put("title", remoteMessage.getNotification().getTitle());
                                data.put("body", remoteMessage.getNotification().getBody());
                            }
                            displayPushAuth(data);
                        }
                        break;

                    default:
                        // Check if message contains a notification payload.
                        if (remoteMessage.getNotification() != null) {
                            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                            // Only the notification title and body and actionPage reach the
                            // notification; the other data entries are not used, and a message
                            // with no notification payload shows nothing.
                            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), actionPage);
                        }

                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle      FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, String actionPage) {
        try {
            Log.d(TAG, "sendNotification: " + messageBody);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("actionPage", actionPage);
            // Request code 1 is fixed, so FLAG_UPDATE_CURRENT puts the latest actionPage into the
            // one shared PendingIntent. FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE states
            // the mutability that Android 12 and later require.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // BankingApplication.onCreate creates this channel; on Android 8 and later a
            // notification posted to a channel that does not exist is not shown.
            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageBody))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 100 means each new message replaces the previous notification instead
            // of adding another.
            notificationManager.notify(100, notificationBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Display Push Auth activity
     *
     * @param data push message data passed to the activity as extras
     */
    public void displayPushAuth(Map<String, String> data) {
        try {
            // The context is only checked for null and is not otherwise used: when it is null the
            // push is dropped, and the intent is built from this service instead.
            Context context = MainActivity.getAppContext();
            if (context != null) {
                Intent intent = new Intent(this, PushAuthActivity.class);
                // Starting an activity from a Service needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
                // closes any activities stacked above an existing PushAuthActivity in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Every data entry becomes a String extra under its own key; for example, data
                // {nonce=abc, userId=u1} gives the extras nonce and userId. Only the keys are
                // logged.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                    Log.d(TAG, entry.getKey() + ": ** redacted **");
                }

                intent.putExtra("appInForeground", true);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Called when refreshed FCM token is received.
     *
     * @param token Refreshed token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The new value goes to the same MainActivity setter that getFirebaseToken uses.
        MainActivity.setFirebaseToken(token);

        sendRegistrationToServer(token);
    }

    /**
     * The call returns at once; the token reaches MainActivity.setFirebaseToken later, in the
     * completion listener. On failure the stored token stays as it was.
     */
    public static void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "Refreshed token: " + token);
                        MainActivity.setFirebaseToken(token);
                    }
                });
    }

    private void sendRegistrationToServer(String token) {
        // Intentionally empty.
    }

    /**
     * Builds an AUTHORIZE reply from the push data; any of the keys missing from data is passed as
     * null.
     */
    private void sendAutoResponse(Map<String, String> data) {
        String deviceId = MainActivity.getDeviceId(this.getApplicationContext());

        String userId = data.get("userId");
        String nonce = data.get("nonce");
        String sessionId = data.get("sessionId");
        String eventType = data.get("eventType");
        String transactionId = data.get("transactionId");

        String timestamp = Utils.getISO8601Timestamp();

        PushAuthResponse pushAuthResponse = new PushAuthResponse(deviceId,
                sessionId,
                userId,
                eventType,
                transactionId,
                nonce,
                "AUTHORIZE",
                timestamp);
        PushAuthService pushAuthService = new PushAuthService();
        pushAuthService.sendResponse(pushAuthResponse, null, null, null);
    }
}
