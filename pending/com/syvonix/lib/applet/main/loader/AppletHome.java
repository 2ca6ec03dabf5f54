package com.syvonix.lib.applet.main.loader;

import android.content.Intent;

import callback.Action;

import com.syvonix.lib.applet.api.ApiHost;
import com.syvonix.lib.applet.appletinfo.FinAppDownloader;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.jsbridge.BridgeCallbackHandler;
import com.syvonix.lib.applet.main.event.EventListener;
import com.syvonix.lib.applet.main.state.AppletLauncher;
import com.syvonix.lib.applet.service.AppServiceView;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import okio.g_2;

public interface AppletHome extends BridgeCallbackHandler {

    /**
     * Fills in omitted arguments from a bit mask: each set bit marks a parameter the caller left
     * out, which then gets its default.
     */
    final class AppletHomeDefaults {
        public static void onFinAppletEvent(AppletHome _this, String event, String data, long timeMillis, boolean useWorker, Map params, int mask, Object object) {
            if (object == null) {
                // Bit 0x2 nulls data, 0x4 uses the current time, 0x8 forces useWorker false, 0x10
                // nulls params. For example, mask 0x6 keeps useWorker and params as passed.
                _this.onFinAppletEvent(event, (mask & 0x2) != 0 ? null : data, (mask & 0x4) != 0 ? System.currentTimeMillis() : timeMillis, (mask & 0x8) != 0 ? false : useWorker, (mask & 0x10) != 0 ? null : params);
                return;
            }
            // A non-null object means the call is not forwarded; only this message is passed on.
            g_2.a("Super calls with default arguments not supported in this target, function: onFinAppletEvent");
        }

        public static void runIfInitialized(AppletHome _this, Function1 block, Action onInitialize, int mask, Object object) {
            if (object == null) {
                // Only bit 0x2 is read, so block is always passed through as given.
                _this.runIfInitialized(block, (mask & 0x2) != 0 ? null : onInitialize);
                return;
            }
            g_2.a("Super calls with default arguments not supported in this target, function: runIfInitialized");
        }
    }

    FinAppDownloader getRuntime();

    void setKeepAlive(String appId, boolean keepAlive);

    EventListener getLaunchConfig();

    void bindApplet(FinApplet applet);

    ApiHost getApi();

    AppServiceView getServiceContext();

    void openPage(String url, String nativeComponents);

    void onFinAppletEvent(String event, String data, long timeMillis, boolean useWorker, Map<String, ? extends Object> params);

    void runIfInitialized(Function1 runOnInitialize, Action onInitialize);

    void setFlags(boolean runOnInitialize, boolean callbackInvoked);

    void setRunning(boolean onInitialize);

    boolean isDestroyed2();

    boolean isFinishing2();

    void setForeground(boolean visible);

    boolean isInForeground();

    AppletLauncher getLauncher();

    void showMessage(boolean animate, String alpha);

    boolean isSupported(FinAppInfo appInfo);

    void reload2();

    void finishWithResult(boolean retry, int autoHideLoading, String msg, String cancelClickable);

    void finishWithError(boolean errorType, int onDestroyStatus, String cancelable, String restartable);

    void onActivityResult(int onInitialize, int finalState, Intent intent, ICallback callback);

    void onNewIntent(Intent initializeRequestCode);

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
