/*
 * Adds page-side members on top of JSBridge: a container view, a loading toggle that reports a
 * Bitmap to a callback, reload and refresh, and an active flag. Its nested helper lets
 * implementations forward the two bridge calls as static calls.
 */
package com.syvonix.lib.applet.main.pagehost;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.syvonix.lib.applet.service.JSBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PageHost extends JSBridge {

    ViewGroup getContainer();

    void showLoading(boolean loading, Function1<? super Bitmap, Unit> onChanged);

    void reloadPage();

    void refreshPage();

    boolean isPageActive();

    /**
     * Static forms of the bridge defaults; each passes the host itself to
     * JSBridge.ServiceBridgeHelper unchanged.
     */
    final class PageBridgeHelper {
        /**
         * Arguments go through in the same order; a null web view id or callback is handed on as
         * it is.
         */
        public static void dispatchToPage(PageHost host, String subscribeEventName, String data, Integer currentWebviewID, ValueCallback<String> callback) {
            JSBridge.ServiceBridgeHelper.sendToPageJSBridge(host, subscribeEventName, data, currentWebviewID, callback);
        }

        /**
         * Service-bound counterpart; AbstractPageHost.sendToServiceJSBridge reaches JSBridge
         * through this method.
         */
        public static void dispatchToService(PageHost host, String subscribeEventName, String data, Integer webViewId, ValueCallback<String> callback) {
            JSBridge.ServiceBridgeHelper.sendToServiceJSBridge(host, subscribeEventName, data, webViewId, callback);
        }
    }
}
