package com.syvonix.lib.applet.interfaces.api;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;

/**
 * One JS API's handler: asynchronous calls answer through the callback, synchronous ones return.
 */
public interface JsApi {
    default void invoke(String event, String params, ICallback callback) {
    }

    String invokeSync(String event, String params) throws JSONException;
}
