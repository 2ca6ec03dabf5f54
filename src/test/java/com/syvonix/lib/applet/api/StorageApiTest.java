/*
 * Exercises key-value storage through a BridgeHost, with the callback forms sent via call and the
 * Sync forms via sync. Favourites go through await, and the app info is read as well. The limits
 * show up as fixed numbers: limitSize and currentSize read 10240 for the 10 MB total. A write past
 * either limit is refused and nothing is stored.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Storage (async and Sync, its 1 MB per key and 10 MB total limits), favourites at the local store and the app info, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class StorageApiTest {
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
    public void dataIsStoredReadBatchedRemovedAndCleared() throws Exception {
        assertEquals("setStorage:ok", host.call("setStorage", "{\"key\":\"a\",\"data\":\"1\"}").getString("errMsg"));
        assertEquals("setStorageSync:ok", host.sync("setStorageSync", "{\"key\":\"b\",\"data\":\"2\"}").getString("errMsg"));
        assertEquals("1", host.call("getStorage", "{\"key\":\"a\"}").getString("data"));
        assertEquals("2", host.sync("getStorageSync", "{\"key\":\"b\"}").getString("data"));
        // batchGetStorage keeps the order of keyList and puts null for a key that is not stored, z
        // here.
        assertEquals("[\"1\",null]", host.call("batchGetStorage", "{\"keyList\":[\"a\",\"z\"]}").getJSONArray("dataList").toString());
        assertEquals("getStorage:fail data not found", host.call("getStorage", "{\"key\":\"z\"}").getString("errMsg"));
        JSONObject info = host.call("getStorageInfo", "{}");
        // Two keys are present, a from setStorage and b from setStorageSync, showing that both
        // forms share one store.
        assertEquals(2, info.getJSONArray("keys").length());
        assertEquals(10240, info.getInt("limitSize"));
        // removeStorage drops only a; clearStorage then removes b as well.
        host.call("removeStorage", "{\"key\":\"a\"}");
        assertEquals("getStorageSync:fail data not found", host.sync("getStorageSync", "{\"key\":\"a\"}").getString("errMsg"));
        host.call("clearStorage", "{}");
        assertEquals("getStorage:fail data not found", host.call("getStorage", "{\"key\":\"b\"}").getString("errMsg"));
    }

    @Test
    public void anEmptyKeyAndDataOverOneMegabyteAreRefused() throws Exception {
        // A missing key is refused.
        assertEquals("setStorageSync:fail key is empty", host.sync("setStorageSync", "{\"data\":\"1\"}").getString("errMsg"));
        // A value of exactly 1024 * 1024 characters is already refused, and the later read shows
        // nothing was stored under k.
        String big = "x".repeat(1024 * 1024);
        JSONObject answer = host.call("setStorage", new JSONObject().put("key", "k").put("data", big).toString());
        assertEquals("setStorage:fail data stored under one key is limited to 1MB", answer.getString("errMsg"));
        assertEquals("getStorageSync:fail data not found", host.sync("getStorageSync", "{\"key\":\"k\"}").getString("errMsg"));
    }

    @Test
    public void tenMegabytesInAllStopWritesAndTheSyncFormsBatchRemoveAndClear() throws Exception {
        JSONArray batch = new JSONArray();
        for (int i = 0; i < 10; i++) {
            // Each value is two characters short of 1 MB, so it passes the per-key limit that
            // refused exactly 1 MB. Ten of them bring currentSize to 10240.
            batch.put(new JSONObject().put("key", "k" + i).put("data", "x".repeat(1024 * 1024 - 2)));
        }
        assertEquals("batchSetStorageSync:ok", host.sync("batchSetStorageSync", new JSONObject().put("data", batch).toString()).getString("errMsg"));
        assertEquals(10240, host.sync("getStorageInfoSync", "{}").getInt("currentSize"));
        // With the total full, even a one-character write is refused.
        assertEquals("setStorage:fail all stored data is limited to 10MB", host.call("setStorage", "{\"key\":\"a\",\"data\":\"1\"}").getString("errMsg"));
        // removeStorageSync answers with the removed value, here the 1048574 characters of k0.
        assertEquals(1024 * 1024 - 2, host.sync("removeStorageSync", "{\"key\":\"k0\"}").getString("data").length());
        // Removing k0 freed room, so a can be written again.
        assertEquals("batchSetStorage:ok", host.call("batchSetStorage", "{\"data\":[{\"key\":\"a\",\"data\":\"1\"}]}").getString("errMsg"));
        // The Sync batch form takes its keys and gives its answers under data, instead of keyList
        // and dataList.
        assertEquals("[\"1\",null]", host.sync("batchGetStorageSync", "{\"data\":[\"a\",\"k0\"]}").getJSONArray("data").toString());
        assertEquals("clearStorageSync:ok", host.sync("clearStorageSync", "{}").getString("errMsg"));
        assertEquals(0, host.sync("getStorageInfoSync", "{}").getJSONArray("keys").length());
    }

    @Test
    public void favouritesAreListedAndDeletedAtTheStore() throws Exception {
        // The favourite calls answer later, so await is used. On failure, the whole answer becomes
        // the assertion's message.
        JSONObject list = host.await("favoriteAppletGetList", "{\"pageNo\":1,\"pageSize\":10}");
        assertEquals(list.toString(), "favoriteAppletGetList:ok", list.getString("errMsg"));
        assertTrue(list.getJSONObject("data").has("list"));
        assertEquals("favoriteAppletDelete:ok", host.await("favoriteAppletDelete", "{\"appId\":\"demo\"}").getString("errMsg"));
    }

    @Test
    public void favouritesNeedAUser() throws Exception {
        // With the fixture's user id cleared, a favourite delete is refused.
        host.fixture.config.setUserId(null);
        assertEquals("favoriteAppletDelete:fail User id must not be empty!",
                host.await("favoriteAppletDelete", "{\"appId\":\"demo\"}").getString("errMsg"));
    }

    @Test
    public void appInfoNamesTheApplet() throws Exception {
        // The name comes from the launched applet's info, Demo for the fixture's applet.
        JSONObject answer = host.call("getNonBusinessDomainHtmlParams", "{}");
        assertEquals("Demo", answer.getString("appName"));
    }
}
