/*
 * Checks ScriptInjector's output in two ways. One test launches "demo" with start params and a
 * page count limit, waits for the service load state, then reads the HTML last loaded into the
 * service WebView and checks the window globals in its head. The other calls buildLaunchOptions
 * and buildH5InjectScript directly on fixed inputs. setUp installs the fixture's config in
 * FinAppEnv and sets FinAppClient's application, which tearDown clears again after closing the
 * fixture.
 */
package com.syvonix.lib.applet.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

/**
 * The service page an applet loads through AppHost (opened with the launcher's intent behind
 * the sdk-key check) carries the window globals and the launch options.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptInjectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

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
        fixture.close();
        FinAppClient.setApplication(null);
    }

    @Test
    public void theServicePageGetsItsWindowGlobals() throws Exception {
        // Set on the fixture's config before launch, it shows up in the page as
        // window.__pageCountLimit = 7.
        fixture.config.setPageCountLimit(7);
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null,
                new FinAppInfo.StartParams("pages/index.html", "x=1&y=2", null, null), null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<FinAppHomeActivity> screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        AppHost host = (AppHost) screen.get().getHost();
        long end = System.currentTimeMillis() + 10_000;
        while (!host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Reads the data argument of the last loadDataWithBaseURL call the WebView's shadow saw.
        String page = Shadows.shadowOf(webViewIn(host.getAppletHome().getAppService())).getLastLoadDataWithBaseURL().data;
        // Only the head is searched; if either tag were absent, indexOf would return -1 and
        // substring would throw.
        String head = page.substring(page.indexOf("<head>"), page.indexOf("</head>"));
        assertTrue(head, head.contains("window._launchOption = {\"path\":\"pages\\/index\",\"query\":{\"x\":\"1\",\"y\":\"2\"}};"));
        assertTrue(head, head.contains("window.__pageCountLimit = 7;"));
        assertTrue(head, head.contains("window.__fcjs_environment = 'miniprogram';"));
        // The JSON output escapes "/" as "\/", so the server URL is escaped the same way before
        // the comparison.
        assertTrue(head, head.contains("window.__ext_user_info = {\"apiServer\":\"" + fixture.server.url().replace("/", "\\/")
                + "\",\"appId\":\"demo\",\"userId\":\"user1\",\"channel\":\"" + app.getPackageName() + "\"};"));
        assertTrue(head, head.contains("window.__accountInfo = {\"appId\":\"demo\",\"nickname\":\"Demo\""));
        assertTrue(head, head.contains("window.isNewCanvasSupported = 'true';"));
        screen.destroy();
    }

    @Test
    public void launchOptionsAndPageScriptRules() {
        AppConfig appConfig = new AppConfig("demo", "local", "1.0.0");
        // The root path "pages/home.html" yields "pages/home". Tracing "x=1&y=&=z&w&x=3": x=1 is
        // kept, y keeps an empty value, "=z" and "w" are dropped, and x=3 replaces x=1, giving
        // {"x":"3","y":""}.
        appConfig.setRootPath("pages/home.html");
        // No start params: the root path alone.
        assertEquals("{\"path\":\"pages\\/home\"}", ScriptInjector.INSTANCE.buildLaunchOptions(null, appConfig));
        // No page: the root path; parts with no "=" or an empty key are skipped, a repeated key keeps its last value.
        assertEquals("{\"path\":\"pages\\/home\",\"query\":{\"x\":\"3\",\"y\":\"\"}}", ScriptInjector.INSTANCE.buildLaunchOptions(
                new FinAppInfo.StartParams(null, "x=1&y=&=z&w&x=3", null, null), appConfig));
        // A page script installs a stand-in bridge only where none is; an external page also gets
        // the file root and the page limit.
        String page = ScriptInjector.buildH5InjectScript(false, null);
        // The guard means the script installs its own FinChatJSBridge only when the page has none.
        assertTrue(page.contains("if(!window.FinChatJSBridge)"));
        assertFalse(page.contains("__pageCountLimit"));
        // With true as the first argument the script adds the page limit, written as null here.
        assertTrue(ScriptInjector.buildH5InjectScript(true, null).contains("window.__pageCountLimit = null;"));
    }
}
