/*
 * Builds script calls that pass an event and its parameters to a subscribeHandler function on a
 * page-side or service-side bridge object, then runs them through executeJavaScript, which is
 * inherited from IJSExecutor. The default send methods route through subscribeOnPage or
 * subscribeOnService, which assemble the javascript: string. The WithDefaults helpers emulate
 * optional arguments with a bit mask before calling the send methods.
 */
package com.syvonix.lib.applet.jsbridge;

import android.webkit.ValueCallback;



public interface IJSBridgeEventSender extends IJSExecutor {

    default void sendToPageJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        IJSBridgeEventSenderDefaults.subscribeOnPage(this, event, params, executionId, callback);
    }

    default void sendToServiceJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        IJSBridgeEventSenderDefaults.subscribeOnService(this, event, params, executionId, callback);
    }

    default void sendToWebJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback) {
        // Web sends reuse the page-side builder, so sendToWebJSBridge and sendToPageJSBridge
        // produce identical script text.
        IJSBridgeEventSenderDefaults.subscribeOnPage(this, event, params, executionId, callback);
    }

    public static final class IJSBridgeEventSenderDefaults {
        /**
         * Goes through sendToPageJSBridge on the given sender, so any override of that method is
         * honoured.
         */
        public static void sendToPage(
                IJSBridgeEventSender sender,
                String event,
                String params,
                Integer executionId,
                ValueCallback<String> callback
        ) {
            sender.sendToPageJSBridge(event, params, executionId, callback);
        }

        public static void subscribeOnPage(
                IJSBridgeEventSender sender,
                String event,
                String params,
                Integer executionId,
                ValueCallback<String> callback
        ) {
            // The event is wrapped in single quotes but params is inserted unquoted, so params
            // must already be valid script text such as a JSON literal. Example: event tap, params
            // {"x":1} and executionId 3 give subscribeHandler('tap',{"x":1},3).
            String sb = "javascript:FinChatJSBridge.subscribeHandler('" + event + "'," + params;
            // A null executionId leaves out the third argument, giving
            // subscribeHandler('tap',{"x":1}) for the same input.
            if (executionId != null) {
                sb = sb + ',' + executionId;
            }
            sb = sb + ')';

            sender.executeJavaScript(sb, callback);
        }

        public static void subscribeOnService(
                IJSBridgeEventSender sender,
                String event,
                String params,
                Integer executionId,
                ValueCallback<String> callback
        ) {
            // Uses the same layout as subscribeOnPage but targets the service-side bridge object,
            // so a change to the argument format must be made in both builders.
            String sb = "javascript:ServiceJSBridge.subscribeHandler('" + event + "'," + params;
            if (executionId != null) {
                sb = sb + ',' + executionId;
            }
            sb = sb + ')';

            sender.executeJavaScript(sb, callback);
        }

        // Bit 4 of mask drops executionId, bit 8 drops callback; a non-null marker is rejected.
        public static void sendToPageJSBridgeWithDefaults(
                IJSBridgeEventSender sender,
                String event,
                String params,
                Integer executionId,
                ValueCallback callback,
                int mask,
                Object marker
        ) {
            if (marker == null) {
                // Example: mask 8 keeps executionId but forwards a null callback, so
                // executeJavaScript is still called, only without a callback.
                sender.sendToPageJSBridge(event, params, (mask & 4) != 0 ? null : executionId, (mask & 8) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendToPageJSBridge");
        }

        // Bit 4 of mask drops executionId, bit 8 drops callback; a non-null marker is rejected.
        public static void sendToServiceJSBridgeWithDefaults(
                IJSBridgeEventSender sender,
                String event,
                String params,
                Integer executionId,
                ValueCallback callback,
                int mask,
                Object marker
        ) {
            if (marker == null) {
                sender.sendToServiceJSBridge(event, params, (mask & 4) != 0 ? null : executionId, (mask & 8) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendToServiceJSBridge");
        }
    }

}
