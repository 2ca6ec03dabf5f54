/*
 * Keeps at most one MediaPlayer. Each play call first stops and releases the current player, then
 * creates and starts a new one from a Uri or a raw resource, and attaches the shared completion
 * callback when one is set.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/** Plays one prompt sound at a time; a sound that can't be played is skipped. */
public class SoundPlayer {
    public final Context context;
    public MediaPlayer mediaPlayer;
    public MediaPlayer.OnCompletionListener callback;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    public void play(Uri uri) {
        stop();
        if (uri == null) {
            return;
        }
        start(MediaPlayer.create(context, uri));
    }

    public void play(int rawId) {
        stop();
        // 0 and -1 mean no sound, so the call just stops whatever was playing.
        if (rawId == 0 || rawId == -1) {
            return;
        }
        try {
            start(MediaPlayer.create(context, rawId));
        } catch (RuntimeException e) {
            // A creation failure leaves no player, so a later stop has nothing to release.
            mediaPlayer = null;
        }
    }

    private void start(MediaPlayer player) {
        mediaPlayer = player;
        if (player == null) {
            return;
        }
        if (callback != null) {
            player.setOnCompletionListener(callback);
        }
        player.start();
    }

    public void stop() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                try {
                    player.stop();
                } finally {
                    player.release();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Cleared even when stop or release threw, so a broken player is never touched again.
            mediaPlayer = null;
        }
    }
}
