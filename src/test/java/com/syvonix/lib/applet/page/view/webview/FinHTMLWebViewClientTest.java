package com.syvonix.lib.applet.page.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebResourceResponse;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.service.ScriptInjector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The client of a launched applet page's H5 `<web-view>` (its page's insertHTMLWebView), on the system engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class FinHTMLWebViewClientTest {
    private BridgeHost host;
    private android.webkit.WebView system;
    private ShadowWebView shadow;

    @Before
    public void insertTheWebView() throws Exception {
        host = new BridgeHost();
        host.callPage("insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}");
        // The inner system WebView is reached through the page's HTML web layout and its wrapper,
        // and its shadow exposes the client installed on it.
        system = (android.webkit.WebView) host.page().getHtmlWebLayout().getWebView().getWebView();
        shadow = shadowOf(system);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void urlsOutsideTheBusinessDomainsAreBlockedWithTheCheckTipsAndPhoneLinksDial() {
        // the store lists https://h5.example as the applet's business domain
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "https://h5.example/next"));
        // A true result means the client takes the URL and the web view does not load it. The
        // refusal shows the tips view, which is the layout's second child.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "https://bad.example/x"));
        TextView tips = (TextView) host.page().getHtmlWebLayout().getChildAt(1);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("This address is not among the applet's business domains", tips.getText().toString());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "tel:10086"));
        // A tel: URL is also taken and becomes an ACTION_DIAL intent with the same URI, started
        // from the host activity.
        Intent dial = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void eachPageStartedGetsTheJsSdkScript() {
        shadow.getWebViewClient().onPageStarted(system, "https://ok.example/", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The script expected is the one buildH5InjectScript builds for false and null, and it is
        // checked only after the main looper has run.
        assertEquals(ScriptInjector.buildH5InjectScript(false, null), shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void sslErrorsProceedOnlyWhenTheSdkIgnoresCertificates() {
        List<String> told = new ArrayList<>();
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override public void cancel() { told.add("cancel"); }
            @Override public void proceed() { told.add("proceed"); }
        };
        // With the config as launched, the error is cancelled. Once setIgnoreWebviewCertAuth(true)
        // is set on the global FinAppConfig, the same handler proceeds.
        shadow.getWebViewClient().onReceivedSslError(system, handler, null);
        FinAppEnv.getFinAppConfig().setIgnoreWebviewCertAuth(true);
        shadow.getWebViewClient().onReceivedSslError(system, handler, null);
        assertEquals(List.of("cancel", "proceed"), told);
    }

    @Test
    public void finfileUrlsAreServedFromTheAppletsFilesOrLeftToTheEngine() throws Exception {
        // getLocalFileAbsolutePath maps the finfile name to a path under the applet's files. The
        // parent folders are created first so the write can succeed.
        File file = new File(host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://tmp_a.txt"));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "0123456789");

        WebResourceResponse whole = shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_a.txt");
        assertEquals("text/plain", whole.getMimeType());
        assertEquals("0123456789", new String(whole.getData().readAllBytes()));
        // a frame's URL names its part of the file
        WebResourceResponse part = shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_a.txt?skip=2&length=3");
        assertEquals("234", new String(part.getData().readAllBytes()));

        // A finfile name with no file behind it, and an https URL, both give null, so the engine
        // loads them itself.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_missing.txt"));
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(system, "https://ok.example/a.js"));
    }
}
