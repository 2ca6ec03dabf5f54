package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.view.Surface;

/**
 * A player of the player service, for one player id of one page: its source, its state
 * (-1 error, 0 idle, 1 source set, 2 preparing, 3 prepared, 4 playing, 5 paused, 6 stopped,
 * 7 completed, 8 released), playback control and the listeners of its events.
 */
public interface IPlayer extends IInterface {
    String getPlayerId();

    int getPageId();

    void setup(PlayerEnv playerEnv);

    void prepare();

    void start();

    void stop();

    void pause();

    void reset();

    void prepareAsync();

    void prepareAsyncWithCallback(PrepareCallback onPrepared);

    void seekTo(int position);

    void release();

    void setOnStateChangeCallback(StateCallback listener);

    void setOnPositionChangeCallback(PositionChangeCallback listener);

    void setPlaybackInfo(String title, String coverUrl, int userSetDuration);

    void setDataSource(String source);

    void setMuted(boolean muted);

    boolean isMuted();

    void setSurface(Surface surface);

    void setVolume(float leftVolume, float rightVolume);

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    void setOnBackgroundPlaybackListener(BackgroundPlaybackListener listener);

    void startBackgroundPlayback();

    void stopBackgroundPlayback(Surface surface);

    void onVideoViewPause();

    void onVideoViewResume();

    boolean isPlaying();

    boolean isPaused();

    boolean isInBackgroundPlayback();

    void setLooping(boolean looping);

    boolean isLooping();

    void setOnPreparedListener(PreparedListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setOnInfoListener(InfoListener listener);

    void setOnBufferingUpdateListener(BufferingUpdateListener listener);

    void setOnSeekCompleteListener(SeekCompleteListener listener);

    void setOnCompletionListener(CompletionListener listener);

    int getState();

    int getCurrentPosition();

    int getVideoHeight();

    int getVideoWidth();

    int getDuration();

    String getTag();

    /** A player that lives in the service's process: its binder is itself. */
    abstract class Stub extends Binder implements IPlayer {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
