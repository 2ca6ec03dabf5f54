/*
 * Declares the engine contract a player proxy drives: setting a source, preparing, starting,
 * pausing, seeking, stopping, resetting and releasing, plus queries of position, duration, size,
 * speed and buffering. Events travel back the other way through the single mutable playerListener,
 * which the owner assigns. The Int seekTo and the two-argument setDataSource are concrete and
 * forward to the abstract forms, so a subclass implements only the Long and header-taking
 * versions.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.view.Surface
import android.view.SurfaceHolder

/**
 * The player engine behind MediaPlayerProxy: its calls, and the listener it reports to.
 */
abstract class AbsFinMediaPlayer {

    /** Hears every event of the engine; set by its owner. */
    var playerListener: PlayerListener? = null

    interface PlayerListener {
        fun onPrepared(player: AbsFinMediaPlayer)
        fun onCompletion(player: AbsFinMediaPlayer)
        fun onBufferingUpdate(player: AbsFinMediaPlayer, bufferingPercent: Int)
        fun onSeekComplete(player: AbsFinMediaPlayer)
        /**
         * Implementers override this four-argument form; the three-argument default below routes
         * into it.
         */
        fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String): Boolean

        /** An engine error with no message of its own. */
        fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int): Boolean =
            onError(player, what, extra, "")

        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int): Boolean
        /**
         * Unlike every other callback here it carries no player, so a listener shared by several
         * engines cannot tell which one changed size.
         */
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    abstract fun getBufferedPercentage(): Int
    abstract fun getCurrentPosition(): Int
    abstract fun getDuration(): Int
    abstract fun getSpeed(): Float
    abstract fun getTag(): String
    abstract fun getTcpSpeed(): Long
    abstract fun getVideoHeight(): Int
    abstract fun getVideoWidth(): Int
    abstract fun isLooping(): Boolean
    abstract fun isPlaying(): Boolean
    abstract fun pause()
    abstract fun prepare()
    abstract fun prepareAsync()
    abstract fun release()
    abstract fun reset()
    abstract fun seekTo(l: Long)
    abstract fun setAudioAttributes(attributes: AudioAttributes)
    abstract fun setAudioStreamType(streamtype: Int)
    abstract fun setDataSource(fd: AssetFileDescriptor?)
    abstract fun setDataSource(context: Context, url: String?, headers: Map<String, String>?)
    abstract fun setDisplay(holder: SurfaceHolder?)
    abstract fun setLooping(isLooping: Boolean)
    abstract fun setOptions()
    abstract fun setSpeed(speed: Float)
    abstract fun setSurface(surface: Surface?)
    abstract fun setVolume(v1: Float, v2: Float)
    abstract fun start()
    abstract fun stop()

    /**
     * Widening Int to Long is lossless, so seekTo(90000) reaches the Long overload as 90000.
     */
    fun seekTo(position: Int) = seekTo(position.toLong())

    /**
     * Null headers go through to the abstract overload, which must accept them.
     */
    fun setDataSource(context: Context, url: String?) = setDataSource(context, url, null)
}
