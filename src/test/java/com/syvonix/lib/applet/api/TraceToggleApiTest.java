/*
 * Checks setTraceEnable through a BridgeHost. The process client's trace handler is reset to null
 * after each test. The trace allows one enable followed by one disable, and repeating either is
 * refused with its own message.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** setTraceEnable turns the applet's trace on and off once each; the host app's handler may refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class TraceToggleApiTest {
    private BridgeHost host;


    @After
    public void tearDown() {
        FinAppProcessClient.INSTANCE.setAppletTraceHandler(null);
    }

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Sends the toggle and returns its errMsg. A refusal is a plain sentence without the
     * setTraceEnable: prefix.
     */
    private String errMsg(boolean enable) throws Exception {
        return host.call("setTraceEnable", "{\"enable\":" + enable + "}").getString("errMsg");
    }

    @Test
    public void theTraceIsTurnedOnAndOffOnceEach() throws Exception {
        // A disable before any enable is refused.
        assertEquals("Not yet enabled, failed to close.", errMsg(false));
        assertEquals("setTraceEnable:ok", errMsg(true));
        assertEquals("Already enabled, failed to enable again.", errMsg(true));
        assertEquals("setTraceEnable:ok", errMsg(false));
    }

    @Test
    public void theHostAppsHandlerDecides() throws Exception {
        // The SDK's own handler refuses.
        FinAppProcessClient.INSTANCE.setAppletTraceHandler(new AppletTraceHandler());
        assertEquals("The user declined to enable the backtracking feature.", errMsg(true));
        // The enable was refused, so the trace is still off and a disable fails too.
        assertEquals("Not yet enabled, failed to close.", errMsg(false));
    }
}
