/*
 * Schedules and cancels the repeating broadcast that refreshes QuickBalanceWidget. The pending
 * intent stands for the alarm, and whether it exists stands for whether the alarm runs. For that
 * reason every method builds it the same way.
 */
package com.jalretia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The repeating alarm that asks QuickBalanceWidget to refresh the balances.
 */
public class QuickBalanceAlarm {

    private final Context context;

    public QuickBalanceAlarm(Context context) {
        this.context = context;
    }

    /**
     * Same component, action and request code 0 each time, so every call names the one
     * PendingIntent that the system keeps.
     */
    private PendingIntent updateIntent(int flags) {
        Intent intent = new Intent(context, QuickBalanceWidget.class);
        intent.setAction(context.getPackageName() + QuickBalanceWidget.ACTION_APPWIDGET_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isAlarmRunning() {
        // FLAG_NO_CREATE returns null instead of creating one, so this only reports an alarm that
        // start set up and stop has not cancelled.
        return updateIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }

    /** Repeats every given number of minutes, replacing a running alarm. */
    public void startAlarm(int minutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying as long keeps large minute counts from overflowing int; for example, 15
        // minutes gives 900000 ms, and the first run is one interval from now.
        long interval = minutes * 60_000L;
        PendingIntent pendingIntent = updateIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first makes a new call replace the old schedule instead of adding a second
        // one.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, pendingIntent);
    }

    public void stopAlarm() {
        PendingIntent pendingIntent = updateIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes isAlarmRunning report false afterwards.
            pendingIntent.cancel();
        }
    }
}
