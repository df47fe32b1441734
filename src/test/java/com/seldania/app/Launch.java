/*
 * Resolves the activity that the manifest marks as the launcher and runs it through its lifecycle
 * under Robolectric. It then prints the activity's title, the URL its WebView last loaded and
 * whether an "Android" JavaScript interface is attached.
 */
package com.seldania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a launcher would, under Robolectric's Android: `mvn -q test -Dtest=Launch`.
 * It is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so the test follows whichever
        // activity is declared there instead of naming one.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start and resume, so the content view and any page load exist
        // before the views are read.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // The cast below assumes the content frame's first child is a WebView; any other root view
        // throws ClassCastException.
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf((WebView) shown);
        System.out.println("Started " + launcher.getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("Android bridge attached: " + (web.getJavascriptInterface("Android") != null));
    }
}
