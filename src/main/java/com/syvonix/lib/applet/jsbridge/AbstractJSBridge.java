/*
 * Gives IJSBridge implementations a base in which every bridge operation does nothing, so a
 * subclass overrides only the calls it handles. getBridgeTag is still abstract and each concrete
 * subclass must supply it.
 */
package com.syvonix.lib.applet.jsbridge;

import androidx.annotation.NonNull;

import org.json.JSONException;

public abstract class AbstractJSBridge implements IJSBridge {

    @Override
    public void dispatch(String event, String params, String executionId) {
    }

    @Override
    public void subscribe(String event, String params) {
    }

    @Override
    public void unsubscribe(@NonNull String event, @NonNull String params, @NonNull String ignoredWebViewId) {
    }

    @Override
    public void reply(String method, String param, String callbackId) {
    }

    @Override
    public void emit(String page, String event) {
    }

    @Override
    public void emitTo(String event, @NonNull String param, @NonNull String ignoredWebViewId) {
    }

    @Override
    public String callSync(String action, String param) throws InterruptedException, JSONException {
        // Without an override, the synchronous call yields null rather than throwing.
        return null;
    }
}
