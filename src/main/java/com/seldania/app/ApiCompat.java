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
    public static /* synthetic */ NotificationChannel createChannel(String string, CharSequence charSequence, int n) {
        return new NotificationChannel(string, charSequence, n);
    }

    /**
     * setTurnScreenOn and setShowWhenLocked require API 27.
     */
    public static /* synthetic */ void setTurnScreenOn(AlarmActivity alarmActivity, boolean z) {
        alarmActivity.setTurnScreenOn(z);
    }

    public static /* synthetic */ Notification.Builder createNotificationBuilder(Context context, String string) {
        return new Notification.Builder(context, string);
    }

    /**
     * checkSelfPermission and requestPermissions require API 23.
     */
    public static /* synthetic */ int checkPermission(MainActivity mainActivity, String string) {
        return mainActivity.checkSelfPermission(string);
    }

    public static /* synthetic */ void requestPermissions(MainActivity mainActivity, String[] stringArray, int n) {
        mainActivity.requestPermissions(stringArray, n);
    }

    public static /* synthetic */ void showWhenLocked(AlarmActivity alarmActivity, boolean z) {
        alarmActivity.setShowWhenLocked(z);
    }

    /**
     * startForegroundService requires API 26. The started service must then call startForeground.
     */
    public static /* synthetic */ ComponentName startForegroundService(AlarmActivity alarmActivity, Intent intent) {
        return alarmActivity.startForegroundService(intent);
    }

    public static /* synthetic */ ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }
}
