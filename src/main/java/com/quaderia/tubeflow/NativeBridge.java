package com.quaderia.tubeflow;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Exposed to the page as window.AndroidBridge. The methods run on the JS bridge thread,
 * so each hands its work to the UI thread through the web view.
 */
public class NativeBridge {
    private final MainActivity activity;
    private WebView webView;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    // Whether the page's video can go into PiP, its size and its rect in CSS pixels
    @JavascriptInterface
    public void updatePictureInPictureState(boolean available, int videoWidth, int videoHeight,
                                            int left, int top, int width, int height) {
        webView.post(() -> activity.updatePictureInPictureState(
                available, videoWidth, videoHeight, left, top, width, height));
    }

    // What the page plays; position and duration in seconds
    @JavascriptInterface
    public void updateMediaState(String title, String artist, boolean playing,
                                 double position, double duration) {
        Intent intent = new Intent(activity, MediaNotificationService.class)
                .putExtra(MediaNotificationService.EXTRA_TITLE, title)
                .putExtra(MediaNotificationService.EXTRA_ARTIST, artist)
                .putExtra(MediaNotificationService.EXTRA_PLAYING, playing)
                .putExtra(MediaNotificationService.EXTRA_POSITION, (long) (position * 1000))
                .putExtra(MediaNotificationService.EXTRA_DURATION, (long) (duration * 1000));
        webView.post(() -> activity.startForegroundService(intent));
    }
}
