package com.syvonix.lib.applet.main.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.PrivacySettingStore;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver;
import com.syvonix.lib.applet.utils.ActivityUtils;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

/**
 * The applet screen, opened with the launcher's intent behind the sdk-key check (the SDK's settings
 * a granted start keeps, StoreFixture), makes its AppHost, whose launch runs from the local store:
 * applet info, framework, download, unpacking, the service layer, the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        // No applet kept from an earlier test (the store is one instance for the process).
        StoreManager.Companion.getInstance(app, true).getAppletStore().clear();
        // What the host app's start sets once the SDK's start has passed the check.
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
    }

    /** Starts the applet through the SDK's manager and opens the screen with the intent it builds. */
    private ActivityController<FinAppHomeActivity> open(String appId) {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, appId, null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
    }

    private static AppHost host(ActivityController<FinAppHomeActivity> screen) {
        return (AppHost) screen.get().getHost();
    }

    private static String state(AppHost host) {
        return host.getAppletHome().getFinAppletStateManager().getCurrentState().getName();
    }

    private static void awaitState(AppHost host, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!state(host).equals(name)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("still " + state(host), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The failure the loading page shows, once the failure state has shown it. */
    private static String failureShown(AppHost host) throws InterruptedException {
        awaitState(host, "FinAppletFailureState");
        View failure = host.getLoadingPage().getFailureLayout();
        long end = System.currentTimeMillis() + 10_000;
        while (failure.getVisibility() != View.VISIBLE) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return ((TextView) ((ViewGroup) failure).getChildAt(1)).getText().toString();
    }

    /** The service script starts (as the JS would tell the bridge) with the applet's app config. */
    private static void startService(AppHost host) throws Exception {
        String appJson = new String(Files.readAllBytes(Paths.get(AppHostTest.class
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI())));
        WebView service = webViewIn(host.getAppletHome().getAppService());
        JsInterface bridge = (JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface");
        bridge.publishHandler("custom_event_serviceStart", appJson, "[]");
    }

    @Test
    public void theAppletLoadsFromTheStoreToItsFirstPage() throws Exception {
        AppHost host = host(open("demo"));
        // The applet runs with the settings the SDK's start kept.
        assertSame(fixture.config, host.getFinAppConfig());
        awaitState(host, "FinAppletServiceLoadState");
        // The cold start marked the applet opened and gave the window its status bar (light theme: dark icons).
        String store = host.getFinAppInfo().getFinStoreConfig().getStoreName();
        assertTrue(new java.io.File(ActivityUtils.getAppletRootDir(app), store + "/demo/.opened").exists());
        assertTrue((host.getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // The service layer's WebView engine got the framework's service page.
        WebView service = webViewIn(host.getAppletHome().getAppService());
        ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(service).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertTrue(page.baseUrl, page.baseUrl.contains("framework"));
        assertTrue(page.data.contains("</head>"));

        startService(host);
        awaitState(host, "FinAppletPageLoadState");
        assertEquals("pages/index", host.getAppConfig().getRootPath());
        PageStack pages = (PageStack) host.getPageContainer();
        long end = System.currentTimeMillis() + 10_000;
        while (pages.getCurrentPage() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue(pages.getCurrentPage().getPath(), pages.getCurrentPage().getPath().startsWith("pages/index"));
        // The first page's DOM is ready: the launch succeeds.
        ((JsInterface) Shadows.shadowOf(webViewIn(pages.getCurrentPage())).getJavascriptInterface("JsInterface"))
                .publishHandler("custom_event_DOMReady", "{}", "[" + pages.getCurrentPage().getViewId() + "]");
        awaitState(host, "FinAppletSuccessState");

        // The applet's privacy setting (type 2: the store's) is fetched and kept.
        PrivacySettingStore privacy = StoreManager.Companion.getInstance(app, true).getPrivacySettingStore();
        while (privacy.loadByKey("demo") == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end + 10_000);
            Thread.sleep(10);
        }
        assertEquals(1, privacy.loadByKey("demo").getCommitType());
    }

    @Test
    public void storeErrorsAndChecksumFailuresEndInTheFailureState() throws Exception {
        // A framework that fails its md5 check fails the launch (12020).
        fixture.server.replaceFile("framework-1.0.0.zip", new byte[]{1, 2, 3});
        // The failure reaches the main process's side: the SDK's lifecycle observer hears it.
        final StringBuilder failed = new StringBuilder();
        FinAppClient.INSTANCE.getAppletApiManager().setAppletLifecycleObserver(new IAppletLifecycleObserver() {
            public void onActive(String appId) {}
            public void onOpen(String appId) {}
            public void onClose(String appId) {}
            public void onInActive(String appId) {}
            public void onDestroy(String appId) {}
            public void onInitCompletion(String appId) {}
            public void onOpenFailure(String appId, String msg) { failed.append(appId); }
        });
        AppHost corrupt = host(open("demo"));
        String message = failureShown(corrupt);
        assertTrue(message, message.endsWith("(12020)"));
        FinAppClient.INSTANCE.getAppletApiManager().setAppletLifecycleObserver(null);
        assertEquals("demo", failed.toString());

        // The store's info names a component: opened as an applet it is refused (11013).
        message = failureShown(host(open("widget")));
        assertTrue(message, message.endsWith("(11013)"));
    }

    @Test
    public void backPressNewIntentCapsuleCloseAndDestroy() throws Exception {
        ActivityController<FinAppHomeActivity> screen = open("demo");
        AppHost host = host(screen);
        awaitState(host, "FinAppletServiceLoadState");
        startService(host);
        awaitState(host, "FinAppletPageLoadState");

        // Back press: the applet's task goes to the back, the applet stays.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());

        // The same applet opened again, once started, is taken by this host as a relaunch.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        screen.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
        assertSame(host, screen.get().getHost());
        assertTrue(host.isRelaunch());
        assertFalse(screen.get().isFinishing());

        // The capsule's close button closes the applet's screen.
        ViewGroup capsule = host.getCapsuleView().getButtonContainer();
        capsule.getChildAt(capsule.getChildCount() - 1).performClick();
        assertTrue(screen.get().isFinishing());

        screen.destroy();
        assertNull(FinAppEnv.getAppletActivity("demo"));
    }

    /** The applet opened again once its first page is up takes the hot launch: its page stays and the launch ends as a hot start. */
    @Test
    public void aSecondLaunchOfALoadedAppletIsAHotStart() throws Exception {
        ActivityController<FinAppHomeActivity> screen = open("demo");
        AppHost host = host(screen);
        awaitState(host, "FinAppletServiceLoadState");
        startService(host);
        PageStack pages = (PageStack) host.getPageContainer();
        long end = System.currentTimeMillis() + 10_000;
        while (pages == null || pages.getCurrentPage() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            pages = (PageStack) host.getPageContainer();
        }
        ((JsInterface) Shadows.shadowOf(webViewIn(pages.getCurrentPage())).getJavascriptInterface("JsInterface"))
                .publishHandler("custom_event_DOMReady", "{}", "[" + pages.getCurrentPage().getViewId() + "]");
        awaitState(host, "FinAppletSuccessState");
        assertFalse(host.isHotStart());

        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        screen.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
        assertSame(host, screen.get().getHost());
        assertTrue(host.isHotStart());
        assertEquals("FinAppletSuccessState", state(host));
        assertEquals(1, pages.getPages().size());
    }

    /** An applet the SDK keeps opens from its record, without asking the store for its info. */
    @Test
    public void aKeptAppletOpensFromItsRecord() throws Exception {
        ActivityController<FinAppHomeActivity> first = open("demo");
        awaitState(host(first), "FinAppletServiceLoadState");
        FinApplet kept = host(first).getFinAppInfo().toFinApplet();
        first.pause().stop().destroy();
        kept.setName("Kept demo");
        StoreManager.Companion.getInstance(app, true).getAppletStore().saveApplet(kept);

        AppHost host = host(open("demo"));
        awaitState(host, "FinAppletServiceLoadState");
        assertEquals("Kept demo", host.getFinAppInfo().getAppTitle());
    }

    /** The screen's stop and start and the network's changes reach the service layer. */
    @Test
    public void backgroundForegroundAndNetworkEventsReachTheService() throws Exception {
        ActivityController<FinAppHomeActivity> screen = open("demo");
        AppHost host = host(screen);
        awaitState(host, "FinAppletServiceLoadState");
        startService(host);
        awaitState(host, "FinAppletPageLoadState");
        ShadowWebView service = Shadows.shadowOf(webViewIn(host.getAppletHome().getAppService()));

        // In the background the service hears onAppEnterBackground, then the audio's interruption.
        screen.pause().stop();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getLastEvaluatedJavascript(), service.getLastEvaluatedJavascript().contains("onAudioInterruptionBegin"));
        // Back in front: onAppEnterForeground, then the interruption's end.
        screen.start().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getLastEvaluatedJavascript(), service.getLastEvaluatedJavascript().contains("onAudioInterruptionEnd"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getLastEvaluatedJavascript(), service.getLastEvaluatedJavascript().contains("onNetworkStatusChange"));
    }

    /** A screen an API opened for its result answers the API's call (the POI chooser, cancelled). */
    @Test
    public void anActivityResultAnswersTheApiThatAskedForIt() throws Exception {
        MapSDKInitializer.setUsingMap(app, MapSDKInitializer.UsingMap.BAIDU);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<FinAppHomeActivity> screen = open("demo");
        AppHost host = host(screen);
        awaitState(host, "FinAppletServiceLoadState");
        startService(host);
        awaitState(host, "FinAppletPageLoadState");
        new AppletScopeManager(screen.get(), "demo").authResultCallback("scope.userLocation", true);
        WebView service = webViewIn(host.getAppletHome().getAppService());
        JsInterface bridge = (JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface");
        bridge.invokeHandler("choosePoi", "{}", 7);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String js = Shadows.shadowOf(service).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("invokeCallbackHandler(7") && js.contains("choosePoi:fail cancel"));
        // The file chooser opens its screen itself, with no answer channel kept: its result goes nowhere.
        bridge.invokeHandler("chooseFile", "{\"count\":1}", 8);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        chooser = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(screen.get().isFinishing());
    }
}
