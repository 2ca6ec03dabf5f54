package com.syvonix.lib.applet.webview;

/** The engine-neutral JsPromptResult the WebView clients settle; each engine wraps its own. */
public interface JsPromptResult {

    void cancel();

    void confirm(String value);

    void confirm();
}
