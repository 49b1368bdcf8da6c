/*
 * Robolectric tests for the clients that MainActivity installs on its KeepAliveWebView: request
 * interception that answers ad requests with empty bodies and serves a bundled logo, and script
 * injection when a page finishes or its progress passes a threshold. Each test launches the app as
 * the launcher would and calls the client callbacks directly, with hand-built requests or a web
 * view that records scripts.
 */
package com.quaderia.tubeflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveWebViewTest {
    private MainActivity activity;
    private KeepAliveWebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = LaunchExample.launchFromLauncher().get();
        webView = LaunchExample.webView(activity);
        // Read from the shadow because the tests invoke its callbacks directly rather than loading
        // pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void adsGetAnEmptyResponseAndPagesPass() throws IOException {
        // One ad request matched by host and one by path both get a response with an empty body,
        // while an ordinary watch page gets null so the web view fetches it normally.
        WebResourceResponse adHost = client.shouldInterceptRequest(webView,
                request("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertEquals(0, adHost.getData().readAllBytes().length);
        WebResourceResponse adPattern = client.shouldInterceptRequest(webView,
                request("https://m.youtube.com/api/stats/ads?ver=2"));
        assertEquals(0, adPattern.getData().readAllBytes().length);

        assertNull(client.shouldInterceptRequest(webView, request("https://m.youtube.com/watch?v=abc")));
    }

    @Test
    public void brandLogoIsServedFromTheAsset() throws IOException {
        // A request to the reserved __bwa_assets path is answered from the app's assets, byte for
        // byte, typed as PNG.
        WebResourceResponse logo = client.shouldInterceptRequest(webView,
                request("https://m.youtube.com/__bwa_assets/brand-logo.png"));
        assertEquals("image/png", logo.getMimeType());
        byte[] served = logo.getData().readAllBytes();
        assertTrue(served.length > 0);
        assertArrayEquals(asset("brand-logo.png"), served);
    }

    @Test
    public void pageAssetsAreInjectedWhenThePageLoads() throws IOException {
        List<String> scripts = new ArrayList<>();
        // Records each script instead of running it, so the exact injected text can be compared.
        KeepAliveWebView recorder = new KeepAliveWebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // Page finish injects two scripts: a style element carrying the CSS asset as Base64, then
        // the JS asset inside a window flag guard, so injecting again on the same page does not
        // rerun the engine.
        client.onPageFinished(recorder, "https://m.youtube.com/");
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("style.id = 'tubeflow-style';"));
        assertTrue(scripts.get(0).contains(Base64.encodeToString(asset("tubeflow_injected.css"), Base64.NO_WRAP)));
        assertEquals("if(!window.__bwaEngineLoaded){window.__bwaEngineLoaded=true;"
                + new String(asset("tubeflow_injected.js"), StandardCharsets.UTF_8) + "}", scripts.get(1));

        // Progress 50 adds nothing while 61 adds both scripts again, so injection also fires once
        // progress passes a threshold above 50 and at most 61.
        shadowOf(webView).getWebChromeClient().onProgressChanged(recorder, 50);
        assertEquals(2, scripts.size());
        shadowOf(webView).getWebChromeClient().onProgressChanged(recorder, 61);
        assertEquals(4, scripts.size());
    }

    /**
     * Reads the whole named asset, closing the stream afterwards.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * A GET sub-resource request with no headers; only the URL differs between the tests.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
