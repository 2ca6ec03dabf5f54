package com.syvonix.lib.applet.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.os.Looper;

import com.syvonix.lib.applet.api.BridgeHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * The JS side's calls into native code as the applet's script makes them, at JsInterface: an API
 * call goes to its handler and its answer back under the call's callback id; the other calls go
 * to the bridge's own routes.
 */
@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invokeHandlerAnswersSyncCallsAtOnceAndAsyncCallsByCallbackId() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JsInterface js = new JsInterface(host, host);

        String sync = js.invokeHandler("getSystemInfoSync", "{}", 1);
        assertEquals("getSystemInfoSync:ok", new JSONObject(sync).getString("errMsg"));
        idle();
        assertNull(host.answer("1"));

        assertNull(js.invokeHandler("getSystemInfo", "{}", 2));
        assertNull(host.answer("2"));
        idle();
        JSONObject answer = new JSONObject(host.answer("2"));
        assertEquals("getSystemInfo:ok", answer.getString("errMsg"));
        assertEquals(Build.BRAND, answer.getString("brand"));
    }

    @Test
    public void unknownApiAndBadJsonAreAnsweredAsFailures() throws Exception {
        BridgeHost host = new BridgeHost(null);
        JsInterface js = new JsInterface(host, host);

        assertNull(js.invokeHandler("noSuchApi", "{}", 3));
        assertNull(js.invokeHandler("vibrateShort", "{oops", 4));
        idle();
        assertEquals("noSuchApi:fail not supported", new JSONObject(host.answer("3")).getString("errMsg"));
        assertEquals("vibrateShort:fail invalid params", new JSONObject(host.answer("4")).getString("errMsg"));
    }

    @Test
    public void aGamesInnerAudioCallsRunOnTheBridgesOwnThread() throws Exception {
        BridgeHost host = new BridgeHost(null);
        host.getFinAppInfo().setProjectType(3);
        JsInterface js = new JsInterface(host, host);

        assertNull(js.invokeHandler("innerAudio", "{}", 6));
        // Answered without the main looper running: the call went to the worker thread.
        long end = System.currentTimeMillis() + 5_000;
        while (host.answer("6") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The innerAudio handler refuses empty parameters.
        assertEquals("innerAudio:fail", new JSONObject(host.answer("6")).getString("errMsg"));
    }

    @Test
    public void publishAndWebCallsTakeTheirOwnRoutes() {
        BridgeHost host = new BridgeHost(null);
        JsInterface js = new JsInterface(host, host);

        js.publishHandler("custom_event_serviceReady", "{}", "[1]");
        js.webInvokeHandler("navigateTo", "{\"url\":\"a\"}", 5);
        js.webPublishHandler("onTap", "{}", "[2]");
        idle();
        assertEquals(Arrays.asList(
                "reply custom_event_serviceReady {} [1]",
                "dispatch navigateTo {\"url\":\"a\"} 5",
                "unsubscribe onTap {} [2]"), host.forwarded);
    }
}
