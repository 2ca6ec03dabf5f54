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

import java.net.ServerSocket;
import java.net.Socket;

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
    public void aSocketApiTalksToAServerAndReportsToTheService() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            api.invokeAsync(new Event("createTCPSocket", "{\"socketId\":\"s1\"}", "1"), bridge);
            api.invokeAsync(new Event("connectTCPSocket", "{\"socketId\":\"s1\",\"address\":\"127.0.0.1\",\"port\":"
                    + server.getLocalPort() + "}", "2"), bridge);
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("hi".getBytes());
                long end = System.currentTimeMillis() + 5000;
                while (host.serviceEvents.size() < 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            }
            assertEquals("createTCPSocket:ok", answer(0, "1").getString("errMsg"));
            assertEquals("connectTCPSocket:ok", answer(1, "2").getString("errMsg"));
            assertTrue(host.serviceEvents.toString(), host.serviceEvents.get(0).startsWith("onTCPEvent "));
            assertTrue(host.serviceEvents.get(0).contains("onConnect"));
            assertTrue(host.serviceEvents.get(1).contains("onMessage"));
            api.onDestroy();
        }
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
