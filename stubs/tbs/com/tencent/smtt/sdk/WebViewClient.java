/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/** What an X5 view reports about its page's loading; each default does nothing and intercepts nothing. */
public class WebViewClient {
    public abstract static class RenderProcessGoneDetail {
        public abstract boolean didCrash();

        public abstract int rendererPriorityAtExit();
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) { }

    /**
     * Sends neither message, where Android's own WebViewClient default sends dontResend.
     */
    public void onFormResubmission(WebView view, Message dontResend, Message resend) { }

    public void onLoadResource(WebView view, String url) { }

    public void onPageCommitVisible(WebView view, String url) { }

    public void onPageFinished(WebView view, String url) { }

    public void onPageStarted(WebView view, String url, Bitmap favicon) { }

    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) { }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

    /**
     * Leaves the handler unanswered, where Android's own WebViewClient default cancels the
     * request.
     */
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) { }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) { }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) { }

    /**
     * Leaves the handler unanswered, where Android's own WebViewClient default cancels the load on
     * any SSL error.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { }

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { return false; }

    public void onScaleChanged(WebView view, float oldScale, float newScale) { }

    /**
     * Sends neither message, where Android's own WebViewClient default sends cancelMsg.
     */
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) { }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event) { }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return null; }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) { return null; }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle bundle) { return null; }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) { return false; }

    public boolean shouldOverrideUrlLoading(WebView view, String url) { return false; }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return false; }
}
