/*
 * Declares what a holder of web views must offer to push events into them: lifecycle calls, plus
 * sends to the page view, to chosen web views and to the service view, with results reported
 * through callbacks. The nested helper class lets callers leave out trailing arguments by passing
 * a bit mask, then forwards to the matching interface method on the given handler.
 */
package com.syvonix.lib.applet.jsbridge;

import android.webkit.ValueCallback;

import com.syvonix.lib.applet.interfaces.ICallback;

public interface BridgeCallbackHandler {
    void reload();

    void pause();

    void resume();

    void clear();

    /**
     * 发送数据给 page web view
     */
    void sendToPage(String event, String params, ICallback callback);

    /**
     * The id array selects the target web views, and the default helpers below can pass null in
     * its place.
     */
    void sendToWeb(String event, String params, int[] webViewIds, ValueCallback<String> callback);

    void sendToWebWithIds(String event, String params, int[] webViewIds, ValueCallback<String> callback);

    /**
     * 发送数据给 service web view
     */
    void sendToServiceJSBridge(String event, String params, Integer executionId, ValueCallback<String> callback);

    public static final class BridgeCallbackHandlerDefaults {
        // Bit 4 of mask drops webViewIds, bit 8 drops callback; a non-null marker is rejected.
        public static void sendToWebWithIdsWithDefaults(BridgeCallbackHandler handler, String event, String params, int[] webViewIds, ValueCallback callback, int mask, Object marker) {
            if (marker == null) {
                // Example: mask 12 (4 | 8) forwards null ids and a null callback, mask 4 keeps
                // only the callback, and mask 0 passes both unchanged. Other bits have no effect.
                handler.sendToWebWithIds(event, params, (mask & 4) != 0 ? null : webViewIds, (mask & 8) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendToPageJSBridge");
        }

        // Bit 4 of mask drops webViewIds, bit 8 drops callback; a non-null marker is rejected.
        public static void sendToWebWithDefaults(BridgeCallbackHandler handler, String event, String params, int[] webViewIds, ValueCallback callback, int mask, Object marker) {
            if (marker == null) {
                handler.sendToWeb(event, params, (mask & 4) != 0 ? null : webViewIds, (mask & 8) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendToWebJSBridge");
        }

        // Bit 4 of mask drops executionId, bit 8 drops callback; a non-null marker is rejected.
        public static void sendToServiceJSBridgeWithDefaults(BridgeCallbackHandler handler, String event, String params, Integer executionId, ValueCallback callback, int mask, Object marker) {
            if (marker == null) {
                // The execution id is a boxed Integer so that it can be null. Setting mask bit 4
                // forwards null, which is the same as sending with no execution id.
                handler.sendToServiceJSBridge(event, params, (mask & 4) != 0 ? null : executionId, (mask & 8) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendToServiceJSBridge");
        }
    }
}
