/*
 * Calls setVisualEffectOnCapture through BridgeHost and reads FLAG_SECURE on the host activity's
 * window. "hidden" sets the flag, "none" clears it, and any other value fails with "invalid
 * request data". With screenshots disabled in the applet's config, the call is refused and the
 * flag stays off. Raising the screenshot priority to APPLET_FILE lets the call take effect again.
 */
package com.syvonix.lib.applet.visual;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppConfigPriority;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** setVisualEffectOnCapture through the service layer: the applet screen is kept out of captures, or let back in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class VisualEffectApiTest {
    private BridgeHost host;

    /**
     * Each test gets a fresh host and closes it afterwards, so flags set in one test cannot carry
     * into the next.
     */
    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    private static int secure(BridgeHost host) {
        // Masks out only FLAG_SECURE, so the result is either that flag's value or 0.
        return host.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void hiddenKeepsTheScreenOutOfCapturesAndNoneLetsItBack() throws Exception {
        assertEquals("setVisualEffectOnCapture:ok",
                host.call("setVisualEffectOnCapture", "{\"visualEffect\":\"hidden\"}").getString("errMsg"));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure(host));
        assertEquals("setVisualEffectOnCapture:ok",
                host.call("setVisualEffectOnCapture", "{\"visualEffect\":\"none\"}").getString("errMsg"));
        assertEquals(0, secure(host));
        assertEquals("setVisualEffectOnCapture:fail invalid request data",
                host.call("setVisualEffectOnCapture", "{\"visualEffect\":\"blur\"}").getString("errMsg"));
    }

    @Test
    public void theAppletMayChangeItOnlyWhereScreenshotsAreAllowedOrItsFilesDecide() throws Exception {
        // Disabling screenshots makes the call fail with "invalid request", a message distinct
        // from the one for a bad value.
        host.app.getAppConfig().setEnableScreenShot(false);
        assertEquals("setVisualEffectOnCapture:fail invalid request",
                host.call("setVisualEffectOnCapture", "{\"visualEffect\":\"hidden\"}").getString("errMsg"));
        assertEquals(0, secure(host));
        // With APPLET_FILE priority the applet's own call decides despite the disabled setting.
        host.app.getFinAppConfig().setScreenShotPriority(FinAppConfigPriority.APPLET_FILE);
        assertEquals("setVisualEffectOnCapture:ok",
                host.call("setVisualEffectOnCapture", "{\"visualEffect\":\"hidden\"}").getString("errMsg"));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure(host));
    }
}
