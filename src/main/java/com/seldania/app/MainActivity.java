package com.seldania.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 主界面：全屏 WebView 显示 assets/index.html，并以 "Android" 之名挂上 JsBridge。
 */
public class MainActivity extends Activity {

    private static final int REQUEST_NOTIFICATION_PERMISSION = 1;
    private static final int REQUEST_RINGTONE = 2;

    /** 当前页面的 WebView（BroadcastService 在其隐藏 WebView 不存在时回调这里） */
    private static WeakReference<WebView> webViewRef;

    public static WebView getWebViewRef() {
        return webViewRef != null ? webViewRef.get() : null;
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings wvs = webView.getSettings();
        wvs.setJavaScriptEnabled(true);
        wvs.setDomStorageEnabled(true);
        wvs.setAllowFileAccess(true);
        webView.addJavascriptInterface(new JsBridge(), "Android");
        setContentView(webView);
        webViewRef = new WeakReference<>(webView);
        webView.loadUrl("file:///android_asset/index.html");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ApiCompat.checkPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ApiCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        webViewRef = null;
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RINGTONE || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
            webView.evaluateJavascript("window._onRingtonePicked("
                    + JSONObject.quote(uri.toString()) + ")", null);
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("SeldaNia", Context.MODE_PRIVATE);
    }

    // ─────────────────────────────────────────────────────────────────
    // JsBridge —— 页面的 Android.* 方法
    // ─────────────────────────────────────────────────────────────────

    class JsBridge {

        @JavascriptInterface public void showToast(String msg) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }

        // ── 闹钟 ──
        /** 按 BootReceiver 的方式装上闹钟：extras 同名，时间取 computeNextTrigger 的下一次 */
        @JavascriptInterface
        public boolean setAlarm(int id, int hour, String label, int minute, boolean fortune,
                                int ringDuration, int snoozeInterval, int snoozeCount,
                                boolean skipHoliday, boolean vibrate, boolean ringtoneEnabled,
                                String ringtoneUri, String repeatDays) {
            Bundle extras = new Bundle();
            extras.putString("label", label);
            extras.putInt("hour", hour);
            extras.putInt("minute", minute);
            extras.putBoolean("fortune", fortune);
            extras.putInt("alarmId", id);
            extras.putInt("ringDuration", ringDuration);
            extras.putInt("snoozeInterval", snoozeInterval);
            extras.putInt("snoozeCount", snoozeCount);
            extras.putBoolean("skipHoliday", skipHoliday);
            extras.putBoolean("vibrate", vibrate);
            extras.putBoolean("ringtoneEnabled", ringtoneEnabled);
            extras.putString("ringtoneUri", ringtoneUri);
            extras.putString("repeatDays", repeatDays != null ? repeatDays : "[]");
            return AlarmReceiver.schedule(MainActivity.this, extras, BootReceiver.computeNextTrigger(
                    hour, minute, AlarmReceiver.parseArray(repeatDays)).getTimeInMillis());
        }

        @JavascriptInterface
        public void cancelAlarm(int alarmId) {
            PendingIntent pi = PendingIntent.getBroadcast(MainActivity.this, alarmId,
                    new Intent(MainActivity.this, AlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi != null && am != null) {
                am.cancel(pi);
                pi.cancel();
            }
        }

        /** BootReceiver 开机时从这份快照恢复闹钟 */
        @JavascriptInterface public void persistAlarmSnapshot(String json) {
            prefs().edit().putString("alarm_snapshot_json", json).apply();
        }

        @JavascriptInterface public void setAlarmRestoreEnabled(boolean enabled) {
            prefs().edit().putBoolean("alarm_restore_enabled", enabled).apply();
        }

        /** 节假日（"yyyy-MM-dd" 的 JSON 数组），AlarmReceiver 据此跳过 skipHoliday 的闹钟 */
        @JavascriptInterface public void updateHolidays(String json) {
            prefs().edit().putString("holidays_json", json).apply();
        }

        /** 系统铃声选择器，选中的 URI 经 window._onRingtonePicked(uri) 回到页面 */
        @JavascriptInterface public void openRingtonePicker() {
            Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            runOnUiThread(() -> startActivityForResult(picker, REQUEST_RINGTONE));
        }

        // ── 运势播报 ──
        @JavascriptInterface
        public void startBroadcastNotification(String text) {
            Intent intent = new Intent(MainActivity.this, BroadcastService.class)
                    .setAction(BroadcastService.ACTION_START)
                    .putExtra("title", text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.startForegroundService(MainActivity.this, intent);
            } else {
                startService(intent);
            }
        }

        /** 服务已在前台，普通 startService 即可 */
        @JavascriptInterface
        public void stopBroadcastNotification() {
            startService(new Intent(MainActivity.this, BroadcastService.class)
                    .setAction(BroadcastService.ACTION_FINISH));
        }
    }
}
