/*
 * Opens an applet page through BridgeHost, inserts an HTML web-view with a page call, and reaches
 * the system WebView behind it to call the installed chrome and view clients directly. The alert's
 * JsResult is confirmed, which getResult reports as true. The HTTP auth request is cancelled, and
 * proceed is never called. The host is closed at the end.
 */
package com.syvonix.lib.applet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** JS dialogs and HTTP auth requests of a launched applet page's `<web-view>`, settled through the engine's wrappers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class WebViewDialogsTest {

    @Test
    public void anAlertIsConfirmedAndAnAuthRequestCancelledThroughTheWrappers() throws Exception {
        BridgeHost host = new BridgeHost();
        host.callPage("insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}");
        // The chain goes from the page to its HTML layout, then the IWebView, then the system
        // WebView it wraps; that last view's shadow holds both clients.
        android.webkit.WebView system = (android.webkit.WebView) host.page().getHtmlWebLayout().getWebView().getWebView();
        ShadowWebView shadow = shadowOf(system);

        android.webkit.JsResult alert = new android.webkit.JsResult(r -> { });
        shadow.getWebChromeClient().onJsAlert(system, "https://h5.example/a", "hi", alert);
        assertTrue(alert.getResult());

        List<String> auth = new ArrayList<>();
        shadow.getWebViewClient().onReceivedHttpAuthRequest(system, new android.webkit.HttpAuthHandler() {
            @Override public void cancel() { auth.add("cancel"); }
            @Override public void proceed(String user, String password) { auth.add("proceed"); }
        }, "example.com", "realm");
        assertEquals(List.of("cancel"), auth);
        host.close();
    }
}
