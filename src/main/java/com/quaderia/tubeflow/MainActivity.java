/*
 * Hosts one KeepAliveWebView in a dark FrameLayout and loads the mobile YouTube site. It exposes
 * NativeBridge to page scripts and installs a WebChromeClient for console logging, asset
 * re-injection and fullscreen video. It also registers a listener that MediaNotificationService
 * uses to drive the page's playback functions. Callers report picture-in-picture (PiP)
 * availability, video size and on-page position through updatePictureInPictureState. From that
 * state, pictureInPictureParams builds the system parameters used for manual and automatic PiP
 * entry. The fullscreen fields customView and customViewCallback are shared by the chrome client,
 * the insets listener, the PiP parameters and the back handling, which all key off whether a
 * fullscreen view is showing.
 */
package com.quaderia.tubeflow;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {
    private KeepAliveWebView webView;
    private FrameLayout rootContainer;
    /**
     * This is non-null exactly while a fullscreen video view is attached to rootContainer. It is
     * set in onShowCustomView and cleared only by hideCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private boolean pipAvailable;
    /**
     * Stays 16:9 until a caller reports a usable video size.
     */
    private Rational pipAspectRatio = new Rational(16, 9);
    /**
     * Holds the video's on-screen bounds in pixels, or null when no usable bounds were reported.
     * It is used as the PiP source hint only while no fullscreen view is showing.
     */
    private Rect pipSourceRect = null;
    /**
     * Starting at 0 makes the first home-page press show the toast, because the elapsed time is
     * far over 2000 ms.
     */
    private long backPressedTime = 0;
    private NativeBridge bridge;
    /**
     * A reference is kept so onDestroy clears the service's static listener only if it still
     * points at this instance.
     */
    private MediaNotificationService.PlaybackControlListener controlListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 시스템 바 색상 + 최고 주사율 설정
        Window window = getWindow();
        // Translucency must be cleared and system-bar background drawing enabled for the two color
        // calls below to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#070709"));
        window.setNavigationBarColor(Color.parseColor("#070709"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true);
            try {
                Display display = getDisplay();
                if (display != null) {
                    // Picks the mode with the highest refresh rate. Because the comparison is
                    // strict, ties keep the first mode: for modes at 60, 120 and 120 Hz, the first
                    // 120 Hz mode wins. Any failure is ignored and leaves the default mode.
                    Display.Mode[] modes = display.getSupportedModes();
                    Display.Mode best = null;
                    for (Display.Mode mode : modes) {
                        if (best == null || mode.getRefreshRate() > best.getRefreshRate()) {
                            best = mode;
                        }
                    }
                    if (best != null) {
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.preferredDisplayModeId = best.getModeId();
                        window.setAttributes(params);
                    }
                }
            } catch (Exception ignored) {}
        }

        // Dark root background; pads the top by the status bar inset unless fullscreen or in PiP
        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Color.parseColor("#070709"));
        // While fullscreen or in PiP the padding is zero. Otherwise, on API 30 and up, the top
        // padding equals the status-bar height. Below API 30 this listener leaves the padding as
        // it is. Later calls to requestApplyInsets rerun this logic.
        rootContainer.setOnApplyWindowInsetsListener((view, insets) -> {
            if (customView != null || isInPictureInPictureMode()) {
                view.setPadding(0, 0, 0, 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                view.setPadding(0, top, 0, 0);
            }
            return insets;
        });

        // Initialize the WebView
        webView = new KeepAliveWebView(this);
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootContainer);

        // Initialize the native bridge exposed to JS
        bridge = new NativeBridge(this);
        bridge.setWebView(webView);
        // The bridge is registered before the first loadUrl, so the first page already sees the
        // AndroidBridge object.
        webView.addJavascriptInterface(bridge, "AndroidBridge");

        // Pipe console messages back to Android Logcat
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                android.util.Log.d("TubeFlowJS", "[" +
                    consoleMessage.messageLevel() + "] " +
                    consoleMessage.message() + " (" +
                    consoleMessage.sourceId() + ":" +
                    consoleMessage.lineNumber() + ")");
                // Returning true marks the message as handled after it is logged.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // 진행률이 60%를 넘으면 에셋을 다시 주입
                if (progress > 60 && view instanceof KeepAliveWebView) {
                    ((KeepAliveWebView) view).injectCustomAssets(view);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is active is refused by telling its
                // callback that the view is already hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                rootContainer.setPadding(0, 0, 0, 0);
                rootContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Hiding the WebView leaves the fullscreen view as the only visible child. The
                // padding was zeroed just above so the video fills the window.
                webView.setVisibility(View.GONE);
                // Posting waits for the new view to be laid out, so pictureInPictureParams can
                // measure its visible rect. The identity check skips the update if the view was
                // hidden or replaced in the meantime.
                view.post(() -> {
                    if (customView == view) {
                        setPictureInPictureParams(pictureInPictureParams());
                    }
                });
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });

        // The same object is stored in the service's static field and in this activity's field so
        // onDestroy can compare them.
        MediaNotificationService.controlListener = controlListener = new MediaNotificationService.PlaybackControlListener() {
            @Override
            public void onPlay() {
                // evaluateJavascript must run on the UI thread, so each callback switches to it.
                // Each script checks that the page function exists, so a missing function does
                // nothing.
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.ytPlay && window.ytPlay();", null));
            }

            @Override
            public void onPause() {
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.ytPause && window.ytPause();", null));
            }

            @Override
            public void onNext() {
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.ytNext && window.ytNext();", null));
            }

            @Override
            public void onPrev() {
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.ytPrev && window.ytPrev();", null));
            }

            @Override
            public void onSeek(long positionMs) {
                // Converts milliseconds to seconds for the page: 90500 ms becomes 90.5.
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.ytSeek && window.ytSeek(" + (positionMs / 1000.0) + ");", null));
            }
        };

        // Back handling via the system dispatcher on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, back gestures reach handleCustomBack through this
            // dispatcher at overlay priority.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY, this::handleCustomBack);
        }

        // Load YouTube mobile
        webView.loadUrl("https://m.youtube.com");
    }

    public void enterPictureInPicture() {
        android.util.Log.d("TubeFlowPiP", "enterPiP called, pipAvailable=" + pipAvailable + " SDK=" + Build.VERSION.SDK_INT);
        // Entry happens only on API 26 and up, and only after a caller has marked PiP available. A
        // refusal from the system is logged instead of propagating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipAvailable) {
            try {
                enterPictureInPictureMode(pictureInPictureParams());
                android.util.Log.d("TubeFlowPiP", "enterPiP SUCCESS");
            } catch (IllegalStateException e) {
                android.util.Log.w("TubeFlowPiP", "PiP entry unavailable", e);
            }
        }
    }

    public void updatePictureInPictureState(boolean available, int videoWidth, int videoHeight) {
        // Passing zero width and height clears the source rect, because the rect needs both to
        // exceed 50.
        updatePictureInPictureState(available, videoWidth, videoHeight, 0, 0, 0, 0);
    }

    public void updatePictureInPictureState(boolean available, int videoWidth, int videoHeight, int left, int top, int width, int height) {
        // The ratio must lie between 1:2.39 and 2.39:1, the range PiP accepts. For example,
        // 1920x1080 is about 1.78 and is kept as 1920:1080. A size of 3840x1080 is about 3.56 and
        // falls back to 16:9, as do zero or negative sizes.
        double ratioValue = videoHeight > 0 ? ((double) videoWidth / videoHeight) : (16d / 9d);
        Rational nextRatio = (ratioValue < 1d / 2.39 || ratioValue > 2.39 || videoWidth <= 0 || videoHeight <= 0)
                ? new Rational(16, 9)
                : new Rational(videoWidth, videoHeight);
        // Position and size arrive in density-independent units and are scaled to pixels. For
        // example, a width of 360 at density 3 becomes 1080 px. Rects 50 units wide or tall or
        // smaller are treated as absent.
        if (width > 50 && height > 50) {
            float density = getResources().getDisplayMetrics().density;
            int sourceLeft = (int) (left * density);
            int sourceTop = (int) (top * density);
            int sourceRight = sourceLeft + (int) (width * density);
            int sourceBottom = sourceTop + (int) (height * density);
            pipSourceRect = new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
        } else {
            pipSourceRect = null;
        }
        // With unchanged availability and ratio, the params are still pushed so a new source rect
        // takes effect, but the fields are not rewritten and nothing is logged.
        if (pipAvailable == available && pipAspectRatio.equals(nextRatio)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { setPictureInPictureParams(pictureInPictureParams()); } catch (Exception ignored) {}
            }
            return;
        }
        pipAvailable = available;
        pipAspectRatio = nextRatio;
        android.util.Log.d("TubeFlowPiP", "pipAvailable SET to " + pipAvailable + " ratio=" + nextRatio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { setPictureInPictureParams(pictureInPictureParams()); } catch (Exception ignored) {}
        }
    }

    private PictureInPictureParams pictureInPictureParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(pipAspectRatio);
        // The fullscreen view's actual on-screen rect takes precedence over the rect reported by
        // callers. If that view is not visible, no hint is set.
        if (customView != null) {
            Rect sourceRect = new Rect();
            if (customView.getGlobalVisibleRect(sourceRect)) {
                builder.setSourceRectHint(sourceRect);
            }
        } else if (pipSourceRect != null) {
            builder.setSourceRectHint(pipSourceRect);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up, auto-enter follows pipAvailable, so the system can enter PiP by
            // itself when the user leaves. Older versions rely on onUserLeaveHint.
            builder.setAutoEnterEnabled(pipAvailable).setSeamlessResizeEnabled(true);
            android.util.Log.d("TubeFlowPiP", "setAutoEnterEnabled=" + pipAvailable + " seamlessResize=true");
        }
        return builder.build();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        android.util.Log.d("TubeFlowPiP", "onUserLeaveHint pipAvailable=" + pipAvailable + " SDK=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipAvailable) {
            enterPictureInPicture();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        android.util.Log.d("TubeFlowPiP", "onPictureInPictureModeChanged inPip=" + isInPictureInPictureMode);
        // Tells the page its PiP state through a global flag and a root CSS class. On entry it
        // also scrolls to the top and asks the page to keep playing.
        webView.evaluateJavascript(
                "window.__bwaInPip = " + isInPictureInPictureMode + ";" +
                "document.documentElement.classList.toggle('bwa-pip'," + isInPictureInPictureMode + ");" +
                (isInPictureInPictureMode ? "window.scrollTo(0,0); if(window.ytEnsurePlaying){window.ytEnsurePlaying();}" : ""),
                null
        );
        // Reruns the insets listener so the top padding is dropped in PiP and restored when PiP
        // ends.
        rootContainer.requestApplyInsets();
        if (isInPictureInPictureMode) {
            // The play request is repeated 200 ms and 500 ms after entry. Each call is skipped if
            // the page does not define the function.
            webView.postDelayed(() -> webView.evaluateJavascript("if(window.ytEnsurePlaying){window.ytEnsurePlaying();}", null), 200);
            webView.postDelayed(() -> webView.evaluateJavascript("if(window.ytEnsurePlaying){window.ytEnsurePlaying();}", null), 500);
        }
    }

    /**
     * The fields are cleared before the view is removed and the callback runs. That way, if the
     * callback leads to onHideCustomView, the early return here stops a second teardown.
     */
    private void hideCustomView() {
        if (customView == null) return;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        View view = customView;
        customView = null;
        customViewCallback = null;
        rootContainer.removeView(view);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView.setVisibility(View.VISIBLE);
        // Reruns the insets listener, which now sees no custom view and restores the status-bar
        // padding.
        rootContainer.requestApplyInsets();
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    /**
     * Controls back navigation:
     * 1. If in fullscreen, exit the fullscreen video.
     * 2. If away from the home page, go back in history, or load the home page if there is none.
     * 3. On the home page, go back if possible, otherwise require a second back press within 2 seconds to exit.
     */
    public void handleCustomBack() {
        // All of the work runs on the UI thread, so this method can be called from any thread.
        runOnUiThread(() -> {
            if (customView != null) {
                hideCustomView();
                return;
            }
            String url = webView != null ? webView.getUrl() : null;
            // A null URL skips this step. A non-home page goes back in history, or reloads the
            // home page when there is no history.
            if (webView != null && url != null && !isHomeUrl(url)) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.loadUrl("https://m.youtube.com");
                }
                return;
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // Two presses within 2000 ms exit. For example, a press at 10000 ms shows the toast. A
            // second press at 11500 ms finishes the activity, but one at 12500 ms shows the toast
            // again and restarts the window.
            if (System.currentTimeMillis() - backPressedTime < 2000) {
                finish();
            } else {
                backPressedTime = System.currentTimeMillis();
                Toast.makeText(this, "'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Home means the site root with or without a trailing slash, or the root followed directly by
     * a query. Any other path, such as a watch page, is not home. A null URL counts as home.
     */
    private boolean isHomeUrl(String url) {
        if (url == null) return true;
        return url.equals("https://m.youtube.com/")
                || url.equals("https://m.youtube.com")
                || url.startsWith("https://m.youtube.com/?");
    }

    @Override
    public void onBackPressed() {
        handleCustomBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The back key-down is consumed here and sent to the same handler as onBackPressed and the
        // Android 13 dispatcher.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            handleCustomBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The static listener is cleared only if it is still this activity's listener, so one
        // registered by a newer instance survives.
        if (MediaNotificationService.controlListener == controlListener) {
            MediaNotificationService.controlListener = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
