package com.syvonix.lib.applet.page.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.service.ScriptInjector;
import com.syvonix.lib.applet.webview.WebKitWebViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The H5 <web-view> page's client, in the applet screen opened with the SDK launcher's intent, on the system engine. */
@RunWith(RobolectricTestRunner.class)
public class FinHTMLWebViewClientTest {
    private final RecordingHost host = PageCoreTest.host();
    private final List<String> blocked = new ArrayList<>();
    private final FinHTMLWebViewClient client = new FinHTMLWebViewClient(host, (result, url) -> blocked.add(result + " " + url));
    private final WebKitWebViewImpl page = new WebKitWebViewImpl(host.getActivity(), new FinAppConfig(), false, null);
    private final android.webkit.WebView system = (android.webkit.WebView) page.getWebView();
    private final ShadowWebView shadow = shadowOf(system);

    {
        page.setWebViewClient(client);
    }

    private void listBusinessDomain(String domain) {
        FinAppEnv.getFinContext().setDomainChecker(new DomainChecker(host,
                new AppRuntimeDomain(null, new AppRuntimeDomain.DomainList(List.of(domain)), null, null), false));
    }

    @Test
    public void urlsOutsideTheBusinessDomainsAreBlockedAndPhoneLinksDial() {
        // Before the launch sets a domain checker, the page loads what it asks for.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "https://bad.example/x"));
        listBusinessDomain("https://ok.example");
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "https://ok.example/next"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "https://bad.example/x"));
        assertEquals(List.of("ILLEGAL_NOT_IN_DOMAIN_LIST https://bad.example/x"), blocked);

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(system, "tel:10086"));
        Intent dial = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void eachPageStartedGetsTheJsSdkScript() {
        shadow.getWebViewClient().onPageStarted(system, "https://ok.example/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScriptInjector.buildH5InjectScript(false, null), shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void sslErrorsProceedOnlyWhenTheSdkIgnoresCertificates() {
        List<String> told = new ArrayList<>();
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override public void cancel() { told.add("cancel"); }
            @Override public void proceed() { told.add("proceed"); }
        };
        shadow.getWebViewClient().onReceivedSslError(system, handler, null);
        FinAppEnv.getFinAppConfig().setIgnoreWebviewCertAuth(true);
        shadow.getWebViewClient().onReceivedSslError(system, handler, null);
        assertEquals(List.of("cancel", "proceed"), told);
    }

    @Test
    public void finfileUrlsAreServedFromTheAppletsFilesOrLeftToTheEngine() throws Exception {
        File file = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://tmp_a.txt"));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "0123456789");

        WebResourceResponse whole = shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_a.txt");
        assertEquals("text/plain", whole.getMimeType());
        assertEquals("0123456789", new String(whole.getData().readAllBytes()));
        // a frame's URL names its part of the file
        WebResourceResponse part = shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_a.txt?skip=2&length=3");
        assertEquals("234", new String(part.getData().readAllBytes()));

        assertNull(shadow.getWebViewClient().shouldInterceptRequest(system, "finfile://tmp_missing.txt"));
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(system, "https://ok.example/a.js"));
    }
}
