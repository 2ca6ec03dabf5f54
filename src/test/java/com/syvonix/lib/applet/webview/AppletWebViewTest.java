/*
 * Checks the web views made by WebViewFactory and used by a launched applet's page. The first test
 * finds a system android.webkit.WebView inside the PageWebView, loaded with the applet's
 * view.html. The SDK's clients, set on the wrapper, receive what Robolectric's shadow system
 * clients are given. The second test builds a TBS web view without the X5 core and checks how its
 * settings map layout algorithms. The third test checks that ScrollCallbackClient releases the
 * parent's touch interception only when a horizontal over-scroll is clamped.
 */
package com.syvonix.lib.applet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.page.view.webview.PageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The applet's web view as its factory makes it: a launched applet's page web view, and the X5 engine's wrappers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AppletWebViewTest {

    @Test
    public void thePageWebViewTakesTheSystemEngineLoadsAndReportsToItsClients() throws Exception {
        BridgeHost host = new BridgeHost();
        PageWebView page = host.page().getPageWebView();
        // Not a TBS view, so the page runs on the system engine.
        assertFalse(page.isTbsWebView());
        android.webkit.WebView system = (android.webkit.WebView) page.getWebView();
        assertSame(page, system.getParent());

        // it holds the page frame of the applet's source folder
        ShadowWebView shadow = shadowOf(system);
        // The loaded URL is the file URI of view.html in the applet's source path for the host
        // activity.
        assertEquals(Uri.fromFile(new File(host.app.getAppConfig().getMiniAppSourcePath(host.getActivity()), "view.html")).toString(),
                shadow.getLastLoadedUrl());

        List<String> events = new ArrayList<>();
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(IWebView view, String url, Bitmap favicon) {
                events.add("start " + url);
            }

            @Override
            public void onPageFinished(IWebView view, String url) {
                events.add("finish " + url);
            }

            @Override
            public void onReceivedError(IWebView view, int errorCode, String description, String failingUrl) {
                events.add("error " + errorCode + " " + failingUrl);
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(IWebView view, ValueCallback<Uri[]> callback, android.webkit.WebChromeClient.FileChooserParams params) {
                callback.onReceiveValue(new Uri[]{Uri.parse("file:///a." + params.getAcceptTypes()[0].substring(6))});
                return true;
            }
        });
        android.webkit.WebViewClient client = shadow.getWebViewClient();
        // Calling the system client directly simulates a page start, finish and load error without
        // a real load.
        client.onPageStarted(system, "file:///applet/view.html", null);
        client.onPageFinished(system, "file:///applet/view.html");
        client.onReceivedError(system, -2, "offline", "https://example.com/");
        // Order and arguments arrive unchanged.
        assertEquals(List.of("start file:///applet/view.html", "finish file:///applet/view.html", "error -2 https://example.com/"), events);

        Uri[][] chosen = {null};
        // Only getAcceptTypes matters to the fake chooser above; the other members return fixed
        // values.
        android.webkit.WebChromeClient.FileChooserParams params = new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public android.content.Intent createIntent() { return null; }
        };
        // The system chrome client returns the SDK chooser's true and passes the chosen Uri array
        // through the callback.
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(system, value -> chosen[0] = value, params));
        assertEquals("file:///a.png", chosen[0][0].toString());
        host.close();
    }

    @Test
    public void theX5EnginesSettingsMapTheSystemLayoutsOntoX5s() {
        // isTbsWebView true with isUseX5Core false gives a TBS wrapper that is not running on the
        // X5 core.
        IWebView x5 = WebViewFactory.Companion.create(RuntimeEnvironment.getApplication(), true, new FinAppConfig(), false, null);
        assertTrue(x5.isTbsWebView());
        assertFalse(x5.isUseX5Core());
        android.webkit.WebSettings settings = x5.getSettings();
        // TEXT_AUTOSIZING is not kept: it reads back as NORMAL.
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        assertEquals(android.webkit.WebSettings.LayoutAlgorithm.NORMAL, settings.getLayoutAlgorithm());
        // SINGLE_COLUMN reads back as itself.
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        assertEquals(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN, settings.getLayoutAlgorithm());
    }

    @Test
    public void anX5ViewOverScrolledAtAHorizontalEdgeLetsItsParentInterceptAgain() {
        List<Boolean> disallow = new ArrayList<>();
        // The parent records each requestDisallowInterceptTouchEvent value it is given.
        android.widget.FrameLayout parent = new android.widget.FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean value) {
                disallow.add(value);
            }
        };
        ScrollAwareWebView x5 = new ScrollAwareWebView(RuntimeEnvironment.getApplication());
        parent.addView(x5);
        // Cleared after addView so only requests caused by the over-scroll callbacks are counted.
        disallow.clear();
        ScrollCallbackClient client = new ScrollCallbackClient(x5);
        // A vertical-only clamp (scrollY 40) requests nothing.
        client.onOverScrolled(0, 40, false, true, x5);
        assertEquals(List.of(), disallow);
        // A horizontal clamp requests false once, handing interception back to the parent.
        client.onOverScrolled(30, 0, true, false, x5);
        assertEquals(List.of(false), disallow);
    }
}
