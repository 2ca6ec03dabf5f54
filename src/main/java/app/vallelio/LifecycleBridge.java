/*
 * Receives applet lifecycle callbacks, updates the shared active flag, and forwards open, close,
 * destroy and open-failure events to Dart over a method channel on the main thread. Close is
 * guarded per trimmed appId. The first onClose posts the event and then finishes the applet, while
 * repeated calls before that finishes are skipped. Both onDestroy and finishApplet clear the
 * guard.
 */
package app.vallelio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LifecycleBridge implements IAppletLifecycleObserver {

    private static final String TAG = "YyObvinexAppletLifecycle";

    /**
     * Set through setChannel. While it is null, events are silently dropped.
     */
    public static volatile MethodChannel channel;

    public static final LifecycleBridge INSTANCE = new LifecycleBridge();

    // appIds whose onClose is in progress; guards against reentrant onClose for the same appId.
    public static final Set<String> closingApplets =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Main-looper handler: channel calls run on the main thread, and posted tasks run in the order
     * they were posted.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setChannel(MethodChannel ch) {
        channel = ch;
    }

    public void postEvent(String event, String appId) {
        // The appId is trimmed first, so Dart receives "abc" for " abc ".
        String safe = kotlin.text.StringsKt.trim((CharSequence) appId).toString();
        mainHandler.post(() -> emitEvent(event, safe));
    }

    private static void emitEvent(String event, String appId) {
        try {
            // Read once, so a concurrent setChannel cannot change it between the null check and
            // the call.
            MethodChannel ch = channel;
            if (ch == null) {
                return;
            }
            ch.invokeMethod(
                    "onAppletLifecycle",
                    kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("event", event), kotlin.TuplesKt.to("appId", appId)));
        } catch (Throwable t) {
            // Failures are logged rather than rethrown, so a failed emit does not escape the
            // posted task.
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
        String key = kotlin.text.StringsKt.trim((CharSequence) appId).toString();
        // Blank ids return early, without touching the active flag or sending an event.
        if (key.length() == 0) {
            return;
        }
        // Reentrant detection + cleanup for all exit paths.
        if (!closingApplets.add(key)) {
            Log.d(TAG, "onClose skip reentrant appId=" + key);
            return;
        }
        Log.i(TAG, "onClose finishRunningApplet appId=" + key);
        ActiveState.INSTANCE.setActive(false);
        // The event and finishApplet are posted in this order, so Dart sees "close" before the
        // applet is finished.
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
        // Also removes any close guard for this id, so a later onClose for it is not skipped.
        ActiveState.INSTANCE.setActive(false);
        // Cleanup for paths that didn't trigger onClose but entered destroy.
        closingApplets.remove(kotlin.text.StringsKt.trim((CharSequence) appId).toString());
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

    private static void finishApplet(String appId) {
        try {
            FinAppClient.INSTANCE.getAppletApiManager().finishRunningApplet(appId);
        } catch (Throwable t) {
            Log.e(TAG, "finishRunningApplet failed appId=" + appId, t);
        } finally {
            // The finally block clears the guard even when finishing throws, so later onClose
            // calls for this id proceed.
            closingApplets.remove(appId);
        }
    }
}
