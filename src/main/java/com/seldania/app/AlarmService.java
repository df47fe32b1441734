/*
 * Runs a ringing alarm as a foreground service. Each start command reads the alarm settings from
 * the intent extras and holds a partial wake lock. It then posts an ongoing high-priority
 * notification whose full-screen intent opens AlarmActivity with the same settings, and starts
 * looping vibration and a ringtone. The vibrator and ringtone are kept in fields so the stop
 * methods can cancel them, and each new start stops the previous ones first. onCreate registers
 * the channel the notification uses on Android O and later, and onDestroy stops playback and
 * releases the wake lock.
 */
package com.seldania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class AlarmService extends Service {
    public static final String CHANNEL_ID = "alarm_channel";
    public static final int NOTIFICATION_ID = 2001;

    private Vibrator vibrator;
    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives only when the system restarts the service without a command, so
        // there are no settings to ring with and the service stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The lock is taken before any other work so the CPU stays awake while the notification
        // and sound are set up.
        acquireWakeLock();

        String label = intent.getStringExtra("label");
        int hour = intent.getIntExtra("hour", 0);
        int minute = intent.getIntExtra("minute", 0);
        boolean fortune = intent.getBooleanExtra("fortune", false);
        int alarmId = intent.getIntExtra("alarmId", -1);
        int ringDuration = intent.getIntExtra("ringDuration", 5);
        int snoozeInterval = intent.getIntExtra("snoozeInterval", 5);
        int snoozeCount = intent.getIntExtra("snoozeCount", 3);
        boolean skipHoliday = intent.getBooleanExtra("skipHoliday", false);
        boolean vibrate = intent.getBooleanExtra("vibrate", true);
        boolean ringtoneEnabled = intent.getBooleanExtra("ringtoneEnabled", true);
        String ringtoneUri = intent.getStringExtra("ringtoneUri");
        String repeatDays = intent.getStringExtra("repeatDays");

        // 构建启动 AlarmActivity 的 intent（用于全屏通知 + Activity 跳转）
        Intent activityIntent = new Intent(this, AlarmActivity.class);
        activityIntent.putExtra("label", label);
        activityIntent.putExtra("hour", hour);
        activityIntent.putExtra("minute", minute);
        activityIntent.putExtra("fortune", fortune);
        activityIntent.putExtra("alarmId", alarmId);
        activityIntent.putExtra("ringDuration", ringDuration);
        activityIntent.putExtra("snoozeInterval", snoozeInterval);
        activityIntent.putExtra("snoozeCount", snoozeCount);
        activityIntent.putExtra("skipHoliday", skipHoliday);
        activityIntent.putExtra("vibrate", vibrate);
        activityIntent.putExtra("ringtoneEnabled", ringtoneEnabled);
        // A missing repeat list is passed on as the empty JSON array "[]", so the activity always
        // receives parseable text.
        activityIntent.putExtra("repeatDays", repeatDays != null ? repeatDays : "[]");
        if (ringtoneUri != null) activityIntent.putExtra("ringtoneUri", ringtoneUri);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The alarm id is the request code, so each alarm gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when the same id rings again, and a missing id
        // (-1) shares request code 0.
        int reqCode = alarmId == -1 ? 0 : alarmId;
        PendingIntent piActivity = PendingIntent.getActivity(this, reqCode, activityIntent, piFlags);

        // 构建并启动前台通知
        String title = label != null ? label : "闹钟";
        String timeStr = String.format("%02d:%02d", hour, minute);
        Notification notification = buildAlarmNotification(title, timeStr, piActivity);
        // The notification is posted before playback starts, so the service is already in the
        // foreground while the alarm sounds.
        startForeground(NOTIFICATION_ID, notification);

        // A new alarm replaces one that is still ringing, so the old sound and vibration stop first.
        stopVibration();
        stopRingtone();
        if (vibrate) startVibration();
        if (ringtoneEnabled) startRingtone(ringtoneUri);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVibration();
        stopRingtone();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void stopVibration() {
        // The field is cleared after cancelling so a repeated stop call does nothing.
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            // The reference is dropped whether or not it was playing, so startRingtone always
            // creates a fresh Ringtone.
            if (ringtone.isPlaying()) ringtone.stop();
            ringtone = null;
        }
    }

    public void stopAlarmService() {
        stopVibration();
        stopRingtone();
        // Passing true also removes the notification; stopSelf then leads to onDestroy, which
        // releases the wake lock.
        stopForeground(true);
        stopSelf();
    }

    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern is delay, on, off, on in milliseconds, and repeat index 0 loops the
                // whole pattern until cancel() is called.
                long[] pattern = {0, 800, 600, 800};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void startRingtone(String uriStr) {
        try {
            Uri uri;
            // A null or empty URI falls back to the default alarm sound, and if none is set, to
            // the default notification sound.
            if (uriStr != null && !uriStr.isEmpty()) uri = Uri.parse(uriStr);
            else uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                // Looping is only available from Android P; on older versions the ringtone plays
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "闹钟提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("闹钟响铃与振动");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 800, 600, 800});
            // The channel has no sound of its own because startRingtone plays the audio, which
            // would otherwise sound twice.
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private Notification buildAlarmNotification(String title, String time, PendingIntent piFullScreen) {
        // Before Android O there are no channels, so urgency comes from PRIORITY_MAX on the
        // builder instead.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText("闹钟 " + time)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setFullScreenIntent(piFullScreen, true);
        return builder.build();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The lock object is created once and reused across later start commands.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seldania:alarm_service");
        }
        // The 10 * 60 * 1000 ms timeout (600000 ms, ten minutes) is set only when the lock is not
        // held, so another alarm arriving while it is held does not extend it.
        if (!wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
    }

    private void releaseWakeLock() {
        // The isHeld check skips releasing a lock that its timeout has already let go.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
