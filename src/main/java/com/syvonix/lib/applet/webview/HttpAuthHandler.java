package com.syvonix.lib.applet.webview;

/** The engine-neutral HttpAuthHandler the WebView clients settle; each engine wraps its own. */
public interface HttpAuthHandler {

    void cancel();

    void proceed(String username, String password);

    boolean useHttpAuthUsernamePassword();
}
