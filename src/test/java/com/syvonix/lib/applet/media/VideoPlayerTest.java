package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.media.video.PlayerWindowView;
import com.syvonix.lib.applet.media.video.VideoContainer;
import com.syvonix.lib.applet.media.video.VideoPlayerContainer;
import com.syvonix.lib.applet.media.video.danmaku.view.DanmakuTextureView;
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext;
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer;
import com.syvonix.lib.applet.media.video.server.PlayerService;
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.model.PlayerOptions;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.page.VideoDanmakuAction;
import com.syvonix.lib.applet.page.VideoPlaybackStateAction;
import com.syvonix.lib.applet.page.VideoPosterAction;
import com.syvonix.lib.applet.page.VideoSetSourceAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * A page's <video> (behind the sdk-key check: the applet screen opened with the launcher's intent):
 * its player from the bound player service, driven by the page's video actions, telling the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static final String URL = "https://media.test/clip.mp4";
    private static final String URL2 = "https://media.test/other.mp4";

    private final List<Integer> states = new ArrayList<>();
    private RecordingHost host;
    private PageCore page;
    private VideoPlayerContainer videos;
    private PlayerContext player;

    @Before
    public void setUp() {
        host = PageCoreTest.host();
        Context context = host.getActivity().getApplicationContext();
        for (String url : new String[] {URL, URL2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url), null),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // the player service, as the system binds it for the player service manager
        Intent intent = new Intent(context, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlayerService.class), service.onBind(intent));
        page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        videos = page.getVideoPlayerContainer();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastPageEvent() {
        return ((ShadowWebView) shadowOf((android.webkit.WebView) page.getPageWebView().getWebView())).getLastEvaluatedJavascript();
    }

    /** The page's <video id>: its player from the service, attached to its container in the page. */
    private PlayerContext insert(String id, String options) {
        PlayerServiceManager.INSTANCE.createPlayerContext(host, page.getPageCoreId(), id, null, null, p -> {
            player = p;
            return Unit.INSTANCE;
        });
        idle(0);
        player.addListener((VideoPlayer.StateListener) (p, state) -> states.add(state));
        player.attach(page, videos.getContainer(id), CommonKt.getGSon().fromJson(options, PlayerOptions.class));
        return player;
    }

    private void state(String json) {
        new VideoPlaybackStateAction("v1", json).invoke(videos);
        idle(0);
    }

    @Test
    public void anAutoplayVideoLoadsPlaysPausesSeeksAndEndsTellingThePage() {
        insert("v1", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\",\"autoplay\":true}");
        idle(0);
        assertEquals(4, player.getPlaybackState());
        assertTrue(lastPageEvent().contains("\"eventName\":\"onVideoPlay\""));
        idle(500);
        assertTrue(lastPageEvent().contains("\"eventName\":\"onVideoTimeUpdate\""));

        state("{\"type\":\"pause\"}");
        assertTrue(lastPageEvent().contains("\"eventName\":\"onVideoPause\""));
        state("{\"type\":\"seek\",\"position\":2}");
        assertEquals(2000, player.getCurrentPosition());
        assertTrue(lastPageEvent().contains("\"eventName\":\"onVideoSeeked\""));
        state("{\"type\":\"play\"}");
        idle(1000);
        assertTrue(lastPageEvent().contains("\"eventName\":\"onVideoEnded\""));
        // 0 (the new player), preparing (the source was set before the player's callbacks), prepared,
        // playing, paused, playing, completed, released
        assertEquals(List.of(0, 2, 3, 4, 5, 4, 7, 8), states.subList(0, 8));
    }

    @Test
    public void theStateRulesDropMessagesTheStateDoesNotTake() {
        insert("v1", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\"}");
        // no autoplay: the source is loaded and prepared, nothing plays
        idle(0);
        assertEquals(3, player.getPlaybackState());
        state("{\"type\":\"pause\"}");
        assertEquals(3, player.getPlaybackState());
        state("{\"type\":\"play\"}");
        assertEquals(4, player.getPlaybackState());
        state("{\"type\":\"requestBackgroundPlayback\"}");
        assertTrue(player.isInBackground());
        state("{\"type\":\"exitBackgroundPlayback\"}");
        assertFalse(player.isInBackground());
        state("{\"type\":\"stop\"}");
        // a stop resets the player: a seek is not taken then
        state("{\"type\":\"seek\",\"position\":1}");
        assertEquals(0, player.getCurrentPosition());

        // options for another player are not attached; the same key gives the same player
        PlayerContext other = insert("v2", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\"}");
        assertNull(other.getOptions());
        PlayerServiceManager.INSTANCE.createPlayerContext(host, page.getPageCoreId(), "v2", null, null, p -> {
            assertSame(other, p);
            return Unit.INSTANCE;
        });
        PlayerServiceManager.INSTANCE.destroyPlayerContext("demo", page.getPageCoreId(), "v2");
        assertNull(PlayerServiceManager.INSTANCE.getPlayerContext("demo", page.getPageCoreId(), "v2"));

        // an autoplay video of a page another page hides waits prepared until the page shows again
        page.onPageHide();
        insert("v3", "{\"videoPlayerId\":\"v3\",\"src\":\"" + URL + "\",\"autoplay\":true}");
        idle(0);
        assertEquals(3, player.getPlaybackState());
        assertTrue(player.getExtraBoolean("autoPlayIfResume"));
        page.onShow();
        assertEquals(4, player.getPlaybackState());
    }

    @Test
    public void aNewSourcePlaysInPlaceFromTheInitialTimeKeepingTheOtherOptionsAndDanmuShow() {
        insert("v1", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\",\"autoplay\":true,\"loop\":true,\"initialTime\":1}");
        idle(0);
        // the initial time (s) is where playback starts
        assertEquals(1000, player.getCurrentPosition());
        new VideoSetSourceAction("v1", "{\"src\":\"" + URL2 + "\"}").invoke(videos);
        idle(0);
        assertEquals(URL2, player.getOptions().getSrc());
        assertEquals(Boolean.TRUE, player.getOptions().getLoop());
        assertEquals(4, player.getPlaybackState());
        // a new source without its own initial time starts where the old one did
        assertEquals(1000, player.getCurrentPosition());

        // the danmaku surface: once it is there its controller runs, and draws the list's and the sent danmu on its
        // canvas, each on a line of its own, moving left frame by frame
        DanmakuTextureView danmaku = (DanmakuTextureView) videos.getContainer("v1").getChildAt(1);
        danmaku.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        new VideoDanmakuAction("v1", "{\"enableDanmu\":true,\"danmuList\":[{\"text\":\"hi\",\"time\":0}]}").invoke(videos);
        new VideoPlaybackStateAction("v1", "{\"type\":\"sendDanmu\",\"text\":\"yo\",\"color\":\"#00ff00\"}").invoke(videos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        File source = new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()));
        source.mkdirs();
        image(source, "a.png", 4);
        image(source, "b.png", 6);
        insert("v1", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\",\"poster\":\"a.png\"}");
        idle(0);
        ImageView poster = (ImageView) videos.getContainer("v1").getControls().getChildAt(0);
        assertEquals(4, shownWidth(poster, 4));
        new VideoPosterAction("v1", "{\"poster\":\"b.png\"}").invoke(videos);
        assertEquals(6, shownWidth(poster, 6));
        assertEquals(View.VISIBLE, poster.getVisibility());
        state("{\"type\":\"play\"}");
        idle(250);
        assertEquals(View.GONE, poster.getVisibility());
    }

    @Test
    public void fullScreenMovesTheVideoIntoThePlayerWindowAndBack() {
        insert("v1", "{\"videoPlayerId\":\"v1\",\"src\":\"" + URL + "\",\"autoplay\":true}");
        idle(0);
        VideoContainer inPage = videos.getContainer("v1");
        state("{\"type\":\"requestFullScreen\",\"direction\":90}");
        PlayerWindowView window = PlayerWindowManager.INSTANCE.takeControl(host);
        assertTrue(window.isFullScreen());
        assertSame(window.currentContainer(), player.getPlayerView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getActivity().getRequestedOrientation());
        assertTrue(player.isInFullscreen());

        state("{\"type\":\"exitFullScreen\"}");
        assertFalse(window.isFullScreen());
        assertSame(inPage, player.getPlayerView());
        assertFalse(player.isInFullscreen());
        assertEquals(4, player.getPlaybackState());
    }
}
