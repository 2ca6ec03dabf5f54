package com.syvonix.lib.applet.jsbridge;

import androidx.annotation.NonNull;

import org.json.JSONException;

public interface IJSBridge {

    String getBridgeTag();

    void dispatch(String action, String param, String code);

    void subscribe(String event, String param);

    void unsubscribe(String event, String param, String ignoredWebViewId);

    void reply(String method, String param, String callbackId);

    void emit(String page, String event);

    void emitTo(String event, @NonNull String param, @NonNull String ignoredWebViewId);

    String callSync(String action, String param) throws InterruptedException, JSONException;

    /**
     * Empty fallbacks. Each one ignores the bridge passed in and does nothing, so calling it has
     * no effect on that bridge.
     */
    public static final class IJSBridgeDefaults {
        public static void subscribe(IJSBridge bridge, String event, String param) {
        }

        public static void emitTo(IJSBridge bridge, String event, String param, @NonNull String ignoredWebViewId) {
        }

        public static void dispatch(IJSBridge bridge, String action, String param, String code) {
        }
    }
}
