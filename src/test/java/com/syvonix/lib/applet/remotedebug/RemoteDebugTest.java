/*
 * Drives RemoteDebugManager against a MockWebServer that upgrades its connection to a WebSocket on
 * localhost. setUp's listener keeps the server-side socket in peer, each text frame in received
 * and each close code in closes. openRemoteDebug launches "demo" through FinAppHomeActivity, waits
 * for the service load state and then starts the dev tools. Tests read what the debugger sent,
 * push server frames through peer, and inspect the exit dialog. Every wait loop idles
 * Robolectric's main looper while polling, because work posted there runs only when idled, and
 * fails once a wall-clock deadline passes.
 */
package com.syvonix.lib.applet.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.ipc.AppletLauncher;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The remote debugger of an applet (opened with the launcher's intent behind the sdk-key check)
 * connects to the debug server its settings name (here a local WebSocket server), registers its
 * channel, and answers the server's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer debugServer = new MockWebServer();
    /**
     * Filled on OkHttp's WebSocket threads and drained by await on the test thread, hence the
     * blocking queues.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    /**
     * Written in onOpen on a listener thread and read by the test thread; it stays null until a
     * client has connected.
     */
    private volatile WebSocket peer;
    private StoreFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        // Empties the applet store StoreManager keeps, so each test starts with no saved applets.
        StoreManager.Companion.getInstance(app, true).getAppletStore().clear();
        FinAppClient.setApplication(app);
        // An anonymous class with no body compiles here only if every method of IAppletHandler has
        // a default.
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        // MockWebServer answers one request per enqueued response, so this upgrade serves only the
        // first connection; a second session needs another enqueue.
        debugServer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                peer = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                closes.add(code);
                // Answering with the same code completes the close handshake, so the client's
                // socket ends too.
                webSocket.close(code, null);
            }
        }));
        // Port 0 takes any free port; debugUrl reads the chosen one back.
        debugServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // The session is stopped and the server's socket closed with the normal code 1000, then
        // the looper is idled so posted work runs before the server and fixture go away.
        RemoteDebugManager.INSTANCE.stopDevTools();
        if (peer != null) peer.close(1000, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        debugServer.shutdown();
        fixture.close();
        FinAppClient.setApplication(null);
    }

    private String debugUrl() {
        return "ws://127.0.0.1:" + debugServer.getPort() + "/debug";
    }

    /**
     * Opens "demo" and waits until its service engine runs, then starts the remote debugger with
     * [channelId] and [urls] as the service engine of a remote-debug applet does.
     */
    private AppHost openRemoteDebug(String channelId, List<String> urls) throws Exception {
        // The next started activity intent is the launch intent, and building FinAppHomeActivity
        // from it yields the AppHost under test.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        AppHost host = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
        long end = System.currentTimeMillis() + 10_000;
        // The assertion message carries the state name still current when the 10 s deadline
        // passes.
        while (!host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("still " + host.getAppletHome().getFinAppletStateManager().getCurrentState().getName(),
                    System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Channel and URL list go straight to startDevTools; nulls for both are how the
        // bad-settings test gets its dialog.
        RemoteDebugManager.INSTANCE.startDevTools(host.getActivity(), host, channelId, urls);
        return host;
    }

    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        T value;
        // Each 10 ms poll that finds nothing idles the main looper, so main-thread work that leads
        // to a frame or close code can run; the limit is 30 s.
        while ((value = queue.poll(10, TimeUnit.MILLISECONDS)) == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("nothing came", System.currentTimeMillis() < end);
        }
        return value;
    }

    /** The exit dialog's title and text, once it shows. */
    private static String exitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no dialog", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The dialog's content view is expected to hold one ViewGroup whose child at index 1 is
        // the message TextView.
        ViewGroup body = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Returns "title | message", the form the tests compare against.
        return Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle() + " | " + ((TextView) body.getChildAt(1)).getText();
    }

    private static void confirm() {
        // Clicks child 1 of the body's child at index 3, the view the tests use as the confirm
        // button.
        ViewGroup body = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) body.getChildAt(3)).getChildAt(1).performClick();
    }

    @Test
    public void theRemoteDebugAppletRegistersItsChannelAndEndsWhenTheServerClosesIt() throws Exception {
        AppHost host = openRemoteDebug("ch1", Collections.singletonList(debugUrl()));
        // The first frame the server receives registers the session: type 1 with the channel id.
        assertEquals("{\"type\":1,\"data\":{\"channelId\":\"ch1\"}}", await(received));

        // Another channel's close is not this session's.
        peer.send("{\"type\":2,\"data\":{\"event\":\"peerSocketClosed\",\"data\":{\"channelId\":\"other\"}}}");
        // 300 ms of looper time lets any dialog this frame would cause reach the screen before the
        // check.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        peer.send("{\"type\":2,\"data\":{\"event\":\"peerSocketClosed\",\"data\":{\"channelId\":\"ch1\"}}}");
        // A close event naming the session's own channel brings up the exit dialog.
        assertEquals("The debug server disconnected | Remote debugging has ended. Close the mini-app?", exitDialog());
        // The session closed its server socket with its own code.
        assertEquals(Integer.valueOf(4000), await(closes));
        // Confirming closes the applet through the main process.
        confirm();
        // The click alone does not finish the activity; only after 1300 ms of looper time has
        // passed is it finishing.
        assertFalse(host.getActivity().isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(host.getActivity().isFinishing());
    }

    @Test
    public void runtimeMessagesGoToTheDebuggableEnginesHandler() throws Exception {
        AppHost host = openRemoteDebug("ch1", Collections.singletonList(debugUrl()));
        // The first session must register and then be seen closing with code 4000 before the
        // second one starts.
        assertNotNull(await(received));
        RemoteDebugManager.INSTANCE.stopDevTools();
        assertEquals(Integer.valueOf(4000), await(closes));

        // The first upgrade was used by the first connection, so the reconnect needs a new one.
        debugServer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                peer = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        }));
        List<String> told = new CopyOnWriteArrayList<>();
        // Each message is recorded as its what, plus a space and obj when obj is set, so the
        // sequence can be compared as strings.
        Handler engine = new Handler(Looper.getMainLooper(), message -> told.add(message.what + (message.obj == null ? "" : " " + message.obj)));
        // As a debuggable engine's service start does, once the session has started.
        RemoteDebugManager.INSTANCE.startDevTools(host.getActivity(), host, "ch2", Collections.singletonList(debugUrl()));
        RemoteDebugManager.INSTANCE.setMessageHandler(engine);
        assertEquals("{\"type\":1,\"data\":{\"channelId\":\"ch2\"}}", await(received));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After registration the handler has received exactly one message, what 3 with no obj.
        assertEquals(List.of("3"), told);

        // A type 0 frame aimed at "runtime" reaches the handler twice, as what 1 and then what 4,
        // both carrying the inner data object as text.
        peer.send("{\"type\":0,\"data\":{\"target\":\"runtime\",\"data\":{\"id\":7,\"method\":\"Runtime.enable\"}}}");
        long end = System.currentTimeMillis() + 10_000;
        while (told.size() < 3) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(List.of("3", "1 {\"id\":7,\"method\":\"Runtime.enable\"}", "4 {\"id\":7,\"method\":\"Runtime.enable\"}"), told);
        RemoteDebugManager.INSTANCE.stopDevTools();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Stopping the session posts what 5 as the fourth message.
        assertEquals("5", told.get(3));
    }

    @Test
    public void badSettingsOrAnUnreachableServerEndTheSession() throws Exception {
        // With no channel id and no URLs the session ends at once with the settings dialog.
        AppHost host = openRemoteDebug(null, null);
        assertEquals("The remote debug settings are not valid | Remote debugging has ended. Close the mini-app?", exitDialog());
        // Dismissed so that exitDialog waits for the next dialog rather than returning this one.
        ShadowDialog.getLatestDialog().dismiss();

        // Every server address fails: a malformed one and one where nothing listens.
        String closed = debugUrl();
        // The URL is taken first; shutting down the server then leaves that port with nothing
        // listening.
        debugServer.shutdown();
        RemoteDebugManager.INSTANCE.startDevTools(host.getActivity(), host, "ch3", List.of("not a url", closed));
        // Only after both addresses fail does the connect-failure dialog show.
        assertEquals("Could not connect to the debug server | Remote debugging has ended. Close the mini-app?", exitDialog());
    }

    /** A remote-debug launch asks the store for the code's version and its service engine starts the debugger. */
    @Test
    public void aRemoteDebugLaunchStartsTheDevTools() throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setCodeId("demo");
        info.setAppType("remoteDebug");
        info.setFinStoreConfig(fixture.store);
        info.setDebugInfo(new DebugInfo("ch9", Collections.singletonList(debugUrl())));
        AppletLauncher.launch(app, info, null);
        // Nothing calls startDevTools here; the frame below shows the launch's DebugInfo alone
        // started the session with channel ch9.
        Robolectric.buildActivity(FinAppHomeActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("{\"type\":1,\"data\":{\"channelId\":\"ch9\"}}", await(received));
        assertTrue(fixture.server.bodies.get("/api/v1/mop/runtime/applet/info").contains("\"envVersion\":\"remoteDebug\""));
    }
}
