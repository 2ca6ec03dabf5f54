/*
 * Embeds an applet from the local store as a view inside a Robolectric FragmentActivity's layout,
 * then drives and inspects it. setUp installs the fixture's config, the application and an applet
 * handler; embed starts the applet through the API manager and takes the applet info from the
 * intent that start records. It hands that info, with JSON copies of the info and the config, to
 * HostRegistry, which builds a ComponentHost whose view is added to the parent. loaded then plays
 * the JS side: it publishes serviceStart with the package's app config and DOMReady from the first
 * page, until the shared callback counts a load. The tests check the registry lookup, a new start,
 * a restart with its release, and size reporting through the loaded and size fields that the
 * callback fills.
 */
package com.syvonix.lib.applet.main.host;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;
import com.syvonix.lib.applet.sdk.component.ComponentHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.idleUntil;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

/**
 * An applet of the local store embedded as a view in a host activity (behind the sdk-key check: the
 * SDK's settings a granted start keeps, StoreFixture): the registry makes its ComponentHost, whose
 * view joins the host's layout and whose launch runs as an applet screen's, to the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentHostTest {
    /**
     * Registered with FinAppClient in setUp and cleared again in tearDown, so every test starts
     * from the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt for each test; its config object goes into FinAppEnv, and its JSON goes into every
     * host made here.
     */
    private StoreFixture fixture;
    /**
     * Counts onContentLoaded calls; loaded() waits until it is above zero, and the first test
     * requires exactly 1, so a second load of the same content fails it.
     */
    private int loaded;
    /**
     * Stays null until the first onContentSizeChanged call, then holds the latest size as
     * "WIDTHxHEIGHT".
     */
    private String size;

    /**
     * Passed by embed and by onNewStart, so the hosts rebuilt by a new start or a restart report
     * to the same counters.
     */
    private final ComponentCallback callback = new ComponentCallback() {
        @Override
        public void onContentLoaded() {
            loaded++;
        }

        // Errors are not recorded: a failed load shows only as the waits below never being met.
        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onContentSizeChanged(int width, int height) {
            // For example, a 200 by 100 pixel content is stored as "200x100", which is the form
            // the size test compares against.
            size = width + "x" + height;
        }
    };

    /**
     * The fixture has to exist before its config can be set on FinAppEnv and serialized by embed.
     */
    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        // An anonymous class with no overrides compiles only because every IAppletHandler method
        // has a default body, so this handler just takes those defaults.
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        // Closes the fixture and then unsets the application, so the next test does not see this
        // test's state.
        fixture.close();
        FinAppClient.setApplication(null);
    }

    /**
     * The name of the host's current applet state; the waits compare it with
     * "FinAppletServiceLoadState".
     */
    private static String state(Host host) {
        return host.getAppletHome().getFinAppletStateManager().getCurrentState().getName();
    }

    /** The applet's info as the SDK's manager hands it out, and the host app's view it goes in. */
    private ComponentHost embed(FrameLayout parent, String appId) {
        // Robolectric records the started activity instead of opening it, so the applet runs in
        // the component host built below rather than in an applet screen.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, appId, null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        FinAppInfo info = IntentsKt.getFinAppInfo(intent);
        // The flag is set before both JSON copies are made, so the info object and its JSON carry
        // the same value.
        info.set_componentAllowLoadApplet(true);
        String infoJson = CommonKt.getGSon().toJson(info);
        String configJson = CommonKt.getGSon().toJson(fixture.config);
        // The cast requires a parent whose context is a FragmentActivity, which is what hostLayout
        // gives.
        ComponentHost host = HostRegistry.INSTANCE.createHost((FragmentActivity) parent.getContext(), info,
                false, false, null, null, configJson, infoJson, callback);
        // The view joins the parent's layout before onCreate starts the launch.
        parent.addView(host.getHostView());
        host.onCreate();
        return host;
    }

    private ComponentHost loaded(FrameLayout parent) throws Exception {
        ComponentHost host = embed(parent, "demo");
        // serviceStart can be played only once the service web view and its bridge exist, which
        // the service-load state shows.
        idleUntil(() -> state(host).equals("FinAppletServiceLoadState"));
        String appJson = new String(Files.readAllBytes(Paths.get(getClass()
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI())));
        WebView service = webViewIn(host.getAppletHome().getAppService());
        // The object registered on the service web view under the name "JsInterface" is the bridge
        // that the JS side calls.
        JsInterface bridge = (JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface");
        bridge.publishHandler("custom_event_serviceStart", appJson, "[]");
        PageStack pages = (PageStack) host.getPageContainer();
        // The first page is created only after serviceStart is handled.
        idleUntil(() -> pages.getCurrentPage() != null);
        // The first page's script tells that its DOM is ready: the applet's content is loaded.
        WebView page = webViewIn(pages.getCurrentPage());
        ((JsInterface) Shadows.shadowOf(page).getJavascriptInterface("JsInterface")).publishHandler(
                "custom_event_DOMReady", "{}", "[" + pages.getCurrentPage().getViewId() + "]");
        // The DOMReady published above is what leads to onContentLoaded.
        idleUntil(() -> loaded > 0);
        return host;
    }

    private static FrameLayout hostLayout() {
        // setup() drives the activity through create, start and resume; the new FrameLayout
        // becomes the content view, so it has an activity context and a parent of its own.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        return parent;
    }

    @Test
    public void anEmbeddedAppletLoadsInItsViewAndTheRegistryFindsIt() throws Exception {
        FrameLayout parent = hostLayout();
        ComponentHost host = loaded(parent);

        // The registry finds the host by the applet id it was started with.
        assertSame(host, HostRegistry.INSTANCE.getHost("demo"));
        assertTrue(host.isComponent());
        assertSame(parent, host.getHostView().getParent());
        PageStack pages = (PageStack) host.getPageContainer();
        assertTrue(host.getAppletHome().getFinAppletStateManager().isLoaded());
        assertTrue(pages.getCurrentPage().getPath().startsWith("pages/index"));
        // A component's page is a ComponentPageView (no navigation bar: its web and cover layers).
        assertTrue(pages.getCurrentPageView() instanceof com.syvonix.lib.applet.page.ComponentPageView);
        // The page's views tell which host they belong to.
        assertSame(host, HostExtKt.findHostFromParent(pages.getCurrentPage()));
        assertEquals(1, loaded);
    }

    @Test
    public void aNewStartBeforeTheLauncherIsReadyWaitsForIt() throws Exception {
        FrameLayout parent = hostLayout();
        ComponentHost first = embed(parent, "demo");
        idleUntil(() -> state(first).equals("FinAppletServiceLoadState"));
        FragmentActivity activity = (FragmentActivity) parent.getContext();
        first.onNewStart(activity, first.getFinAppInfo(), false, false, null, null,
                CommonKt.getGSon().toJson(fixture.config), CommonKt.getGSon().toJson(first.getFinAppInfo()), callback);
        // Nothing has been rebuilt yet, because the launcher is not ready.
        assertSame(first, HostRegistry.INSTANCE.getHost("demo"));

        // The service starts: the launcher is ready, and the new start rebuilds the host in the view.
        String appJson = new String(Files.readAllBytes(Paths.get(getClass()
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI())));
        WebView service = webViewIn(first.getAppletHome().getAppService());
        ((JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface"))
                .publishHandler("custom_event_serviceStart", appJson, "[]");
        // Waits until the registry holds a different host for "demo".
        idleUntil(() -> HostRegistry.INSTANCE.getHost("demo") != first);
        ComponentHost second = HostRegistry.INSTANCE.getHost("demo");
        // The old host's view has left the layout, and the new host's view is in the same parent.
        assertNull(first.getHostView().getParent());
        assertSame(parent, second.getHostView().getParent());
    }

    @Test
    public void aRestartRebuildsTheHostInTheSameViewAndTheHolderReleasesIt() throws Exception {
        FrameLayout parent = hostLayout();
        ComponentHost first = loaded(parent);

        // The restart is checked without idling: the registry already holds the new host when
        // restartApplet returns.
        first.restartApplet(null, "pages/index", "a=1");
        ComponentHost second = HostRegistry.INSTANCE.getHost("demo");
        assertNotNull(second);
        assertNotSame(first, second);
        assertNull(first.getHostView().getParent());
        assertSame(parent, second.getHostView().getParent());
        // The restart's query string "a=1" becomes the new host's launch params.
        assertEquals("a=1", second.getFinAppInfo().getStartParams().getLaunchParams());

        // The host app's handle: the embedded view leaves its parent and its host the registry.
        FrameLayout outer = (FrameLayout) parent.getParent();
        // Per the asserts below, destroying the holder removes the host from the registry, its
        // view from the parent, and the parent from the outer layout.
        new ComponentHolder(parent, "run").destroy();
        assertNull(HostRegistry.INSTANCE.getHost("demo"));
        assertNull(second.getHostView().getParent());
        assertFalse(outer.indexOfChild(parent) >= 0);

        // A host whose view left its parent has nowhere to restart: nothing is made.
        second.restartApplet(null, "pages/index", null);
        // With its view detached, the old host's restart registers no new host.
        assertNull(HostRegistry.INSTANCE.getHost("demo"));
    }

    @Test
    public void setWindowSizeTellsTheHostAppTheContentSizeInPixels() throws Exception {
        ComponentHost host = loaded(hostLayout());
        // setWindowSize is called on the service bridge as the JS side would call it, with
        // callback id 7.
        WebView service = webViewIn(host.getAppletHome().getAppService());
        ((JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface"))
                .invokeHandler("setWindowSize", "{\"width\":100,\"height\":50}", 7);
        // The size is given in dp and reported in pixels, each side rounded: at a density of 2.0,
        // 100 by 50 becomes "200x100".
        float density = app.getResources().getDisplayMetrics().density;
        // The size arrives asynchronously, after the main looper runs.
        idleUntil(() -> size != null);
        assertEquals(Math.round(100 * density) + "x" + Math.round(50 * density), size);
    }
}
