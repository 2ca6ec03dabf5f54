package com.syvonix.lib.applet.main.domaincrt;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.loader.AppletHome;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.ipc.AppletLauncher;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

/**
 * Behind the sdk-key check (StoreFixture's settings), a development or trial-by-code applet opened
 * with the launcher's intent takes the encrypted download (RemoteAppletLoader): its info is asked
 * by code id, then its framework, and the launch goes on from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletLoadersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private final List<ActivityController<FinAppHomeActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        // The applets' screens close, so that no later test finds them running.
        for (ActivityController<FinAppHomeActivity> screen : screens) screen.destroy();
        // The update check stores the applets it saw in the process-wide store: they go too.
        StoreManager.Companion.getInstance(app, true).getAppletStore().clear();
        fixture.close();
        FinAppClient.setApplication(null);
    }

    /** Opens the applet's screen with the intent the SDK's launcher builds for this applet. */
    private AppHost open(String codeId, String appType) {
        return open(codeId, appType, null);
    }

    private AppHost open(String codeId, String appType, String requestType) {
        FinAppInfo info = new FinAppInfo();
        info.setRequestType(requestType);
        info.setAppId(codeId);
        info.setCodeId(codeId);
        info.setAppType(appType);
        info.setFinStoreConfig(fixture.store);
        info.setUserId(fixture.config.getUserId());
        AppletLauncher.launch(app, info, null);
        return screen(Shadows.shadowOf(app).getNextStartedActivity());
    }

    private AppHost screen(android.content.Intent intent) {
        ActivityController<FinAppHomeActivity> screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        screens.add(screen);
        return (AppHost) screen.get().getHost();
    }

    /** The names of the states the launch passes, until it reaches the given one. */
    private static List<String> statesUntil(AppHost host, String name) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            String state = host.getAppletHome().getFinAppletStateManager().getCurrentState().getName();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) seen.add(state);
            if (state.equals(name)) return seen;
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("still " + seen, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void aDevelopmentAppletIsFetchedByItsCodeAndLaunched() throws Exception {
        AppHost host = open("demo", "development");
        statesUntil(host, "FinAppletServiceLoadState");
        assertEquals("demo", host.getFinAppInfo().getAppId());
        assertEquals("1.0.0", host.getFinAppInfo().getFrameworkInfo().getVersion());
        // Asked by code (the user's fetch), not through the gray-release lookup a release applet takes.
        String asked = new ArrayList<>(fixture.server.requests).toString();
        assertTrue(asked, asked.contains("runtime/applet/info") && !asked.contains("runtime/applet/gray"));
    }

    @Test
    public void aDevelopmentAppletOpenedByItsIdAloneIsFetchedByIt() throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("development");
        info.setFinStoreConfig(fixture.store);
        info.setUserId(fixture.config.getUserId());
        AppletLauncher.launch(app, info, null);
        AppHost host = screen(Shadows.shadowOf(app).getNextStartedActivity());
        statesUntil(host, "FinAppletServiceLoadState");
        assertEquals("demo", host.getFinAppInfo().getAppId());
    }

    /** The failure the loading page shows. */
    private static String failure(AppHost host) throws InterruptedException {
        statesUntil(host, "FinAppletFailureState");
        View failure = host.getLoadingPage().getFailureLayout();
        long end = System.currentTimeMillis() + 10_000;
        while (failure.getVisibility() != View.VISIBLE) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return ((TextView) ((ViewGroup) failure).getChildAt(1)).getText().toString();
    }

    @Test
    public void anUnknownCodeAndAMissingLocalHandlerFail() throws Exception {
        // The store knows no such code: the fetch's failure ends the launch.
        failure(open("nosuch", "development"));
        // A local-interface applet takes the direct download (LocalAppletLoader), which asks the
        // host's local handler for the framework: with none set, the launch fails (13021).
        String message = failure(open("demo", "release", "LOCAL_INTERFACE"));
        assertTrue(message, message.endsWith("(13021)"));
    }

    /** Waits until the service's web view was sent a script naming the event, and returns it. */
    private static String awaitSent(WebView service, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String js = Shadows.shadowOf(service).getLastEvaluatedJavascript();
            if (js != null && js.contains(event)) return js;
            assertTrue("last sent " + js, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void theUpdateCheckOfARunningAppletTellsTheServiceWhatItFound() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        AppHost host = screen(Shadows.shadowOf(app).getNextStartedActivity());
        statesUntil(host, "FinAppletServiceLoadState");
        AppletHome home = host.getAppletHome();
        WebView service = webViewIn(home.getAppService());
        JsInterface bridge = (JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface");
        bridge.publishHandler("custom_event_serviceStart", new String(Files.readAllBytes(Paths.get(getClass()
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI()))), "[]");
        statesUntil(host, "FinAppletPageLoadState");
        bridge.publishHandler("custom_event_onLaunchCalled", "{}", "[]");

        // The running applet is the store's: 1.5 s after the check starts, the service hears there
        // is no update.
        FinApplet stored = host.getFinAppInfo().toFinApplet();
        home.getFinAppletStateManager().start(stored, home.getFinAppletEventCallback());
        assertEquals("FinAppletCheckUpdateState", home.getFinAppletStateManager().getCurrentState().getName());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String js = awaitSent(service, "onCheckForUpdate");
        assertTrue(js, js.contains("{\"hasUpdate\":false}"));

        // A running applet of an older version: the store's is newer, and as it has subpackages
        // they are fetched ahead, from its main package: the service hears the update is ready.
        FinApplet older = host.getFinAppInfo().toFinApplet();
        older.setVersion("0.9.0");
        home.getFinAppletStateManager().start(older, home.getFinAppletEventCallback());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        awaitSent(service, "onUpdateReady");
    }
}
