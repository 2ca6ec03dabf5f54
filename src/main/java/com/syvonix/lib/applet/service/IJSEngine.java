/*
 * Contract for a JavaScript engine that is also a JS bridge and event sender: it is initialized,
 * fed code packages with a callback for the result, evaluates scripts, and follows pause, resume
 * and destroy. Defaults holds static helpers that route events through the bridge helper classes.
 */
package com.syvonix.lib.applet.service;

import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender;

import java.util.List;

public interface IJSEngine extends IJSBridgeEventSender, IJSBridge {

    void initialize();

    void loadPackages(List<com.syvonix.lib.applet.rest.model.Package> packages, ValueCallback<String> result);

    String evaluate(String script);

    void pause();

    void resume();

    void destroy();

    final class Defaults {
        public static void publishEvent(IJSEngine engine, String event, String params, @NonNull String to) {
            IJSBridge.IJSBridgeDefaults.emitTo(engine, event, params, to);
        }

        /**
         * sendEventAsync and sendEvent make the same sendToPage call, so they behave identically.
         */
        public static void sendEventAsync(IJSEngine engine, String event, String params, Integer tag, ValueCallback<String> callback) {
            IJSBridgeEventSender.IJSBridgeEventSenderDefaults.sendToPage(engine, event, params, tag, callback);
        }

        public static void sendEvent(IJSEngine engine, String event, String params, Integer tag, ValueCallback<String> callback) {
            IJSBridgeEventSender.IJSBridgeEventSenderDefaults.sendToPage(engine, event, params, tag, callback);
        }

        /**
         * Fires the event synchronously through callSync and discards any result; both checked
         * failures are logged, never rethrown.
         */
        public static void notifyEvent(IJSEngine engine, String event, String params) {
            try {
                engine.callSync(event, params);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the exception so callers up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                android.util.Log.w("IJSEngine", "notifyEvent interrupted: " + event, e);
            } catch (org.json.JSONException e) {
                android.util.Log.w("IJSEngine", "notifyEvent failed: " + event, e);
            }
        }
    }

}
