package com.syvonix.lib.applet.media.video.playercontext;

import android.graphics.Bitmap;

/**
 * A page's video player as its listeners see it (the page event senders of media/video/listener):
 * its id, position, duration (ms) and video size, and the listeners of its events.
 */
public interface VideoPlayer {
    String getPlayerId();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    /** Player states: -1 error, 0 idle, 1 source set, 2 preparing, 3 prepared, 4 playing, 5 paused, 6 stopped, 7 completed, 8 released. */
    interface StateListener {
        void onStateChanged(VideoPlayer player, int state);
    }

    /** The playing position and duration, in ms. */
    interface TimeUpdateListener {
        void onTimeUpdate(VideoPlayer player, int position, int duration);
    }

    /** The engine's info codes (MediaPlayer.MEDIA_INFO_*). */
    interface InfoListener {
        void onVideoInfo(VideoPlayer player, int what, int extra);
    }

    /** The buffered share of the source, in percent. */
    interface BufferingUpdateListener {
        void onVideoBuffered(VideoPlayer player, int percent);
    }

    interface SeekedListener {
        void onSeeked(VideoPlayer player);
    }

    interface ErrorListener {
        void onError(VideoPlayer player, int what, int extra, String message);
    }

    interface PreparedListener {
        void onPrepared(VideoPlayer player);
    }

    interface CompletionListener {
        void onCompletion(VideoPlayer player);
    }

    /** A same-layer video's controls, drawn into the page's widget: they changed and are to be drawn again. */
    interface Callback {
        void renderFrame();
    }

    /** Playback went on without the view (true) or came back to it; the frame last shown. */
    interface BackgroundListener {
        void onBackgroundPlaybackChanged(VideoPlayer player, boolean inBackground, Bitmap frame);
    }
}
