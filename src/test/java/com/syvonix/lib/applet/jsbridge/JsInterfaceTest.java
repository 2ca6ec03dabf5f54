/*
 * Checks how JsInterface answers the script's calls and where it forwards its publish and web
 * calls. The first test drives a BridgeHost's service bridge. A synchronous API returns its JSON
 * result directly, while an unknown name or unparseable params return null and are answered later
 * through host.answer by callback id. The second test builds a JsInterface over a recording
 * IJSBridge and compares the forwarded calls once the main looper has run.
 */
package com.syvonix.lib.applet.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JS side's calls into native code as the applet's script makes them, at JsInterface: a
 * synchronous answer goes straight back and no callback follows, an unknown name or bad JSON is
 * answered as a failure (a launched applet's service bridge); the other calls go to the bridge's
 * own routes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class JsInterfaceTest {

    @Test
    public void aSyncAnswerGoesStraightBackAndFailuresAreAnsweredByCallbackId() throws Exception {
        // BridgeHost is closed by the try block even when an assertion fails.
        try (BridgeHost host = new BridgeHost()) {
            JsInterface js = host.serviceBridge();
            // The synchronous answer is the return value itself, and its errMsg is the API name
            // followed by ":ok".
            assertEquals("getSystemInfoSync:ok", new JSONObject(js.invokeHandler("getSystemInfoSync", "{}", 1)).getString("errMsg"));
            // No answer is kept for callback id 1, so a call answered synchronously is not
            // answered a second time through its callback id.
            assertNull(host.answer(1));

            // Both calls return null at once; their failures are checked below, each by its own
            // callback id (3 and 4).
            assertNull(js.invokeHandler("noSuchApi", "{}", 3));
            // "{oops" is not valid JSON, so the call fails on its params even though vibrateShort
            // is a known name.
            assertNull(js.invokeHandler("vibrateShort", "{oops", 4));
            assertEquals("noSuchApi:fail not supported", new JSONObject(host.answer(3)).getString("errMsg"));
            assertEquals("vibrateShort:fail invalid params", new JSONObject(host.answer(4)).getString("errMsg"));
        }
    }

    @Test
    public void publishAndWebCallsTakeTheirOwnRoutes() {
        List<String> forwarded = new ArrayList<>();
        // Each forwarded call is recorded as one text line of method name and arguments, so the
        // order and values compare in a single assertion; subscribe and callSync record nothing.
        JsInterface js = new JsInterface(null, new IJSBridge() {
            public String getBridgeTag() { return "test"; }
            public void subscribe(String event, String param) { }
            public void dispatch(String action, String param, String code) { forwarded.add("dispatch " + action + " " + param + " " + code); }
            public void unsubscribe(String event, String param, String ids) { forwarded.add("unsubscribe " + event + " " + param + " " + ids); }
            public void reply(String method, String param, String ids) { forwarded.add("reply " + method + " " + param + " " + ids); }
            public String callSync(String action, String param) { return null; }
        });

        // Expected mapping: publishHandler reaches reply, webInvokeHandler reaches dispatch with
        // its callback id 5 as the code text, and webPublishHandler reaches unsubscribe.
        js.publishHandler("custom_event_serviceReady", "{}", "[1]");
        js.webInvokeHandler("navigateTo", "{\"url\":\"a\"}", 5);
        js.webPublishHandler("onTap", "{}", "[2]");
        // Running the main looper's queued tasks before asserting lets any forwarding that was
        // posted to the main thread take place.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(
                "reply custom_event_serviceReady {} [1]",
                "dispatch navigateTo {\"url\":\"a\"} 5",
                "unsubscribe onTap {} [2]"), forwarded);
    }
}
