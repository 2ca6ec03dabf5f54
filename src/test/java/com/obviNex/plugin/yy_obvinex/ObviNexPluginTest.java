/*
 * Checks the yy_obvinex channel through the app harness, recording every call the native side
 * makes to Dart. Each test starts with the SDK's stored config cleared and a local applet store
 * fixture running; tearDown removes the lifecycle observer and closes the store.
 * startBehindTheCheck puts the store's config and LifecycleBridge on the SDK directly. It then
 * starts applet "demo" through the SDK's manager, so a test can follow the intent, the screen
 * built from it and the lifecycle events Dart hears.
 */
package com.obviNex.plugin.yy_obvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.vallelio.ActiveState;
import app.vallelio.LifecycleBridge;

import com.obsavel.app.AppHarness;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The yy_obvinex channel as MainActivity registers it. From the start, initialize meets the SDK-key
 * check and reports its refusal, and the applet calls answer "not initialized". Behind the check
 * (the settings a granted start would keep), the SDK's launcher opens the applet's screen and the
 * lifecycle bridge tells Dart of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ObviNexPluginTest {
    private static final String CHANNEL = "yy_obvinex";
    private AppHarness app;
    private StoreFixture store;
    /**
     * Each entry is a Dart call's method and arguments joined by a space, e.g. "onAppletLifecycle
     * {event=open, appId=demo}".
     */
    private final List<String> toDart = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
        // The config is static on the client, so it is cleared before the harness starts;
        // otherwise one set by another test would count as initialized.
        FinAppClient.setFinAppConfig(null);
        app = AppHarness.start();
        // Stands in for the Dart side on this channel: it records each call and answers
        // success(null).
        app.messenger.setDartHandler(CHANNEL, (call, result) -> {
            toDart.add(call.method + " " + call.arguments);
            result.success(null);
        });
    }

    @After
    public void tearDown() {
        // The observer sits on the SDK's singleton, so it is removed here; a later test would
        // otherwise report into this test's bridge.
        FinAppClient.INSTANCE.getAppletApiManager().setAppletLifecycleObserver(null);
        store.close();
    }

    /**
     * apiServer comes from the caller, so tests can pass a trailing slash or a malformed value
     * such as "//".
     */
    private Map<String, Object> initArgs(String apiServer) {
        Map<String, Object> args = new HashMap<>();
        args.put("sdkKey", "a-key-the-store-issued");
        args.put("sdkSecret", "its-secret");
        args.put("apiServer", apiServer);
        return args;
    }

    @Test
    public void initializeMeetsTheSdkKeyCheckAndReportsItsRefusal() {
        // The store URL is given with a trailing slash.
        AppHarness.Reply reply = app.call(CHANNEL, "initialize", initArgs(store.server.url() + "/"));

        assertEquals("INIT_FAILED", reply.errorCode);
        // The refusal names the store without that slash, so the server address is normalized
        // before the check.
        assertEquals("SDKKey of " + store.server.url() + " is not valid for com.obsavel.app", reply.errorMessage);
        // After a refusal no config is kept, which is what keeps the applet calls below closed.
        assertNull(FinAppClient.getFinAppConfig());
        // Refused, so the applet calls stay closed.
        assertEquals("NOT_INITIALIZED", app.call(CHANNEL, "openApplet", Map.of("appId", "demo")).errorCode);
        assertEquals("NOT_INITIALIZED", app.call(CHANNEL, "openAppletByQrcode", Map.of("qrcode", "q")).errorCode);
    }

    @Test
    public void argumentsAreCheckedFirst() {
        Map<String, Object> noSecret = initArgs(store.server.url());
        noSecret.remove("sdkSecret");
        // A missing sdkSecret fails as INVALID_ARGS, before any SDK-key check.
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "initialize", noSecret).errorCode);
        // "//" is refused as an apiServer before the check is reached.
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "initialize", initArgs("//")).errorCode);
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "openApplet", Map.of()).errorCode);
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "openAppletByQrcode", Map.of()).errorCode);
        // resolveCustomApi without a requestId is refused, even with ok given.
        assertEquals("INVALID_ARGS", app.call(CHANNEL, "resolveCustomApi", Map.of("ok", true)).errorCode);
        // An unknown method answers notImplemented, not an error code.
        assertTrue(app.call(CHANNEL, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void getPlatformVersionNamesTheRelease() {
        assertEquals("Android 15", app.call(CHANNEL, "getPlatformVersion", null).value);
        assertEquals(true, app.call(CHANNEL, "uncoverAfterForward", null).value);
    }

    @Test
    public void closeAllAppletsClearsTheActiveFlag() {
        // The flag is set first, so its clearing can be seen.
        ActiveState.setActive(true);
        assertEquals(true, app.call(CHANNEL, "closeAllApplets", null).value);
        assertFalse(ActiveState.isActive());
    }

    @Test
    public void resumeAppletAnswersWhileAContextLives() {
        // No applet screen lives from the start, so there is nothing to bring back; it answers true.
        assertEquals(true, app.call(CHANNEL, "resumeApplet", Map.of("appId", "demo", "taskId", 99)).value);
        // An unknown requestId still answers success true; no applet callback waits under it.
        assertEquals(Map.of("success", true), app.call(CHANNEL, "resolveCustomApi", Map.of("requestId", "fc_unknown", "ok", true)).value);
    }

    /** Behind the check: the settings a granted start keeps, and the observer the plugin registers then. */
    private Intent startBehindTheCheck(String apiServer, FinCallback<Object> callback) {
        // Stands in for what a granted initialize keeps. The real check refuses this store's key,
        // as the first test shows.
        FinAppClient.setFinAppConfig(store.config);
        FinAppClient.INSTANCE.getAppletApiManager().setAppletLifecycleObserver(LifecycleBridge.INSTANCE);
        // Starts applet "demo" with sequence 3, page "pages/index" and launch params "a=1". The
        // extras below carry these values.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app.controller.get(), apiServer, "demo", 3,
                new FinAppInfo.StartParams("pages/index", "a=1"), callback);
        // Null when the SDK started nothing, which aStartWithoutTheSdkOrItsStoreFails relies on.
        return shadowOf(app.controller.get()).getNextStartedActivity();
    }

    /**
     * Keeps each success and error as a line, in the order they arrive; progress reports are
     * dropped.
     */
    private static final class Recorder implements FinCallback<Object> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(Object result) {
            calls.add("success " + result);
        }

        @Override
        public void onError(int code, String error) {
            calls.add("error " + code + " " + error);
        }

        @Override
        public void onProgress(int status, String info) {
        }
    }

    @Test
    public void startAppletOpensTheAppletScreenAndDartHearsOfIt() {
        Recorder callback = new Recorder();
        Intent intent = startBehindTheCheck(store.server.url() + "/", callback);

        // The SDK's launcher aims the intent at its own applet screen.
        assertEquals(FinAppHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo", intent.getStringExtra("EXTRA_APP_ID"));
        assertNotNull(intent.getStringExtra("sessionId"));
        FinAppInfo info = CommonKt.getGSon().fromJson(intent.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo.class);
        // Given with a trailing slash, the apiServer is kept without it.
        assertEquals(store.server.url(), info.getFinStoreConfig().getApiServer());
        assertEquals(3, info.getSequence());
        assertEquals("pages/index", info.getStartParams().getPageURL());
        assertEquals("a=1", info.getStartParams().getLaunchParams());

        ActivityController<FinAppHomeActivity> screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        // Lifecycle events reach Dart through posted tasks, so the looper runs before toDart is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The start's callback waits for the applet's load; Dart hears the screen open.
        assertTrue(callback.calls.isEmpty());
        assertEquals(List.of("onAppletLifecycle {event=open, appId=demo}"), toDart);
        assertEquals("demo", FinAppClient.INSTANCE.getAppletApiManager().getCurrentAppletId());
        assertEquals("demo", FinAppClient.INSTANCE.getAppletApiManager().getAppletInfoFromRunning("demo").getAppId());

        // closeAllApplets closes it: Dart hears "close", then "destroy".
        FinAppClient.INSTANCE.getAppletApiManager().closeApplets();
        assertTrue(screen.get().isFinishing());
        // Finishing alone does not destroy the screen here; the remaining lifecycle steps are
        // driven so the destroy event is sent.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAppletLifecycle {event=open, appId=demo}", "onAppletLifecycle {event=close, appId=demo}",
                "onAppletLifecycle {event=destroy, appId=demo}"), toDart);
        // After destroy, the applet is no longer listed as running.
        assertNull(FinAppClient.INSTANCE.getAppletApiManager().getAppletInfoFromRunning("demo"));
    }

    @Test
    public void aStartWithoutTheSdkOrItsStoreFails() {
        // One callback serves all three starts, so its entries are read by index: 0, 1, then 2.
        Recorder callback = new Recorder();
        FinAppClient.INSTANCE.getAppletApiManager().setAppletLifecycleObserver(LifecycleBridge.INSTANCE);
        // setUp cleared the config, so this start fails at once with the SDK not initialized.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app.controller.get(), "demo", null, null, callback);
        assertEquals(List.of("error -1 SDK not initialized"), callback.calls);

        // A server with no configured store behind it: nothing is started, and the error names the
        // address.
        assertNull(startBehindTheCheck("http://127.0.0.1:1", callback));
        assertEquals("error -1 no applet store for http://127.0.0.1:1", callback.calls.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the failed open reaches Dart as openFailure.
        assertEquals("onAppletLifecycle {event=openFailure, appId=demo}", toDart.get(1));

        // A screen that cannot read its applet closes at once: the start fails.
        Intent intent = startBehindTheCheck(store.server.url(), callback).putExtra("EXTRA_FIN_APP_INFO", "{bad");
        Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        // The screen's failure is reported through the same start callback, as its third entry.
        assertEquals("error -1 the applet's screen could not open", callback.calls.get(2));
    }

    @Test
    public void aQrCodeOfTheStoreOpensItsApplet() {
        // Only the config is set here; no lifecycle observer is needed for the QR start.
        FinAppClient.setFinAppConfig(store.config);
        Recorder callback = new Recorder();
        FinAppClient.INSTANCE.getAppletApiManager().startAppletByQrcode(app.controller.get(),
                store.server.url() + "/qr?appId=demo&path=pages/b", callback);
        Intent intent = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals("demo", intent.getStringExtra("EXTRA_APP_ID"));
        assertTrue(intent.getStringExtra("EXTRA_FIN_APP_INFO").contains("pages/b"));

        // A host that no configured store has is refused without starting anything.
        FinAppClient.INSTANCE.getAppletApiManager().startAppletByQrcode(app.controller.get(), "http://elsewhere/qr?appId=demo", callback);
        // The one entry is this refusal; the successful QR start above has not called back.
        assertEquals(List.of("error -1 not an applet QR code of a configured store"), callback.calls);
        assertNull(shadowOf(app.controller.get()).getNextStartedActivity());
    }
}
