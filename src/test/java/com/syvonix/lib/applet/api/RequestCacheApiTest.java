/*
 * Exercises the request cache through a BridgeHost that each test opens before it runs and closes
 * after. Entries are added with call and read back synchronously through the get helper. They are
 * removed one at a time, by a list of ids, or all at once.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The request cache (add/get/delete/clear), called by a launched applet's service layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class RequestCacheApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads an entry synchronously and asserts the call itself succeeded. A missing or expired id
     * therefore shows up as an empty or data-less object rather than as an error message.
     */
    private JSONObject get(String id) throws Exception {
        JSONObject answer = host.sync("getRequestCache", "{\"cacheId\":\"" + id + "\"}");
        assertEquals("getRequestCache:ok", answer.getString("errMsg"));
        return answer.getJSONObject("data");
    }

    @Test
    public void anEntryComesBackUntilItsMaxAgeIsPast() throws Exception {
        long now = System.currentTimeMillis();
        // createTime is now and maxAge is 60000 ms, so the entry stays valid for a minute after
        // this call.
        assertEquals("addRequestCache:ok", host.call("addRequestCache",
                "{\"cacheId\":\"a\",\"createTime\":" + now + ",\"maxAge\":60000,\"data\":\"x\",\"ruleId\":\"r\"}").getString("errMsg"));
        JSONObject a = get("a");
        assertEquals("x", a.getString("data"));
        assertEquals("r", a.getString("ruleId"));
        // createTime 1000 ms after the epoch plus maxAge 500 gives an expiry at 1500 ms, long
        // past, so this entry is expired from the start.
        host.call("addRequestCache", "{\"cacheId\":\"old\",\"createTime\":1000,\"maxAge\":500,\"data\":\"y\"}");
        JSONObject old = get("old");
        // An expired entry still answers with its cacheId but without data, while an id never
        // added answers with an empty object.
        assertEquals("old", old.getString("cacheId"));
        assertFalse(old.has("data"));
        assertEquals(0, get("none").length());
    }

    @Test
    public void entriesAreDeletedOneByOneOrAllAndEmptyDataIsRefused() throws Exception {
        // An entry without data is refused as invalid.
        assertEquals("addRequestCache:fail data is invalid",
                host.call("addRequestCache", "{\"cacheId\":\"a\"}").getString("errMsg"));
        long now = System.currentTimeMillis();
        for (String id : new String[]{"a", "b", "c"}) {
            host.call("addRequestCache", "{\"cacheId\":\"" + id + "\",\"createTime\":" + now + ",\"maxAge\":60000,\"data\":\"d\"}");
        }
        // deleteRequestCache takes one id and deleteRequestCaches takes a list. c is left behind
        // to show that clearRequestCaches removes the rest.
        host.call("deleteRequestCache", "{\"cacheId\":\"a\"}");
        host.call("deleteRequestCaches", "{\"cacheIds\":[\"b\"]}");
        assertEquals(0, get("a").length());
        assertEquals(0, get("b").length());
        assertEquals("d", get("c").getString("data"));
        assertEquals("clearRequestCaches:ok", host.call("clearRequestCaches", "{}").getString("errMsg"));
        assertEquals(0, get("c").length());
    }
}
