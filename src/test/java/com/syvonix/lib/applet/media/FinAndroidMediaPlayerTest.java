/*
 * Drives FinAndroidMediaPlayer over Robolectric's ShadowMediaPlayer and records every listener
 * callback as a string in `events`. `setUp` registers a 3000 ms clip under the same URL and
 * Referer header the player is then given. It captures the shadow of the MediaPlayer the player
 * creates and prepares the player, so each test starts from a prepared player. One test follows
 * the playback states through to completion. The other checks that an error is held back for two
 * seconds and dropped if playback has recovered by then.
 */
package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer;
import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FinAndroidMediaPlayerTest {

    private static final String URL = "https://media.test/clip.mp4";
    private static final Map<String, String> HEADERS = Collections.singletonMap("Referer", "https://applet.test/");

    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer shadow;
    private FinAndroidMediaPlayer player;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow knows only media registered for the exact source, URL plus headers, so this
        // must match the `setDataSource` call below; MediaInfo(3000, 0) gives a 3000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(URL), HEADERS),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The create listener hands over the shadow of each MediaPlayer built from here on, so it
        // is set before the player is constructed; it is static, so tearDown clears it.
        ShadowMediaPlayer.setCreateListener((mp, s) -> shadow = s);
        player = new FinAndroidMediaPlayer();
        player.setPlayerListener(new AbsFinMediaPlayer.PlayerListener() {
            public void onPrepared(AbsFinMediaPlayer p) { events.add("prepared"); }
            public void onCompletion(AbsFinMediaPlayer p) { events.add("completion"); }
            public void onBufferingUpdate(AbsFinMediaPlayer p, int percent) { events.add("buffering " + percent); }
            public void onSeekComplete(AbsFinMediaPlayer p) { events.add("seeked"); }
            public boolean onError(AbsFinMediaPlayer p, int what, int extra, String message) {
                events.add("error " + what + "," + extra);
                return true;
            }
            public boolean onError(AbsFinMediaPlayer p, int what, int extra) { return onError(p, what, extra, ""); }
            public boolean onInfo(AbsFinMediaPlayer p, int what, int extra) { events.add("info " + what); return true; }
            public void onVideoSizeChanged(int width, int height) { events.add("size " + width + "x" + height); }
        });
        player.setDataSource(context, URL, HEADERS);
        player.prepareAsync();
        // Running the main looper delivers the prepare callbacks before any test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void playsASourceWithHeadersThroughToTheEnd() {
        // Media with no video track gets the rendering-start signal right after prepared.
        assertEquals(List.of("prepared", "info " + MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START), events);
        assertEquals(3000, player.getDuration());

        player.start();
        // A second `start` on a started player leaves it STARTED.
        player.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        player.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        player.seekTo(1000);
        player.start();
        // After the seek to 1000 ms, 2000 ms of the 3000 ms clip remain, so idling for three
        // seconds reaches the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadow.getState());
        assertEquals("completion", events.get(events.size() - 1));
    }

    @Test
    public void anErrorReachesTheListenerOnlyIfPlaybackHasNotRecoveredAfterTwoSeconds() {
        player.start();
        // The first error is followed by a recovery inside the grace period, so after 2000 ms
        // nothing has reached the listener.
        shadow.invokeErrorListener(1, -1004);
        // The engine resumes playing within the grace period.
        shadow.setState(ShadowMediaPlayer.State.STARTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, events.stream().filter(e -> e.startsWith("error")).count());

        // This time there is no recovery: at 1999 ms the listener has still heard nothing, and the
        // final millisecond delivers the error with its what and extra values.
        shadow.invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(0, events.stream().filter(e -> e.startsWith("error")).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("error 1,-1004", events.get(events.size() - 1));
    }
}
