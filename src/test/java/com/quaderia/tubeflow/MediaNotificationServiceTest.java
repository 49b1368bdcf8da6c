/*
 * End-to-end test from a page report through the bridge to the service's notification, and from
 * its buttons and session callbacks back to scripts run in the page. The start intent the activity
 * recorded is replayed into a real service instance, and a button press is simulated by feeding
 * the intent saved in its PendingIntent back into onStartCommand.
 */
package com.quaderia.tubeflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationServiceTest {
    @Test
    public void reportShowsNotificationAndControlsReachThePage() {
        MainActivity activity = LaunchExample.launchFromLauncher().get();
        ShadowWebView page = shadowOf(LaunchExample.webView(activity));
        NativeBridge bridge = (NativeBridge) page.getJavascriptInterface("AndroidBridge");

        // 10.5 s and 200 s travel as 10500 and 200000 ms; idling runs the posted
        // startForegroundService so the started intent is recorded.
        bridge.updateMediaState("Song", "Singer", true, 10.5, 200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedService();
        MediaNotificationService service = Robolectric.buildService(MediaNotificationService.class, started)
                .create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
        // Playing is true, so the second button is the pause variant.
        String[] buttons = {"이전", "일시정지", "다음", "정지"};
        assertEquals(buttons.length, notification.actions.length);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(buttons[i], notification.actions[i].title);
        }

        press(service, notification.actions[0]);
        assertEquals("window.ytPrev && window.ytPrev();", page.getLastEvaluatedJavascript());
        press(service, notification.actions[1]);
        assertEquals("window.ytPause && window.ytPause();", page.getLastEvaluatedJavascript());
        press(service, notification.actions[2]);
        assertEquals("window.ytNext && window.ytNext();", page.getLastEvaluatedJavascript());
        // Session callbacks reach the same page functions; a 42000 ms seek becomes 42.0 seconds in
        // the script.
        service.sessionCallback.onPlay();
        assertEquals("window.ytPlay && window.ytPlay();", page.getLastEvaluatedJavascript());
        service.sessionCallback.onSeekTo(42000);
        assertEquals("window.ytSeek && window.ytSeek(42.0);", page.getLastEvaluatedJavascript());

        // Stop pauses the page and also takes the service out of the foreground and stops it.
        press(service, notification.actions[3]);
        assertEquals("window.ytPause && window.ytPause();", page.getLastEvaluatedJavascript());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Delivers the intent the button's PendingIntent wraps, as the system would when the button is
     * tapped.
     */
    private static void press(MediaNotificationService service, Notification.Action button) {
        service.onStartCommand(shadowOf(button.actionIntent).getSavedIntent(), 0, 2);
    }
}
