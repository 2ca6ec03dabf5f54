package com.syvonix.lib.applet.main.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.main.PageContainer;
import com.syvonix.lib.applet.main.event2.ApiEventHandler;
import com.syvonix.lib.applet.main.event2.EventQueueManager;
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J14: route events pass the host's queue one at a time on their way to the page stack. */
@RunWith(RobolectricTestRunner.class)
public class RouteEventQueueTest {
    private final List<String> log = new ArrayList<>();

    private class Pages implements PageContainer {
        @Override
        public String resolvePath(String url) {
            return url.startsWith("/") ? url.substring(1) : url;
        }

        @Override
        public boolean dispatchEvent(String name, String params, boolean flag, ICallback callback) {
            log.add(name + " " + flag);
            return true;
        }

        @Override
        public boolean interceptEvent(ICallback callback, String action, String params) {
            log.add("intercept " + action);
            return false;
        }

        @Override
        public void notifyLayout(android.webkit.ValueCallback<String> callback) {
        }
    }

    private RecordingHost host() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        RecordingHost host = new RecordingHost(Robolectric.buildActivity(FragmentActivity.class).setup().get(), info);
        host.container = new Pages();
        return host;
    }

    @Test
    public void aLaunchHoldsTheQueueUntilItsPageSignals() {
        RecordingHost host = host();
        new HostLaunchTask(host, "appLaunch", "{\"url\":\"/pages/index\"}", false, new RecordingCallback()).invoke();
        new HostLaunchTask(host, "navigateTo", "{\"url\":\"/pages/a\"}", false, new RecordingCallback()).invoke();
        // appLaunch is a key event: handled at once, and it waits for its page.
        assertEquals(List.of("appLaunch false"), log);
        new HostPageLaunchTask(host, "navigateBack", "{}", new RecordingCallback()).invoke();
        assertEquals(1, log.size());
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
        assertFalse(queue.isReady());

        queue.runWithPage(event("appLaunch", "k1", true, false, ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL), null);
        queue.runWithPage(event("navigateTo", "k2", false, false, ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT), null);
        // A discardable event is dropped while another is queued.
        queue.runWithPage(event("redirectTo", "k3", false, true, ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT),
                b -> { busy.add(b); return kotlin.Unit.INSTANCE; });
        assertEquals(List.of(false, true), busy);
        assertEquals(List.of("appLaunch"), log);
        assertTrue(queue.isReady());

        queue.onError("other");
        assertEquals(List.of("appLaunch"), log);
        queue.onError("k1");
        assertEquals(List.of("appLaunch", "navigateTo"), log);
        assertFalse(queue.isReady());
    }
}
