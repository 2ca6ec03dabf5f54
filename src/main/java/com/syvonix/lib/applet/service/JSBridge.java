package com.syvonix.lib.applet.service;

import android.webkit.ValueCallback;

import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender;

/**
 * What holds a JS context that native code talks to (the service view, a page host): events for
 * the pages go to the page bridge's subscribeHandler, events for the service to the service
 * bridge's, both run as script through this holder's executeJavaScript.
 */
public interface JSBridge extends IJSBridgeEventSender {

    final class ServiceBridgeHelper {
        public static void sendToPageJSBridge(JSBridge _this, String event, String params, Integer viewId, ValueCallback<String> callback) {
            IJSBridgeEventSenderDefaults.subscribeOnPage(_this, event, params, viewId, callback);
        }

        public static void sendToServiceJSBridge(JSBridge _this, String event, String params, Integer viewId, ValueCallback<String> callback) {
            IJSBridgeEventSenderDefaults.subscribeOnService(_this, event, params, viewId, callback);
        }
    }
}
