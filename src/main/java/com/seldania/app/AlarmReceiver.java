package com.seldania.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Receives an armed alarm: starts AlarmService with its extras unless a skipHoliday alarm falls
 * on a stored holiday, and arms a repeating alarm again for its next day.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(intent.getBooleanExtra("skipHoliday", false) && isHolidayToday(context))) {
            Intent service = new Intent(context, AlarmService.class);
            service.putExtras(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
        JSONArray repeat = parseArray(intent.getStringExtra("repeatDays"));
        if (repeat.length() > 0) {
            schedule(context, intent.getExtras(), BootReceiver.computeNextTrigger(
                    intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0), repeat)
                    .getTimeInMillis());
        }
    }

    /**
     * Arms the alarm whose extras are given for AlarmReceiver at triggerAt, exact and allowed
     * while idle, with the alarm id as request code. Returns whether AlarmManager took it.
     */
    static boolean schedule(Context context, Bundle extras, long triggerAt) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtras(extras);
        PendingIntent pi = PendingIntent.getBroadcast(context, extras.getInt("alarmId", 0),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exact timing that also fires during Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
        return true;
    }

    /** A JSON array such as repeatDays; what is not one reads as empty. */
    static JSONArray parseArray(String json) {
        try {
            return new JSONArray(json != null ? json : "[]");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Holidays are the page's "yyyy-MM-dd" dates that MainActivity stored. */
    private boolean isHolidayToday(Context context) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String json = context.getSharedPreferences("SeldaNia", Context.MODE_PRIVATE)
                .getString("holidays_json", "[]");
        JSONArray holidays = parseArray(json);
        for (int i = 0; i < holidays.length(); i++) {
            if (today.equals(holidays.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
