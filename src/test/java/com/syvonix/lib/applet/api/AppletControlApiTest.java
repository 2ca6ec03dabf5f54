package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.client.FinStoreConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** sms, restart, store config, supervise info and the local address, called through the service layer. */
@RunWith(RobolectricTestRunner.class)
public class AppletControlApiTest {

    @Test
    public void sendSmsOpensTheComposer() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JSONObject answer = host.call("sendSms", "{\"phoneNumber\":\"10086\",\"content\":\"hi\"}");
        assertEquals("sendSms:ok", answer.getString("errMsg"));
        Intent intent = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:10086", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));
    }

    @Test
    public void restartNeedsAPathAndPassesPageAndQuery() throws Exception {
        BridgeHost host = new BridgeHost(null);
        assertEquals("restartMiniProgram:fail fail invalid path", host.call("restartMiniProgram", "{}").getString("errMsg"));
        assertTrue(host.restarts.isEmpty());
        assertEquals("restartMiniProgram:ok", host.call("restartMiniProgram", "{\"path\":\"pages/a?x=1&y=2\"}").getString("errMsg"));
        assertEquals("pages/a?x=1&y=2", host.restarts.get(0));
    }

    @Test
    public void finstoreConfigIsTheAppletsStore() throws Exception {
        assertEquals("getFinstoreConfig:fail", new BridgeHost(null).call("getFinstoreConfig", "{}").getString("errMsg"));
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName("local");
        store.setApiServer("http://127.0.0.1:1");
        JSONObject answer = new BridgeHost(store).call("getFinstoreConfig", "{}");
        assertEquals("local", answer.getString("storeName"));
        assertEquals("http://127.0.0.1:1", answer.getString("apiServer"));
    }

    @Test
    public void superviseInfoNamesTheHostApp() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JSONObject answer = host.call("getSuperviseInfo", "{}");
        assertEquals("getSuperviseInfo:ok", answer.getString("errMsg"));
        assertEquals(host.getActivity().getPackageName(), answer.getString("pid"));
    }

    @Test
    public void localIpAddressComesFromTheWifiConnection() throws Exception {
        JSONObject answer = new BridgeHost(null).call("getLocalIPAddress", "{}");
        assertEquals("getLocalIPAddress:ok", answer.getString("errMsg"));
        assertTrue(answer.getString("localip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(answer.getString("netmask").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void aNameNoHandlerHoldsFails() throws Exception {
        assertEquals("noSuchApi:fail not supported", new BridgeHost(null).call("noSuchApi", "{}").getString("errMsg"));
    }
}
