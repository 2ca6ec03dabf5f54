package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.media.video.PlayerWindowView;
import com.syvonix.lib.applet.media.video.VideoContainer;
import com.syvonix.lib.applet.media.video.VideoPlayerContainer;
import com.syvonix.lib.applet.media.video.danmaku.view.DanmakuTextureView;
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext;
import com.syvonix.lib.applet.media.video.server.PlayerService;
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.page.PageCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * A launched applet's page's <video> (behind the sdk-key check): inserted and driven by the page's
 * calls (insertVideoPlayer, setPlaybackState, setSource, setDanmaku), its player from the bound
 * player service, telling the page (pause, seek, a new source and poster: PageComponentsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class VideoPlayerTest {

    private static final String URL = "https://media.test/clip.mp4";
    private static final String URL2 = "https://media.test/other.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private BridgeHost host;
    private PageCore page;
    private VideoPlayerContainer videos;
    private PlayerContext player;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        page = host.page();
        for (String url : new String[] {URL, URL2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url), null), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // the player service, as the system binds it for the player service manager
        Intent intent = new Intent(app, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(intent));
        videos = page.getVideoPlayerContainer();
    }

    @After
    public void close() {
        host.close();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the page was told the video's [event]. */
    private boolean told(String event) {
        return ScriptLog.of((WebView) page.getPageWebView().getWebView()).stream().anyMatch(s -> s.contains("\"eventName\":\"" + event + "\""));
    }

    /** The page's <video v1> with [options]: its player, once the page is answered. */
    private PlayerContext insert(String options) throws Exception {
        assertEquals("insertVideoPlayer:ok", host.callPage("insertVideoPlayer", "{\"videoPlayerId\":\"v1\"," + options + "}").getString("errMsg"));
        player = PlayerServiceManager.INSTANCE.getPlayerContext(host.getAppId(), page.getPageCoreId(), "v1");
        return player;
    }

    private void state(String json) throws Exception {
        assertEquals("setPlaybackState:ok", host.callPage("setPlaybackState", "{\"videoPlayerId\":\"v1\"," + json + "}").getString("errMsg"));
        idle(0);
    }

    @Test
    public void anAutoplayVideoPlaysToItsEndTellingThePage() throws Exception {
        insert("\"src\":\"" + URL + "\",\"autoplay\":true");
        idle(0);
        assertEquals(4, player.getPlaybackState());
        assertTrue(told("onVideoPlay"));
        idle(300);
        assertTrue(told("onVideoTimeUpdate"));
        assertFalse(told("onVideoEnded"));
        idle(3000);
        assertTrue(told("onVideoEnded"));
    }

    @Test
    public void theStateRulesDropMessagesTheStateDoesNotTake() throws Exception {
        insert("\"src\":\"" + URL + "\"");
        // no autoplay: the source is loaded and prepared, nothing plays
        idle(0);
        assertEquals(3, player.getPlaybackState());
        state("\"type\":\"pause\"");
        assertEquals(3, player.getPlaybackState());
        state("\"type\":\"play\"");
        assertEquals(4, player.getPlaybackState());
        state("\"type\":\"requestBackgroundPlayback\"");
        assertTrue(player.isInBackground());
        state("\"type\":\"exitBackgroundPlayback\"");
        assertFalse(player.isInBackground());
        state("\"type\":\"stop\"");
        // a stop resets the player: a seek is not taken then
        state("\"type\":\"seek\",\"position\":1");
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void anAutoplayVideoOfAHiddenPageWaitsUntilThePageShowsAgain() throws Exception {
        // another page over this one hides it, as the page stack's change listener tells it
        page.onPageHide();
        insert("\"src\":\"" + URL + "\",\"autoplay\":true");
        idle(0);
        assertEquals(3, player.getPlaybackState());
        page.onShow();
        assertEquals(4, player.getPlaybackState());
    }

    @Test
    public void aNewSourcePlaysInPlaceFromTheInitialTimeKeepingTheOtherOptionsAndDanmuShow() throws Exception {
        insert("\"src\":\"" + URL + "\",\"autoplay\":true,\"loop\":true,\"initialTime\":1");
        idle(0);
        // the initial time (s) is where playback starts (give or take the frame it has played)
        assertEquals(1000, player.getCurrentPosition(), 50);
        host.callPage("setSource", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL2 + "\"}");
        idle(0);
        assertEquals(URL2, player.getOptions().getSrc());
        assertEquals(Boolean.TRUE, player.getOptions().getLoop());
        assertEquals(4, player.getPlaybackState());
        // a new source without its own initial time starts where the old one did
        assertEquals(1000, player.getCurrentPosition(), 50);

        // the danmaku surface: once it is there its controller runs, and draws the list's and the sent danmu on its
        // canvas, each on a line of its own, moving left frame by frame; the list's shows once its time has come
        DanmakuTextureView danmaku = (DanmakuTextureView) videos.getContainer("v1").getChildAt(1);
        danmaku.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        host.callPage("setDanmaku", "{\"videoPlayerId\":\"v1\",\"enableDanmu\":true,\"danmuList\":[{\"text\":\"hi\",\"time\":1.2}]}");
        idle(300);
        state("\"type\":\"sendDanmu\",\"text\":\"yo\",\"color\":\"#00ff00\"");
        idle(100);
        Object surface = ReflectionHelpers.getField(danmaku, "surface");
        ShadowLegacyCanvas canvas = Shadow.extract(ReflectionHelpers.getField(Shadow.extract(surface), "canvas"));
        int count = canvas.getTextHistoryCount();
        ShadowLegacyCanvas.TextHistoryEvent hi = canvas.getDrawnTextEvent(count - 2);
        ShadowLegacyCanvas.TextHistoryEvent yo = canvas.getDrawnTextEvent(count - 1);
        assertEquals("hi", hi.text);
        assertEquals("yo", yo.text);
        assertEquals(0xff00ff00, yo.paint.getColor());
        assertTrue(yo.y > hi.y);
        assertTrue(yo.x < 320 && yo.x < canvas.getDrawnTextEvent(count - 3).x);
        // the surface gone, the controller is let go: nothing more is drawn
        danmaku.onSurfaceTextureDestroyed(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(count, canvas.getTextHistoryCount());
    }

    private void image(File dir, String name, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The poster's image is read off the main thread, then shown on it. */
    private static int shownWidth(ImageView poster, int width) throws InterruptedException {
        for (int i = 0; i < 500 && poster.getDrawable().getIntrinsicWidth() != width; i++) {
            Thread.sleep(10);
            idle(0);
        }
        return poster.getDrawable().getIntrinsicWidth();
    }

    @Test
    public void thePostersImageShowsUntilTheVideoPlays() throws Exception {
        File source = new File(host.app.getAppConfig().getMiniAppSourcePath(app));
        image(source, "a.png", 4);
        insert("\"src\":\"" + URL + "\",\"poster\":\"a.png\"");
        idle(0);
        ImageView poster = (ImageView) videos.getContainer("v1").getControls().getChildAt(0);
        assertEquals(4, shownWidth(poster, 4));
        assertEquals(View.VISIBLE, poster.getVisibility());
        state("\"type\":\"play\"");
        idle(250);
        assertEquals(View.GONE, poster.getVisibility());
    }

    @Test
    public void fullScreenMovesTheVideoIntoThePlayerWindowWithTheCoversInsertedMeanwhileAndBack() throws Exception {
        insert("\"src\":\"" + URL + "\",\"autoplay\":true,\"position\":{\"left\":0,\"top\":0,\"width\":160,\"height\":90}");
        idle(0);
        VideoContainer inPage = videos.getContainer("v1");
        state("\"type\":\"requestFullScreen\",\"direction\":90");
        PlayerWindowView window = PlayerWindowManager.INSTANCE.takeControl(host.app);
        assertTrue(window.isFullScreen());
        assertSame(window.currentContainer(), player.getPlayerView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getActivity().getRequestedOrientation());
        assertTrue(player.isInFullscreen());
        // the page's covers go over the video meanwhile, those of the video into the window's cover layer
        String place = "\"position\":{\"left\":0,\"top\":0,\"width\":10,\"height\":10}";
        host.callPage("insertTextView", "{\"viewId\":\"t1\"," + place + "}");
        assertSame(window, ((View) window.findViewWithTag("t1")).getParent());
        assertEquals("insertTextView:ok", host.callPage("insertTextView", "{\"viewId\":\"t2\",\"parentId\":\"v1\"," + place + "}").getString("errMsg"));
        assertSame(window.getCoverContainer(), ((View) window.findViewWithTag("t2")).getParent());
        assertEquals("removeTextView:ok", host.callPage("removeTextView", "{\"viewId\":\"t1\"}").getString("errMsg"));
        assertNull(window.findViewWithTag("t1"));

        state("\"type\":\"exitFullScreen\"");
        assertFalse(window.isFullScreen());
        assertSame(inPage, player.getPlayerView());
        assertFalse(player.isInFullscreen());
        assertEquals(4, player.getPlaybackState());
    }
}
