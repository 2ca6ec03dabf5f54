/*
 * Web view client for HTML pages in an applet host. At each page start it records the URL, reports
 * it and injects the bridge script. Navigation goes through overrideUrlLoading, which lets
 * offline-web local resources through, blocks URLs that fail the business-domain check, and
 * otherwise lets the domain checker decide on opening them externally. Outside offline-web mode,
 * resource requests are first served from local fin files. startUrl, set in onPageStarted, is read
 * by isRedirect so both shouldOverrideUrlLoading overloads can tell a redirect from a deliberate
 * jump.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.Keep;

import com.syvonix.lib.applet.domain.DomainCheckResult;
import com.syvonix.lib.applet.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.offlineweb.OfflineWebManager;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.service.ScriptInjector;
import com.syvonix.lib.applet.utils.FinFileResourceUtil;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.lib.applet.webview.SslErrorHandler;

@Keep
@SuppressWarnings("unused")
public class FinHTMLWebViewClient extends FinWebViewClient {
    public static final String URL_PREFIX_TEL = "tel:";
    public static final String URL_PREFIX_SMS = "sms:";
    public static final String URL_PREFIX_MAILTO = "mailto:";
    public static final String URL_PREFIX_WEIXIN = "weixin";
    public static final String URL_PREFIX_ALIPAY = "alipay";
    public static final String URL_FROM_WXGZH_IMG = "wx_fmt=jpeg";
    private static final String TAG = "FinHTMLWebViewClient";

    /**
     * Null until the first page start, and in that state isRedirect reports false for every URL.
     */
    private String startUrl;

    public FinHTMLWebViewClient(Host host, WebViewCallback webViewCallback) {
        super(host, webViewCallback);
    }

    public FinHTMLWebViewClient() {
    }

    /**
     * Injects the H5 bridge script into the page.
     *
     * @param webView
     */
    private void injectJsIntoWindow(IWebView webView) {
        if (webView == null) return;
        webView.executeJavaScript(ScriptInjector.buildH5InjectScript(false, null), null);
    }

    private boolean isRedirect(String nextUrl) {
        // E.g. startUrl "a/x" and nextUrl "a/y" gives true; the same URL or a null startUrl gives
        // false.
        return !(startUrl == null || startUrl.equals(nextUrl));
    }

    private boolean overrideUrlLoading(IWebView webView, String url) {
        if (webView == null || url == null)
            return false;

        if (host.getFinAppInfo().isOfflineWeb()) {
            OfflineWebManager manager = ((AppHost) host).getPageManager();
            if (manager != null) {
                String originUrl = manager.getOriginUrl();
                // URLs under the origin plus "/finofflineweb" are left to the web view with no
                // domain check.
                if (url.startsWith(originUrl + "/finofflineweb")) {
                    return false;
                }
                if (url.startsWith(originUrl)) {
                    // The path is whatever follows the origin; a path of only slashes such as "/"
                    // is never treated as a local file, so it falls through to the domain check.
                    String path = url.replaceFirst(manager.getOriginUrl(), "");
                    if (!path.matches("^/+$")
                            && !TextUtils.isEmpty(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path))) {
                        return false;
                    }
                }
            }
        }

        DomainChecker domainChecker = FinAppEnv.INSTANCE.getFinContext() != null ? FinAppEnv.INSTANCE.getFinContext().getDomainChecker() : null;
        // Without a checker, navigation is not intercepted at all.
        if (domainChecker == null) {
            FLog.e(TAG, "domainChecker not set");
            return false;
        }
        DomainCheckResult result = domainChecker.checkBusinessDomain(url);
        // Any result other than LEGAL is reported as blocked, passed to the callback and consumed
        // by returning true, so the page is not loaded.
        if (result != DomainCheckResult.LEGAL) {
            WebViewTracker.reporter.report(host, url, true);
            callback.onUrlBlocked(result, url);
            return true;
        }
        // For legal URLs the checker decides, using the web view's context, whether to open the
        // URL externally, and its answer becomes the override result.
        return domainChecker.openExternalUrl(webView.getWebView().getContext(), url);
    }

    @Override
    public void onPageStarted(IWebView webView, String url, Bitmap bitmap) {
        // Recorded first so that later override calls compare their targets against this page's
        // URL.
        startUrl = url;
        WebViewTracker.reporter.report(host, url, false);

        injectJsIntoWindow(webView);
        super.onPageStarted(webView, url, bitmap);
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(IWebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // When the config option is set, the load proceeds despite any SSL error; otherwise the
        // parent decides.
        if (FinAppEnv.INSTANCE.getFinAppConfig().isIgnoreWebviewCertAuth()) {
            sslErrorHandler.proceed();
        } else {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(IWebView webView, WebResourceRequest request) {
        // Local fin files are looked up only outside offline-web mode, and a null lookup falls
        // through to the parent.
        if (!host.getFinAppInfo().isOfflineWeb()) {
            WebResourceResponse resourceResponse = FinFileResourceUtil.getFinFileResource(host, request.getUrl().toString());
            if (resourceResponse != null) {
                return resourceResponse;
            }
        }
        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(IWebView webView, String url) {
        // Same local lookup as the request-based overload, keyed by the raw URL string.
        if (!host.getFinAppInfo().isOfflineWeb()) {
            WebResourceResponse resourceResponse = FinFileResourceUtil.getFinFileResource(host, url);
            if (resourceResponse != null) {
                return resourceResponse;
            }
        }
        return super.shouldInterceptRequest(webView, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(IWebView webView, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // A request without a URI goes straight to the parent and skips the domain checks.
        if (uri == null) {
            return super.shouldOverrideUrlLoading(webView, req);
        }
        String url = uri.toString();
        FLog.d(TAG, "shouldOverrideUrlLoading request url : " + url);
        // The offline and domain checks run before the redirect test, so a blocked URL is consumed
        // even when it is a redirect.
        if (overrideUrlLoading(webView, url)) return true;
        if (isRedirect(url)) {
            return false;
        } else {
            //证明不是重定向，而是一次跳转行为
            return super.shouldOverrideUrlLoading(webView, req);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(IWebView webView, String url) {
        FLog.d(TAG, "shouldOverrideUrlLoading url : " + url);
        // Same order as the request overload: block or open externally first, then let redirects
        // load and pass jumps to the parent.
        if (overrideUrlLoading(webView, url)) return true;
        if (isRedirect(url)) {
            return false;
        } else {
            //证明不是重定向，而是一次跳转行为
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

}
