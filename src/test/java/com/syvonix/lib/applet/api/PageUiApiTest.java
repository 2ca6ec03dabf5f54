package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.client.FinAppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page-UI names of the service layer (issue 18), called as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageUiApiTest {

    @Test
    public void globalVariablesCarryTheLaunchOptions() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        host.getFinAppInfo().setStartParams(new FinAppInfo.StartParams("pages/a.html", "x=1"));
        JSONObject answer = host.sync("getGlobalVariables", "{}");
        assertEquals("getGlobalVariables:ok", answer.getString("errMsg"));
        assertEquals("String", answer.getString("dataType"));
        assertEquals("{\"path\":\"pages/a\",\"query\":{\"x\":\"1\"}}",
                new JSONObject(answer.getString("_launchOption")).toString().replace("\\/", "/"));
    }
}
