/*
 * Checks MainActivity under Robolectric. After startup, its WebView holds the bundled index page
 * and an "Android" bridge, and notification permission has been requested. The second test calls
 * the bridge to open the alarm ringtone picker, returns a picked URI and checks that the page
 * callback receives it.
 */
package com.seldania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageWithBridgeAndAsksForNotifications() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // getWebViewRef is static, so the WebView is read from the class rather than from the
        // activity instance.
        ShadowWebView web = shadowOf(MainActivity.getWebViewRef());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Android"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void ringtonePickerResultReachesPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = MainActivity.getWebViewRef();
        ((MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android")).openRingtonePicker();
        // Runs anything the bridge call queued on the main looper before the started intent is
        // inspected.
        shadowOf(activity.getMainLooper()).idle();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/alarm/7")));
        // The expected script carries the URI as a quoted string with each slash escaped as \/.
        assertEquals("window._onRingtonePicked(\"content:\\/\\/media\\/alarm\\/7\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
