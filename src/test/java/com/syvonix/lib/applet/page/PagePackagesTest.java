package com.syvonix.lib.applet.page;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.jsbridge.JsInterface;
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
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A page's route waits until the package manager has found the page's packages and the service
 * layer has loaded them (PackageLoader): the applet opened through AppHost with the launcher's
 * intent, behind the sdk-key check, as AppHostTest does. (The store stand-in's demo lists no main
 * package, so its pages' lookups fail; see README, page layer part 6.)
 */
@RunWith(RobolectricTestRunner.class)
public class PagePackagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private ActivityController<FinAppHomeActivity> screen;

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
        // The applet's screen goes, so that its loader asks no later test's store.
        if (screen != null) screen.destroy();
        fixture.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The applet's first page, once the service script has started with the app config. */
    private PageStack openDemo() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        AppHost host = (AppHost) screen.get().getHost();
        await(() -> host.getAppletHome().getFinAppletStateManager().getCurrentState().getName()
                .equals("FinAppletServiceLoadState"));
        String appJson = new String(Files.readAllBytes(Paths.get(PagePackagesTest.class
                .getResource("/applet-store/applets/demo/package/app-config.json").toURI())));
        JsInterface bridge = (JsInterface) Shadows.shadowOf(webViewIn(host.getAppletHome().getAppService()))
                .getJavascriptInterface("JsInterface");
        bridge.publishHandler("custom_event_serviceStart", appJson, "[]");
        PageStack pages = (PageStack) host.getPageContainer();
        await(() -> pages != null && pages.getCurrentPage() != null);
        return pages;
    }

    @Test
    public void aPageTheAppletDoesNotHaveKeepsItsRouteWaiting() throws Exception {
        PageStack pages = openDemo();
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/missing\"}", false, new RecordingCallback());
        PageCore missing = pages.getCurrentPage();
        // Its package lookup fails (page not found): the route never reaches the service.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(missing.getOnAppRouteEvent());
    }
}
