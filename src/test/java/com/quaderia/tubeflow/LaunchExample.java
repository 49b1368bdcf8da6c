package com.quaderia.tubeflow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the phone's launcher does and prints what it shows. Run: mvn -q test -Dtest=LaunchExample */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        ActivityController<MainActivity> controller = launchFromLauncher();
        ShadowWebView shadow = shadowOf(webView(controller.get()));
        System.out.println("Launched " + controller.getIntent().getComponent().getClassName());
        System.out.println("Web view loads " + shadow.getLastLoadedUrl());
        System.out.println("JS interface AndroidBridge: " + shadow.getJavascriptInterface("AndroidBridge"));
    }

    /** Resolves the manifest's launcher intent and starts MainActivity with it. */
    static ActivityController<MainActivity> launchFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The web view MainActivity put in its root container. */
    static KeepAliveWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (KeepAliveWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
