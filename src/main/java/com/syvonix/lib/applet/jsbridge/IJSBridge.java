/*
 * Defines a bridge contract with event calls (dispatch, subscribe, unsubscribe, reply, emit,
 * emitTo) and one callSync that returns a string directly and may throw InterruptedException or
 * JSONException.
 */
package com.syvonix.lib.applet.jsbridge;

import androidx.annotation.NonNull;

import org.json.JSONException;

public interface IJSBridge {

    String getBridgeTag();

    default void dispatch(String action, String param, String code) {
        // Forwards to IJSBridgeDefaults.dispatch, whose body is empty, so an implementation that
        // does not override this drops the call.
        IJSBridgeDefaults.dispatch(this, action, param, code);
    }

    void subscribe(String event, String param);

    void unsubscribe(String event, String param, String ignoredWebViewId);

    void reply(String method, String param, String callbackId);

    default void emit(String page, String event) {
    }

    default void emitTo(String event, @NonNull String param, @NonNull String ignoredWebViewId) {
        // Works the same way as dispatch: the helper it calls does nothing.
        IJSBridgeDefaults.emitTo(this, event, param, ignoredWebViewId);
    }

    String callSync(String action, String param) throws InterruptedException, JSONException;

    public static final class IJSBridgeDefaults {
        public static void subscribe(IJSBridge bridge, String event, String param) {
        }

        public static void emitTo(IJSBridge bridge, String event, String param, @NonNull String ignoredWebViewId) {
        }

        public static void dispatch(IJSBridge bridge, String action, String param, String code) {
        }
    }
}
