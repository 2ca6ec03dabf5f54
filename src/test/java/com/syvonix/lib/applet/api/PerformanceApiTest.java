package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.main.FinContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J41: the performance API through the service layer: the applet's timeline (its launch entry from
 * FinContext, entries it adds; the SDK's inner entries hidden), its buffer size, its observer, and the
 * web view preload.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceApiTest {

    private static BridgeHost launched() {
        BridgeHost host = new BridgeHost(null);
        FinContext context = host.getFinContext();
        context.init();
        context.setup(true);
        context.onAppLaunchEnd(true, "pages/index", 1);
        return host;
    }

    @Test
    public void theTimelineHoldsTheLaunchAndWhatTheAppletAddsButNotInnerEntries() throws Exception {
        BridgeHost host = launched();
        JSONArray all = host.sync("getPerformanceEntries", "{}").getJSONArray("data");
        assertEquals(1, all.length());
        assertEquals("appLaunch", all.getJSONObject(0).getString("name"));

        assertEquals("addPerformance:ok", host.call("addPerformance",
                "{\"performances\":[{\"entryType\":\"render\",\"name\":\"firstRender\",\"startTime\":5,\"duration\":3},"
                        + "{\"id\":\"inner\",\"entryType\":\"render\",\"name\":\"sdk\",\"startTime\":6}]}").getString("errMsg"));
        JSONArray renders = host.sync("getPerformanceEntries", "{\"entryType\":\"render\"}").getJSONArray("data");
        assertEquals(1, renders.length());
        assertEquals("firstRender", renders.getJSONObject(0).getString("name"));
        assertEquals(0, host.sync("getPerformanceEntries", "{\"name\":\"sdk\"}").getJSONArray("data").length());
        assertEquals("addPerformance:fail", host.call("addPerformance", "{}").getString("errMsg"));
    }

    @Test
    public void theBufferKeepsTheLatestEntriesAndAPreloadMakesTheNextPagesWebView() throws Exception {
        BridgeHost host = launched();
        assertEquals("setPerformanceBufferSize:ok", host.call("setPerformanceBufferSize", "{\"size\":2}").getString("errMsg"));
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"mark\",\"name\":\"a\"},"
                + "{\"entryType\":\"mark\",\"name\":\"b\"},{\"entryType\":\"mark\",\"name\":\"c\"}]}");
        JSONArray all = host.sync("getPerformanceEntries", "{}").getJSONArray("data");
        assertEquals(2, all.length());
        assertEquals("c", all.getJSONObject(1).getString("name"));

        assertEquals("preloadWebview:ok", host.call("preloadWebview", "{}").getString("errMsg"));
        assertEquals("manual", host.getFinContext().getWebViewManager().getPreloadedFrom());
    }

    @Test
    public void theObserverIsSentNewEntriesOfItsTypesUntilTurnedOff() throws Exception {
        BridgeHost host = launched();
        assertEquals("enablePerformanceObserver:ok",
                host.call("enablePerformanceObserver", "{\"enable\":true,\"entryTypes\":[\"render\"]}").getString("errMsg"));
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"mark\",\"name\":\"m\"},{\"entryType\":\"render\",\"name\":\"r\"}]}");
        String seen = host.awaitEvent("onPerformanceObserver");
        assertTrue(seen, seen.contains("\"name\":\"r\""));
        host.call("enablePerformanceObserver", "{}");
        host.call("addPerformance", "{\"performances\":[{\"entryType\":\"render\",\"name\":\"r2\"}]}");
        assertTrue(host.serviceEvents.toString(), host.serviceEvents.stream().noneMatch(e -> e.startsWith("onPerformanceObserver")));
    }
}
