package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.media.AudioAttributes
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer
import com.syvonix.lib.applet.modules.log.FLog

/**
 * One audio of an applet, played by the SDK's MediaPlayer wrapper ([FinAndroidMediaPlayer]): its
 * source is prepared when set, started when
 * autoplay or play asks, from startTime (seconds), looped, at the volume and playback rate given;
 * [onEndedCallback] hears when a play reaches the end. With the module's speaker off it plays as a
 * call does (the earpiece).
 */
internal class InnerAudioContext(
    private val module: InnerAudioModule?,
    private val activity: Activity,
    private val host: Host,
    val id: String,
    private var src: String,
    private var startTime: Double,
    private var obeyMuteSwitch: Boolean,
    private var autoplay: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var duration: Long?,
    private val onEndedCallback: InnerAudioContextOnEndedCallback?
) {

    interface InnerAudioContextOnEndedCallback {
        fun onEnded()
    }

    private var player: AbsFinMediaPlayer? = null
    private var prepared = false
    private var playWhenPrepared = autoplay

    init {
        prepare()
    }

    private fun prepare() {
        player?.release()
        prepared = false
        if (src.isEmpty()) {
            player = null
            return
        }
        player = FinAndroidMediaPlayer().apply {
            val usage = if (module?.speakerOn == false) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            playerListener = object : AbsFinMediaPlayer.PlayerListener {
                override fun onPrepared(player: AbsFinMediaPlayer) {
                    prepared = true
                    apply()
                    if (startTime > 0) player.seekTo((startTime * 1000).toInt())
                    if (playWhenPrepared) play(player)
                }

                override fun onCompletion(player: AbsFinMediaPlayer) {
                    // The wrapper starts only from a state it did not start in: ended, the audio
                    // waits paused at its start, so that a later play starts it from the beginning
                    // (as a finished MediaPlayer does).
                    if (!loop) {
                        player.pause()
                        player.seekTo(0)
                    }
                    onEndedCallback?.onEnded()
                }

                override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String): Boolean {
                    FLog.e(TAG, "audio $id error $what/$extra $message")
                    return true
                }

                override fun onBufferingUpdate(player: AbsFinMediaPlayer, bufferingPercent: Int) {}
                override fun onSeekComplete(player: AbsFinMediaPlayer) {}
                override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int): Boolean = true
                override fun onVideoSizeChanged(width: Int, height: Int) {}
            }
            setDataSource(activity, src)
            prepareAsync()
        }
    }

    private fun apply() {
        val player = player ?: return
        player.setLooping(loop)
        player.setVolume(volume, volume)
    }

    /** Setting a speed starts a player, so it is set only to play, and only when not the normal one. */
    private fun play(player: AbsFinMediaPlayer) {
        if (playbackRate != 1f) player.setSpeed(playbackRate)
        player.start()
    }

    fun update(
        src: String,
        isPlayMethod: Boolean = true,
        autoplay: Boolean,
        startTime: Double,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null,
        obeyMuteSwitch: Boolean = this.obeyMuteSwitch
    ) {
        this.autoplay = autoplay
        this.loop = loop
        this.volume = volume
        this.playbackRate = playbackRate
        this.duration = duration
        this.obeyMuteSwitch = obeyMuteSwitch
        playWhenPrepared = isPlayMethod || autoplay
        if (src.isNotEmpty() && src != this.src) {
            this.src = src
            this.startTime = startTime
            prepare()
            return
        }
        apply()
        val player = player ?: return
        if (prepared && playWhenPrepared) {
            if (startTime > 0) player.seekTo((startTime * 1000).toInt())
            play(player)
        }
    }

    fun pause(@Suppress("UNUSED_PARAMETER") fromUser: Boolean) {
        playWhenPrepared = false
        if (prepared && player?.isPlaying() == true) player?.pause()
    }

    /** Stops the play; the next play starts from the beginning. */
    fun stop() {
        playWhenPrepared = false
        val player = player ?: return
        if (prepared) {
            if (player.isPlaying()) player.pause()
            player.seekTo(0)
        }
    }

    fun seek(@Suppress("UNUSED_PARAMETER") fromUser: Boolean, position: Double, @Suppress("UNUSED_PARAMETER") notify: Boolean) {
        if (prepared) player?.seekTo((position * 1000).toInt()) else startTime = position
    }

    fun release() {
        player?.release()
        player = null
        prepared = false
    }

    companion object {
        private const val TAG = "InnerAudioContext"
    }
}
