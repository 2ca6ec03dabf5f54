package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * An applet of the local store opened as the program opens it, behind the sdk-key check: the
 * settings a granted {@code FinAppClient.init} keeps (StoreFixture's), the SDK's
 * {@code startApplet}, the applet screen built from the started intent and its real {@link AppHost}.
 * The service layer is started with the applet's own app config (as its JS would publish it), and
 * the first page tells its DOM is ready: the applet is up, its launch done. The JS side is played
 * at the real web views' JsInterface, and what native code hands back is read from the scripts it
 * evaluates in those web views.
 *
 * <p>Use: name the shadow on the test class, open one applet a test and close it after:
 * <pre>
 * {@literal @}RunWith(RobolectricTestRunner.class)
 * {@literal @}Config(shadows = ScriptLog.class)
 * public class XApiTest {
 *     private BridgeHost host;
 *     {@literal @}Before public void open() throws Exception { host = new BridgeHost(); }
 *     {@literal @}After public void close() { host.close(); }
 *     {@literal @}Test public void x() throws Exception {
 *         assertEquals("x:ok", host.call("x", "{}").getString("errMsg"));
 *     }
 * }
 * </pre>
 * <ul>
 * <li>{@link #call} an API as the service's JS calls it (answer at once or after the main
 * thread's work, else null); {@link #await} one answered later (another thread, a screen's
 * result); {@link #sync} the answer returned straight to JS; {@link #start} a call whose answer
 * is read later by its id with {@link #answer} or {@link #awaitAnswer} (calls are numbered 1, 2,
 * ... in order, {@code sync} and page calls included).</li>
 * <li>{@link #serviceEvents()} the events sent to the service since the applet was up
 * ("event params"); {@link #awaitEvent} waits for one and takes it off.</li>
 * <li>{@link #callPage} a call of the current page's JS at the page web view ({@link #page} its
 * core); {@link #serviceBridge} the service's JsInterface itself, for the bridge's own rules.</li>
 * <li>Settings go on {@code fixture.config} (the SDK's, read at use); an applet handler of the
 * test is set after opening (opening sets an empty one).</li>
 * <li>{@link #app} is the real host (its finContext, appConfig, appletHome...); {@link #controller}
 * drives the screen the way the system does ({@code controller.newIntent(...)}); a screen's result
 * goes back through {@code shadowOf(host.getActivity()).receiveResult(startedIntent, code, data)}.</li>
 * </ul>
 */
public final class BridgeHost implements AutoCloseable {
    private static final String SERVICE_ANSWER = "javascript:ServiceJSBridge.invokeCallbackHandler(";
    private static final String SERVICE_EVENT = "javascript:ServiceJSBridge.subscribeHandler('";
    private static final String PAGE_ANSWER = "javascript:FinChatJSBridge.invokeCallbackHandler(";

    public final StoreFixture fixture;
    public ActivityController<FinAppHomeActivity> controller;
    public AppHost app;
    private final boolean ownsFixture;
    private WebView service;
    private final List<String> events = new ArrayList<>();
    private int seen;
    private int calls;

    /** The store's "demo" applet, on a store of its own (closed with this). */
    public BridgeHost() throws Exception {
        this(new StoreFixture(), true, "demo", null);
    }

    /** The applet [appId] of [fixture]'s store; the fixture stays open when this closes. */
    public BridgeHost(StoreFixture fixture, String appId) throws Exception {
        this(fixture, false, appId, null);
    }

    /** The applet whose screen the SDK started with [started] (another applet's navigation, ...). */
    public BridgeHost(StoreFixture fixture, Intent started) throws Exception {
        this(fixture, false, null, started);
    }

    private BridgeHost(StoreFixture fixture, boolean ownsFixture, String appId, Intent started) throws Exception {
        this.fixture = fixture;
        this.ownsFixture = ownsFixture;
        try {
            open(appId, started);
        } catch (Exception | AssertionError e) {
            close();
            throw e;
        }
    }

    private void open(String appId, Intent started) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it read (in the files folder) for the process, but each test has a files folder of its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(application);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        if (started == null) {
            FinAppClient.INSTANCE.getAppletApiManager().startApplet(application, appId, null, null, null);
            started = Shadows.shadowOf(application).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(FinAppHomeActivity.class, started).setup();
        app = (AppHost) controller.get().getHost();
        // the applet's app config (its main package's, unpacked into its source folder), as its service script publishes it
        // (in a long test run the launch is now and then found past that state, its service started: it goes on to its page)
        idleUntil(() -> unpacked(appConfigFile()) && (state().equals("FinAppletServiceLoadState") || state().equals("FinAppletPageLoadState")));
        service = webViewIn(app.getAppletHome().getAppService());
        String appJson = new String(Files.readAllBytes(appConfigFile().toPath()));
        if (state().equals("FinAppletServiceLoadState")) bridge(service).publishHandler("custom_event_serviceStart", appJson, "[]");
        idleUntil(() -> app.getPageContainer() instanceof PageStack && ((PageStack) app.getPageContainer()).getCurrentPageView() != null);
        bridge((WebView) page().getPageWebView().getWebView()).publishHandler("custom_event_DOMReady", "{}", "[]");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        seen = ScriptLog.of(service).size();
    }

    private String state() {
        return app.getAppletHome().getFinAppletStateManager().getCurrentState().getName();
    }

    /** An unpacked app config is whole once it reads as JSON (the unpacking writes it on its own thread). */
    public static boolean unpacked(File appConfig) {
        try {
            new org.json.JSONObject(new String(Files.readAllBytes(appConfig.toPath())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private File appConfigFile() {
        return new File(app.getAppConfig().getMiniAppSourcePath(app.getActivity()), "app-config.json");
    }

    public FinAppHomeActivity getActivity() {
        return controller.get();
    }

    public String getAppId() {
        return app.getAppId();
    }

    /** The service web view's JsInterface, for a test of the bridge's own rules. */
    public JsInterface serviceBridge() {
        return bridge(service);
    }

    /** The current page's core (its web view, components). */
    public PageCore page() {
        return ((PageStack) app.getPageContainer()).getCurrentPageView().getPageCore();
    }

    /** Runs the main thread's due work until [done], for up to 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** An asynchronous call of the service's JS; its answer, or null when none came once the main thread is idle. */
    public JSONObject call(String name, String params) throws Exception {
        int id = ++calls;
        String sync = bridge(service).invokeHandler(name, params, id);
        if (sync != null && !sync.isEmpty()) return new JSONObject(sync);
        String answer = answer(id);
        return answer == null ? null : new JSONObject(answer);
    }

    /** A call whose answer comes later (a screen's result, a server); waits for it. */
    public JSONObject await(String name, String params) throws Exception {
        int id = ++calls;
        String sync = bridge(service).invokeHandler(name, params, id);
        return sync != null && !sync.isEmpty() ? new JSONObject(sync) : awaitAnswer(id);
    }

    /** Plays a call and runs the main thread's due work; its id, by which its answer is read later (answer, awaitAnswer). */
    public int start(String name, String params) {
        int id = ++calls;
        bridge(service).invokeHandler(name, params, id);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Waits up to 10 s for the answer to call [id]. */
    public JSONObject awaitAnswer(int id) throws Exception {
        idleUntil(() -> answerIn(service, SERVICE_ANSWER, id) != null);
        return new JSONObject(answerIn(service, SERVICE_ANSWER, id));
    }

    /** A synchronous call: what invokeHandler hands straight back to JS, or null. */
    public JSONObject sync(String name, String params) throws Exception {
        String answer = bridge(service).invokeHandler(name, params, ++calls);
        return answer == null || answer.isEmpty() ? null : new JSONObject(answer);
    }

    /** The answer the service's JS got for call [id] (the calls' count: 1 for the first) once the main thread's due work ran, or null. */
    public String answer(int id) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answerIn(service, SERVICE_ANSWER, id);
    }

    /** A call of the current page's JS at its web view; its answer, waiting for it up to 10 s. */
    public JSONObject callPage(String name, String params) throws Exception {
        int id = ++calls;
        WebView web = (WebView) page().getPageWebView().getWebView();
        bridge(web).invokeHandler(name, params, id);
        idleUntil(() -> answerIn(web, PAGE_ANSWER, id) != null);
        return new JSONObject(answerIn(web, PAGE_ANSWER, id));
    }

    private static String answerIn(WebView web, String head, int id) {
        String prefix = head + id + ",";
        for (String script : ScriptLog.of(web)) {
            if (script.startsWith(prefix)) return script.substring(prefix.length(), script.length() - 1);
        }
        return null;
    }

    /**
     * The events sent to the service layer since the applet was up and not taken by awaitEvent
     * ("event params"), once the main thread's due work has run.
     */
    public List<String> serviceEvents() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = ScriptLog.of(service);
        for (; seen < scripts.size(); seen++) {
            String script = scripts.get(seen);
            if (!script.startsWith(SERVICE_EVENT)) continue;
            String rest = script.substring(SERVICE_EVENT.length(), script.length() - 1);
            int quote = rest.indexOf("',");
            String params = rest.substring(quote + 2);
            // the view id the host adds last
            int comma = params.lastIndexOf(',');
            if (comma > 0 && params.substring(comma + 1).matches("-?\\d+")) params = params.substring(0, comma);
            events.add(rest.substring(0, quote) + " " + params);
        }
        return events;
    }

    /** Waits for an event sent to the service layer that starts with [prefix], and takes it off. */
    public String awaitEvent(String prefix) throws InterruptedException {
        String[] found = new String[1];
        idleUntil(() -> {
            for (String e : serviceEvents()) {
                if (e.startsWith(prefix)) {
                    found[0] = e;
                    events.remove(e);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The JS bridge the code gave the web view. */
    public static JsInterface bridge(WebView web) {
        return (JsInterface) Shadows.shadowOf(web).getJavascriptInterface("JsInterface");
    }

    /** The first web view in the view's tree. */
    public static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void close() {
        // the applet's screen ends, as when the user closes it (its host releases what it started)
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        if (ownsFixture) fixture.close();
        FinAppClient.setApplication(null);
    }

    /** The current page web view's JsInterface: a page call whose answer comes later or never (read with ScriptLog), a sync call, a publish. */
    public JsInterface pageBridge() {
        return bridge((WebView) page().getPageWebView().getWebView());
    }

    /** Plays a call of the current page's JS at its web view and runs the main thread's due work; its id (answer by pageAnswer). */
    public int startPage(String name, String params) {
        int id = ++calls;
        bridge((WebView) page().getPageWebView().getWebView()).invokeHandler(name, params, id);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer the current page's JS got for call [id] once the main thread's due work ran, or null. */
    public String pageAnswer(int id) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answerIn((WebView) page().getPageWebView().getWebView(), PAGE_ANSWER, id);
    }
}
