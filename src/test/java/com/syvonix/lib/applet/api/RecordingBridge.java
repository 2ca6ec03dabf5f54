/*
 * Implements IJSBridge for tests and keeps only what subscribe receives. Every other method does
 * nothing, and callSync always returns null.
 */
package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.jsbridge.IJSBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The JS side of a bridge: each callback it is handed is recorded as "callbackId result". */
public class RecordingBridge implements IJSBridge {
    /**
     * A copy-on-write list, so callbacks may be added from another thread while a test reads the
     * list.
     */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public String getBridgeTag() {
        return "test";
    }

    @Override
    public void dispatch(String action, String param, String code) {
    }

    @Override
    public void subscribe(String callbackId, String result) {
        // Recorded as the id, one space, then the result.
        callbacks.add(callbackId + " " + result);
    }

    @Override
    public void unsubscribe(String event, String param, String ignoredWebViewId) {
    }

    @Override
    public void reply(String method, String param, String callbackId) {
    }

    @Override
    public void emit(String page, String event) {
    }

    @Override
    public void emitTo(String event, String param, String ignoredWebViewId) {
    }

    @Override
    public String callSync(String action, String param) {
        return null;
    }
}
