/*
 * Robolectric tests of what MainActivity does as seen from outside: the page and bar colors on
 * launch, fullscreen video, the outcomes of back, console logging, how long the web view and the
 * media listener live, and picture-in-picture driven by page reports. Every test begins from the
 * same launcher launch and reaches the web view and its clients through Robolectric shadows.
 */
package com.quaderia.tubeflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private KeepAliveWebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        controller = LaunchExample.launchFromLauncher();
        activity = controller.get();
        webView = LaunchExample.webView(activity);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void launchLoadsTheSiteWithBridgeAndDarkBars() {
        assertEquals("https://m.youtube.com", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("AndroidBridge") instanceof NativeBridge);
        assertEquals(Color.parseColor("#070709"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#070709"), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void fullscreenVideoFillsTheWindowUntilBack() {
        // Fullscreen puts the custom view into the web view's parent and hides the web view; back
        // removes it, restores the web view and calls the hide callback without finishing the
        // activity.
        View video = new View(activity);
        boolean[] hidden = {false};
        shadowWebView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(webView.getParent(), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());

        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAwayFromHomeGoesBackOrLoadsHome() {
        // Away from home, back uses the web view's history when it has one and otherwise reloads
        // the home URL rather than leaving.
        webView.loadUrl("https://m.youtube.com/watch?v=1");
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("https://m.youtube.com", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backAtHomeAsksOnceThenExits() {
        // At home the first back only shows a toast and keeps the activity; the second, right
        // after, finishes it.
        activity.onBackPressed();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleGoesToLogAndWebViewOutlivesPauseUntilDestroy() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        // Page console messages must end up in the log under the TubeFlowJS tag.
        chrome.onConsoleMessage(new ConsoleMessage("page says hi", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("TubeFlowJS").stream()
                .anyMatch(log -> log.msg.contains("page says hi")));

        controller.pause();
        // Calling the web view's own onPause must not reach the platform pause, so the page keeps
        // running while the activity is paused.
        webView.onPause();
        assertFalse(shadowWebView.wasOnPauseCalled());

        // The listener exists while the activity lives and is cleared on destroy, so controls stop
        // reaching the page once it is gone.
        assertNotNull(MediaNotificationService.controlListener);
        controller.stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        assertNull(MediaNotificationService.controlListener);
    }

    @Test
    public void pictureInPictureFollowsThePageReport() {
        NativeBridge bridge = (NativeBridge) shadowWebView.getJavascriptInterface("AndroidBridge");
        // With PiP reported unavailable, leaving the app does not enter PiP; idling the main
        // looper first runs the update the bridge posted.
        bridge.updatePictureInPictureState(false, 0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());

        // Once the page reports a 1280x720 video with its rect in CSS pixels, leaving the app
        // enters PiP.
        bridge.updatePictureInPictureState(true, 1280, 720, 0, 56, 360, 203);
        shadowOf(Looper.getMainLooper()).idle();
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The system reports the mode change; Robolectric leaves that to the test
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        // Entering PiP is passed to the page as a script that sets a flag, turns on the bwa-pip
        // class and asks playback to go on.
        String script = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window.__bwaInPip = true;"));
        assertTrue(script, script.contains("classList.toggle('bwa-pip',true)"));
        assertTrue(script, script.contains("window.ytEnsurePlaying()"));
    }
}
