package com.syvonix.lib.applet.webview;

/** The engine-neutral JsResult the WebView clients settle; each engine wraps its own. */
public interface JsResult {

    void cancel();

    void confirm();
}
