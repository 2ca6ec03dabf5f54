package com.syvonix.lib.applet.webview;

/** The engine-neutral load error a WebViewClient receives; each engine wraps its own. */
public abstract class WebResourceError {

    public abstract int getErrorCode();

    public abstract CharSequence getDescription();
}
