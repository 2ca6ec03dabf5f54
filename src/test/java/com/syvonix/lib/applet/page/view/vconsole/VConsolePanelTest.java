/*
 * Starts a BridgeHost for each test and drives the vConsole panel. Tapping its button loads the
 * console page against the framework folder and hides the button. The page's JsInterface publishes
 * reach the service layer, and a hideVConsole invoke swaps the page back for the button. The next
 * tap shows the page again and sends it a show event.
 */
package com.syvonix.lib.applet.page.view.vconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.utils.ActivityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/** The vConsole panel of a launched applet's screen: its button, console page and bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class VConsolePanelTest {
    private BridgeHost host;

    /**
     * A fresh host opens before each test and is closed after it, so a launched applet never
     * outlives its test.
     */
    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theButtonOpensTheConsolePageWhichTalksToTheServiceAndHidesItself() throws Exception {
        VConsoleView panel = (VConsoleView) host.app.getVConsoleManager().getVConsoleView();
        panel.getVConsoleBtn().performClick();
        FinWebView console = panel.getVConsoleWebView();
        ShadowWebView web = shadowOf((WebView) console.getWebView());
        // the console page runs console.js of the applet's framework folder
        FinAppInfo info = host.app.getFinAppInfo();
        // The expected base URL is the framework folder for this app's store name and framework
        // version, written as a file URL with a trailing separator, so a relative script such as
        // console.js resolves inside it.
        File dir = ActivityUtils.INSTANCE.getFrameworkDir(host.getActivity(), info.getFinStoreConfig().getStoreName(), info.getFrameworkVersion(), "demo");
        assertEquals("file://" + dir.getAbsolutePath() + File.separator, web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("src=\"console.js\""));
        assertEquals(View.GONE, panel.getVConsoleBtn().getVisibility());

        // its publishes go to the service layer (undefined parameters as {})
        JsInterface bridge = (JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);
        // host.serviceEvents records each publish as its event name followed by the parameters as
        // received by the service.
        bridge.publishHandler("custom_event_consoleReady", "undefined", "[]");
        assertEquals(List.of("custom_event_consoleReady {}"), host.serviceEvents());

        // it hides itself and the button comes back; the next tap shows it again and tells it so
        bridge.invokeHandler("hideVConsole", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVConsoleBtn().getVisibility());
        assertEquals(View.GONE, console.getVisibility());
        // The second tap is also idled before the page is checked, and the show reaches the page
        // as the last script evaluated on the shadow.
        panel.getVConsoleBtn().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, console.getVisibility());
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onVConsoleEvent',{\"method\":\"show\"})", web.getLastEvaluatedJavascript());
    }
}
