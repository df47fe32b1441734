/*
 * Reschedules alarms after device boot from a JSON snapshot stored in the app's SharedPreferences,
 * but only when the restore flag there is set. Each enabled entry becomes a bundle of extras with
 * the same keys AlarmService reads. Its next trigger time comes from computeNextTrigger, and the
 * bundle goes to AlarmReceiver.schedule. A toast reports how many schedule calls returned true.
 */
package com.seldania.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action delivered here is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        restoreEnabledAlarms(context);
    }

    private void restoreEnabledAlarms(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SeldaNia", Context.MODE_PRIVATE);
        // Restoring is opt-in, because a missing flag reads as false.
        if (!sp.getBoolean("alarm_restore_enabled", false)) {
            return;
        }
        String snapshotJson = sp.getString("alarm_snapshot_json", "");
        if (snapshotJson == null || snapshotJson.isEmpty()) {
            return;
        }
        int restoredCount = 0;
        try {
            JSONObject root = new JSONObject(snapshotJson);
            // A snapshot without an "alarms" array restores nothing and shows no toast.
            JSONArray alarmList = root.optJSONArray("alarms");
            if (alarmList == null) {
                return;
            }
            for (int i = 0; i < alarmList.length(); i++) {
                JSONObject alarm = alarmList.optJSONObject(i);
                // Entries that are not objects, or that lack "enabled" set to true, are skipped.
                if (alarm == null || !alarm.optBoolean("enabled", false)) {
                    continue;
                }
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                int alarmId = alarm.optInt("id", 0);
                int hour = alarm.optInt("hour", 7);
                // The snapshot stores minutes under "min", while the extra is named "minute"; a
                // missing hour defaults to 7.
                int minute = alarm.optInt("min", 0);
                alarmIntent.putExtra("label", alarm.optString("label", "闹钟"));
                alarmIntent.putExtra("hour", hour);
                alarmIntent.putExtra("minute", minute);
                alarmIntent.putExtra("fortune", alarm.optBoolean("fortune", false));
                alarmIntent.putExtra("alarmId", alarmId);
                alarmIntent.putExtra("ringDuration", alarm.optInt("ringDuration", 5));
                alarmIntent.putExtra("snoozeInterval", alarm.optInt("snoozeInterval", 5));
                alarmIntent.putExtra("snoozeCount", alarm.optInt("snoozeCount", 3));
                alarmIntent.putExtra("skipHoliday", alarm.optBoolean("skipHoliday", false));
                alarmIntent.putExtra("vibrate", alarm.optBoolean("vibrate", true));
                alarmIntent.putExtra("ringtoneEnabled", alarm.optBoolean("ringtoneEnabled", true));
                // A missing URI becomes the empty string, which AlarmService's startRingtone
                // treats like null and replaces with the default alarm sound.
                alarmIntent.putExtra("ringtoneUri", alarm.optString("ringtoneUri", ""));
                JSONArray repeat = alarm.optJSONArray("repeat");
                alarmIntent.putExtra("repeatDays", repeat != null ? repeat.toString() : "[]");

                Calendar calendar = computeNextTrigger(hour, minute, repeat);
                // The Intent only carries the extras here; its bundle and the computed time in
                // milliseconds are what schedule receives, and only a true result is counted.
                if (AlarmReceiver.schedule(context, alarmIntent.getExtras(), calendar.getTimeInMillis())) {
                    restoredCount++;
                }
            }
        } catch (Exception e) {
            // Any parse error ends the loop. Alarms scheduled before it stay scheduled, but no
            // toast is shown for them.
            return;
        }
        if (restoredCount > 0) {
            Toast.makeText(context, "星铃闹钟：已恢复 " + restoredCount + " 个闹钟", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Days in repeat are 0 = Sunday through 6 = Saturday (DAY_OF_WEEK minus 1). Example: on
     * Wednesday (3) with repeat [1], offset 5 gives Monday; offset 7 is today's day next week.
     */
    static Calendar computeNextTrigger(int hour, int minute, JSONArray repeat) {
        Calendar now = Calendar.getInstance();
        try {
            if (repeat != null && repeat.length() > 0) {
                int today = now.get(Calendar.DAY_OF_WEEK) - 1;
                // Offsets run through 7 inclusive, so today's weekday can still match one week
                // ahead when today's time has passed.
                for (int offset = 0; offset <= 7; offset++) {
                    int day = (today + offset) % 7;
                    if (!containsDay(repeat, day)) {
                        continue;
                    }
                    Calendar cal = (Calendar) now.clone();
                    cal.add(Calendar.DATE, offset);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // Offset 0 is accepted only while the time is still ahead today. For example,
                    // on Wednesday at 09:00 with repeat [3] and an alarm at 08:00, offset 0 is
                    // rejected and offset 7 gives next Wednesday at 08:00.
                    if (offset > 0 || cal.getTimeInMillis() > now.getTimeInMillis()) {
                        return cal;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // A null or empty repeat list, a list with no day in 0..6, or an exception lands here and
        // gives the next daily occurrence. For example, at 08:00 an alarm for 07:00 moves to
        // tomorrow, and one for 09:00 stays today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= now.getTimeInMillis()) {
            cal.add(Calendar.DATE, 1);
        }
        return cal;
    }

    private static boolean containsDay(JSONArray repeat, int day) {
        for (int i = 0; i < repeat.length(); i++) {
            // Entries that are not integers read as -1, so they never match a day.
            if (repeat.optInt(i, -1) == day) {
                return true;
            }
        }
        return false;
    }
}
