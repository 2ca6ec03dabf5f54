/*
 * Checks the performance names through a BridgeHost that is opened for each test and closed after
 * it. Entries are added with the async call and read back with the sync getPerformanceEntries,
 * filtered by entryType or name. The observer test reads the events sent to the service after
 * entries are added, before and after the observer is turned off.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The performance API called by a launched applet's service: the applet's timeline (its launch entry from
 * FinContext, entries it adds; the SDK's inner entries hidden), its buffer size, its observer, and the
 * web view preload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PerformanceApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theTimelineHoldsTheLaunchAndWhatTheAppletAddsButNotInnerEntries() throws Exception {
        // the launch's entry, beside the load's steps
        JSONArray launch = host.sync("getPerformanceEntries", "{\"entryType\":\"navigation\"}").getJSONArray("data");
        // Exactly one navigation entry is present.
        assertEquals(launch.toString(), 1, launch.length());
        assertEquals("appLaunch", launch.getJSONObject(0).getString("name"));
        assertEquals("pages/index", launch.getJSONObject(0).getString("path"));

        // The second entry carries an id, and the reads below show it kept out of every query.
        assertEquals("addPerformance:ok", host.call("addPerformance",
                "{\"performances\":[{\"entryType\":\"render\",\"name\":\"firstRender\",\"startTime\":5,\"duration\":3},"
                        + "{\"id\":\"inner\",\"entryType\":\"render\",\"name\":\"sdk\",\"startTime\":6}]}").getString("errMsg"));
        JSONArray renders = host.sync("getPerformanceEntries", "{\"entryType\":\"render\"}").getJSONArray("data");
        assertEquals(1, renders.length());
        assertEquals("firstRender", renders.getJSONObject(0).getString("name"));
        assertEquals(0, host.sync("getPerformanceEntries", "{\"name\":\"sdk\"}").getJSONArray("data").length());
        // Without a performances list the call fails.
        assertEquals("addPerformance:fail", host.call("addPerformance", "{}").getString("errMsg"));
    }

    @Test
    public void theBufferKeepsTheLatestEntriesAndAPreloadMakesTheNextPagesWebView() throws Exception {
        // With a buffer of 2, adding a, b and c keeps b and c, with c last.
        assertEquals("setPerformanceBufferSize:ok", host.call("setPerformanceBufferSize", "{\"size\":2}").getString("errMsg"));
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"mark\",\"name\":\"a\"},"
                + "{\"entryType\":\"mark\",\"name\":\"b\"},{\"entryType\":\"mark\",\"name\":\"c\"}]}");
        JSONArray all = host.sync("getPerformanceEntries", "{}").getJSONArray("data");
        assertEquals(2, all.length());
        assertEquals("c", all.getJSONObject(1).getString("name"));

        assertEquals("preloadWebview:ok", host.call("preloadWebview", "{}").getString("errMsg"));
        // The web view manager records that this preload was asked for manually.
        assertEquals("manual", host.app.getFinContext().getWebViewManager().getPreloadedFrom());
    }

    @Test
    public void theObserverIsSentNewEntriesOfItsTypesUntilTurnedOff() throws Exception {
        assertEquals("enablePerformanceObserver:ok",
                host.call("enablePerformanceObserver", "{\"enable\":true,\"entryTypes\":[\"render\"]}").getString("errMsg"));
        // A mark and a render are added; only the render's type was asked for, and the event names
        // r.
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"mark\",\"name\":\"m\"},{\"entryType\":\"render\",\"name\":\"r\"}]}");
        String seen = host.awaitEvent("onPerformanceObserver");
        assertTrue(seen, seen.contains("\"name\":\"r\""));
        // With no enable given, the call turns the observer off, so r2 sends no event.
        host.call("enablePerformanceObserver", "{}");
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"render\",\"name\":\"r2\"}]}");
        assertTrue(host.serviceEvents().toString(), host.serviceEvents().stream().noneMatch(e -> e.startsWith("onPerformanceObserver")));
    }
}
