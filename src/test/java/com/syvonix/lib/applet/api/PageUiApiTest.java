/*
 * Calls one synchronous name, getGlobalVariables, on a BridgeHost that is opened for each test and
 * closed after it, with ScriptLog installed as a shadow.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.client.FinAppInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page-UI names of the service layer, called as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PageUiApiTest {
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
    public void globalVariablesCarryTheLaunchOptions() throws Exception {
        // The start path "pages/a.html" should come back as "pages/a", and the query "x=1" as an
        // object.
        host.app.getFinAppInfo().setStartParams(new FinAppInfo.StartParams("pages/a.html", "x=1"));
        JSONObject answer = host.sync("getGlobalVariables", "{}");
        assertEquals("getGlobalVariables:ok", answer.getString("errMsg"));
        assertEquals("String", answer.getString("dataType"));
        assertEquals("{\"path\":\"pages/a\",\"query\":{\"x\":\"1\"}}",
                new JSONObject(answer.getString("_launchOption")).toString().replace("\\/", "/"));
    }
}
