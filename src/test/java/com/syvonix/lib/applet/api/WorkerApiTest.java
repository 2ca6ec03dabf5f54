/*
 * Tests createWorker, postWorkerMessage and terminateWorker through a BridgeHost. The test reaches
 * the worker's web view by reflection, so ShadowWebView can show what was loaded and evaluated
 * there. The test finishes the page load itself and idles the main looper, after which both the
 * queued message and the deferred createWorker answer appear. It then calls the worker's
 * JsInterface as the page script would and reads the message forwarded to the service. Last, it
 * checks the calls made after termination.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.worker.Worker;
import com.syvonix.lib.applet.api.worker.WorkerManager;
import com.syvonix.lib.applet.jsbridge.JsInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import kotlin.Lazy;

/**
 * Workers: each its own web view with the worker script; no JS runs here, so the test plays the
 * web view's page load and the worker script's call at its bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class WorkerApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Depth-first search for the first WebView in a view tree, returning null when there is none;
     * the worker's view may be the web view itself or a container around it.
     */
    private static WebView systemWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView webViewOf(Worker worker) throws Exception {
        // webView$delegate is the backing field Kotlin gives a by-lazy property; getValue on it
        // creates the view if it does not exist yet.
        Field field = Worker.class.getDeclaredField("webView$delegate");
        field.setAccessible(true);
        return systemWebView((View) ((Lazy<?>) field.get(worker)).getValue());
    }

    @Test
    public void aWorkerLoadsItsScriptAndExchangesMessagesWithTheService() throws Exception {
        // createWorker answers nothing at once (null); its ok arrives later as answer 1, once the
        // page has finished loading.
        assertNull(host.call("createWorker", "{\"workerId\":1,\"source\":\"workers/a.js\"}"));
        Worker worker = WorkerManager.Companion.getManager(host.app).getWorker(1);
        WebView view = webViewOf(worker);
        ShadowWebView shadow = Shadows.shadowOf(view);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("src=\"workers/a.js\""));
        assertTrue(shadow.getLastLoadDataWithBaseURL().baseUrl.startsWith("file://"));
        // A message sent before the page is ready waits for it.
        assertEquals("postWorkerMessage:ok", host.call("postWorkerMessage", "{\"workerId\":1,\"n\":1}").getString("errMsg"));
        // Nothing has been evaluated yet, so the message posted above is still held.
        assertNull(shadow.getLastEvaluatedJavascript());

        // Calling onPageFinished on the client the worker installed releases the held work; idle
        // then runs what it posted to the main looper.
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadDataWithBaseURL().baseUrl);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("createWorker:ok", new JSONObject(host.answer(1)).getString("errMsg"));
        // The held message is delivered as a javascript: URL calling subscribeHandler with the
        // message object; the workerId is not in it.
        assertEquals("javascript:window.WorkerBridge.subscribeHandler('onWorkerMessage', {\"n\":1})", shadow.getLastEvaluatedJavascript());

        JsInterface bridge = (JsInterface) shadow.getJavascriptInterface("JsInterface");
        bridge.invokeHandler("postWorkerMessage", "{\"r\":2}", 0);
        // substring(16) drops "onWorkerMessage" (15 characters) and the space; the service
        // receives the worker's object with workerId added.
        JSONObject toService = new JSONObject(host.awaitEvent("onWorkerMessage").substring(16));
        assertEquals(2, toService.getInt("r"));
        assertEquals(1, toService.getInt("workerId"));

        assertEquals("terminateWorker:ok", host.call("terminateWorker", "{\"workerId\":1}").getString("errMsg"));
        // Once terminated, the worker id is unknown to postWorkerMessage.
        assertEquals("postWorkerMessage:fail worker not exist", host.call("postWorkerMessage", "{\"workerId\":1}").getString("errMsg"));
        // Without a source, createWorker fails before any web view is made.
        assertEquals("createWorker:fail param invalid", host.call("createWorker", "{\"workerId\":2}").getString("errMsg"));
    }
}
