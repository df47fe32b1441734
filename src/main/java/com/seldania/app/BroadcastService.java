/*
 * Keeps a fortune broadcast running in the background as a foreground service, using an ongoing
 * notification with pause and close actions and a timed partial wake lock. ACTION_START only
 * raises the notification and lock. ACTION_TRIGGER_ALARM also loads the bundled page into a hidden
 * WebView on the main thread and polls a JS trigger function until it reports success, an error or
 * the retry limit. serviceWebView, pendingAlarmId and isPaused are shared by these steps. Every
 * stop path ends in stopBroadcastInternally. ServiceBridge serves the page as window.Android: most
 * of its methods do nothing, a few update the notification, and one runs HTTP requests for the
 * page.
 */
package com.seldania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 运势播报前台服务
 *
 * 职责：
 *   1. 在后台时（锁屏 / 切换应用 / 屏幕熄灭）保持运势播报正常执行
 *   2. 通过前台服务（startForeground）+ WakeLock 阻止系统杀进程，确保发声不中断
 *   3. 显示带暂停/关闭按钮的通知
 *   4. 支持暂停（恢复）和关闭（完全停止）操作
 */
public class BroadcastService extends Service {

    /**
     * Log tag shared by the service, the WebView clients and the bridge.
     */
    private static final String TAG = "BroadcastService";
    /**
     * Gap between trigger polls. With the 300 ms first delay and a limit of 20, attempts run with
     * retryCount 0 through 20, so a page that never defines the trigger times out after about 300
     * + 20 × 400 = 8300 ms plus script time.
     */
    private static final long TRIGGER_RETRY_DELAY_MS = 400L;
    /**
     * A result with retryCount equal to this value is the last one accepted before the broadcast
     * is stopped as timed out.
     */
    private static final int TRIGGER_RETRY_LIMIT = 20;

    /**
     * Used both to create the channel and to build notifications on API 26 and above; the two must
     * match for notifications to post.
     */
    public static final String CHANNEL_ID = "fortune_broadcast";
    /**
     * startForeground and every notify call use this one id, so each status update replaces the
     * foreground notification instead of adding a new one.
     */
    public static final int    NOTIFICATION_ID = 1001;

    /**
     * PAUSE and STOP go to BroadcastActionReceiver through the notification buttons.
     * onStartCommand only handles START, TRIGGER_ALARM and FINISH; any other action falls through
     * and just returns START_STICKY.
     */
    public static final String ACTION_PAUSE          = "com.seldania.app.BROADCAST_PAUSE";
    public static final String ACTION_STOP           = "com.seldania.app.BROADCAST_STOP";
    public static final String ACTION_START          = "com.seldania.app.BROADCAST_START";
    public static final String ACTION_TRIGGER_ALARM  = "com.seldania.app.BROADCAST_TRIGGER_ALARM";
    public static final String ACTION_FINISH         = "com.seldania.app.BROADCAST_FINISH";

    /**
     * Assigned in onCreate; every notification update goes through it, so nothing may build or
     * post a notification before onCreate has run.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily on first acquire and then reused for the life of the service.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Drives the notification text and the pause button label. It is reset to false by START and
     * TRIGGER_ALARM and flipped by handlePause.
     */
    private boolean isPaused = false;

    /** 单例引用（供外部直接访问） */
    private static WeakReference<BroadcastService> instance;

    /**
     * Returns null before onCreate, after onDestroy, or once the weak reference has been cleared.
     */
    public static BroadcastService getInstance() {
        return instance != null ? instance.get() : null;
    }

    // ─────────────────────────────────────────────────────────────────
    // 生命周期
    // ─────────────────────────────────────────────────────────────────

