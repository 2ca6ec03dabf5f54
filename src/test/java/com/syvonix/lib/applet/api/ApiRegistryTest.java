package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The JS-API registry: a name reaches its handler, and the answer reaches the calling bridge. */
@RunWith(RobolectricTestRunner.class)
public class ApiRegistryTest {
    private RecordingHost host;
    private ApiHost api;
    private final RecordingBridge bridge = new RecordingBridge();

    @Before
    public void setUp() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        FinStoreConfig store = new FinStoreConfig();
        store.setApiServer("http://127.0.0.1:8080");
        info.setFinStoreConfig(store);
        host = new RecordingHost(Robolectric.buildActivity(FragmentActivity.class).setup().get(), info);
        api = new ApiHost(host, store);
        api.initialize();
    }

    private JSONObject answer(int index, String callbackId) throws Exception {
        String line = bridge.callbacks.get(index);
        assertTrue(line, line.startsWith(callbackId + " "));
        return new JSONObject(line.substring(callbackId.length() + 1));
    }

    @Test
    public void aNameReachesItsHandlerAndTheAnswerComesBack() throws Exception {
        api.invokeAsync(new Event("getFinstoreConfig", "{}", "7"), bridge);
        JSONObject result = answer(0, "7");
        assertEquals("http://127.0.0.1:8080", result.getString("apiServer"));
        assertEquals("getFinstoreConfig:ok", result.getString("errMsg"));
    }

    @Test
    public void aSocketApiRefusesThisDevicesOwnAddressAndTellsTheService() throws Exception {
        api.invokeAsync(new Event("createTCPSocket", "{\"socketId\":\"s1\"}", "1"), bridge);
        api.invokeAsync(new Event("connectTCPSocket", "{\"socketId\":\"s1\",\"address\":\"127.0.0.1\",\"port\":40000}", "2"), bridge);
        long end = System.currentTimeMillis() + 5000;
        while (host.serviceEvents.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("createTCPSocket:ok", answer(0, "1").getString("errMsg"));
        assertEquals("connectTCPSocket:ok", answer(1, "2").getString("errMsg"));
        String event = host.serviceEvents.get(0);
        assertTrue(event, event.startsWith("onTCPEvent ") && event.contains("onError")
                && event.contains("invalid address 127.0.0.1:40000"));
        api.onDestroy();
    }

    @Test
    public void unknownNamesBadParamsAndSyncHandlers() throws Exception {
        api.invokeAsync(new Event("noSuchApi", "{}", "3"), bridge);
        assertEquals("noSuchApi:fail not supported", answer(0, "3").getString("errMsg"));
        api.invokeAsync(new Event("restartMiniProgram", "{not json", "4"), bridge);
        assertEquals("restartMiniProgram:fail invalid params", answer(1, "4").getString("errMsg"));

        // A synchronous handler answers either way.
        assertEquals("createUDPSocket:ok",
                new JSONObject(api.invokeSync(new Event("createUDPSocket", "{\"socketId\":\"u1\"}"))).getString("errMsg"));
        api.invokeAsync(new Event("createUDPSocket", "{\"socketId\":\"u1\"}", "5"), bridge);
        assertTrue(answer(2, "5").getString("errMsg").startsWith("createUDPSocket:fail UDP Socket with socketId u1"));
        assertNull(api.invokeSync(new Event("getFinstoreConfig", "{}")));

        api.invokeAsync(new Event("restartMiniProgram", "{\"path\":\"pages/a?x=1\"}", "6"), bridge);
        assertEquals("restart pages/a?x=1", host.serviceEvents.get(0));
        api.onDestroy();
    }
}
