/*
 * Exercises a launched applet's page components through the page bridge, checking the native views
 * and the scripts sent back. call() sends a page event through BridgeHost and returns its errMsg.
 * sent() polls the page web view's ScriptLog from a mark for an event, idling the main looper
 * between polls, because some answers arrive later. px() converts the dp values given in the JSON
 * into the pixels the assertions expect. Covers, camera and video each need setup first: a bitmap
 * for image covers and posters, camera info and a scope answer for the camera, and media info plus
 * a bound PlayerService for the video.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext;
import com.syvonix.lib.applet.media.video.server.PlayerService;
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * A launched applet's page (BridgeHost: behind the sdk-key check, the applet from the local store)
 * reaching its components through the page script's calls: cover views, the camera, a video's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PageComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BridgeHost host;
    /**
     * The page layer of the launched applet, taken once per test in launch.
     */
    private PageCore page;

    @Before
    public void launch() throws Exception {
        host = new BridgeHost();
        page = host.page();
    }

    @After
    public void close() {
        host.close();
    }

    private WebView pageWeb() {
        return (WebView) page.getPageWebView().getWebView();
    }

    private static List<String> scripts(WebView web) {
        return ScriptLog.of(web);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due by then; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String call(String event, String params) throws Exception {
        return host.callPage(event, params).getString("errMsg");
    }

    /** Whether the page's script is sent [part] (an event) after its first [mark] scripts, waiting for it up to 5 s. */
    private boolean sent(int mark, String part) throws Exception {
        // Waits in real time, sleeping between polls, and idles the main looper each turn so
        // posted work can run.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            idle(0);
            List<String> scripts = scripts(pageWeb());
            // Only scripts from index mark on count, so an event sent during an earlier step
            // cannot satisfy a later check.
            if (scripts.subList(mark, scripts.size()).stream().anyMatch(s -> s.contains(part))) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private int px(double dp) {
        // Rounds half up: 20 dp at density 1.5 is 30 + 0.5 = 30.5, cast to 30.
        return (int) (dp * app.getResources().getDisplayMetrics().density + 0.5);
    }

    private static void png(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always 3 px tall with the given width; the tests expect these sizes back in the load
            // event and in the poster's intrinsic width.
            Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aTextAndAnImageCoverAreInsertedUpdatedAnimatedAndRemoved() throws Exception {
        assertEquals("insertTextView:ok", call("insertTextView", "{\"viewId\":\"t1\",\"position\":{\"left\":10,\"top\":20,\"width\":120,\"height\":30},"
                + "\"style\":{\"opacity\":0.5},\"label\":{\"content\":\"Hello\",\"color\":\"#00f\"}}"));
        // Covers are found by their viewId, used as the view's tag.
        View text = page.findViewWithTag("t1");
        TextView label = (TextView) ((ViewGroup) text).getChildAt(0);
        assertEquals("Hello", label.getText().toString());
        // "#00f" is short hex for opaque blue, read back as 0xff0000ff.
        assertEquals(0xff0000ff, label.getCurrentTextColor());
        // The top of 20 becomes translationY in pixels; the 0.5 tolerance covers rounding.
        assertEquals(px(20), text.getTranslationY(), 0.5f);
        assertEquals("updateTextView:ok", call("updateTextView", "{\"viewId\":\"t1\",\"label\":{\"content\":\"Bye\"}}"));
        assertEquals("Bye", label.getText().toString());
        // An update that gives only a new label keeps the height set at insertion.
        assertEquals(px(30), text.getLayoutParams().height);

        File image = new File(app.getCacheDir(), "cover.png");
        png(image, 40);
        assertEquals("insertImageView:ok", call("insertImageView", "{\"viewId\":\"i1\",\"fixed\":true,\"url\":\"file://" + image + "\","
                + "\"position\":{\"left\":0,\"top\":0,\"width\":40,\"height\":30}}"));
        // The load event reports the decoded bitmap's size (40 by 3), not the 40 by 30 box given
        // as position.
        assertTrue(sent(0, "subscribeHandler('custom_event_onCoverImageViewLoad',{\"viewId\":\"i1\",\"width\":40,\"height\":3})"));
        View picture = page.findViewWithTag("i1");
        // the fixed cover lies in a layer of its own, over the other covers
        assertTrue(((ViewGroup) page).indexOfChild((View) picture.getParent()) > ((ViewGroup) page).indexOfChild((View) text.getParent()));
        // Rotate 45 in the style becomes the view's rotation in degrees.
        assertEquals("updateImageView:ok", call("updateImageView", "{\"viewId\":\"i1\",\"style\":{\"rotate\":45}}"));
        assertEquals(45f, picture.getRotation(), 0.001f);

        assertEquals("animateCoverView:ok", call("animateCoverView", "{\"viewId\":\"t1\",\"duration\":300,\"finalStyle\":{\"left\":30,\"top\":40,\"opacity\":0.25}}"));
        // 400 ms of looper time passes the 300 ms duration, so the animation has ended before its
        // final style is checked.
        idle(400);
        assertEquals(px(30), text.getTranslationX(), 0.5f);
        assertEquals(px(40), text.getTranslationY(), 0.5f);
        assertEquals(0.25f, text.getAlpha(), 0.001f);

        assertEquals("removeTextView:ok", call("removeTextView", "{\"viewId\":\"t1\"}"));
        assertEquals("removeImageView:ok", call("removeImageView", "{\"viewId\":\"i1\"}"));
        // A null parent means each removed cover has left the view hierarchy.
        assertNull(text.getParent());
        assertNull(picture.getParent());
    }

    private static com.syvonix.lib.applet.camera2.CameraView preview(View view) {
        // Depth-first search of the view tree; returns null when no CameraView lies under the
        // view.
        if (view instanceof com.syvonix.lib.applet.camera2.CameraView) return (com.syvonix.lib.applet.camera2.CameraView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            com.syvonix.lib.applet.camera2.CameraView found = preview(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void cameraAllowed(boolean allowed) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera under id 0, so camera code under Robolectric finds one.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Records the user's answer for scope.camera; false makes insertCamera fail with "auth
        // deny", as the last test checks.
        new AppletScopeManager(app, host.getAppId()).authResultCallback("scope.camera", allowed);
    }

    @Test
    public void theCameraIsInsertedMovedAndRemoved() throws Exception {
        cameraAllowed(true);
        // The page's own view id; the camera calls carry it to address this page.
        int webviewId = page.getViewId();
        // Sent straight to the bridge with callback id 90 instead of through call(), because the
        // answer comes only once the preview surface exists; it is then looked for in the scripts.
        host.pageBridge().invokeHandler("insertCamera",
                "{\"cameraId\":\"c1\",\"webviewId\":" + webviewId + ",\"position\":{\"left\":0,\"top\":0,\"width\":100,\"height\":80}}", 90);
        idle(0);
        // the preview's surface comes; the camera opens into it and the page is answered
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview(page.getCameraLayout())).getFakeSurfaceHolder();
        // The fake holder's surface is not created on its own, so each registered callback is told
        // by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        idle(0);
        assertTrue(String.join("\n", scripts(pageWeb())), scripts(pageWeb()).stream().anyMatch(s -> s.startsWith("javascript:FinChatJSBridge.invokeCallbackHandler(90,{\"errMsg\":\"insertCamera:ok\"")));
        View frame = page.getCameraLayout().findViewWithTag("c1");
        // The camera frame takes the 80 dp height from the inserted position.
        assertEquals(px(80), frame.getLayoutParams().height);
        // a cover can lie in the camera
        assertEquals("insertTextView:ok", call("insertTextView", "{\"viewId\":\"t1\",\"parentId\":\"c1\",\"position\":{\"left\":0,\"top\":0,\"width\":20,\"height\":10}}"));
        // parentId "c1" puts the text cover inside the camera frame.
        assertSame(frame, ((View) page.findViewWithTag("t1")).getParent());

        // A devicePosition update of "back" is answered ok.
        assertEquals("updateCamera:ok", call("updateCamera", "{\"cname\":\"devicePosition\",\"webviewId\":" + webviewId + ",\"data\":\"back\"}"));
        // A position update sent with callback id 91 moves and resizes the frame, checked once the
        // looper has run.
        host.pageBridge().invokeHandler("updateCamera",
                "{\"cname\":\"updateCamera\",\"webviewId\":" + webviewId + ",\"position\":{\"left\":10,\"top\":20,\"width\":50,\"height\":40}}", 91);
        idle(0);
        assertEquals(px(40), frame.getLayoutParams().height);
        assertEquals(px(20), ((ViewGroup.MarginLayoutParams) frame.getLayoutParams()).topMargin);

        // the service layer removes it (its photos and recordings: CameraModuleTest)
        assertEquals("removeCamera:ok", host.call("cameraContextInvoke", "{\"cname\":\"removeCamera\",\"webviewId\":" + webviewId + "}").getString("errMsg"));
        assertNull(preview(page.getCameraLayout()));
    }

    @Test
    public void aVideoIsPausedSeekedAndPlaysANewSourceWithANewPoster() throws Exception {
        String first = "https://media.test/clip.mp4";
        String second = "https://media.test/other.mp4";
        for (String url : new String[] {first, second}) {
            // Each URL gets media info with a 3000 ms duration and no preparation delay, so
            // ShadowMediaPlayer can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url), null), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // the player service, as the system binds it
        Intent bind = new Intent(app, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, bind).create().get();
        // Binding to PlayerService then hands back this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(bind));
        // Posters "a.png" and "b.png" are written into the applet's source folder.
        File source = new File(host.app.getAppConfig().getMiniAppSourcePath(app));
        png(new File(source, "a.png"), 4);
        png(new File(source, "b.png"), 6);

        assertEquals("insertVideoPlayer:ok", call("insertVideoPlayer", "{\"videoPlayerId\":\"v1\",\"src\":\"" + first + "\",\"poster\":\"a.png\","
                + "\"position\":{\"left\":0,\"top\":0,\"width\":160,\"height\":90}}"));
        assertEquals("setPlaybackState:ok", call("setPlaybackState", "{\"videoPlayerId\":\"v1\",\"type\":\"play\"}"));
        assertTrue(sent(0, "\"eventName\":\"onVideoPlay\""));
        // Marks the log length so only events after play are counted.
        int mark = scripts(pageWeb()).size();
        assertEquals("setPlaybackState:ok", call("setPlaybackState", "{\"videoPlayerId\":\"v1\",\"type\":\"pause\"}"));
        assertTrue(sent(mark, "\"eventName\":\"onVideoPause\""));
        assertEquals("setPlaybackState:ok", call("setPlaybackState", "{\"videoPlayerId\":\"v1\",\"type\":\"seek\",\"position\":2}"));
        // Reuses the same mark: the pause and the seek both come after it.
        assertTrue(sent(mark, "\"eventName\":\"onVideoSeeked\""));
        PlayerContext player = PlayerServiceManager.INSTANCE.getPlayerContext(host.getAppId(), page.getPageCoreId(), "v1");
        // The seek position is given in seconds: 2 becomes 2000 ms.
        assertEquals(2000, player.getCurrentPosition());

        assertEquals("setSource:ok", call("setSource", "{\"videoPlayerId\":\"v1\",\"src\":\"" + second + "\"}"));
        assertEquals("setPoster:ok", call("setPoster", "{\"videoPlayerId\":\"v1\",\"poster\":\"b.png\"}"));
        // The poster is the first child of the player's controls.
        ImageView poster = (ImageView) page.getVideoPlayerContainer().getContainer("v1").getControls().getChildAt(0);
        // Waits up to about 5 s, in 10 ms steps, for the poster to show b.png, which is 6 px wide.
        for (int i = 0; i < 500 && poster.getDrawable().getIntrinsicWidth() != 6; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(6, poster.getDrawable().getIntrinsicWidth());
        mark = scripts(pageWeb()).size();
        assertEquals("setPlaybackState:ok", call("setPlaybackState", "{\"videoPlayerId\":\"v1\",\"type\":\"play\"}"));
        assertTrue(sent(mark, "\"eventName\":\"onVideoPlay\""));
        assertEquals(second, player.getOptions().getSrc());
        assertEquals(4, player.getPlaybackState());
    }

    @Test
    public void aPagesMistakesAreAnsweredFailAndChangeNothing() throws Exception {
        // a cover the page has not got
        assertEquals("updateTextView:fail", call("updateTextView", "{\"viewId\":\"none\",\"label\":{\"content\":\"x\"}}"));
        // Removing a cover the page lacks also fails.
        assertEquals("removeImageView:fail", call("removeImageView", "{\"viewId\":\"none\"}"));
        // a video without its id
        assertEquals("insertVideoPlayer:fail no videoPlayerId", call("insertVideoPlayer", "{\"src\":\"https://media.test/clip.mp4\"}"));
        // the camera the user did not allow; a camera update the component does not know
        cameraAllowed(false);
        // With the scope denied, the insert fails and no preview is added.
        assertEquals("insertCamera:fail auth deny", call("insertCamera", "{\"cameraId\":\"c1\",\"webviewId\":" + page.getViewId() + "}"));
        assertNull(preview(page.getCameraLayout()));
        assertEquals("updateCamera:fail - unknown cname:zoom", call("updateCamera", "{\"cname\":\"zoom\",\"webviewId\":" + page.getViewId() + "}"));
    }
}
