package com.syvonix.lib.applet.main.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.event2.ApiEventHandler;
import com.syvonix.lib.applet.main.event2.EventQueueManager;
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Route events pass the host's queue one at a time on their way to the page stack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class RouteEventQueueTest {
    private final List<String> log = new ArrayList<>();

    @Test
    public void aRelaunchWaitsUntilTheLaunchedPageIsReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (BridgeHost host = new BridgeHost()) {
            // the applet opened again on another page: its reLaunch waits behind the launch, for the first page
            FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, new FinAppInfo.StartParams("pages/b", "x=1"), null);
            host.controller.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("pages/index.html", host.app.getCurrentPage().getUrl());
            // the first page's script tells its DOM is ready: 200 ms later the waiting reLaunch goes on
            JsInterface page = (JsInterface) Shadows.shadowOf((WebView) host.page().getPageWebView().getWebView())
                    .getJavascriptInterface("JsInterface");
            page.publishHandler("custom_event_PAGE_EVENT", "{\"data\":{\"eventName\":\"__DOMReady\"}}", "[]");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("pages/b.html?x=1", host.app.getCurrentPage().getUrl());
        }
    }

    private FinAppletApiEvent event(String name, String key, boolean keyEvent, boolean discard,
                                    ApiEventHandler.HandleResult result) {
        return new FinAppletApiEvent(name, key, keyEvent, discard, e -> {
            log.add(e.getName());
            return result;
        });
    }

    @Test
    public void theQueueRules() {
        EventQueueManager queue = new EventQueueManager();
        List<Boolean> busy = new ArrayList<>();
        // Only route events are taken.
        queue.runWithPage(event("showToast", "k0", false, false, ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT),
                b -> { busy.add(b); return kotlin.Unit.INSTANCE; });
        assertEquals(List.of(false), busy);
        // Idle, it is ready; while an event waits for its signal, it is not.
        assertTrue(queue.isReady());

        queue.runWithPage(event("appLaunch", "k1", true, false, ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL), null);
        queue.runWithPage(event("navigateTo", "k2", false, false, ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT), null);
        // A discardable event is dropped while another is queued.
        queue.runWithPage(event("redirectTo", "k3", false, true, ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT),
                b -> { busy.add(b); return kotlin.Unit.INSTANCE; });
        assertEquals(List.of(false, true), busy);
        assertEquals(List.of("appLaunch"), log);
        assertFalse(queue.isReady());

        queue.signal("other");
        assertEquals(List.of("appLaunch"), log);
        queue.signal("k1");
        assertEquals(List.of("appLaunch", "navigateTo"), log);
        assertTrue(queue.isReady());
    }
}
