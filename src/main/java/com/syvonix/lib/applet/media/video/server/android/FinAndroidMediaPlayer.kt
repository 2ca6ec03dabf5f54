/*
 * Adapts the platform MediaPlayer to the AbsFinMediaPlayer contract, forwarding its callbacks to
 * playerListener. Exceptions from player calls are mostly caught and turned into onError callbacks
 * instead of being thrown to the caller. The instance registers itself as all seven MediaPlayer
 * listeners when built, and clears them on release. start, pause, stop and reset each set their
 * own flag and clear the other three, so a repeated call of the same kind does nothing. Errors
 * raised by the platform are held for two seconds on the main thread and passed on only if the
 * player is not playing and has not been released.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.media.MediaPlayer.OnVideoSizeChangedListener
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler

class FinAndroidMediaPlayer : AbsFinMediaPlayer(), OnErrorListener, OnCompletionListener, OnInfoListener,
    OnBufferingUpdateListener, OnPreparedListener, OnVideoSizeChangedListener, OnSeekCompleteListener {
    /**
     * One MediaPlayer per wrapper, never replaced; after release() every later call goes to a
     * released player.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Last value from onBufferingUpdate; it stays 0 until the first update, and reset() does not
     * clear it.
     */
    private var bufferedPercent = 0
    private var isStarted = false
    private var isPaused = false
    private var isStopped = false
    private var isReset = false
    private var isPreparing = false
    /**
     * Set by release() and read by the delayed check in onError, so no error callback fires after
     * teardown.
     */
    private var isReleased = false
    /**
     * Returns true if any track is a video track. If trackInfo throws in the current state, it
     * returns false, and onPrepared then treats the source as audio-only.
     */
    private fun isVideo(): Boolean {
        return try {
            for (info in mediaPlayer.trackInfo) {
                if (info.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Runs after the property initializers, so mediaPlayer already exists when the listeners are
     * attached.
     */
    init {
        setOptions()
        setListeners(this)
    }

    /**
     * Passing null detaches all seven listeners; release() does this so no platform callback
     * arrives during teardown.
     */
    private fun setListeners(finAndroidMediaPlayer: FinAndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(finAndroidMediaPlayer)
        mediaPlayer.setOnCompletionListener(finAndroidMediaPlayer)
        mediaPlayer.setOnErrorListener(finAndroidMediaPlayer)
        mediaPlayer.setOnInfoListener(finAndroidMediaPlayer)
        mediaPlayer.setOnPreparedListener(finAndroidMediaPlayer)
        mediaPlayer.setOnSeekCompleteListener(finAndroidMediaPlayer)
        mediaPlayer.setOnVideoSizeChangedListener(finAndroidMediaPlayer)
    }

    override fun getBufferedPercentage(): Int {
        return bufferedPercent
    }

    override fun getCurrentPosition(): Int {
        return mediaPlayer.currentPosition
    }

    override fun getDuration(): Int {
        return mediaPlayer.duration
    }

    override fun getSpeed(): Float {
        return try {
            // A speed of 0 is reported as 1. If reading playbackParams throws, 1 is returned as
            // well.
            mediaPlayer.playbackParams.speed.takeIf { it != 0f } ?: 1f
        } catch (e: Exception) {
            e.printStackTrace()
            return 1f
        }
    }

    override fun getTag(): String {
        return "MediaPlayer"
    }

    override fun getTcpSpeed(): Long {
        // Always 0; this backend measures no network throughput.
        return 0
    }

    override fun getVideoHeight(): Int {
        return try {
            mediaPlayer.videoHeight
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            0
        }
    }

    override fun getVideoWidth(): Int {
        return try {
            mediaPlayer.videoWidth
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            0
        }
    }

    override fun isLooping(): Boolean {
        return mediaPlayer.isLooping
    }

    override fun isPlaying(): Boolean {
        return try {
            mediaPlayer.isPlaying
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        // Cached so getBufferedPercentage can answer without calling into the player.
        bufferedPercent = percent
        playerListener?.onBufferingUpdate(this, percent)
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Clearing isStarted lets a later start() reach the player again to replay. isPaused and
        // isStopped keep their values.
        isStarted = false
        playerListener?.onCompletion(this)
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        FLog.e(TAG, "onError(what=$what, extra=$extra)")
        
        // 尝试延迟处理，给播放器一些恢复的时间
        MainThreadHandler.getHandler().postDelayed(object : Runnable {
            override fun run() {
                // release() may run inside the two-second window, and this check stops a callback
                // to a listener that has already torn down.
                if (isReleased) {
                    return
                }
                // isPlaying() returns false when it throws, so a player still in an error state
                // counts as not recovered, and the error is forwarded.
                if (isPlaying()) {
                    FLog.w(TAG, "Player recovered from error, no action needed")
                    return
                }
                
                FLog.e(TAG, "Player did not recover, triggering error callback")
                
                // 触发错误回调
                playerListener?.onError(this@FinAndroidMediaPlayer, what, extra)
            }
        }, 2000) // 2秒后再次检查
        
        // Returning true marks the error as handled, so the platform does not also call
        // onCompletion.
        return true
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        // Returning true tells the platform the info event was handled.
        return true
    }

    override fun onPrepared(mp: MediaPlayer) {
        isPreparing = false
        playerListener?.onPrepared(this)
        // No video track means no rendering-start event will arrive, so one is sent after
        // onPrepared to let listeners waiting for the first frame go on.
        if (!isVideo()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer) {
        playerListener?.onSeekComplete(this)
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        // The callback arguments are ignored and the size is read again from the player. A 0 in
        // either dimension suppresses the callback.
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        if (videoWidth != 0 && videoHeight != 0) {
            playerListener?.onVideoSizeChanged(videoWidth, videoHeight)
        }
    }

    override fun pause() {
        // The flags change before the call, so if pause() throws the wrapper still records paused
        // and ignores a second pause; the failure goes to onError with what and extra both 0.
        if (!isPaused) {
            isStarted = false
            isPaused = true
            isStopped = false
            isReset = false
            try {
                mediaPlayer.pause()
            } catch (e: Exception) {
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        }
    }

    override fun prepare() {
        try {
            isPreparing = true
            mediaPlayer.prepare()
            isPreparing = false
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun prepareAsync() {
        try {
            // isPreparing stays true until onPrepared arrives asynchronously.
            isPreparing = true
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun release() {
        // The flag is set first so a pending delayed error check sees it. stop() may throw in
        // states where stopping is not allowed, so it is caught, and release() is still called.
        isReleased = true
        setListeners(null)
        try {
            mediaPlayer.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer.release()
    }

    override fun reset() {
        // Further resets are skipped until start, pause or stop clears isReset.
        if (isReset) {
            return
        }
        isStarted = false
        isPaused = false
        isStopped = false
        isReset = true
        try {
            mediaPlayer.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun seekTo(l: Long) {
        try {
            // On API 26 and up, SEEK_CLOSEST seeks to the nearest frame, even if it is not a sync
            // frame. Older APIs take an Int, so toInt keeps only the low 32 bits of l.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(l, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer.seekTo(l.toInt())
            }
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setAudioAttributes(attributes: AudioAttributes) {
        mediaPlayer.setAudioAttributes(attributes)
    }

    override fun setAudioStreamType(streamtype: Int) {
        mediaPlayer.setAudioStreamType(streamtype)
    }

    override fun setDataSource(fd: AssetFileDescriptor?) {
        // A null descriptor is reported through onError; otherwise only the range given by
        // startOffset and length is read.
        fd?.let {
            try {
                mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            } catch (e: Exception) {
                e.printStackTrace()
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        } ?: playerListener?.onError(this, 0, 0, "AssetFileDescriptor object is null")
    }

    override fun setDataSource(context: Context, url: String?, headers: Map<String, String>?) {
        // A null url is ignored with no callback, unlike the null descriptor case above.
        url?.let {
            try {
                mediaPlayer.setDataSource(context, Uri.parse(it), headers)
            } catch (e: Exception) {
                e.printStackTrace()
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        }
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(holder)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setLooping(isLooping: Boolean) {
        mediaPlayer.isLooping = isLooping
    }

    override fun setOptions() {}

    override fun setSpeed(speed: Float) {
        try {
            // The current playbackParams are copied with the new speed and written back, which
            // keeps the other parameters. Failures here report what and extra as -1, not 0.
            mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, -1, -1, e.localizedMessage)
        }
    }

    override fun setSurface(surface: Surface?) {
        // A non-null but invalid surface is only logged and never reaches the listener. A null
        // surface passes through and detaches the current one.
        if (surface != null && !surface.isValid) {
            Log.e(TAG, "setSurface - The surface is not valid")
            return
        }
        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setVolume(v1: Float, v2: Float) {
        mediaPlayer.setVolume(v1, v2)
    }

    override fun start() {
        // Ignored while isStarted is true. onCompletion and the other state calls clear the flag,
        // so a replay can start again.
        if (!isStarted) {
            isStarted = true
            isPaused = false
            isStopped = false
            isReset = false
            try {
                mediaPlayer.start()
            } catch (e: Exception) {
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        }
    }

    override fun stop() {
        // Repeated stops do nothing until start, pause or reset clears isStopped.
        if (!isStopped) {
            isStarted = false
            isPaused = false
            isStopped = true
            isReset = false
            try {
                mediaPlayer.stop()
            } catch (e: Exception) {
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        }
    }

    companion object {
        private const val TAG = "FinAndroidMediaPlayer"
    }
}
