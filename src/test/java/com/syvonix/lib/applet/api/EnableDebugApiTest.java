/*
 * Calls setEnableDebug through a BridgeHost and checks its effects: the toast, the stored switch,
 * the activity finishing, and WebView's static debugging field. The app's FinAppConfig debug mode
 * is changed mid-test. Each forbidden mode then refuses the call with its own message.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** setEnableDebug keeps the applet's debug switch, unless the host app has fixed it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class EnableDebugApiTest {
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
    public void theSwitchIsKeptUnlessTheAppFixedIt() throws Exception {
        // A change is kept and told by a toast; the applet then closes (through the main process,
        // 1.5 s later), so no answer comes.
        assertNull(host.call("setEnableDebug", "{\"enableDebug\":true}"));
        assertEquals("Debug mode on; it applies when the applet starts again", ShadowToast.getTextOfLatestToast());
        // The switch is read back from the applet ext info store under the key demo.
        assertEquals(true, StoreManager.Companion.getInstance(host.getActivity().getApplication(), true)
                .getAppletExtInfoStore().loadByKey("demo").getEnableDebug());
        // Setting the value already stored answers ok at once instead of leaving the call
        // unanswered.
        assertEquals("setEnableDebug:ok", host.call("setEnableDebug", "{\"enableDebug\":true}").getString("errMsg"));
        // Each forbidden mode refuses a change with its own message.
        host.app.getFinAppConfig().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeForbidden);
        assertEquals("setEnableDebug:fail App has set force forbidden, could not change",
                host.call("setEnableDebug", "{\"enableDebug\":false}").getString("errMsg"));
        host.app.getFinAppConfig().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease);
        assertEquals("setEnableDebug:fail App has set release forbidden, could not change",
                host.call("setEnableDebug", "{\"enableDebug\":false}").getString("errMsg"));
        // The change's close came through the main process.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(host.getActivity().isFinishing());
    }

    @Test
    public void aRefusedCallLeavesWebViewDebuggingAsItWas() throws Exception {
        // WebView keeps the debugging switch it last handed the engine.
        java.lang.reflect.Field debugging = com.syvonix.lib.applet.webview.WebView.class.getDeclaredField("debuggingEnabled");
        debugging.setAccessible(true);
        assertEquals("setEnableDebug:ok", host.call("setEnableDebug", "{\"enableDebug\":false}").getString("errMsg"));
        assertEquals(false, debugging.get(null));
        host.app.getFinAppConfig().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeForbidden);
        assertEquals("setEnableDebug:fail App has set force forbidden, could not change",
                host.call("setEnableDebug", "{\"enableDebug\":true}").getString("errMsg"));
        // The refused call left the field false.
        assertEquals(false, debugging.get(null));
    }
}
