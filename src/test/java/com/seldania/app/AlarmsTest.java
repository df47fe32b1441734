package com.seldania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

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
        page.persistAlarmSnapshot("{\"alarms\":["
                + "{\"id\":8,\"hour\":6,\"min\":30,\"label\":\"晨跑\",\"enabled\":true,\"repeat\":" + tomorrowOnly() + "},"
                + "{\"id\":9,\"hour\":7,\"min\":0,\"label\":\"关掉的\",\"enabled\":false,\"repeat\":[]}]}");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(boot);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        page.setAlarmRestoreEnabled(true);
        app.sendBroadcast(boot);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm restored = alarms.peekNextScheduledAlarm();
        assertEquals(tomorrow.getTimeInMillis(), restored.triggerAtTime);
        assertEquals(8, firedIntent(restored).getIntExtra("alarmId", 0));
        assertEquals(30, firedIntent(restored).getIntExtra("minute", 0));
    }
}
