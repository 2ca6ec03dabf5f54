package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.PageContainer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The old test host (a Host subclass with its own ApiHost), kept only for the test files not yet
 * moved to {@link BridgeHost}; it hides missing joins, so it goes once they are moved (issue 45).
 * An applet of the local store in the applet screen (opened with the SDK launcher's intent), its
 * service-layer handlers (ApiHost) and the JS side as the bridge sees it: calls go in by API name
 * and JSON parameters, answers come back by callback id, events sent to the service layer and
 * restarts are recorded.
 */
public final class LegacyBridgeHost extends Host implements IJSBridge {
    public final List<String> serviceEvents = new CopyOnWriteArrayList<>();
    public final List<String> restarts = new CopyOnWriteArrayList<>();
    /** What the bridge forwarded besides API calls: "reply|dispatch|unsubscribe event params ids". */
    public final List<String> forwarded = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    public final ApiHost apis;
    private int calls;

    /** An applet of [store] (null: one naming no store), with the SDK settings the applet process holds once started. */
    public LegacyBridgeHost(FinStoreConfig store) {
        this(applet(store));
    }

    private LegacyBridgeHost(FinAppInfo info) {
        super(Robolectric.buildActivity(FinAppHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                        .putExtra("EXTRA_APP_ID", info.getAppId())
                        .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                        .putExtra("sessionId", "s1")).setup().get(),
                info, false, false, Collections.emptyList(), Collections.emptyList(), null, null);
        apis = new ApiHost(this, store(info));
        apis.initialize();
    }

    private static FinStoreConfig store(FinAppInfo info) {
        return info.getFinStoreConfig();
    }

    private static FinAppInfo applet(FinStoreConfig store) {
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppTitle("Demo");
        info.setAppType("release");
        info.setFinStoreConfig(store);
        return info;
    }

    /** An asynchronous call as the bridge makes it; the answer, or null when none came. */
    public JSONObject call(String name, String params) throws Exception {
        String id = "cb" + (++calls);
        apis.invokeAsync(new Event(name, params, id), this);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String answer = answers.get(id);
        return answer == null ? null : new JSONObject(answer);
    }

    /** An asynchronous call whose answer comes from another thread (a server); waits for it. */
    public JSONObject await(String name, String params) throws Exception {
        String id = "cb" + (++calls);
        apis.invokeAsync(new Event(name, params, id), this);
        long end = System.currentTimeMillis() + 10_000;
        while (answers.get(id) == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer to " + name, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return new JSONObject(answers.get(id));
    }

    /** A synchronous call as the bridge makes it. */
    public JSONObject sync(String name, String params) throws Exception {
        String answer = apis.invokeSync(new Event(name, params));
        return answer == null ? null : new JSONObject(answer);
    }

    /** Waits for an event sent to the service layer that starts with [prefix], and returns it. */
    public String awaitEvent(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String e : serviceEvents) {
                if (e.startsWith(prefix)) {
                    serviceEvents.remove(e);
                    return e;
                }
            }
            assertTrue("no event " + prefix + " in " + serviceEvents, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Override
    public PageContainer getPageContainer() {
        return null;
    }

    @Override
    public void sendToServiceJSBridge(String event, String params, int viewId, ValueCallback<String> callback) {
        serviceEvents.add(event + " " + params);
    }

    @Override
    public void restartApplet(String sessionId, String path, String query) {
        restarts.add(path + "?" + query);
    }

    @Override
    public String getBridgeTag() {
        return "test";
    }

    @Override
    public void subscribe(String event, String param) {
        answers.put(event, param);
    }

    /** The callback answer JS got under [id], or null. */
    public String answer(String id) {
        return answers.get(id);
    }

    @Override
    public void dispatch(String action, String param, String code) {
        forwarded.add("dispatch " + action + " " + param + " " + code);
    }

    @Override
    public void unsubscribe(String event, String param, String ignoredWebViewId) {
        forwarded.add("unsubscribe " + event + " " + param + " " + ignoredWebViewId);
    }

    @Override
    public void reply(String method, String param, String callbackId) {
        forwarded.add("reply " + method + " " + param + " " + callbackId);
    }

    @Override
    public void emit(String page, String event) {
    }

    @Override
    public void emitTo(String event, @NonNull String param, @NonNull String callbackId) {
        apis.invokeAsync(new Event(event, param, callbackId), this);
    }

    @Override
    public String callSync(String action, String param) {
        return apis.invokeSync(new Event(action, param));
    }
}
