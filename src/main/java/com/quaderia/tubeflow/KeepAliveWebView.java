/*
 * Configures a WebView for the mobile YouTube site and filters what it loads. Each constructor
 * runs init, which sets rendering, cookie and user-agent options and installs a client for page
 * requests. That client answers ad and tracking requests with empty bodies, serves a bundled logo
 * from assets, and re-injects a CSS asset and a JS asset when a page starts, finishes or changes
 * history. Both injections read the asset through readAssetBytes. The CSS goes into one style
 * element that is reused by id, and the JS runs behind a window flag so repeated injection runs it
 * once per document. The pause, focus and visibility overrides keep the view acting as active and
 * visible whatever the activity's real state is.
 */
package com.quaderia.tubeflow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class KeepAliveWebView extends WebView {
    private static final String TAG = "TubeFlowWebView";

    // Ad-serving hosts whose requests are answered with an empty response
    private static final Set<String> AD_DOMAINS = new HashSet<>(Arrays.asList(
        "googleads.g.doubleclick.net",
        "pagead2.googlesyndication.com",
        "ad.doubleclick.net",
        "pubads.g.doubleclick.net",
        "securepubads.g.doubleclick.net",
        "adservice.google.com"
    ));

    /**
     * Both constructors call init, so the view is set up the same way whether it is created in
     * code or inflated from XML.
     */
    public KeepAliveWebView(Context context) {
        super(context);
        init();
    }

    public KeepAliveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the page start video or audio without a tap, which background and notification
        // playback rely on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // File access is allowed in general, but scripts on file pages cannot read other files or
        // content from other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Fit the page into the screen width at 100% text zoom
        settings.setTextZoom(100); 
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // ──────────────────────────────────────────────────────────────────────
        // RENDERING / SCROLLING SETTINGS
        // ──────────────────────────────────────────────────────────────────────
        // 1) 오프스크린 프리-래스터 활성화
        settings.setOffscreenPreRaster(true);
        // 2) overscroll glow/edge 이펙트 제거
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 3) 스크롤바 숨김
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // 4) NestedScroll 활성
        setNestedScrollingEnabled(true);
        // 5) 하드웨어 레이어 사용
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 6) Geolocation 비활성
        settings.setGeolocationEnabled(false);

        // Mobile Chrome user-agent
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14; SM-S928N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36");

        // Enable cookies, including third-party cookies, for session persistence
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so this view instance is passed in.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        // This is a static switch, so it enables remote DevTools debugging for every WebView in
        // the process, not just this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // shouldInterceptRequest runs off the UI thread for every subresource. Returning a
        // response replaces the network load, and deferring to super lets the request proceed
        // normally.
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String hostString = request.getUrl().getHost();
                    String urlString = request.getUrl().toString();

                    // The page can request this path on its own host and receive the bundled PNG
                    // instead. If the asset read fails, readAssetBytes returns an empty array, so
                    // the response carries an empty body rather than throwing.
                    if ("m.youtube.com".equals(hostString)
                            && "/__bwa_assets/brand-logo.png".equals(request.getUrl().getPath())) {
                        byte[] logoBytes = readAssetBytes("brand-logo.png");
                        return new WebResourceResponse("image/png", null,
                                new ByteArrayInputStream(logoBytes));
                    }

                    // Answer requests to ad-server domains with an empty response
                    if (hostString != null) {
                        // The host test uses contains, so subdomains also match. For example, a
                        // host ending in ad.doubleclick.net matches that entry. All matches return
                        // the same response, so the set's iteration order does not matter.
                        for (String domain : AD_DOMAINS) {
                            if (hostString.contains(domain)) {
                                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                            }
                        }
                    }
                    
                    // Block ad and tracking endpoints by URL pattern
                    if (urlString.contains("/pagead/") ||
                        urlString.contains("/api/stats/ads") ||
                        urlString.contains("/ptracking") ||
                        urlString.contains("/pagead/interaction") ||
                        urlString.contains("googleads") ||
                        urlString.contains("doubleclick") ||
                        urlString.contains("adservice") ||
                        urlString.contains("pubads") ||
                        urlString.contains("static.doubleclick.net") ||
                        // youtubei ad_break 및 midroll 정보 요청 차단
                        urlString.contains("/youtubei/v1/player/ad_break") ||
                        urlString.contains("/get_midroll_info") ||
                        // 광고 포맷·슬롯 관련 파라미터 차단
                        urlString.contains("&adformat=") ||
                        urlString.contains("&ad_type=") ||
                        urlString.contains("&ad_cpn=") ||
                        urlString.contains("&ad_unit=")) {
                        // These tests run against the full URL, including the query string. A
                        // request that passed the host check, such as a /pagead/ path on any host,
                        // is still stubbed here.
                        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                    }
                }
                // Anything that reaches this line, including requests with a null URL, loads from
                // the network unchanged.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Flushing writes the in-memory cookie store to storage, so the logged-in session
                // survives if the process is killed.
                super.onPageFinished(view, url);
                // Persist cookies once the page finishes loading
                CookieManager.getInstance().flush();
                injectCustomAssets(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // At page start the document may have no head yet. The CSS script handles this by
                // waiting for DOMContentLoaded, and the later injections on finish cover anything
                // missed here.
                injectCustomAssets(view);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // This fires when the history list changes, which can happen without a full page
                // load. Re-injecting here keeps the CSS and script present across such
                // navigations.
                injectCustomAssets(view);
            }
        });
    }

    /**
     * This is public so MainActivity's progress callback can trigger it too. It can run many times
     * per page because the CSS replaces its own style element and the script is guarded by a flag.
     */
    public void injectCustomAssets(WebView view) {
        // Load CSS override
        injectCss(view, "tubeflow_injected.css");
        // Load injected script
        injectJs(view, "tubeflow_injected.js");
    }

    /**
     * Reads the whole asset in 8 KB chunks. Any exception is logged and turned into an empty
     * array, which both injectors treat as nothing to inject.
     */
    private byte[] readAssetBytes(String assetName) {
        try {
            java.io.InputStream is = getContext().getAssets().open(assetName);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int read;
            while ((read = is.read(tmp)) != -1) {
                baos.write(tmp, 0, read);
            }
            is.close();
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Error reading asset: " + assetName, e);
            return new byte[0];
        }
    }

    private void injectCss(WebView view, String assetName) {
        try {
            byte[] cssData = readAssetBytes(assetName);
            if (cssData.length == 0) return;
            // NO_WRAP keeps the Base64 text on one line. Base64 has no quote or backslash
            // characters, so the text cannot end the single-quoted JS literal it is placed in.
            String base64Css = Base64.encodeToString(cssData, Base64.NO_WRAP);

            // The script looks up the style element by id and updates it, so repeated calls
            // replace the CSS instead of stacking elements. If neither head nor the root element
            // exists yet, it retries once on DOMContentLoaded.
            view.evaluateJavascript(
                    "(function() {" +
                    "function apply() {" +
                    "  var parent = document.head || document.documentElement;" +
                    "  if (!parent) return false;" +
                    "  var style = document.getElementById('tubeflow-style');" +
                    "  if (!style) {" +
                    "    style = document.createElement('style');" +
                    "    style.id = 'tubeflow-style';" +
                    "    style.type = 'text/css';" +
                    "    style.textContent = window.atob('" + base64Css + "');" +
                    "    parent.appendChild(style);" +
                    "  } else {" +
                    "    style.textContent = window.atob('" + base64Css + "');" +
                    "  }" +
                    "  return true;" +
                    "}" +
                    "if (!apply()) { document.addEventListener('DOMContentLoaded', apply); }" +
                    "})();", 
                    null
            );
        } catch (Exception e) {
            Log.e(TAG, "CSS injection error", e);
        }
    }

    private void injectJs(WebView view, String assetName) {
        try {
            byte[] jsData = readAssetBytes(assetName);
            if (jsData.length == 0) return;
            // The decoded text is pasted raw inside a block, so it must be statements valid within
            // braces. The flag is set before the script body runs, so even a script that throws is
            // not run again in the same document.
            String jsText = new String(jsData, StandardCharsets.UTF_8);
            
            // Guarded so the script runs only once per page
            view.evaluateJavascript("if(!window.__bwaEngineLoaded){window.__bwaEngineLoaded=true;" + jsText + "}", null);
        } catch (Exception e) {
            Log.e(TAG, "JS injection error", e);
        }
    }

    @Override
    public void onPause() {
        // Intentionally does not call super.onPause() so the WebView keeps running
        // when the activity is paused.
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The real argument is ignored, and the page is always told the window has focus, even
        // when another window takes it.
        super.onWindowFocusChanged(true); // always report focus
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // A hidden window is never passed through, so WebView's own visibility handling always
        // sees the view as visible.
        super.onWindowVisibilityChanged(View.VISIBLE); // always report visible
    }
}