    /** 主线程 Handler（用于 WebView JS 调用） */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created, reused and destroyed only in runnables on mainHandler. A null value means no page
     * is loaded, and late callbacks check for null before touching it.
     */
    private WebView serviceWebView;
    /**
     * A value of -1 means there is nothing to trigger. triggerPendingAlarmBroadcast resets it
     * before firing, so a second page-finished callback or a reuse cannot fire the same alarm
     * twice.
     */
    private int pendingAlarmId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else so callers of getInstance can reach the service as soon
        // as it exists.
        instance = new WeakReference<>(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before the first startForeground call in onStartCommand on API 26
        // and above.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent. In that case nothing is started,
        // and START_STICKY keeps the restart behaviour.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (action == null) return START_STICKY;

        switch (action) {
            case ACTION_START: {
                String title = intent.getStringExtra("title");
                // A fresh start clears any earlier pause so the notification shows the pause
                // button, not resume.
                isPaused = false;
                acquireWakeLock();
                startForeground(NOTIFICATION_ID,
                        buildNotification(title != null ? title : "运势播报中...", false));
                break;
            }
            case ACTION_TRIGGER_ALARM: {
                // A missing extra gives -1, which makes ensureServiceWebView return at once. The
                // service then holds only the notification and the wake lock.
                pendingAlarmId = intent.getIntExtra("alarmId", -1);
                isPaused = false;
                acquireWakeLock();
                // Foreground status is entered before the page work is posted, so the service is
                // already foreground while the WebView loads.
                startForeground(NOTIFICATION_ID,
                        buildNotification("正在准备运势播报...", false));
                // WebView 已存在时直接触发，否则创建后在 onPageFinished 回调中触发
                ensureServiceWebView();
                break;
            }
            // Ends the broadcast without calling any JS, unlike handleStop.
            case ACTION_FINISH:
                stopBroadcastInternally("ACTION_FINISH intent");
                break;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The WebView teardown is only posted here, while the wake lock is released at once. Both
        // calls do nothing if stopBroadcastInternally has already run.
        destroyServiceWebView();
        releaseWakeLock();
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Reposts the foreground notification with the current pause state when the app's task is
        // removed.
        Log.w(TAG, "Task removed while broadcast service is active; re-ensure foreground");
        try {
            startForeground(NOTIFICATION_ID, buildNotification("运势播报中...", isPaused));
        } catch (Exception e) {
            Log.e(TAG, "Failed to re-start foreground on task removal", e);
        }
        super.onTaskRemoved(rootIntent);
    }

    // ─────────────────────────────────────────────────────────────────
    // 公开 API
    // ─────────────────────────────────────────────────────────────────

    /** 暂停 / 恢复播报 */
    public void handlePause() {
        // Toggles the state. For example, false becomes true, so the text reads 播报已暂停, the button
        // offers 继续播放 and the page gets _notifPauseTts. The wake lock is left as it is.
        isPaused = !isPaused;
        notificationManager.notify(NOTIFICATION_ID,
                buildNotification(isPaused ? "播报已暂停" : "运势播报中...", isPaused));
        callBroadcastJs(isPaused ? "window._notifPauseTts()" : "window._notifResumeTts()");
    }

    /** 关闭播报（完全停止） */
    public void handleStop() {
        // callBroadcastJs captures the WebView and posts the JS before the teardown below posts
        // destroy. Because mainHandler runs in FIFO order, the stop script runs before the page is
        // blanked.
        callBroadcastJs("window._notifStopBroadcast()");
        stopBroadcastInternally("notification stop button");
    }

    // ─────────────────────────────────────────────────────────────────
    // 隐藏 WebView（无 UI，仅供 JS 引擎执行播报逻辑）
    // ─────────────────────────────────────────────────────────────────

    /** 确保隐藏 WebView 已创建并加载页面（幂等）*/
    private void ensureServiceWebView() {
        // With no alarm pending there is nothing to load the page for.
        if (pendingAlarmId < 0) return;
        // All WebView creation and reuse runs on the main looper, the thread the WebView is bound
        // to.
        mainHandler.post(() -> {
            // Reuse path: the page was loaded before, so it is resumed and triggered at once
            // instead of waiting for onPageFinished.
            if (serviceWebView != null) {
                // WebView 已存在，直接触发（页面可能已就绪）
                updateNotification("播报页面复用中...");
                serviceWebView.onResume();
                serviceWebView.resumeTimers();
                triggerPendingAlarmBroadcast();
                return;
            }
            updateNotification("正在加载播报页面...");

            // Built on the application context with no parent view; it is never attached to a
            // window.
            serviceWebView = new WebView(getApplicationContext());
            WebSettings wvs = serviceWebView.getSettings();
            wvs.setJavaScriptEnabled(true);
            wvs.setDomStorageEnabled(true);
            wvs.setDatabaseEnabled(true);
            wvs.setAllowFileAccess(true);
            wvs.setAllowContentAccess(true);
            wvs.setAllowFileAccessFromFileURLs(true);
            wvs.setAllowUniversalAccessFromFileURLs(true);
            // Lets page audio start with no user gesture, since a hidden WebView never receives
            // touch input.
            wvs.setMediaPlaybackRequiresUserGesture(false);
            wvs.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // Exposes ServiceBridge to the page as window.Android. Its methods are invoked on a
            // WebView background thread, which is why several of them post to mainHandler.
            serviceWebView.addJavascriptInterface(new ServiceBridge(), "Android");
            serviceWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage msg) {
                    if (msg != null) {
                        // Forwards the page's console output to logcat, since the WebView has no
                        // visible devtools surface.
                        Log.d(TAG, "JS console: " + msg.message() + " @" + msg.sourceId() + ":" + msg.lineNumber());
                    }
                    return super.onConsoleMessage(msg);
                }
            });
            serviceWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    updateNotification("播报页面加载中...");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    updateNotification("播报页面已加载，准备触发...");
                    // 主动恢复 WebView 的渲染与计时器
                    view.onResume();
                    view.resumeTimers();
                    triggerPendingAlarmBroadcast();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e(TAG, "WebView load error: " + description + " url=" + failingUrl + " code=" + errorCode);
                    // Only logs and updates the text; this callback neither stops the service nor
                    // triggers the broadcast.
                    updateNotification("播报页面加载失败");
                }
            });

            // Loads the bundled page, which must define window.triggerFortuneBroadcast for the
            // trigger loop to succeed.
            serviceWebView.loadUrl("file:///android_asset/index.html");
        });
    }

    private void triggerPendingAlarmBroadcast() {
        if (serviceWebView == null || pendingAlarmId < 0) return;
        // The id is copied and cleared before the delay, so a repeat call during the 300 ms wait
        // finds -1 and returns.
        final int alarmIdToTrigger = pendingAlarmId;
        pendingAlarmId = -1;
        updateNotification("准备执行播报脚本...");
        mainHandler.postDelayed(
            () -> attemptTriggerBroadcast(alarmIdToTrigger, 0),
            300L
        );
    }

    /**
     * 通过 JS 调用 window.triggerFortuneBroadcast(alarmId)
     */
    private void attemptTriggerBroadcast(int alarmId, int retryCount) {
        // If the WebView was destroyed between polls, the retry chain ends silently here.
        if (serviceWebView == null) return;
        // The script always returns a string: 'triggered', 'missing-trigger', or 'error:' plus the
        // message. Any exception inside the page call is caught and returned this way.
        String script =
            "(function(){" +
            "try{" +
            "if(typeof window.updateAutoBroadcastStatus==='function'){window.updateAutoBroadcastStatus('已连接播报引擎...');}" +
            "if(typeof window.triggerFortuneBroadcast==='function'){window.triggerFortuneBroadcast(" + alarmId + ");return 'triggered';}" +
            "return 'missing-trigger';" +
            "}catch(e){return 'error:' + (e && e.message ? e.message : e);}" +
            "})();";
        // The callback receives the result JSON-encoded, for example with surrounding quotes. It
        // is reposted so the handling runs after the current main-thread work.
        serviceWebView.evaluateJavascript(script, value -> {
            mainHandler.post(() -> handleTriggerAttemptResult(alarmId, retryCount, value));
        });
    }

    private void handleTriggerAttemptResult(int alarmId, int retryCount, String retval) {
        String result = decodeJsString(retval);
        // Success ends the loop; from here the page drives the broadcast through the bridge.
        if ("triggered".equals(result)) {
            updateNotification("已进入播报引擎...");
            return;
        }
        // A thrown error is final and is not retried. For example, "error:x is undefined" tears
        // down the service at once.
        if (result != null && result.startsWith("error:")) {
            Log.e(TAG, "Broadcast trigger failed: " + result);
            updateNotification("播报脚本触发失败");
            stopBroadcastInternally("trigger script error");
            return;
        }
        if (retryCount >= TRIGGER_RETRY_LIMIT) {
            Log.e(TAG, "Broadcast trigger timed out after retries");
            updateNotification("播报脚本加载超时");
            stopBroadcastInternally("trigger script timeout");
            return;
        }
        // Any other result, including missing-trigger or null, schedules another poll with
        // retryCount one higher.
        updateNotification("等待播报脚本就绪...");
        mainHandler.postDelayed(
            () -> attemptTriggerBroadcast(alarmId, retryCount + 1),
            TRIGGER_RETRY_DELAY_MS
        );
    }

    private String decodeJsString(String raw) {
        // A JS undefined or null comes back as the text null, which is mapped to a Java null here.
        if (raw == null || "null".equals(raw)) return null;
        // Strips the outer quotes and unescapes only \n, \" and \\, in that order. For example,
        // the raw value "triggered" with quotes becomes triggered. Unquoted values are returned
        // unchanged.
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1)
                    .replace("\\n", "\n")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\");
        }
        return raw;
    }

    private void destroyServiceWebView() {
        WebView wv = serviceWebView;
        if (wv == null) return;
        // The field is cleared synchronously so later callbacks see null. The WebView itself is
        // torn down on the main thread through the captured local, with any exception ignored.
        serviceWebView = null;
        mainHandler.post(() -> {
            try {
                wv.stopLoading();
                wv.loadUrl("about:blank");
                wv.removeAllViews();
                wv.destroy();
            } catch (Exception ignore) {}
        });
    }

    private void stopBroadcastInternally() {
        // Convenience overload that logs the reason as unknown.
        stopBroadcastInternally("unknown");
    }

    private void stopBroadcastInternally(String reason) {
        Log.w(TAG, "stopBroadcastInternally called, reason=" + reason);
        // Runs teardown first, then removes the notification and calls stopSelf. onDestroy repeats
        // the WebView and lock teardown, which is harmless because the field is null and the lock
        // is no longer held.
        destroyServiceWebView();
        releaseWakeLock();
        stopForeground(true);
        stopSelf();
    }

    // ─────────────────────────────────────────────────────────────────
    // Notification
    // ─────────────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Channels only exist from API 26. The channel is silent and does not vibrate, so the
        // notification is only visual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "运势播报",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("运势播报语音通知");
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String title, boolean paused) {
        // 点击通知 → 打开/切回 App
        Intent openApp = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new one.
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openAppPending = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 暂停 / 恢复按钮 → BroadcastActionReceiver PAUSE
        Intent pauseIntent = new Intent(this, BroadcastActionReceiver.class);
        pauseIntent.setAction(ACTION_PAUSE);
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_UPDATE_CURRENT
        // refreshes their extras on each rebuild.
        PendingIntent pausePending = PendingIntent.getBroadcast(
                this, 1, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 关闭按钮 → BroadcastActionReceiver STOP
        Intent stopIntent = new Intent(this, BroadcastActionReceiver.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getBroadcast(
                this, 2, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // Ongoing, so the user cannot swipe it away. The pause label follows the paused flag
        // passed in.
        return builder
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("星铃闹钟")
                .setContentText(title)
                .setContentIntent(openAppPending)
                .setOngoing(true)
                .addAction(0, paused ? "▶ 继续播放" : "⏸ 暂停播放", pausePending)
                .addAction(0, "✕ 关闭播放", stopPending)
                .build();
    }

    private void updateNotification(String title) {
        // Keeps the current pause state, so status text changes never flip the button label.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(title, isPaused));
    }

    // ─────────────────────────────────────────────────────────────────
    // JS 桥接（通知按钮回调 WebView）
    // ─────────────────────────────────────────────────────────────────

    private void callBroadcastJs(String js) {
        // 优先 serviceWebView，其次 MainActivity 的 WebView；都不存在则仅记录日志
        WebView wv = serviceWebView;
        // Falls back to the WebView returned by MainActivity.getWebViewRef() when no hidden page
        // exists; with neither, the command is only logged.
        if (wv == null) wv = MainActivity.getWebViewRef();
        if (wv != null) {
            final WebView target = wv;
            // The evaluation is posted to the main thread whatever thread the caller is on.
            mainHandler.post(() -> target.evaluateJavascript(js, null));
        } else {
            Log.w(TAG, "callBroadcastJs: no WebView available, ignoring: " + js);
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // WakeLock —— 播报期间阻止 CPU 休眠
    // ─────────────────────────────────────────────────────────────────

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seldania:broadcast");
        }
        if (!wakeLock.isHeld()) {
            // Times out after 10 × 60 × 1000 = 600000 ms, so the lock is freed after ten minutes
            // even if no stop path runs. A repeat acquire while held does not extend it.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    private void releaseWakeLock() {
        // The isHeld check makes this safe to repeat and covers a lock that has already expired.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Bind —— 我们不需要绑定接口
    // ─────────────────────────────────────────────────────────────────

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    // ─────────────────────────────────────────────────────────────────
    // ServiceBridge —— 隐藏 WebView 的 JS ↔ Native 接口
    //
    // 提供页面中调用的 Android.* 方法，服务内不需要的方法为空实现。
    // ─────────────────────────────────────────────────────────────────

    private class ServiceBridge {

        @JavascriptInterface
        public String ping() { return "pong"; }

        /**
         * Always reports the trial as allowed for the hidden page.
         */
        @JavascriptInterface
        public boolean checkTrialStatus() { return true; }   // 服务 WebView 始终放行

        // ── UI 交互 ──
        @JavascriptInterface public void showToast(String msg) {
            // Toasts must be shown from the main thread, so the call is posted from the bridge
            // thread.
            mainHandler.post(() -> Toast.makeText(BroadcastService.this, msg, Toast.LENGTH_SHORT).show());
        }
        @JavascriptInterface public void exitApp() {
            // Ignored so the hidden page cannot end the app.
            Log.d(TAG, "Ignoring exitApp from hidden broadcast WebView");
        }
        @JavascriptInterface public void closeApp() {
            Log.d(TAG, "Ignoring closeApp from hidden broadcast WebView");
        }
        @JavascriptInterface public void saveImageToGallery(String b64DataUrl) { /* noop */ }

        @JavascriptInterface public void persistAlarmSnapshot(String json) { /* noop */ }
        @JavascriptInterface public void setStatusBarColor(String tone) { /* noop */ }

        @JavascriptInterface
        public void startBroadcastNotification(String text) {
            mainHandler.post(() -> {
                // A null or empty text falls back to the default status line.
                updateNotification(text != null && !text.isEmpty() ? text : "运势播报中...");
            });
        }

        @JavascriptInterface
        public void stopBroadcastNotification() {
            Log.d(TAG, "JS->stopBroadcastNotification called from hidden WebView");
            // Lets the page end the broadcast when it finishes. Teardown is posted to the main
            // thread because the WebView is torn down there.
            mainHandler.post(() -> stopBroadcastInternally("JS stopBroadcastNotification"));
        }

        // ── 闹钟（服务 WebView 内不需要，空实现）──
        @JavascriptInterface
        public boolean setAlarm(int id, int hour, String label, int minute, boolean fortune,
                                int ringDuration, int snoozeInterval, int snoozeCount, boolean skipHoliday,
                                boolean vibrate, boolean ringtoneEnabled, String ringtoneUri, String repeatDays) {
            // Always reports failure, since alarms are not scheduled from the hidden page.
            return false;
        }
        @JavascriptInterface public void cancelAlarm(int alarmId) { /* noop */ }
        @JavascriptInterface public void setAlarmRestoreEnabled(boolean enabled) { /* noop */ }
        @JavascriptInterface public void openRingtonePicker() { /* noop */ }
        @JavascriptInterface public void openLocalMusicPicker() { /* noop */ }

        // ── 节假日（服务 WebView 中不处理）──
        @JavascriptInterface public void updateHolidays(String json) { /* noop */ }

        // ── 权限（服务 WebView 中不执行权限申请）──
        @JavascriptInterface
        public String getPermissionStatuses() {
            // Reports every permission as granted, so the page never starts a permission flow
            // here.
            return "{\"notification\":true,\"exactAlarm\":true,\"overlay\":true}";
        }
        @JavascriptInterface public void requestNotificationPermission() { /* noop */ }
        @JavascriptInterface public void openNotificationSettings() { /* noop */ }
        @JavascriptInterface public void openExactAlarmSettings() { /* noop */ }
        @JavascriptInterface public void openOverlaySettings() { /* noop */ }
        @JavascriptInterface public void openAutoStartSettings() { /* noop */ }
        @JavascriptInterface public void openBatteryOptimizationSettings() { /* noop */ }
        @JavascriptInterface public void openBackgroundPopupSettings() { /* noop */ }

        // ── 定位（服务 WebView 中不请求）──
        @JavascriptInterface public void requestLocation() { /* noop */ }

        // ── 支付（服务 WebView 中不处理）──
        @JavascriptInterface public void purchasePremium() { /* noop */ }
        @JavascriptInterface public void payWithAlipay(String orderInfo, String extra) { /* noop */ }

        // ── HTTP 桥（由原生代码发起请求，结果回调 window._nativeHttpCallback）──
        @JavascriptInterface
        public void httpRequest(String url, String method, String headersJson,
                                String body, String callbackId) {
            // 在子线程执行，避免阻塞主线程；最多尝试 3 次
            new Thread(() -> {
                // Null or blank becomes GET; otherwise the method is trimmed and uppercased, for
                // example " post " becomes POST.
                String reqMethod = (method != null && !method.trim().isEmpty()) ? method.trim().toUpperCase() : "GET";
                String normalizedBody = body != null ? body : "";
                byte[] bodyBytes = new byte[0];
                try { bodyBytes = normalizedBody.getBytes("UTF-8"); } catch (Exception ignore) {}
                Exception lastError = null;

                // Up to three attempts. Any exception is retried, including a bad URL or bad
                // header JSON. Waits are 300 ms after the first failure and 600 ms after the
                // second, with no wait after the third.
                for (int attempt = 1; attempt <= 3; attempt++) {
                    HttpURLConnection conn = null;
                    try {
                        URL urlObj = new URL(url);
                        conn = (HttpURLConnection) urlObj.openConnection();
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestMethod(reqMethod);
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setUseCaches(false);
                        conn.setRequestProperty("Connection", "close");
                        // These defaults are set first, so a header with the same name in
                        // headersJson replaces them.
                        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("User-Agent", "SeldaNia/1.0 (Android)");

                        if (headersJson != null && !headersJson.isEmpty()) {
                            JSONObject headers = new JSONObject(headersJson);
                            Iterator<String> keys = headers.keys();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                conn.setRequestProperty(k, headers.getString(k));
                            }
                        }

                        // Only non-GET and non-HEAD requests send a body, streamed with its exact
                        // UTF-8 byte length. An empty body still sends zero bytes.
                        if (!"GET".equals(reqMethod) && !"HEAD".equals(reqMethod)) {
                            conn.setDoOutput(true);
                            conn.setFixedLengthStreamingMode(bodyBytes.length);
                            try (OutputStream os = conn.getOutputStream()) {
                                os.write(bodyBytes);
                                os.flush();
                            }
                        }

                        int statusCode = conn.getResponseCode();
                        // Statuses 200 to 399 read the normal stream and others read the error
                        // stream. HTTP error statuses therefore count as success, are not retried
                        // and are passed to JS with their code.
                        InputStream in = statusCode >= 200 && statusCode < 400
                                ? conn.getInputStream()
                                : conn.getErrorStream();
                        StringBuilder response = new StringBuilder();
                        if (in != null) {
                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(in, "UTF-8"))) {
                                char[] buf = new char[4096];
                                int n;
                                while ((n = reader.read(buf)) != -1) response.append(buf, 0, n);
                            }
                        }

                        // The callback receives callbackId, the status, the JSON-quoted body and a
                        // null error. If the page is gone, the result is only logged.
                        mainHandler.post(() -> {
                            WebView target = serviceWebView;
                            if (target != null) {
                                String js = "window._nativeHttpCallback('"
                                        + callbackId + "',"
                                        + statusCode + ","
                                        + JSONObject.quote(response.toString()) + ",null)";
                                target.evaluateJavascript(js, null);
                            } else {
                                Log.w(TAG, "httpRequest success callback: serviceWebView is null, callbackId=" + callbackId);
                            }
                        });
                        // Returning ends the thread after the first success; the finally block
                        // still disconnects.
                        return;
                    } catch (Exception e) {
                        lastError = e;
                        if (attempt < 3) {
                            try { Thread.sleep(300L * attempt); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
                        }
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }

                if (lastError == null) lastError = new RuntimeException("unknown error");
                // Builds the error text as the exception's simple class name plus its message,
                // falling back to toString when the message is null.
                final String errMsg = lastError.getClass().getSimpleName() + ": " +
                        (lastError.getMessage() != null ? lastError.getMessage() : lastError.toString());
                mainHandler.post(() -> {
                    WebView target = serviceWebView;
                    if (target != null) {
                        // The failure callback passes status 0 and a null body, with the quoted
                        // error message as the last argument.
                        String js = "window._nativeHttpCallback('" + callbackId + "',0,null," +
                                JSONObject.quote(errMsg) + ")";
                        target.evaluateJavascript(js, null);
                    } else {
                        Log.w(TAG, "httpRequest error callback: serviceWebView is null, callbackId=" + callbackId + ", err=" + errMsg);
                    }
                });
            }).start();
        }
    }
}
