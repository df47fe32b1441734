package com.seldania.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Full-screen alarm opened by AlarmService's notification. It shows the time and label over the
 * lock screen; 关闭 ends the ringing (and starts the fortune broadcast for a fortune alarm), 稍后提醒
 * arms the alarm again snoozeInterval minutes ahead. After ringDuration minutes without a tap it
 * ends as 关闭 does.
 */
public class AlarmActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiCompat.showWhenLocked(this, true);
            ApiCompat.setTurnScreenOn(this, true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        String label = intent.getStringExtra("label");
        // The same "HH:MM" and title as AlarmService's notification.
        ((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d",
                intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0)));
        ((TextView) findViewById(R.id.alarm_label)).setText(label != null ? label : "闹钟");

        findViewById(R.id.btn_dismiss).setOnClickListener(v -> dismiss());
        View snooze = findViewById(R.id.btn_snooze);
        if (intent.getIntExtra("snoozeCount", 3) > 0) {
            snooze.setOnClickListener(v -> snooze());
        } else {
            snooze.setVisibility(View.GONE);
        }
        handler.postDelayed(this::dismiss, intent.getIntExtra("ringDuration", 5) * 60 * 1000L);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void stopRinging() {
        handler.removeCallbacksAndMessages(null);
        // AlarmService's onDestroy stops sound and vibration and releases its wake lock.
        stopService(new Intent(this, AlarmService.class));
    }

    private void dismiss() {
        stopRinging();
        if (getIntent().getBooleanExtra("fortune", false)) {
            Intent broadcast = new Intent(this, BroadcastService.class)
                    .setAction(BroadcastService.ACTION_TRIGGER_ALARM)
                    .putExtra("alarmId", getIntent().getIntExtra("alarmId", -1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.startForegroundService(this, broadcast);
            } else {
                startService(broadcast);
            }
        }
        finish();
    }

    private void snooze() {
        stopRinging();
        Bundle extras = getIntent().getExtras();
        extras.putInt("snoozeCount", extras.getInt("snoozeCount", 3) - 1);
        AlarmReceiver.schedule(this, extras,
                System.currentTimeMillis() + extras.getInt("snoozeInterval", 5) * 60 * 1000L);
        finish();
    }
}
