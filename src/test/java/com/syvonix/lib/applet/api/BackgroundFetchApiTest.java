/*
 * Checks the background fetch token and data calls through the service bridge. The token is set
 * and read back through the API itself. For the data case, a record is saved straight into the
 * applet's directory store and the start params are set on the host, so the answer can be traced
 * field by field.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.BackgroundFetchData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The background fetch token and fetched data, called through the service layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class BackgroundFetchApiTest {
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
    public void aTokenIsKeptOnceSet() throws Exception {
        // Before any set the token is not found, and a set without a token is refused.
        assertEquals("getBackgroundFetchToken:fail token not found", host.call("getBackgroundFetchToken", "{}").getString("errMsg"));
        assertEquals("setBackgroundFetchToken:fail token is invalid", host.call("setBackgroundFetchToken", "{}").getString("errMsg"));
        assertEquals("setBackgroundFetchToken:ok", host.call("setBackgroundFetchToken", "{\"token\":\"t1\"}").getString("errMsg"));
        JSONObject answer = host.call("getBackgroundFetchToken", "{}");
        assertEquals("getBackgroundFetchToken:ok", answer.getString("errMsg"));
        assertEquals("t1", answer.getString("token"));
    }

    @Test
    public void fetchedDataComesWithTheStartParams() throws Exception {
        // A fetch type of "x" is refused as invalid; "pre" passes that check but has nothing
        // stored yet.
        assertEquals("getBackgroundFetchData:fail invalid fetchType", host.call("getBackgroundFetchData", "{\"fetchType\":\"x\"}").getString("errMsg"));
        assertEquals("getBackgroundFetchData:fail data not found", host.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}").getString("errMsg"));
        // Saves a record in the directory store keyed by the mock server's URL, applet demo and
        // the config's user id, so the next call finds it; its 42 comes back as timeStamp.
        StoreManager.Companion.getInstance(host.getActivity().getApplication(), true)
                .getDirStore(host.fixture.server.url(), "demo", host.app.getFinAppConfig().getUserId())
                .save(new BackgroundFetchData("pre", "fetched", null, 42L));
        // path, query and scene in the answer are copied from the applet's start params, so these
        // are set just before the call.
        host.app.getFinAppInfo().setStartParams(new FinAppInfo.StartParams("pages/a", "x=1", "1001"));
        JSONObject answer = host.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}");
        assertEquals("getBackgroundFetchData:ok", answer.getString("errMsg"));
        assertEquals("fetched", answer.getString("fetchedData"));
        assertEquals(42L, answer.getLong("timeStamp"));
        assertEquals("pages/a", answer.getString("path"));
        assertEquals("x=1", answer.getString("query"));
        assertEquals("1001", answer.getString("scene"));
    }
}
