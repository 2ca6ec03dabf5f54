/*
 * Launches the local store's "xgame" applet through FinAppClient, builds the started
 * FinAppHomeActivity from the captured intent, and waits until GameController has a current page
 * whose host holds a web view that has loaded its frame. Tests then act as the game's JS by
 * calling the JsInterface registered on that web view, and they read what native code sends back
 * from that web view's last evaluated javascript. Tests that expect events call serviceReady
 * first, because service events are held until the frame reports ready. Each call draws a fresh id
 * from the calls counter, so an answer that arrives by callback can be matched to its request.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.idleUntil;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.eclipsesource.v8.V8;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.a.ActivityHooker;
import com.syvonix.lib.applet.canvas.v8.WebCanvasView;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameController;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.service.j2v8.executor.J2v8GameExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A game applet of the local store opened with the launcher's intent behind the sdk-key check: its
 * frame loads in the game's page host, and the game's JS (played at that web view's bridge) reaches
 * the game APIs (keyboard, fonts, orientation); what native code sends the game is read where the
 * game's JS would get it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private FinAppHomeActivity activity;
    private WebView game;
    /**
     * Callback id counter; JUnit makes a new instance for each test, so the first call of every
     * test uses id 1.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        // The empty anonymous handler compiles only because every method of IAppletHandler has a
        // default body.
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "xgame", null, null, null);
        // startApplet only fires an intent, which Robolectric records; the activity is built from
        // that same intent so it starts exactly as launched.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        // Loading is asynchronous, so this polls until the controller has a page and its host's
        // web view has been given data with a base URL; the game field is assigned inside the
        // lambda as a side effect.
        idleUntil(() -> {
            GameController controller = GameController.getInstance(activity);
            game = controller.getCurrentPage() == null ? null : webViewIn(controller.getHost());
            return game != null && Shadows.shadowOf(game).getLastLoadDataWithBaseURL() != null;
        });
    }

    @After
    public void tearDown() {
        fixture.close();
        // FinAppClient holds the application statically, so it is reset here for the next test.
        FinAppClient.setApplication(null);
    }

    private JsInterface bridge() {
        // This is the object the page host registered on the game web view under the name
        // "JsInterface"; calling its methods plays the part of the game's JS.
        return (JsInterface) Shadows.shadowOf(game).getJavascriptInterface("JsInterface");
    }

    private String lastJs() {
        // The main looper is idled first so that pending evaluateJavascript posts run, and the
        // result is the latest script after all queued work.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(game).getLastEvaluatedJavascript();
    }

    /** The game frame tells it is ready: the game's config and game.js go in (after the screen settles). */
    private void serviceReady() {
        bridge().publishHandler("custom_event_gameServiceReady", "{}", "[]");
        // Idling by time rather than once is needed because the work that follows the ready signal
        // is posted with a delay; 300 ms of looper time covers it here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A call of the game's JS; its answer (returned at once, or under its callback id), or null. */
    private JSONObject call(String name, String params) throws Exception {
        int id = ++calls;
        // A non-null string is the answer of a synchronous API; null means the answer comes later
        // as a javascript: URL that calls invokeCallbackHandler with this id.
        String sync = bridge().invokeHandler(name, params, id);
        if (sync != null) return new JSONObject(sync);
        String prefix = "javascript:ServiceJSBridge.invokeCallbackHandler(" + id + ",";
        String js = lastJs();
        // The JSON is cut from after "id," to before the closing parenthesis: for id 2 and the
        // script ...invokeCallbackHandler(2,{"errMsg":"x:ok"}) the result is {"errMsg":"x:ok"}. A
        // missing script, or one for another id, gives null.
        return js != null && js.startsWith(prefix) ? new JSONObject(js.substring(prefix.length(), js.length() - 1)) : null;
    }

    private static String event(String name, String params) {
        // Builds the exact script native code evaluates for a subscribed event, with view id 0
        // fixed as the game's events carry it.
        return "javascript:ServiceJSBridge.subscribeHandler('" + name + "'," + params + ",0)";
    }

    @Test
    public void aGameLoadsItsFrameThenItsConfigAndGameJsAndOnlyThenGetsItsEvents() throws Exception {
        // The frame is HTML passed as data rather than a URL, so the test checks it for the game
        // canvas and the user-info global it defines.
        String frame = Shadows.shadowOf(game).getLastLoadDataWithBaseURL().data;
        assertTrue(frame, frame.contains("<canvas id=\"game\">") && frame.contains("window.__ext_user_info"));
        // the store's info names a game: its package is in its source folder of the framework version the store names
        String base = Shadows.shadowOf(game).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(base, base.endsWith("/local/1.0.0/xgame/source/"));
        // game.js in the base folder must match, as text, the copy in the store's __APP__
        // subpackage.
        assertEquals(java.nio.file.Files.readString(java.nio.file.Paths.get(getClass().getResource("/applet-store/applets/xgame/subpackages/__APP__/game.js").toURI())),
                java.nio.file.Files.readString(java.nio.file.Paths.get(base, "game.js")));
        // the service's events wait for game.js, and go with view id 0
        activity.getHost().getAppletHome().sendToServiceJSBridge("onAppShow", "{}", 3, null);
        // String.valueOf turns a null script into "null", so contains still works when nothing has
        // been evaluated yet.
        assertFalse(String.valueOf(lastJs()).contains("onAppShow"));
        serviceReady();
        // The ready step sets the game's landscape orientation before the held event is released.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(event("onAppShow", "{}"), lastJs());
    }

    @Test
    public void theGameKeyboardTellsTheGameItsInputConfirmAndEnd() throws Exception {
        serviceReady();
        assertEquals("showGameKeyboard:ok", call("showGameKeyboard",
                "{\"defaultValue\":\"ab\",\"multiple\":false,\"maxLength\":5,\"confirmHold\":true,\"confirmType\":\"send\"}").getString("errMsg"));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        EditText input = decor.findViewById(R.id.fin_game_input);
        assertEquals("ab", input.getText().toString());
        assertEquals("updateGameKeyboard:ok", call("updateGameKeyboard", "{\"value\":\"hello world\"}").getString("errMsg"));
        // maxLength 5 cuts "hello world" down to its first five characters, "hello".
        assertEquals("hello", input.getText().toString());
        // Any text change on the input is forwarded as onKeyboardInput carrying the whole current
        // value.
        input.setText("hey");
        assertEquals(event("onKeyboardInput", "{\"value\":\"hey\"}"), lastJs());
        // confirmHold keeps the bar after a confirm
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(event("onKeyboardConfirm", "{\"value\":\"hey\"}"), lastJs());
        assertNotNull(decor.findViewById(R.id.fin_game_input));
        // a touch on the game ends the input
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(event("onKeyboardComplete", "{\"value\":\"hey\"}"), lastJs());
        assertNull(decor.findViewById(R.id.fin_game_input));
        // hideGameKeyboard still answers ok after the input is already gone.
        assertEquals("hideGameKeyboard:ok", call("hideGameKeyboard", "{}").getString("errMsg"));
    }

    @Test
    public void aConfirmWithoutHoldEndsTheInput() throws Exception {
        serviceReady();
        // confirmHold is false here, so a confirm completes the input with the default value "go".
        call("showGameKeyboard", "{\"defaultValue\":\"go\",\"multiple\":false,\"maxLength\":9,\"confirmHold\":false,\"confirmType\":\"done\"}");
        EditText input = activity.getWindow().getDecorView().findViewById(R.id.fin_game_input);
        // DONE matches the confirmType "done"; without hold it sends onKeyboardComplete instead of
        // onKeyboardConfirm.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(event("onKeyboardComplete", "{\"value\":\"go\"}"), lastJs());
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.fin_game_input));
    }

    @Test
    public void aGamesInnerAudioCallsRunOnTheBridgesOwnThreadInOrder() throws Exception {
        // A CopyOnWriteArrayList is used because emitTo runs on the bridge's handler thread while
        // the test thread reads the list.
        List<String> runs = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A bare JsInterface over a recording IJSBridge: only emitTo records anything, as the
        // callback id, the event and the name of the thread it ran on.
        JsInterface js = new JsInterface(activity.getHost(), new IJSBridge() {
            public String getBridgeTag() { return "test"; }
            public void subscribe(String event, String param) { }
            public void unsubscribe(String event, String param, String ids) { }
            public void reply(String method, String param, String ids) { }
            public String callSync(String action, String param) { return null; }
            public void emitTo(String event, String param, String id) { runs.add(id + " " + event + " " + Thread.currentThread().getName()); }
        });
        js.invokeHandler("innerAudio", "{\"method\":\"play\"}", 1);
        js.invokeHandler("innerAudio", "{\"method\":\"pause\"}", 2);
        // Unlike innerAudio, this call is not answered on the handler thread; it waits for the
        // main looper.
        js.invokeHandler("setInnerAudioOption", "{}", 3);
        // run without the main looper turning
        long end = System.currentTimeMillis() + 5_000;
        while (runs.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(List.of("1 innerAudio JSInterface-HandlerThread", "2 innerAudio JSInterface-HandlerThread"), runs);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After idling, the third answer ran on the test thread, which Robolectric uses as the
        // main looper's thread.
        assertEquals("3 setInnerAudioOption " + Thread.currentThread().getName(), runs.get(2));
    }

    @Test
    public void loadFontSyncReadsTheGamesFontFile() throws Exception {
        // No serviceReady here: the font calls answer without the ready signal.
        JSONObject font = call("loadFontSync", "{\"path\":\"font.ttf\"}");
        assertEquals("loadFontSync:ok", font.getString("errMsg"));
        // The data is the font file's bytes in base64.
        assertEquals("Rk9OVA==", font.getString("data"));
        assertEquals("loadFontSync:fail Font file not exists", call("loadFontSync", "{\"path\":\"none.ttf\"}").getString("errMsg"));
        // Only a positive height is checked, since the exact line height depends on the font
        // metrics of the run.
        assertTrue(Integer.parseInt(call("getTextLineHeight", "{\"fontSize\":20,\"text\":\"Ag\"}").getString("data")) > 0);
    }

    @Test
    public void theGameSetsAndHearsTheDeviceOrientation() throws Exception {
        serviceReady();
        assertEquals("setDeviceOrientation:ok", call("setDeviceOrientation", "{\"value\":\"portrait\"}").getString("errMsg"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A value that is not a known orientation name fails; only the fail prefix is checked.
        assertTrue(call("setDeviceOrientation", "{\"value\":\"sideways\"}").getString("errMsg").startsWith("setDeviceOrientation:fail"));
        // the screen turns: the game hears its new orientation
        Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ActivityHooker.Companion.obtain(activity).onConfigurationChanged(turned);
        assertEquals(event("onDeviceOrientationChange", "{\"value\":\"landscape\"}"), lastJs());
    }

    /** J2V8's game executor works on the game's canvas view once one is given; its V8 is made when the view's surface is. */
    @Test
    public void theJ2v8ExecutorWaitsForTheCanvasViewAndMakesItsV8WithTheSurface() {
        List<String> ran = new ArrayList<>();
        // onV8Created is overridden only to record its call; in this run it never fires, because
        // making V8 fails.
        J2v8GameExecutor executor = new J2v8GameExecutor(activity) {
            @Override
            public void onV8Created(V8 v8) {
                ran.add("v8");
            }
        };
        // Posted before start and before any view exists, so it has to be held until a canvas view
        // is given and attached.
        executor.post(() -> ran.add("posted"));
        executor.start();
        WebCanvasView view = new WebCanvasView(activity);
        GameController.getInstance(activity).setCanvasView(view);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty()); // the view runs what is posted to it once it is in a window
        // in the window its surface is made, and so the V8 runtime: J2V8's native library loads on no JVM here
        assertThrows(IllegalStateException.class, () -> ((ViewGroup) activity.getWindow().getDecorView()).addView(view));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The posted task ran once the view was in a window, even though making V8 threw, so "v8"
        // never appears.
        assertEquals(List.of("posted"), ran);
    }
}
