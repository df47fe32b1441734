package com.seldania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Rings an alarm through AlarmService and opens the screen its full-screen notification opens. */
    private AlarmActivity ring(boolean fortune, int snoozeCount) {
        Intent alarm = new Intent(app, AlarmService.class)
                .putExtra("label", "晨跑").putExtra("hour", 7).putExtra("minute", 5)
                .putExtra("fortune", fortune).putExtra("alarmId", 12).putExtra("ringDuration", 2)
                .putExtra("snoozeInterval", 10).putExtra("snoozeCount", snoozeCount);
        AlarmService service = Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1).get();
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
    }

    private void assertEnded(AlarmActivity activity) {
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTimeAndLabel() {
        AlarmActivity activity = ring(false, 3);
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.alarm_time)).getText().toString());
        assertEquals("晨跑", ((TextView) activity.findViewById(R.id.alarm_label)).getText().toString());
    }

    @Test
    public void dismissStopsRingingAndStartsFortuneBroadcast() {
        AlarmActivity activity = ring(true, 3);
        activity.findViewById(R.id.btn_dismiss).performClick();

        assertEnded(activity);
        Intent broadcast = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastService.ACTION_TRIGGER_ALARM, broadcast.getAction());
        assertEquals(12, broadcast.getIntExtra("alarmId", -1));
    }

    @Test
    public void snoozeArmsAlarmAgainWithOneSnoozeLessAndIsGoneAtZero() {
        AlarmActivity activity = ring(false, 1);
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.btn_snooze).performClick();

        assertEnded(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        long delay = snoozed.triggerAtTime - before;
        assertTrue(delay >= 10 * 60 * 1000L && delay < 10 * 60 * 1000L + 5000);
        Intent again = shadowOf(snoozed.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), again.getComponent().getClassName());
        assertEquals(12, shadowOf(snoozed.operation).getRequestCode());
        assertEquals(0, again.getIntExtra("snoozeCount", -1));
        assertEquals("晨跑", again.getStringExtra("label"));

        assertEquals(View.GONE, ring(false, 0).findViewById(R.id.btn_snooze).getVisibility());
    }

    @Test
    public void ringDurationTimeoutEndsAsDismiss() {
        AlarmActivity activity = ring(false, 3);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEnded(activity);
    }
}
