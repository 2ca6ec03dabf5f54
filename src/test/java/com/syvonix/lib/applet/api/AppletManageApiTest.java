/*
 * Checks the managed-applet list and version calls against the fixture's mock server. It looks
 * both at the answers relayed back to the service and at the request body the store received.
 * Answers come through await because the store replies over the network. The second test clears
 * the user id to show that the call then fails with no request made.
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

/** The user's managed applets and their versions, asked at the local store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AppletManageApiTest {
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
    public void theStoreListsTheUsersAppletsAndAnAppletsVersions() throws Exception {
        JSONObject list = host.await("manageAppletGetList", "{}");
        assertEquals(list.toString(), "manageAppletGetList:ok", list.getString("errMsg"));
        // The store's reply is relayed whole, nested under data twice, with demo listed before
        // widget.
        JSONArray applets = list.getJSONObject("data").getJSONObject("data").getJSONArray("list");
        assertEquals("demo", applets.getJSONObject(0).getString("appId"));
        assertEquals("widget", applets.getJSONObject(1).getString("appId"));
        // bodies maps a request path to the body sent there; the list request must carry the user
        // id as a key/value pair and a sign field.
        String sent = host.fixture.server.bodies.get("/api/v1/mop/runtime/manage/app-list");
        assertTrue(sent, sent.contains("\"key\":\"userId\",\"value\":\"user1\"") && sent.contains("\"sign\":\""));
        JSONObject versions = host.await("manageAppletGetVersions", "{\"appId\":\"widget\"}");
        assertEquals(1, versions.getJSONObject("data").getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("sequence"));
        // An unknown appId makes errMsg the store's own error JSON as a string, so it is parsed
        // again to read errcode.
        JSONObject unknown = host.await("manageAppletGetVersions", "{\"appId\":\"nope\"}");
        // A refusal answers with the store's error body.
        assertEquals("ECODE_APP_ID_NOT_FOUND", new JSONObject(unknown.getString("errMsg")).getString("errcode"));
    }

    @Test
    public void withoutAUserTheStoreIsNotAsked() throws Exception {
        // The config is read at use, so clearing the user id after opening still takes effect and
        // no path containing /manage/ is requested.
        host.fixture.config.setUserId(null);
        assertEquals("manageAppletGetList:fail", host.call("manageAppletGetList", "{}").getString("errMsg"));
        assertTrue(host.fixture.server.requests.toString(), host.fixture.server.requests.stream().noneMatch(r -> r.contains("/manage/")));
    }
}
