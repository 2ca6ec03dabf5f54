package com.renlarel.face_sdk;

import android.media.MediaPlayer;
import android.net.Uri;

/** When one sound ends, plays the next: the Uri when there is one, else the raw resource. */
public class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SoundPlayer player;
    public final Uri next;
    public final int nextRawId;

    public SoundCompletionListener(SoundPlayer player, Uri next, int nextRawId) {
        this.player = player;
        this.next = next;
        this.nextRawId = nextRawId;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (next != null) {
            player.play(next);
        } else {
            player.play(nextRawId);
        }
    }
}
