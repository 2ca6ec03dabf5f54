/*
 * Base page host that keeps the activity and the controller looked up from it. It routes both
 * bridge calls through PageHost.PageBridgeHelper, which hands this host on to
 * JSBridge.ServiceBridgeHelper. The container, loading and page methods of PageHost are left to
 * subclasses.
 */
package com.syvonix.lib.applet.main.pagehost;

import android.webkit.ValueCallback;

import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameController;

public abstract class AbstractPageHost implements PageHost {

    private final GameController controller;
    private final FinAppHomeActivity activity;

    public AbstractPageHost(FinAppHomeActivity activity) {
        this.activity = activity;
        // The controller comes from GameController.getInstance for the same activity and is
        // fetched once, at construction.
        controller = GameController.getInstance(activity);
    }

    public final FinAppHomeActivity getActivity() {
        return activity;
    }

    public final GameController getController() {
        return controller;
    }

    @Override
    public void sendToPageJSBridge(String subscribeEventName, String data, Integer currentWebviewID, ValueCallback<String> callback) {
        PageBridgeHelper.dispatchToPage(this, subscribeEventName, data, currentWebviewID, callback);
    }

    @Override
    public void sendToServiceJSBridge(String subscribeEventName, String data, Integer webViewId, ValueCallback<String> callback) {
        PageBridgeHelper.dispatchToService(this, subscribeEventName, data, webViewId, callback);
    }

}
