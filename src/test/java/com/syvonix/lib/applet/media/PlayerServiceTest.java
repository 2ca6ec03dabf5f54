/*
 * Drives the player service's players through the binder interface a client gets from onBind, with
 * Robolectric's shadow media engine playing a registered 3000 ms clip. Each test fetches players
 * by app id, page id and player id. The helper player() attaches listeners that write state codes
 * and text events into two lists shared by the test. Tests move the main looper clock with idle so
 * preparation, seeks, position reports and completion run. The lists and the getters are then
 * checked against the state rules, and the last two tests check the foreground and per-app media
 * notifications.
 */
package com.syvonix.lib.applet.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.media.video.CompletionListener;
import com.syvonix.lib.applet.media.video.ErrorListener;
import com.syvonix.lib.applet.media.video.IPlayer;
import com.syvonix.lib.applet.media.video.IPlayerService;
import com.syvonix.lib.applet.media.video.PositionChangeCallback;
import com.syvonix.lib.applet.media.video.StateCallback;
import com.syvonix.lib.applet.media.video.server.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the player service's players, the service bound from a launched applet's screen
 * (behind the sdk-key check) as the player service manager binds it (a page's video through the
 * service: VideoPlayerTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PlayerServiceTest {

    /**
     * Every test loads this source; setUp registers it as a 3000 ms clip, which is where the 3000
     * in durations and position events comes from.
     */
    private static final String URL = "https://media.test/clip.mp4";

    /**
     * State codes in the order the state callback reported them, for every player made through
     * player(); JUnit 4 builds a new test instance per test, so the list starts empty each time.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Position, completion and error events as text, for example "position 250/3000", so a test
     * can compare the last entry or the whole list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; tests use it to
     * inject engine errors.
     */
    private ShadowMediaPlayer engine;
    /**
     * Kept so tests can read the service's shadow for its foreground notification state.
     */
    private ServiceController<PlayerService> service;
    private IPlayerService players;
    private BridgeHost host;

    @Before
    public void setUp() throws Exception {
        host = new BridgeHost();
        Context context = host.getActivity().getApplicationContext();
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, so prepareAsync
        // finishes on the next idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(URL), null),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only the last engine created is reachable; with several players the earlier engines are
        // lost here.
        ShadowMediaPlayer.setCreateListener((mp, s) -> engine = s);
        // bound from the page's activity, as the player service manager binds it
        Intent intent = new Intent(context, PlayerService.class);
        // create() runs the service's onCreate before the binder is taken from onBind.
        service = Robolectric.buildService(PlayerService.class, intent).create();
        players = IPlayerService.PlayerServiceStub.asInterface(service.get().onBind(intent));
    }

    @After
    public void tearDown() {
        // The create listener is static on the shadow class, so it is cleared here to stop it
        // writing into this finished test.
        ShadowMediaPlayer.setCreateListener(null);
        host.close();
    }

    /**
     * Gets the "demo" app's player and attaches all four listeners; the error listener returns
     * true after recording the event.
     */
    private IPlayer player(int pageId, String playerId) {
        IPlayer player = players.getPlayer("demo", pageId, playerId);
        player.setOnStateChangeCallback(new StateCallback.Listener() {
            @Override
            public void onStateChanged(IPlayer p, int state) {
                states.add(state);
            }
        });
        player.setOnPositionChangeCallback(new PositionChangeCallback.Listener() {
            @Override
            public void onPositionChanged(IPlayer p, int position, int duration) {
                events.add("position " + position + "/" + duration);
            }
        });
        player.setOnCompletionListener(new CompletionListener.Listener() {
            @Override
            public void onCompletion(IPlayer p) {
                events.add("completion");
            }
        });
        player.setOnErrorListener(new ErrorListener.Listener() {
            @Override
            public boolean onError(IPlayer p, int what, int extra) {
                events.add("error " + what + "," + extra);
                return true;
            }
        });
        return player;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; idle(0) runs
     * only tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aPageGetsItsPlayerThatPlaysPausesSeeksAndEnds() {
        IPlayer player = player(1, "v1");
        assertSame(player, players.getPlayer("demo", 1, "v1"));
        // Players are kept per page: the same player id on page 2 gives another object.
        assertNotSame(player, players.getPlayer("demo", 2, "v1"));

        player.setDataSource(URL);
        player.prepareAsync();
        idle(0);
        assertEquals(3000, player.getDuration());
        player.start();
        // The position reported after 250 ms of clock time equals 250, against the 3000 ms
        // duration.
        idle(250);
        assertTrue(player.isPlaying());
        assertEquals("position 250/3000", events.get(events.size() - 1));
        player.pause();
        assertTrue(player.isPaused());
        player.seekTo(1000);
        idle(0);
        assertEquals(1000, player.getCurrentPosition());
        player.start();
        // From 1000 ms, 2000 ms of play reaches the clip's 3000 ms end, so completion fires inside
        // this idle.
        idle(2000);
        // completion reports the end, then the player is released and reset for a new start
        assertEquals(List.of(1, 2, 3, 4, 5, 4, 7, 8, 0), states);
        assertTrue(events.contains("position 3000/3000"));
        assertEquals("completion", events.get(events.size() - 1));

        // after the end, start() only loads the source again
        player.start();
        // State 1 is also what the stopErrors test reads after start() on a source that was never
        // prepared.
        assertEquals(1, player.getState());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aPlayerResetWhilePlayingReportsItsPositionAgainWhenItPlaysAnew() {
        IPlayer player = player(1, "v1");
        player.setDataSource(URL);
        player.prepareAsync();
        idle(0);
        player.start();
        player.reset();
        // Any report left over from the reset run falls into this idle and is cleared next, so
        // only the new run's reports are checked.
        idle(250);
        events.clear();
        player.setDataSource(URL);
        player.prepareAsync();
        idle(0);
        player.start();
        idle(250);
        // Exactly one report after 250 ms of the new run: position tracking restarts after a
        // reset.
        assertEquals(List.of("position 250/3000"), events);
    }

    @Test
    public void stopErrorsAndTheUsersDurationFollowTheStateRules() {
        IPlayer player = player(1, "v1");
        player.setPlaybackInfo("Clip", null, 1200);
        player.setDataSource(URL);
        // no play before the source is prepared
        player.start();
        assertEquals(1, player.getState());
        player.prepareAsync();
        idle(0);
        // a shorter duration set by the page caps the real one
        assertEquals(1200, player.getDuration());
        player.start();
        player.stop();
        assertEquals(6, player.getState());
        // a stopped player reloads its source when started again
        player.start();
        assertEquals(1, player.getState());
        player.prepareAsync();
        idle(0);
        player.start();

        // Injects an engine error on the last engine made; the what and extra values come back
        // unchanged in the error event.
        engine.invokeErrorListener(1, -1004);
        idle(2000);
        // The error state holds through the idle, and position and duration then read 0.
        assertEquals(-1, player.getState());
        assertEquals("error 1,-1004", events.get(events.size() - 1));
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, player.getDuration());
        // an errored player is not prepared again
        player.prepareAsync();
        assertEquals(-1, player.getState());
    }

    @Test
    public void aPlayerInTheBackgroundShowsTheMediaNotificationWhoseButtonPausesIt() {
        IPlayer player = player(1, "v1");
        player.setPlaybackInfo("Clip", null, 0);
        player.setDataSource(URL);
        player.prepareAsync();
        idle(0);
        player.start();
        player.startBackgroundPlayback();
        assertTrue(player.isInBackgroundPlayback());
        // Background playback alone does not start the foreground notification while the page's
        // view is shown.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        // the page's video view goes away: the notification takes over
        player.onVideoViewPause();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Context context = service.get();
        // The action carries the app id "demo" as a suffix and is sent with the app's broadcast
        // permission; the extra value 1 is the notification button this test presses.
        context.sendBroadcast(new Intent("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL.demo")
                .putExtra("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL", 1),
                context.getPackageName() + ".permission.APPLET_BROADCAST");
        idle(0);
        assertTrue(player.isPaused());

        // back on the page, a paused background player plays again and the notification goes
        player.onVideoViewResume();
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void anAppHidingItsNotificationLeavesTheNotificationOfAnotherApp() {
        // Two apps using the same page id and player id get separate players; no source is
        // prepared here.
        IPlayer first = players.getPlayer("demo", 1, "v1");
        IPlayer second = players.getPlayer("other", 1, "v1");
        for (IPlayer player : List.of(first, second)) {
            player.setDataSource(URL);
            player.startBackgroundPlayback();
            player.onVideoViewPause();
        }
        // the first app's page comes back: only its own notification goes
        first.onVideoViewResume();
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the app id's hashCode, so each app's notification is removed on
        // its own.
        assertNotNull(shadowOf(manager).getNotification("other".hashCode()));
        assertNull(shadowOf(manager).getNotification("demo".hashCode()));
    }
}
