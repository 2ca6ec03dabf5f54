package com.syvonix.lib.applet.main.domaincrt;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Behind the sdk-key check (StoreFixture's settings), a development or trial-by-code applet opened
 * with the launcher's intent takes the encrypted download (RemoteAppletLoader): its info is asked
 * by code id, then its framework, and the launch goes on from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletLoadersTest {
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
        FinAppHomeActivity screen = Robolectric.buildActivity(FinAppHomeActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        return (AppHost) screen.getHost();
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
}
