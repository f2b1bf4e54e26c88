/*
 * Drives the daily OTA check: a repeating inexact alarm broadcasts ACTION_REFRESH_FW_CATALOG, and
 * onReceive answers it by starting OTA progress logging and sending wakeful work to
 * OtaEnqueueService. setAlarm, clearAlarm and isAlarmSet all build the same broadcast
 * PendingIntent (request code 0, same action), which is what lets them find and cancel one
 * another's alarm.
 */
package com.torterex.smarty.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;
import com.torterex.smarty.service.OtaEnqueueService;

import java.util.Calendar;

public class OtaReceiver extends BroadcastReceiver {
    public static final String ACTION_REFRESH_FW_CATALOG = "gopro.wtf";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_REFRESH_FW_CATALOG)) {
            OtaProgressLogger.beginLoggingOtaDownload();
            OtaProgressLogger.printUpdate(OtaReceiver.class.getSimpleName(), "new catalog noticed received");
            Log.d(OtaEnqueueService.TAG, "OtaReceiver - enqueue request sent");
            OtaEnqueueService.sendWakefulWork(context, OtaEnqueueService.class);
        }
    }

    public static void setAlarm(Context context) {
        if (!isAlarmSet(context)) {
            OtaProgressLogger.printUpdate("OTA setting repeating alarm: " + OtaProgressLogger.getTime());
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Adds a day, then forces the hour to 4 while keeping minutes and seconds: at 15:30
            // Monday this gives 15:30 Tuesday, then 04:30 Tuesday.
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.HOUR_OF_DAY, 4);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, // Alarm type
                    calendar.getTimeInMillis(), // First trigger tomorrow in the 4 AM hour, local time
                    AlarmManager.INTERVAL_DAY, // Interval
                    alarmIntentFactory(context));
        }
    }

    public static void clearAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntentFactory(context));
        // Cancelling the PendingIntent itself, not only the alarm, matters because isAlarmSet
        // looks for it with FLAG_NO_CREATE; left alive, setAlarm would treat the alarm as set and
        // never reschedule.
        alarmIntentFactory(context).cancel();
    }

    private static PendingIntent alarmIntentFactory(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(OtaReceiver.ACTION_REFRESH_FW_CATALOG), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean isAlarmSet(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                OtaReceiver.ACTION_REFRESH_FW_CATALOG), PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }
}
