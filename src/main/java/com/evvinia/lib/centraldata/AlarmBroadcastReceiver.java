/*
 * The alarm is an inexact, elapsed-realtime wakeup alarm that broadcasts back to this receiver,
 * and onReceive passes the work on with a flag that is true only for the boot broadcast. start and
 * stop build their PendingIntent the same way (request code 0, an explicit intent for this class),
 * so stop cancels the alarm start set.
 */
package com.evvinia.lib.centraldata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The repeating maintenance alarm (AppInit.scheduleAlarms): start/stop schedule or cancel it;
 * each alarm, and the boot broadcast, starts the alarm actions through CloudSync.startAlarmService.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Both values are read only when start runs. With the defaults, the first alarm comes about 15
     * minutes after start and then about hourly, and the system may shift each one.
     */
    public static long repeatInterval = AlarmManager.INTERVAL_HOUR;
    public static long initialDelay = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudSync.startAlarmService(context, Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()));
    }

    public static void start(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + initialDelay, repeatInterval, getAlarmIntent(context));
    }

    public static void stop(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent instead of making a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
