package com.seldania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BroadcastService trigger(int alarmId) {
        Intent intent = new Intent(app, BroadcastService.class)
                .setAction(BroadcastService.ACTION_TRIGGER_ALARM).putExtra("alarmId", alarmId);
        BroadcastService service = Robolectric.buildService(BroadcastService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app.getMainLooper()).idle();
        return service;
    }

    private WebView hiddenWebView(BroadcastService service) throws Exception {
        Field field = BroadcastService.class.getDeclaredField("serviceWebView");
        field.setAccessible(true);
        return (WebView) field.get(service);
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BroadcastService.NOTIFICATION_ID);
    }

    @Test
    public void triggerLoadsPageAndCallsTriggerFortuneBroadcastOnceLoaded() throws Exception {
        WebView webView = hiddenWebView(trigger(7));
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.triggerFortuneBroadcast(7)"));
    }

    @Test
    public void notificationPauseAndCloseButtonsReachTheService() throws Exception {
        BroadcastService service = trigger(7);
        WebView webView = hiddenWebView(service);

        shown().actions[0].actionIntent.send();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("▶ 继续播放", shown().actions[0].title.toString());
        assertEquals("window._notifPauseTts()", shadowOf(webView).getLastEvaluatedJavascript());

        shown().actions[1].actionIntent.send();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Calls ServiceBridge.httpRequest as the page would and waits for the page's callback. */
    private String httpRequest(String url, String callbackId) throws Exception {
        WebView webView = hiddenWebView(trigger(1));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod("httpRequest",
                String.class, String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, url, "POST", "{\"X-Test\":\"1\"}", "ping", callbackId);
        String prefix = "window._nativeHttpCallback('" + callbackId + "'";
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(app.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
        }
        throw new AssertionError("no callback for " + callbackId);
    }

    @Test
    public void httpRequestAnswersThroughNativeHttpCallback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("window._nativeHttpCallback('a1',201,\"got ping 1\",null)",
                    httpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", "a1"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String failed = httpRequest("http://127.0.0.1:" + closedPort + "/", "a2");
        assertTrue(failed, failed.startsWith("window._nativeHttpCallback('a2',0,null,\"ConnectException"));
    }

    @Test
    public void pageBroadcastButtonStartsAndFinishesBroadcastService() {
        Robolectric.setupActivity(MainActivity.class);
        MainActivity.JsBridge page = (MainActivity.JsBridge) shadowOf(MainActivity.getWebViewRef()).getJavascriptInterface("Android");

        page.startBroadcastNotification("今日运势");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastService.ACTION_START, start.getAction());
        assertEquals("今日运势", start.getStringExtra("title"));

        page.stopBroadcastNotification();
        assertEquals(BroadcastService.ACTION_FINISH, shadowOf(app).getNextStartedService().getAction());
    }
}
