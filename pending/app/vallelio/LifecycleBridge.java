package app.vallelio;

import ae.r_2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import be.i0_2;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ze.a0_2;

public final class LifecycleBridge implements IAppletLifecycleObserver {

    private static final String TAG = "YyObvinexAppletLifecycle";

    /**
     * Read on the main thread at emit time, so an event that is emitted while this is still unset
     * is dropped.
     */
    public static volatile MethodChannel channel;

    public static final LifecycleBridge INSTANCE = new LifecycleBridge();

    // appIds whose onClose is in progress; guards against reentrant onClose for the same appId.
    public static final Set<String> closingApplets =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setChannel(MethodChannel ch) {
        channel = ch;
    }

    /**
     * appId is converted on the calling thread, but emission always happens on the main looper,
     * where MethodChannel calls must run.
     */
    public void postEvent(String event, String appId) {
        String safe = a0_2.e1(appId).toString();
        mainHandler.post(() -> emitEvent(event, safe));
    }

    /**
     * Swallows every failure so that a bad emit cannot throw out of the main-thread message loop.
     */
    private static void emitEvent(String event, String appId) {
        try {
            MethodChannel ch = channel;
            if (ch == null) {
                return;
            }
            ch.invokeMethod(
                    "onAppletLifecycle",
                    i0_2.k(r_2.a("event", event), r_2.a("appId", appId)));
        } catch (Throwable t) {
            Log.w(TAG, "emit " + event + " failed", t);
        }
    }

    @Override
    public void onActive(String appId) {
        Log.d(TAG, "onActive appId=" + appId);
        ActiveState.INSTANCE.setActive(true);
    }

    @Override
    public void onOpen(String appId) {
        Log.d(TAG, "onOpen appId=" + appId);
        ActiveState.INSTANCE.setActive(true);
        EngineFactory.INSTANCE.prepare();
        postEvent("open", appId);
    }

    @Override
    public void onClose(String appId) {
        String key = a0_2.e1(appId).toString();
        // An empty key is ignored: no state change, no event and no finish.
        if (key.length() == 0) {
            return;
        }
        // Reentrant detection + cleanup for all exit paths.
        if (!closingApplets.add(key)) {
            Log.d(TAG, "onClose skip reentrant appId=" + key);
            return;
        }
        Log.i(TAG, "onClose finishRunningApplet appId=" + key);
        // From here on the key stays in closingApplets until finishApplet's finally or onDestroy
        // removes it.
        ActiveState.INSTANCE.setActive(false);
        postEvent("close", key);
        // Posted after the close event, so the event is emitted before the applet is finished.
        mainHandler.post(() -> finishApplet(key));
    }

    @Override
    public void onInActive(String appId) {
        Log.d(TAG, "onInActive appId=" + appId);
        // Active state is left unchanged; closing is handled by onClose.
    }

    @Override
    public void onDestroy(String appId) {
        Log.i(TAG, "onDestroy appId=" + appId);
        ActiveState.INSTANCE.setActive(false);
        // Cleanup for paths that didn't trigger onClose but entered destroy.
        closingApplets.remove(a0_2.e1(appId).toString());
        postEvent("destroy", appId);
    }

    @Override
    public void onOpenFailure(String appId, String msg) {
        Log.w(TAG, "onOpenFailure appId=" + appId + " msg=" + msg);
        ActiveState.INSTANCE.setActive(false);
        postEvent("openFailure", appId);
    }

    @Override
    public void onInitCompletion(String appId) {
        Log.d(TAG, "onInitCompletion appId=" + appId);
        EngineFactory.INSTANCE.prepare();
    }

    /**
     * Runs on the main thread. The finally releases the reentrancy guard even when finishing
     * throws.
     */
    private static void finishApplet(String appId) {
        try {
            FinAppClient.INSTANCE.getAppletApiManager().finishRunningApplet(appId);
        } catch (Throwable t) {
            Log.e(TAG, "finishRunningApplet failed appId=" + appId, t);
        } finally {
            closingApplets.remove(appId);
        }
    }
}
