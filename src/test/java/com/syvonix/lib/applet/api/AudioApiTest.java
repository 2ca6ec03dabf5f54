/*
 * Exercises innerAudio and the voice calls against Robolectric's ShadowMediaPlayer. The shadow of
 * every player the code creates is collected, so each test can check that player's state and
 * position. Sources are registered with media info before they are played, giving the shadow a
 * duration and an immediate prepare. Failing calls are checked through their errMsg alone.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.ScriptLog;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** innerAudio (create, play, pause, seek, stop, destroy) and the voice names, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AudioApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * One fixed source; the shadow plays it from the media info registered for this URL.
     */
    private static final String SRC = "http://127.0.0.1/a.mp3";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Stands in for the system's decoder: the source lasts 10 s and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // Each created player's shadow is appended, so players.get(0) is the first player the code
        // made and the list's size counts how many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Builds an innerAudio call for context id a1 and returns only its errMsg: method "seek" with
     * data {"position":2.5} becomes
     * {"innerAudioContextId":"a1","method":"seek","data":{"position":2.5}}, and null data leaves
     * the data key out.
     */
    private static String audio(BridgeHost host, String method, String data) throws Exception {
        return host.call("innerAudio", "{\"innerAudioContextId\":\"a1\",\"method\":\"" + method + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}").getString("errMsg");
    }

    @Test
    public void anAudioIsCreatedPlayedPausedSeekedStoppedAndDestroyed() throws Exception {
        assertEquals("innerAudio:ok", audio(host, "create", "{\"src\":\"" + SRC + "\",\"autoplay\":true}"));
        host.call("setInnerAudioOption", "{}");
        ShadowMediaPlayer player = players.get(0);
        assertEquals(State.STARTED, player.getState());
        audio(host, "pause", null);
        assertEquals(State.PAUSED, player.getState());
        audio(host, "seek", "{\"position\":2.5}");
        // The position is sent in seconds and applied in milliseconds: 2.5 becomes 2500.
        assertEquals(2500, player.getCurrentPositionRaw());
        audio(host, "play", "{\"src\":\"" + SRC + "\"}");
        assertEquals(State.STARTED, player.getState());
        // played to the end, a play starts it again
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds of main-looper time run the 10 s source to its end, after which the player
        // is expected to be paused, and a play starts it again.
        assertEquals(State.PAUSED, player.getState());
        audio(host, "play", "{\"src\":\"" + SRC + "\"}");
        assertEquals(State.STARTED, player.getState());
        audio(host, "stop", null);
        // stop rewinds to 0 and leaves the player paused.
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(State.PAUSED, player.getState());
        audio(host, "destroy", null);
        assertEquals(State.END, player.getState());
        // destroyed, the id is gone: a later play of another source plays nothing
        audio(host, "play", "{\"src\":\"http://127.0.0.1/b.mp3\"}");
        // Context a1 no longer exists, so no second player is created for the new source.
        assertEquals(1, players.size());
    }

    @Test
    public void aVoiceIsPlayedPausedAndStopped() throws Exception {
        // A finfile path is resolved through the app config to a local absolute path, and that
        // path is what the shadow needs media info for.
        String path = host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://usr/v.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1_000, 0));
        assertEquals("playVoice:ok", host.call("playVoice", "{\"filePath\":\"finfile://usr/v.mp3\",\"duration\":1000}").getString("errMsg"));
        ShadowMediaPlayer player = players.get(0);
        assertEquals(State.STARTED, player.getState());
        assertEquals("pauseVoice:ok", host.call("pauseVoice", "{}").getString("errMsg"));
        assertEquals(State.PAUSED, player.getState());
        assertEquals("stopVoice:ok", host.call("stopVoice", "{}").getString("errMsg"));
        assertEquals(0, player.getCurrentPositionRaw());
        // After stop there is no voice to pause, so pauseVoice fails.
        assertEquals("pauseVoice:fail", host.call("pauseVoice", "{}").getString("errMsg"));
    }

    @Test
    public void callsWithoutAnIdOrDataFail() throws Exception {
        // A missing context id and a create without data are refused with their own messages; an
        // unknown method gets the plain fail.
        assertEquals("innerAudioContextId is ", host.call("innerAudio", "{\"method\":\"create\"}").getString("errMsg"));
        assertEquals("data is null", audio(host, "create", null));
        assertEquals("innerAudio:fail", audio(host, "rewind", null));
        // playVoice needs a duration; a call given one but with an http source still fails.
        assertEquals("duration invalid", host.call("playVoice", "{\"filePath\":\"finfile://usr/v.mp3\"}").getString("errMsg"));
        assertEquals("playVoice:fail", host.call("playVoice", "{\"filePath\":\"" + SRC + "\",\"duration\":1}").getString("errMsg"));
        assertEquals("stopVoice:fail", host.call("stopVoice", "{}").getString("errMsg"));
    }
}
