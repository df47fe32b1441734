package com.seldania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// Outlined calls to APIs newer than the minimum SDK

public final class ApiCompat {
    /**
     * Requires API 26. Callers must check the SDK level first.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * setTurnScreenOn and setShowWhenLocked require API 27.
     */
    public static void setTurnScreenOn(AlarmActivity alarmActivity, boolean turnScreenOn) {
        alarmActivity.setTurnScreenOn(turnScreenOn);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * checkSelfPermission and requestPermissions require API 23.
     */
    public static int checkPermission(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }

    public static void showWhenLocked(AlarmActivity alarmActivity, boolean showWhenLocked) {
        alarmActivity.setShowWhenLocked(showWhenLocked);
    }

    /**
     * startForegroundService requires API 26. The started service must then call startForeground.
     */
    public static ComponentName startForegroundService(AlarmActivity alarmActivity, Intent intent) {
        return alarmActivity.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }
}
