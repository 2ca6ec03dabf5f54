package com.syvonix.lib.applet.webview;

/** The engine-neutral SslErrorHandler the WebView clients settle; each engine wraps its own. */
public interface SslErrorHandler {

    void cancel();

    void proceed();
}
