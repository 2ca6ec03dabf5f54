/*
 * Robolectric tests that launch the demo applet through the client's startApplet, build the home
 * activity from the intent it recorded, and poll the background-fetch store while idling the main
 * looper. setUp must run before each launch: it installs the fixture's config, the application and
 * an empty applet handler, and saves a record holding the token tk1 in the store for the demo
 * applet and user1. The tests then check one of two outcomes. Either a /fetch/demo request carried
 * the applet id and that token and its data was stored under pre, or, without a period, no such
 * request or record appears.
 */
package com.syvonix.lib.applet.backgroundfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.BackgroundFetchStore;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.db.entity.BackgroundFetchData;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * With a background-fetch period set, an applet's launch (behind the sdk-key check, from the local
 * store) fetches its pre-fetch data with the token the applet set, and keeps it for
 * getBackgroundFetchData.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPreFetchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private BackgroundFetchStore fetched;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        // This is the same store the tests poll, so it must match the API server, applet id and
        // user that the launch writes to.
        fetched = StoreManager.Companion.getInstance(app, true).getDirStore(fixture.store.getApiServer(), "demo", "user1");
        fetched.save(new BackgroundFetchData("token", null, "tk1", 1L));
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
    }

    private AppHost launch() {
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent by hand.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        return (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
    }

    @Test
    public void theLaunchFetchesThePreFetchDataWithTheToken() throws Exception {
        // The period is set before launching; the other test leaves it unset and expects no fetch.
        fixture.config.setBackgroundFetchPeriod(1);
        launch();
        // The deadline is ten seconds. Each pass runs the main looper's pending tasks and then
        // sleeps 10 ms, and the failure message lists the server's requests.
        long end = System.currentTimeMillis() + 10_000;
        while (fetched.loadByKey("pre") == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no pre-fetch in " + fixture.server.requests, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // get() throws if no request named /fetch/demo, which fails the test.
        String asked = fixture.server.requests.stream().filter(r -> r.contains("/fetch/demo")).findFirst().get();
        assertTrue(asked, asked.contains("appid=demo") && asked.contains("token=tk1"));
        assertEquals("demo", new JSONObject(fetched.loadByKey("pre").getFetchedData()).getString("appid"));
    }

    @Test
    public void withoutAPeriodNothingIsFetched() throws Exception {
        AppHost host = launch();
        // The service layer loads once the launch has passed the point where it would fetch.
        long end = System.currentTimeMillis() + 10_000;
        while (!host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue(fixture.server.requests.stream().noneMatch(r -> r.contains("/fetch/")));
        assertNull(fetched.loadByKey("pre"));
    }
}
