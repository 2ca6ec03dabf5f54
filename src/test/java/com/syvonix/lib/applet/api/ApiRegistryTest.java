package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The JS-API registry of a launched applet: a name reaches its handler, and the answer reaches the calling bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ApiRegistryTest {

    @Test
    public void aNameReachesItsHandlerAndUnknownNamesBadParamsAndSyncHandlersAreAnswered() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            JSONObject store = host.call("getFinstoreConfig", "{}");
            assertEquals("getFinstoreConfig:ok", store.getString("errMsg"));
            assertEquals(host.fixture.store.getApiServer(), store.getString("apiServer"));

            assertEquals("noSuchApi:fail not supported", host.call("noSuchApi", "{}").getString("errMsg"));
            assertEquals("restartMiniProgram:fail invalid params", host.call("restartMiniProgram", "{not json").getString("errMsg"));
            // A synchronous handler answers either way; an asynchronous one gives no synchronous answer.
            assertEquals("createUDPSocket:ok", host.sync("createUDPSocket", "{\"socketId\":\"u1\"}").getString("errMsg"));
            assertTrue(host.call("createUDPSocket", "{\"socketId\":\"u1\"}").getString("errMsg")
                    .startsWith("createUDPSocket:fail UDP Socket with socketId u1"));
            assertNull(host.sync("getFinstoreConfig", "{}"));
        }
    }
}
