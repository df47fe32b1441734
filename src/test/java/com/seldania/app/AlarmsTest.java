package com.seldania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private MainActivity.JsBridge page;
    private Calendar tomorrow;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Robolectric.setupActivity(MainActivity.class);
        page = (MainActivity.JsBridge) shadowOf(MainActivity.getWebViewRef()).getJavascriptInterface("Android");
        tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
    }

    private String tomorrowOnly() {
        return "[" + (tomorrow.get(Calendar.DAY_OF_WEEK) - 1) + "]";
    }

    private Intent firedIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void setAlarmArmsExactAlarmForNextRepeatDayAndCancelRemovesIt() {
        assertTrue(page.setAlarm(5, 6, "晨跑", 30, true, 2, 10, 2, false, true, true, "", tomorrowOnly()));

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        Intent intent = firedIntent(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("晨跑", intent.getStringExtra("label"));
        assertEquals(30, intent.getIntExtra("minute", 0));
        assertEquals(10, intent.getIntExtra("snoozeInterval", 0));
        assertEquals(tomorrowOnly(), intent.getStringExtra("repeatDays"));

        page.cancelAlarm(5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmRingsThroughAlarmServiceAndOneTimeAlarmIsNotArmedAgain() {
        page.setAlarm(3, 6, "起床", 30, false, 5, 5, 3, false, true, false, "", "[]");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        assertEquals("起床", started.getStringExtra("label"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(shown.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void secondAlarmWhileFirstRingsLeavesNoRingtoneBehindWhenStopped() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri first = Uri.parse("content://media/alarm/1");
        Uri second = Uri.parse("content://media/alarm/2");
        for (Uri uri : new Uri[]{first, second}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class,
                new Intent(app, AlarmService.class).putExtra("ringtoneUri", first.toString())).create().startCommand(0, 1);
        Field field = AlarmService.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        Ringtone firstRingtone = (Ringtone) field.get(controller.get());
        assertTrue(firstRingtone.isPlaying());

        controller.withIntent(new Intent(app, AlarmService.class).putExtra("ringtoneUri", second.toString())).startCommand(0, 2);
        controller.destroy();
        assertFalse(firstRingtone.isPlaying());
    }

    @Test
    public void repeatingAlarmIsArmedAgainWhenItFires() {
        page.setAlarm(4, 6, "晨跑", 30, false, 5, 5, 3, false, true, true, "", tomorrowOnly());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();

        ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        assertEquals(tomorrow.getTimeInMillis(), again.triggerAtTime);
        assertEquals(tomorrowOnly(), firedIntent(again).getStringExtra("repeatDays"));
    }

    @Test
    public void skipHolidayAlarmStaysSilentOnStoredHoliday() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        page.updateHolidays("[\"" + today + "\"]");
        page.setAlarm(6, 6, "上班", 30, false, 5, 5, 3, true, true, true, "", tomorrowOnly());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootRestoresEnabledAlarmsFromSnapshotOnlyWhenRestoreIsOn() {
        Calendar today = (Calendar) tomorrow.clone();
        today.add(Calendar.DATE, -1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        page.persistAlarmSnapshot("{\"alarms\":["
                + "{\"id\":8,\"hour\":6,\"min\":30,\"label\":\"晨跑\",\"enabled\":true,\"repeat\":" + tomorrowOnly() + "},"
                + "{\"id\":9,\"hour\":7,\"min\":0,\"label\":\"关掉的\",\"enabled\":false,\"repeat\":[]},"
                + "{\"id\":10,\"hour\":0,\"min\":0,\"label\":\"周会\",\"enabled\":true,\"repeat\":[" + (today.get(Calendar.DAY_OF_WEEK) - 1) + "]}]}");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(boot);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        page.setAlarmRestoreEnabled(true);
        app.sendBroadcast(boot);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm restored = alarms.peekNextScheduledAlarm();
        assertEquals(tomorrow.getTimeInMillis(), restored.triggerAtTime);
        assertEquals(8, firedIntent(restored).getIntExtra("alarmId", 0));
        assertEquals(30, firedIntent(restored).getIntExtra("minute", 0));
        // Today's only repeat day, its time already passed: next week, not tomorrow.
        today.add(Calendar.DATE, 7);
        ScheduledAlarm weekly = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().get(0) == restored ? 1 : 0);
        assertEquals(10, firedIntent(weekly).getIntExtra("alarmId", 0));
        assertEquals(today.getTimeInMillis(), weekly.triggerAtTime);
    }
}
