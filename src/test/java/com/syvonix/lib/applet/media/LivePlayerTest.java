/*
 * Runs a live player and a live pusher of the host app inside a launched applet and checks that
 * tasks from the service's script reach them. `setUp` registers the two classes below under the
 * "live-player" and "live-pusher" keys, launches the demo applet and waits for the service load
 * state. It then publishes the service-start event and waits for a current page. The tests drive
 * the page's and the service's WebViews through the bridge helpers and read the order of effects
 * from the static `calls` log, which both host classes write. PlayerWindowManager and
 * LivePusherManager are singletons, so `tearDown` closes any floating window before the fixture is
 * released.
 */
package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.bridge;
import static com.syvonix.lib.applet.api.BridgeHost.idleUntil;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.interfaces.ILivePusher;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.media.video.liveplayer.LivePusherManager;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.model.LivePlayerParams;
import com.syvonix.lib.applet.model.LivePusherParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Proxy;

/**
 * A page's live player (behind the sdk-key check: an applet of the local store opened with the
 * launcher's intent), made by the host app's class registered under "live-player"; the class below
 * plays the host app's player (no streaming engine runs here).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    /**
     * The host classes get no reference from the test, only their names in the config, so they
     * share this static log; `setUp` clears it because it outlives each test.
     */
    static final List<String> calls = new ArrayList<>();

    public static final class HostLivePlayer implements ILivePlayer {
        private ShowNativeViewParams show;
        private LivePlayerParams params;
        private final Map<String, Boolean> values = new HashMap<>();

        public HostLivePlayer(Host host) { }

        public ShowNativeViewParams getShowNativeViewParams() { return show; }
        public LivePlayerParams getLivePlayerParams() { return params; }
        public int getState() { return 0; }
        /**
         * A key never set reads as false, since `Boolean.TRUE.equals(null)` is false.
         */
        public boolean getBooleanValue(String key) { return Boolean.TRUE.equals(values.get(key)); }
        public void setBooleanValue(String key, boolean value) { values.put(key, value); }
        public void onPagePause(boolean navigate) { }
        public void onPageResume(boolean navigate) { }

        @Override
        public View onCreateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams show, ILivePlayer.Callback callback) {
            this.show = show;
            this.params = params;
            View view = new View(context);
            // Only a pip-mode view gets the attach listener, so the page's own player never logs
            // "floating" or "back"; those entries come from the floating copy alone.
            if (show.getPipMode()) {
                // the floating copy: told when it comes into the window and when it leaves it
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View v) { calls.add("floating " + show.getNativeViewId()); }
                    public void onViewDetachedFromWindow(View v) { calls.add("back " + show.getNativeViewId()); }
                });
            }
            return view;
        }

        @Override
        public void onUpdateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams show, View view) { }

        @Override
        public void onDestroyLivePlayer(Context context, String nativeViewId, View view) { }

        @Override
        public ILivePlayer.EventHandler onCreateEventHandler(Context context, String nativeViewId, View view) {
            // Only `livePlayerPlay` logs and answers, and the first test reads its "state" from
            // the same answer that carries errMsg; the other handlers never call their callback.
            return new ILivePlayer.EventHandler() {
                public void livePlayerPlay(Map<String, ?> data, INativeView.ICallback cb) {
                    calls.add("play " + nativeViewId);
                    cb.onSuccess(Collections.singletonMap("state", "playing"));
                }
                public void livePlayerMute(Map<String, ?> data, INativeView.ICallback cb) { }
                public void liveplayerPause(Map<String, ?> data, INativeView.ICallback cb) { }
                public void liveplayerResume(Map<String, ?> data, INativeView.ICallback cb) { }
                public void liveplayerStop(Map<String, ?> data, INativeView.ICallback cb) { }
                public void liveplayerSnapshot(Map<String, ?> data, INativeView.ICallback cb) { }
                public void livePlayerExitPictureInPicture(Map<String, ?> data, INativeView.ICallback cb) { }
                public void liveplayerRequestFullScreen(Map<String, ?> data, INativeView.ICallback cb) { }
                public void livePlayerExitFullScreen(Map<String, ?> data, INativeView.ICallback cb) { }
            };
        }
    }

    /** The host app's pusher, registered under "live-pusher"; its every task answers at once. */
    public static final class HostLivePusher implements ILivePusher {
        private ShowNativeViewParams show;
        private LivePusherParams params;

        public HostLivePusher(Host host) { }

        public ShowNativeViewParams getShowNativeViewParams() { return show; }
        public LivePusherParams getLivePusherParams() { return params; }
        public int getState() { return 0; }
        public boolean getBooleanValue(String key) { return false; }
        public void setBooleanValue(String key, boolean value) { }
        public void onPagePause(boolean navigate) { }
        public void onPageResume(boolean navigate) { }
        public View onCreateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams show, ILivePusher.Callback callback) {
            this.show = show;
            this.params = params;
            return new View(context);
        }
        public void onUpdateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams show, View view) { }
        public void onDestroyLivePusher(Context context, String nativeViewId, View view) { }
        public ILivePusher.EventHandler onCreateEventHandler(Context context, String nativeViewId, View view) {
            // A dynamic proxy implements every EventHandler method at once: each call logs the
            // method's name with the view id and answers, with pushing set to true, the callback
            // taken from its second argument.
            return (ILivePusher.EventHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ILivePusher.EventHandler.class}, (p, m, a) -> {
                calls.add(m.getName() + " " + nativeViewId);
                ((INativeView.ICallback) a[1]).onSuccess(Collections.singletonMap("pushing", true));
                return null;
            });
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private ActivityController<FinAppHomeActivity> screen;
    private AppHost host;
    private WebView service;
    /**
     * Callback id counter for `call`; it is pre-incremented, so the first id is 1.
     */
    private int calls2;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        fixture = new StoreFixture();
        // The class names are put into the config before it is installed and the applet launched.
        fixture.config.setNativeViewClassNames(Map.of("live-player", HostLivePlayer.class.getName(), "live-pusher", HostLivePusher.class.getName()));
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        // The intent from `startApplet` is caught by Robolectric's shadow, and the screen is built
        // from it by hand.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        host = (AppHost) screen.get().getHost();
        // The service WebView is looked up only after the state manager has reached the service
        // load state.
        idleUntil(() -> host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState"));
        service = webViewIn(host.getAppletHome().getAppService());
        // Publishes the service-start event with two pages and pages/index as the entry; pages/b
        // is the route target in the pop-mode test.
        bridge(service).publishHandler("custom_event_serviceStart", "{\"pages\":[\"pages/index\",\"pages/b\"],\"entryPagePath\":\"pages/index\"}", "[]");
        idleUntil(() -> host.getCurrentPage() != null);
    }

    @After
    public void tearDown() {
        // Floating windows live in the PlayerWindowManager singleton, so they are closed for this
        // host before the fixture and the client's application are released.
        PlayerWindowManager.INSTANCE.closeAllPipMode(host);
        fixture.close();
        FinAppClient.setApplication(null);
    }

    /** A call of the service's JS and its answer. */
    private JSONObject call(String name, String params) throws Exception {
        int id = ++calls2;
        bridge(service).invokeHandler(name, params, id);
        // The trailing comma in the prefix stops id 1 from matching an answer for id 10 or higher.
        String prefix = "javascript:ServiceJSBridge.invokeCallbackHandler(" + id + ",";
        String js = null;
        // One task at a time: what a route sends the service next does not hide the answer.
        while (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            String last = Shadows.shadowOf(service).getLastEvaluatedJavascript();
            // If several scripts match, the last one is kept.
            if (last != null && last.startsWith(prefix)) js = last;
        }
        // Fails, with the prefix as the message, when no answer for this id was evaluated.
        assertTrue(prefix, js != null);
        // Cuts off the prefix and the closing parenthesis, so for id 3
        // ...invokeCallbackHandler(3,{"errMsg":"x:ok"}) leaves {"errMsg":"x:ok"}.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    /** The page's script shows a live player; the page's answer. */
    private String showLivePlayer(PageView page, String params) {
        WebView pageView = webViewIn(page.pageCore);
        // Shows lp1 at 200 by 120 with the given params through the page's bridge, using callback
        // id 7; once the looper is idle, the page's last evaluated script carries the answer to
        // the show.
        bridge(pageView).invokeHandler("showLivePlayer", "{\"nativeViewId\":\"lp1\",\"style\":{\"width\":200,\"height\":120},\"params\":" + params + "}", 7);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(pageView).getLastEvaluatedJavascript();
    }

    @Test
    public void theServicesLivePlayerTaskReachesThePagesPlayer() throws Exception {
        // lp1 is shown first, so the service's task for that id finds a player.
        assertTrue(showLivePlayer(host.getCurrentPage(), "{\"src\":\"rtmp://live.test/a\"}").contains("showLivePlayer:ok"));
        JSONObject answer = call("invokeLivePlayerTask", "{\"nativeViewId\":\"lp1\",\"eventName\":\"livePlayerPlay\",\"data\":{}}");
        assertEquals("playing", answer.getString("state"));
        assertEquals("invokeLivePlayerTask:ok", answer.getString("errMsg"));
        assertEquals(List.of("play lp1"), calls);
        // no player of that id on the page
        assertEquals("invokeLivePlayerTask:fail", call("invokeLivePlayerTask", "{\"nativeViewId\":\"lp9\",\"eventName\":\"livePlayerPlay\"}").getString("errMsg"));
    }

    @Test
    public void aPopModePlayerFloatsWhenItsPageIsRoutedBackToAndReturns() throws Exception {
        PageView first = host.getCurrentPage();
        // Pop mode is asked for through isPopMode in the player's params.
        showLivePlayer(first, "{\"src\":\"rtmp://live.test/a\",\"isPopMode\":true}");
        call("navigateTo", "{\"url\":\"/pages/b\"}");
        // Routing forward to pages/b adds nothing to the log, because no floating copy has been
        // attached.
        assertTrue(calls.isEmpty());
        // the route back: a copy of the player enters the floating window (PlayerWindowManager)...
        call("navigateBack", "{}");
        assertEquals(List.of("floating lp1"), calls);
        assertTrue(PlayerWindowManager.INSTANCE.isLivePlayerInPipMode(host));
        // the screen goes to the background and back: the floating copy, stopped, plays again
        screen.pause();
        screen.resume();
        // The handler logs only play, so the pause adds no entry and the resume adds "play lp1"
        // after the floating entry.
        assertEquals(List.of("floating lp1", "play lp1"), calls);
        // ...and leaves it when the page's route has ended: its package is in the service layer
        // (the service's JS would answer its load; none runs here) and its frame has its DOM
        PageCore.setNavigationReady(first.pageCore, true);
        // The DOMContentLoaded event names the first page's webViewId in its target list, so it is
        // delivered to that page.
        bridge(webViewIn(first.pageCore)).publishHandler("custom_event_DOMContentLoaded", "{}", "[" + first.getWebViewId() + "]");
        // Waits for the third entry, the detach of the floating copy.
        idleUntil(() -> calls.size() == 3);
        assertEquals("back lp1", calls.get(2));
        assertFalse(PlayerWindowManager.INSTANCE.isLivePlayerInPipMode(host));
    }

    @Test
    public void theServicesLivePusherTaskReachesThePagesPusher() throws Exception {
        // Shows pu1 through the page's bridge, using callback id 8.
        bridge(webViewIn(host.getCurrentPage().pageCore)).invokeHandler("showLivePusher", "{\"nativeViewId\":\"pu1\",\"style\":{\"width\":200,\"height\":120},\"params\":{\"url\":\"rtmp://live.test/p\"}}", 8);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The proxy logs the name of the method called, so the log entry is "livePusherStart pu1"
        // and the answer carries pushing true.
        JSONObject answer = call("invokeLivePusherTask", "{\"nativeViewId\":\"pu1\",\"eventName\":\"livePusherStart\",\"data\":{}}");
        assertTrue(answer.getBoolean("pushing"));
        assertEquals("invokeLivePusherTask:ok", answer.getString("errMsg"));
        assertEquals(List.of("livePusherStart pu1"), calls);
        // pu9 was never shown, so its task fails.
        assertEquals("invokeLivePusherTask:fail", call("invokeLivePusherTask", "{\"nativeViewId\":\"pu9\",\"eventName\":\"livePusherStart\"}").getString("errMsg"));
    }

    @Test
    public void theFloatingPushersCopyPushesAgainWhenTheScreenResumes() {
        bridge(webViewIn(host.getCurrentPage().pageCore)).invokeHandler("showLivePusher", "{\"nativeViewId\":\"pu1\",\"style\":{\"width\":200,\"height\":120},\"params\":{\"url\":\"rtmp://live.test/p\"}}", 8);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Puts pu1's session into the floating window directly, without a route.
        PlayerWindowManager.INSTANCE.startLivePusherPipMode(LivePusherManager.INSTANCE.getSession("pu1"), false);
        assertTrue(PlayerWindowManager.INSTANCE.isLivePusherInPipMode(host));
        // Cleared so that only what the pause and resume cause is checked.
        calls.clear();
        // the screen goes to the background and back: the copy's push is stopped, then started again
        screen.pause();
        assertTrue(calls.contains("livePusherStop pu1"));
        calls.clear();
        screen.resume();
        // The log is the failure message, so a failure shows what was called instead.
        assertTrue(calls.toString(), calls.contains("livePusherStart pu1"));
    }
}
