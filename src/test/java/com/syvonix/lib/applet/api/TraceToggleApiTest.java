package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** setTraceEnable turns the applet's trace on and off once each; the host app's handler may refuse. */
@RunWith(RobolectricTestRunner.class)
public class TraceToggleApiTest {

    @After
    public void tearDown() {
        FinAppProcessClient.INSTANCE.setAppletTraceHandler(null);
    }

    private static String errMsg(LegacyBridgeHost host, boolean enable) throws Exception {
        return host.call("setTraceEnable", "{\"enable\":" + enable + "}").getString("errMsg");
    }

    @Test
    public void theTraceIsTurnedOnAndOffOnceEach() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("Not yet enabled, failed to close.", errMsg(host, false));
        assertEquals("setTraceEnable:ok", errMsg(host, true));
        assertEquals("Already enabled, failed to enable again.", errMsg(host, true));
        assertEquals("setTraceEnable:ok", errMsg(host, false));
    }

    @Test
    public void theHostAppsHandlerDecides() throws Exception {
        // The SDK's own handler refuses.
        FinAppProcessClient.INSTANCE.setAppletTraceHandler(new AppletTraceHandler());
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("The user declined to enable the backtracking feature.", errMsg(host, true));
        assertEquals("Not yet enabled, failed to close.", errMsg(host, false));
    }
}
