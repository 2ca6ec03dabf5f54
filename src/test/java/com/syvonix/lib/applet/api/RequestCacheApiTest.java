package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request cache (add/get/delete/clear), called through the service layer. */
@RunWith(RobolectricTestRunner.class)
public class RequestCacheApiTest {

    private static JSONObject get(LegacyBridgeHost host, String id) throws Exception {
        JSONObject answer = host.sync("getRequestCache", "{\"cacheId\":\"" + id + "\"}");
        assertEquals("getRequestCache:ok", answer.getString("errMsg"));
        return answer.getJSONObject("data");
    }

    @Test
    public void anEntryComesBackUntilItsMaxAgeIsPast() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        long now = System.currentTimeMillis();
        assertEquals("addRequestCache:ok", host.call("addRequestCache",
                "{\"cacheId\":\"a\",\"createTime\":" + now + ",\"maxAge\":60000,\"data\":\"x\",\"ruleId\":\"r\"}").getString("errMsg"));
        JSONObject a = get(host, "a");
        assertEquals("x", a.getString("data"));
        assertEquals("r", a.getString("ruleId"));
        host.call("addRequestCache", "{\"cacheId\":\"old\",\"createTime\":1000,\"maxAge\":500,\"data\":\"y\"}");
        JSONObject old = get(host, "old");
        assertEquals("old", old.getString("cacheId"));
        assertFalse(old.has("data"));
        assertEquals(0, get(host, "none").length());
    }

    @Test
    public void entriesAreDeletedOneByOneOrAllAndEmptyDataIsRefused() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("addRequestCache:fail data is invalid",
                host.call("addRequestCache", "{\"cacheId\":\"a\"}").getString("errMsg"));
        long now = System.currentTimeMillis();
        for (String id : new String[]{"a", "b", "c"}) {
            host.call("addRequestCache", "{\"cacheId\":\"" + id + "\",\"createTime\":" + now + ",\"maxAge\":60000,\"data\":\"d\"}");
        }
        host.call("deleteRequestCache", "{\"cacheId\":\"a\"}");
        host.call("deleteRequestCaches", "{\"cacheIds\":[\"b\"]}");
        assertEquals(0, get(host, "a").length());
        assertEquals(0, get(host, "b").length());
        assertEquals("d", get(host, "c").getString("data"));
        assertEquals("clearRequestCaches:ok", host.call("clearRequestCaches", "{}").getString("errMsg"));
        assertEquals(0, get(host, "c").length());
    }
}
