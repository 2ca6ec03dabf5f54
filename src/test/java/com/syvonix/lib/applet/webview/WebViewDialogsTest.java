package com.syvonix.lib.applet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.page.view.webview.AppletWebChromeClient;
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient;
import com.syvonix.lib.applet.page.view.webview.PageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** A page's JS dialogs and HTTP auth requests settled through the engine's wrappers, in the applet screen opened with the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class WebViewDialogsTest {

    @Test
    public void anAlertIsConfirmedAndAnAuthRequestCancelledThroughTheWrappers() {
        RecordingHost host = PageCoreTest.host();
        PageWebView page = new PageWebView(host.getActivity(), host);
        android.webkit.WebView system = (android.webkit.WebView) page.getWebView();
        ShadowWebView shadow = shadowOf(system);
        page.setWebChromeClient(new AppletWebChromeClient(host.getActivity()));
        page.setWebViewClient(new FinWebViewClient(host, null));

        android.webkit.JsResult alert = new android.webkit.JsResult(r -> { });
        shadow.getWebChromeClient().onJsAlert(system, "file:///applet/view.html", "hi", alert);
        assertTrue(alert.getResult());

        List<String> auth = new ArrayList<>();
        shadow.getWebViewClient().onReceivedHttpAuthRequest(system, new android.webkit.HttpAuthHandler() {
            @Override public void cancel() { auth.add("cancel"); }
            @Override public void proceed(String user, String password) { auth.add("proceed"); }
        }, "example.com", "realm");
        assertEquals(List.of("cancel"), auth);
    }
}
