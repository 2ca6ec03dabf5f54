package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.BackgroundFetchData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background fetch token and fetched data, called through the service layer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchApiTest {

    @Test
    public void aTokenIsKeptOnceSet() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("getBackgroundFetchToken:fail token not found", host.call("getBackgroundFetchToken", "{}").getString("errMsg"));
        assertEquals("setBackgroundFetchToken:fail token is invalid", host.call("setBackgroundFetchToken", "{}").getString("errMsg"));
        assertEquals("setBackgroundFetchToken:ok", host.call("setBackgroundFetchToken", "{\"token\":\"t1\"}").getString("errMsg"));
        JSONObject answer = host.call("getBackgroundFetchToken", "{}");
        assertEquals("getBackgroundFetchToken:ok", answer.getString("errMsg"));
        assertEquals("t1", answer.getString("token"));
    }

    @Test
    public void fetchedDataComesWithTheStartParams() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("getBackgroundFetchData:fail invalid fetchType", host.call("getBackgroundFetchData", "{\"fetchType\":\"x\"}").getString("errMsg"));
        assertEquals("getBackgroundFetchData:fail data not found", host.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}").getString("errMsg"));
        StoreManager.Companion.getInstance(host.getActivity().getApplication(), true)
                .getDirStore("", "demo", host.getFinAppConfig().getUserId())
                .save(new BackgroundFetchData("pre", "fetched", null, 42L));
        host.getFinAppInfo().setStartParams(new FinAppInfo.StartParams("pages/a", "x=1", "1001"));
        JSONObject answer = host.call("getBackgroundFetchData", "{\"fetchType\":\"pre\"}");
        assertEquals("getBackgroundFetchData:ok", answer.getString("errMsg"));
        assertEquals("fetched", answer.getString("fetchedData"));
        assertEquals(42L, answer.getLong("timeStamp"));
        assertEquals("pages/a", answer.getString("path"));
        assertEquals("x=1", answer.getString("query"));
        assertEquals("1001", answer.getString("scene"));
    }
}
