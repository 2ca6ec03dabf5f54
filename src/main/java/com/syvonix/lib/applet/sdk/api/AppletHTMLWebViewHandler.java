/*
 * Overridable hook; the base webViewWillLoad takes a context, request URL and WebView and does
 * nothing.
 */
package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

import com.syvonix.lib.applet.webview.WebView;

/**
 * 提供 HTML WebView 配置能力
 */

public class AppletHTMLWebViewHandler {
    public void webViewWillLoad(Context context, String reqUrl, WebView webView) {
    }

}
