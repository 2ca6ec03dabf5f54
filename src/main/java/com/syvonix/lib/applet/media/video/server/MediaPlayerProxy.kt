/*
 * Wraps a media player from FinMediaPlayerClient behind the IPlayer binder interface and keeps a
 * numeric playback state that drives most of its behaviour. The state setter is the hub. On each
 * real change it turns the noisy-audio receiver and audio focus on or off, notifies state
 * callbacks, and updates the background-playback notification through AppPlayerManager. It also
 * starts or stops a main-looper poll that reports the position every 250 ms. PlayerListenerImpl
 * turns player events into the prepared, completed and error states and forwards them to per-event
 * remote callback lists. Callers are expected to set a data source (state 1), then prepare (2 or
 * 3), then start. Control calls made in states that cannot accept them are ignored. release tears
 * everything down, and the death of any registered remote callback releases the whole proxy.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.view.Surface
import com.syvonix.lib.applet.media.video.BackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.CompletionListener
import com.syvonix.lib.applet.media.video.ErrorListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoListener
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.media.video.PreparedListener
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.contains
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 播放器代理：封装 [AbsFinMediaPlayer]，并通过 [IPlayer] 接口对外提供播放控制与回调
 */
internal class MediaPlayerProxy(private val pageId: Int, private val playerId: String, private val apm: AppPlayerManager) : IPlayer.Stub() {
    companion object {
        private const val TAG = "MediaPlayerProxy"
        /**
         * Delay before the first position report after playback starts, and between later reports.
         */
        private const val POSITION_UPDATE_PERIOD: Long = 250 // ms
    }

    /**
     * Assigned at most once: setup keeps the first non-null env and ignores later ones.
     */
    private var playerEnv: PlayerEnv? = null
    /**
     * One-shot callback for prepareAsyncWithCallback. PlayerListenerImpl.onPrepared invokes it and
     * then clears it. A second call made while preparing replaces it, and the replaced callback is
     * never invoked.
     */
    private var onPrepared: PrepareCallback? = null


    //region :播放的状态
    // -1:错误 0:空闲 1:已设置数据源 2:准备中 3:已准备 4:播放中 5:暂停 6:停止 7:播放完成 8:已释放
    private var state: Int = 0
        /**
         * Returns early on an unchanged value, so the side effects below run only on a real
         * transition. Audio focus and the receiver are switched before the field is written, so
         * callbacks see the new value.
         */
        private set(state) {
            if (field == state) {
                return
            }
            // The receiver is registered only while playing and is unregistered on any other
            // state.
            noisyReceiver.setActive(state == 4)
            // Focus is requested when entering 4 and abandoned on every other transition,
            // including pause and stop.
            audioManager.let {
                if (state == 4) {
                    it.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                } else {
                    it.abandonAudioFocus(audioListener)
                }
            }
            field = state
            stateCallback.execute("stateCallback") {
                it.onStateChanged(this@MediaPlayerProxy, state)
            }
            // The background notification follows the state only while audio-only background
            // playback is active.
            if (isInBackgroundPlayback) {
                dispatchStateChangeForBackgroundPlayback(field)
            }
            when (state) {
                0 -> {
                }
                1 -> {
                    // A new data source re-pushes the remembered looping and mute flags to the
                    // player.
                    setLooping(isLooping)
                    setMuted(isMuted)
                }
                2 -> {
                }
                3 -> {
                }
                4 -> {
                    // Speed set while not playing is only stored, so it is applied here. A
                    // focus-driven temporary mute is also undone.
                    setPlaybackSpeed(playbackSpeed)
                    audioListener.recoveryIfTemporyMuted()
                    startUpdatePosition()
                }
                5 -> {
                    stopUpdatePosition()
                }
                6 -> {
                    stopUpdatePosition()
                }
                8 -> {
                    stopUpdatePosition()
                }
                // Trace for non-looping completion: the final position is reported as
                // duration/duration, polling stops, the state becomes 8 (background notification
                // hidden), and reset then moves it to 0. Callbacks therefore see 7, 8 and 0 in
                // turn.
                7 -> {
                    // Marks the source as needing a reload, so the next start or prepareAsync
                    // calls setDataSource again first.
                    hasStopped = true
                    if (!isLooping) {
                        positionCallback.execute("positionCallback") {
                            it.onPositionChanged(this@MediaPlayerProxy, getDuration(), getDuration())
                        }
                        stopUpdatePosition()
                    }
                    // Recursive assignment through this same setter, so the nested transition runs
                    // before the outer call returns.
                    this.state = 8
                    reset()
                }
                -1 -> {
                    stopUpdatePosition()
                }
            }
        }
    //endregion

    //播放状态回调
    private var stateCallback = MyRemoteCallbackList<StateCallback>(this)
    //播放位置回调
    private var positionCallback = MyRemoteCallbackList<PositionChangeCallback>(this)

    //播放位置更新逻辑
    private val positionUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling poll on the main looper. Each tick reports the current position and
     * duration, then reposts itself one period later.
     */
    private val positionUpdateRun = object : Runnable {
        override fun run() {
            // A tick that was already queued when polling was stopped does nothing and removes any
            // remaining posts.
            if (!isPositionUpdating) {
                positionUpdateHandler.removeCallbacks(this)
                return
            }
            // Before the player is prepared, or after an error, the poll ends without reposting.
            // Clearing the flag lets a later startUpdatePosition begin a new poll.
            if (state.contains(0, 1, 2, -1)) {
                isPositionUpdating = false
                return
            }
            positionCallback.execute("positionCallback") {
                it.onPositionChanged(this@MediaPlayerProxy, getCurrentPosition(), getDuration())
            }
            positionUpdateHandler.postDelayed(this, POSITION_UPDATE_PERIOD)
        }
    }
    private var isPositionUpdating: Boolean = false

    //region : 判断是否是m3u8格式
    private val isM3u8: Boolean
        get() = source.let {
            (it != null && it.endsWith(".m3u8", true)) ||
                    (it != null && it.contains(".m3u8?", true))
        }
    //endregion

    private var mediaPlayer: AbsFinMediaPlayer? = null
    /**
     * When positive, this caps the reported duration. release sets it to -1, which disables the
     * cap.
     */
    private var userSetDuration: Int = 0
    private var coverBitmap: Bitmap? = null
    private var coverUrl: String? = null
    private var source: String? = null
    private var playbackSpeed = 1.0f
    /**
     * Attached to the native player in setDataSource. Its callback lists are killed and dropped on
     * release.
     */
    private val mediaListeners = PlayerListenerImpl(this)
    private var isLooping = false
    private var isMuted = false
    private var title: String? = null

    /**
     * Remote listeners told whenever audio-only background playback is turned on or off.
     */
    private val backgroundPlaybackListener = MyRemoteCallbackList<BackgroundPlaybackListener>(this)
    /**
     * Read by binder calls and by the state setter, which can run on different threads.
     */
    @Volatile
    private var isInBackgroundPlayback = false

    /**
     * The isActive flag makes setActive idempotent, so unregisterReceiver is only called on a
     * registered receiver; Android throws for one that is not registered. From API 33 an explicit
     * export flag is required when registering.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        @Synchronized
        fun setActive(isActive: Boolean) {
            if (this.isActive == isActive) {
                return
            }
            val context = apm.context
            if (isActive) {
                val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, filter, context.broadcastPermission(), null, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(this, filter, context.broadcastPermission(), null)
                }
            } else {
                context.unregisterReceiver(this)
            }
            this.isActive = isActive
        }

        override fun onReceive(context: Context, intent: Intent) {
        }

        private var isActive = false
    }

    /**
     * Transient focus loss (including duck) mutes through setMuted(true) and remembers that it
     * did. A focus gain, or the next entry into playing, restores the sound. A permanent loss
     * changes nothing.
     */
    private val audioManager: AudioManager = apm.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    recoveryIfTemporyMuted()
                }
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    recoveryIfTemporyMuted()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    muteIfLossAudioFocus()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    muteIfLossAudioFocus()
                }
            }
        }

        // temp mute
        private var mutedTemporary = false

        fun muteIfLossAudioFocus() {
            // If the user already muted, the mute is not taken over, so a later recovery will not
            // unmute what the user chose. While temporarily muted, isMuted() reports true.
            if (mutedTemporary || isMuted) {
                return
            }
            setMuted(true)
            mutedTemporary = true
        }

        fun recoveryIfTemporyMuted() {
            if (!mutedTemporary) {
                return
            }
            setMuted(false)
            mutedTemporary = false
        }
    }

    /**
     * mediaPlayer is still null here, so this always runs. "state = 0" equals the initial field
     * value, so the setter returns early without side effects.
     */
    init {
        if (mediaPlayer == null) {
            val player = FinMediaPlayerClient.getMediaPlayer()
            state = 0
            val attributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            player.setAudioAttributes(attributes)
            mediaPlayer = player
        }
    }

    /**
     * 4, 5 and 6 refresh the notification. 8, reached on release and right after completion, hides
     * it.
     */
    private fun dispatchStateChangeForBackgroundPlayback(state: Int) {
        if (isInBackgroundPlayback) {
            when (state) {
                4, 5, 6 -> {
                    apm.updateNotify(this)
                }
                8 -> {
                    apm.hideNotify(this)
                }
            }
        }
    }

    /**
     * Idempotent. The first report comes one period after starting, not immediately.
     */
    private fun startUpdatePosition() {
        if (isPositionUpdating) {
            return
        }
        isPositionUpdating = true
        positionUpdateHandler.postDelayed(positionUpdateRun, POSITION_UPDATE_PERIOD)
    }

    private fun stopUpdatePosition() {
        if (!isPositionUpdating) {
            return
        }
        isPositionUpdating = false
        positionUpdateHandler.removeCallbacks(positionUpdateRun)
    }

    override fun getPlayerId(): String {
        return playerId
    }

    override fun getPageId(): Int {
        return pageId
    }

    override fun setup(playerEnv: PlayerEnv?) {
        if (!isSetup() && playerEnv != null) {
            this.playerEnv = playerEnv
        }
    }

    private fun isSetup(): Boolean {
        return playerEnv != null
    }

    /**
     * Synchronous prepare, allowed only after a source is set (1) or after stop (6). A repeat call
     * while an async prepare is running is ignored.
     */
    override fun prepare() {
        if (state == 2) {
            return
        }
        val player = mediaPlayer
        if (player != null && state.contains(1, 6)) {
            player.prepare()
            state = 3
        }
    }

    /**
     * After stop or completion, start only reloads the source and returns, leaving state 1. The
     * caller must prepare and start again, which restart does automatically.
     */
    override fun start() {
        if (hasStopped) {
            setDataSource(source)
            hasStopped = false
            return
        }
        val player = mediaPlayer
        if (player != null) {
            if (state == 7) {
                player.seekTo(0L)
            }
            // Plays from prepared (3), paused (5) or completed (7). Playing again just re-enters
            // 4, and the setter ignores the unchanged value.
            if (!state.contains(0, 1, 2, 6, -1)) {
                player.start()
                state = 4
            }
        }
    }

    /**
     * The native stop is issued only once preparation has finished. State 6 and hasStopped are set
     * in every case, even from idle.
     */
    override fun stop() {
        val player = mediaPlayer
        if (player != null) {
            if (!state.contains(0, 1, 2, -1)) {
                player.stop()
            }
        }
        state = 6
        hasStopped = true
    }

    private var hasStopped: Boolean = false

    override fun pause() {
        val player = mediaPlayer
        if (player != null) {
            // Pause takes effect only from playing (or completed); in earlier states it does
            // nothing.
            if (!state.contains(0, 1, 2, 3, 6, -1)) {
                player.pause()
                state = 5
            }
        }
    }

    override fun reset() {
        mediaPlayer?.reset()
        state = 0
    }

    /**
     * Recursively walks the state machine toward playing. Trace after stop: 6, reset to 0,
     * setDataSource to 1, prepareAsyncWithCallback; the prepared callback calls restart again, and
     * state 3 calls start. A null source or any other state (2, 4, 5, 7, 8, -1) does nothing.
     */
    fun restart() {
        val source = this.source
        if (source != null) {
            when (state) {
                0 -> {
                    setDataSource(source)
                    restart()
                }
                1 -> {
                    prepareAsyncWithCallback(object : PrepareCallback.Stub() {
                        override fun onPrepared() {
                            restart()
                        }
                    })
                }
                3 -> {
                    start()
                }
                6 -> {
                    reset()
                    restart()
                }
            }
        }
    }

    override fun prepareAsync() {
        prepareAsyncWithCallback(null)
    }

    /**
     * Blocked in the error state. When a reload is pending, the state is 6 and setDataSource skips
     * the native call, or the state is 0 and it loads the source. Either way it moves to 1 before
     * preparing.
     */
    override fun prepareAsyncWithCallback(onPrepared: PrepareCallback?) {
        if (state == -1) {
            return
        }
        if (hasStopped) {
            setDataSource(source)
            hasStopped = false
        }
        // While already preparing, only the one-shot callback is swapped, so the native
        // prepareAsync is never issued twice.
        if (state == 2) {
            this.onPrepared = onPrepared
            return
        }
        val player = mediaPlayer
        if (player != null && state.contains(1, 6)) {
            this.onPrepared = onPrepared
            player.prepareAsync()
            state = 2
        }
    }

    /**
     * Ignored until the player is prepared, and also when stopped or in error. Position callbacks
     * are told right away instead of waiting for onSeekComplete.
     */
    override fun seekTo(position: Int) {
        if (state.contains(0, 1, 2, 6, -1)) {
            return
        }
        mediaPlayer?.seekTo(position)
        positionCallback.execute("positionCallback") {
            it.onPositionChanged(this@MediaPlayerProxy, getCurrentPosition(), getDuration())
        }
    }

    /**
     * Only the first call does any work. Native release and the stop of polling happen before
     * state 8 is set, and state callbacks hear 8 before their list is killed. mediaPlayer is
     * nulled before the lists are killed. Killing a list calls release again, and that call then
     * returns at once.
     */
    override fun release() {
        if (mediaPlayer != null) {
            internalRelease()
            state = 8
            title = null
            coverUrl = null
            userSetDuration = -1
            coverBitmap = null
            source = null
            mediaPlayer = null
            mediaListeners.clear()
            stateCallback.kill()
            positionCallback.kill()
            if (isInBackgroundPlayback) {
                apm.hideNotify(this)
                apm.removeIPlayer(this)
            }
            return
        }
    }

    private fun internalRelease() {
        stopUpdatePosition()
        mediaPlayer?.release()
    }

    override fun setOnStateChangeCallback(listener: StateCallback?) {
        stateCallback.register(listener)
    }

    override fun setOnPositionChangeCallback(listener: PositionChangeCallback) {
        positionCallback.register(listener)
    }

    /**
     * The cover loads asynchronously and coverBitmap changes only on success. If the new URL is
     * empty or fails to load, the previous bitmap stays for the notification.
     */
    override fun setPlaybackInfo(title: String?, coverUrl: String?, userSetDuration: Int) {
        this.title = title
        this.coverUrl = coverUrl
        this.userSetDuration = userSetDuration
        if (coverUrl.hasText()) {
            ImageLoader.get(apm.context).load(coverUrl!!, object : BitmapCallback {
                override fun onLoadFailure() {
                    FLog.e(TAG, "load cover failed")
                }

                override fun onLoadSuccess(bitmap: Bitmap) {
                    coverBitmap = bitmap
                }
            })
        }
    }

    /**
     * The source goes to the native player, and is remembered, only in idle. In every other state
     * only the listener is re-attached. The state is forced to 1 in all cases, even when there is
     * no player.
     */
    override fun setDataSource(source: String?) {
        val player = mediaPlayer
        if (player != null) {
            if (state == 0) {
                player.setDataSource(apm.context, source)
                this.source = source
            }
            player.playerListener = mediaListeners
        }
        state = 1
    }

    /**
     * Mute is done with volume, 0 or 1 on both channels. The flag is updated even in the error
     * state, where setVolume does nothing.
     */
    override fun setMuted(muted: Boolean) {
        if (muted) {
            setVolume(0f, 0f)
        } else {
            setVolume(1f, 1f)
        }
        isMuted = muted
    }

    override fun isMuted(): Boolean {
        return isMuted
    }

    /**
     * While in background playback the surface is ignored, and stopBackgroundPlayback supplies the
     * new one instead.
     */
    override fun setSurface(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            mediaPlayer?.setSurface(surface)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        if (state == -1) {
            return
        }
        mediaPlayer?.setVolume(leftVolume, rightVolume)
    }

    /**
     * Reports the player's actual speed, not the stored value, so a speed set before playing reads
     * back unchanged until playback starts.
     */
    override fun getPlaybackSpeed(): Float {
        return mediaPlayer?.getSpeed() ?: 1f
    }

    /**
     * Always stored, but applied only while playing; the setter re-applies it on entering 4.
     */
    override fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed
        if (state == 4) {
            if (mediaPlayer?.getSpeed() != playbackSpeed) {
                mediaPlayer?.setSpeed(playbackSpeed)
            }
        }
    }

    override fun setOnBackgroundPlaybackListener(listener: BackgroundPlaybackListener) {
        backgroundPlaybackListener.register(listener)
    }

    /**
     * Detaching the surface keeps playback going as audio only. Listeners are told only if a
     * player exists.
     */
    override fun startBackgroundPlayback() {
        if (isInBackgroundPlayback) {
            return
        }
        val player = mediaPlayer
        if (player != null) {
            player.setSurface(null)
            isInBackgroundPlayback = true
            backgroundPlaybackListener.execute("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, isInBackgroundPlayback)
            }
        }
    }

    /**
     * Seeks to the current position before clearing the flag and reattaching the given surface
     * directly on the player.
     */
    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            return
        }
        val player = mediaPlayer
        if (player != null) {
            seekTo(getCurrentPosition())
            isInBackgroundPlayback = false
            player.setSurface(surface)
            backgroundPlaybackListener.execute("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, isInBackgroundPlayback)
            }
        }
    }

    /**
     * The notification shows the title and the cover bitmap loaded so far, or null if none.
     */
    override fun onVideoViewPause() {
        if (isInBackgroundPlayback()) {
            apm.showNotify(this, title, coverBitmap)
        }
    }

    /**
     * Coming back to the view resumes a paused background session and removes the notification.
     */
    override fun onVideoViewResume() {
        if (isInBackgroundPlayback()) {
            if (isPaused()) {
                start()
            }
            apm.hideNotify(this)
        }
    }

    /**
     * Error, stopped, released and completed states answer false without asking the player. A
     * throwing player is logged and also reported as not playing.
     */
    override fun isPlaying(): Boolean {
        if (state == -1 || state == 6 || state == 8 || state == 7) {
            return false
        }
        val player = mediaPlayer
        if (player != null) {
            try {
                return player.isPlaying()
            } catch (e: Throwable) {
                FLog.e(TAG, "isPlaying:$e.message")
                e.printStackTrace()
            }
        }
        return false
    }

    override fun isPaused(): Boolean {
        return state == 5
    }

    override fun isInBackgroundPlayback(): Boolean {
        return isInBackgroundPlayback
    }

    /**
     * Ignored in the error state. Otherwise the flag is remembered so the setter can re-apply it
     * on the next data source.
     */
    override fun setLooping(looping: Boolean) {
        if (state == -1) {
            return
        }
        isLooping = looping
        mediaPlayer?.setLooping(looping)
    }

    /**
     * Reads the live player value, which is false after release.
     */
    override fun isLooping(): Boolean {
        return mediaPlayer?.isLooping() ?: false
    }

    /**
     * After release the lists are null, so new registrations are silently dropped.
     */
    override fun setOnPreparedListener(listener: PreparedListener?) {
        mediaListeners.getOuterOnPreparedListener()?.register(listener)
    }

    override fun setOnErrorListener(listener: ErrorListener?) {
        mediaListeners.getOuterOnErrorListener()?.register(listener)
    }

    override fun setOnInfoListener(listener: InfoListener?) {
        mediaListeners.getOuterOnInfoListener()?.register(listener)
    }

    override fun setOnBufferingUpdateListener(listener: BufferingUpdateListener?) {
        mediaListeners.getOuterOnBufferingUpdateListener()?.register(listener)
    }

    override fun setOnSeekCompleteListener(listener: SeekCompleteListener?) {
        mediaListeners.getOuterOnSeekCompleteListener()?.register(listener)
    }

    override fun setOnCompletionListener(listener: CompletionListener?) {
        mediaListeners.getOuterOnCompletionListener()?.register(listener)
    }

    override fun getState(): Int {
        FLog.d(TAG, "getState state=$state")
        return state
    }

    /**
     * Returns 0 for error, for HLS sources, when there is no player, or when the player throws. A
     * source counts as HLS if, ignoring case, it ends with ".m3u8" or contains ".m3u8?", for
     * example "a.M3U8" or "a.m3u8?k=1".
     */
    override fun getCurrentPosition(): Int {
        if (state == -1) {
            return 0
        }
        if (isM3u8) {
            return 0
        }
        try {
            val player = mediaPlayer
            return player?.getCurrentPosition() ?: return 0
        } catch (t: Throwable) {
            t.printStackTrace()
            return 0
        }
    }

    override fun getVideoHeight(): Int {
        if (state == -1) {
            return 0
        }
        try {
            val player = mediaPlayer
            return player?.getVideoHeight() ?: return 0
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "getVideoHeight:$t.message")
            return 0
        }
    }

    override fun getVideoWidth(): Int {
        if (state == -1) {
            return 0
        }
        try {
            val player = mediaPlayer
            return player?.getVideoWidth() ?: return 0
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "getVideoWidth:$t.message")
            return 0
        }
    }

    /**
     * Returns 0 until the player is prepared, and for HLS. Example: a cap of 30000 with a real
     * duration of 45000 gives 30000, a cap of 60000 gives 45000, and a cap of 0 or -1 gives 45000.
     * If reading the player throws, the result is 0.
     */
    override fun getDuration(): Int {
        if (state.contains(0, 1, 2, -1)) {
            return 0
        }
        if (isM3u8) {
            return 0
        }
        var realDuration = 0
        try {
            realDuration = mediaPlayer?.getDuration() ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        if (userSetDuration > 0) {
            return Math.min(userSetDuration, realDuration)
        }
        return realDuration
    }

    override fun getTag(): String {
        mediaPlayer?.run {
            mediaPlayer?.getTag()?.let {
                return it
            }
        }
        return "No player"
    }

    /**
     * Identity is the (pageId, playerId) pair, and hashCode combines the same two fields so equal
     * proxies hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        return if (other is MediaPlayerProxy) {
            pageId == other.getPageId() && playerId == other.getPlayerId()
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        var result = pageId
        result = 31 * result + playerId.hashCode()
        return result
    }

    /**
     * A RemoteCallbackList tied weakly to its proxy. Once the proxy is released, or the list is
     * killed, it ignores further broadcasts.
     */
    class MyRemoteCallbackList<E : IInterface>(player: IPlayer) : RemoteCallbackList<E>() {
        private var playerRef: WeakReference<IPlayer>? = WeakReference(player)
        /**
         * RemoteCallbackList allows only one broadcast at a time, so broadcasts from different
         * threads are serialised.
         */
        private val lock = ReentrantLock()

        /**
         * Each callback is isolated, so one that throws does not stop delivery to the rest.
         */
        fun execute(name: String, function: (E) -> Unit) {
            if (isKilled()) return
            lock.withLock {
                try {
                    val n = beginBroadcast()
                    for (i in 0 until n) {
                        try {
                            function(getBroadcastItem(i))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    finishBroadcast()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * A dead remote client releases the entire proxy, not just its own registration.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            die()
        }

        private fun die() {
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        /**
         * Also true once the proxy has been garbage collected.
         */
        fun isKilled(): Boolean {
            return playerRef?.get() == null
        }

        /**
         * Idempotent. After killing the list it releases the proxy. When release itself triggered
         * this kill, that nested release finds no player and returns.
         */
        override fun kill() {
            if (isKilled()) {
                return
            }
            super.kill()
            die()
        }
    }

    /**
     * Turns native player events into proxy state changes and forwards them to one callback list
     * per event type. The lists are nullable because clear kills and drops them on release.
     */
    class PlayerListenerImpl(private val mediaPlayerProxy: MediaPlayerProxy) : AbsFinMediaPlayer.PlayerListener {

        private var outerOnPreparedListener: MyRemoteCallbackList<PreparedListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)
        private var outerOnInfoListener: MyRemoteCallbackList<InfoListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)
        private var outerOnBufferingUpdateListener: MyRemoteCallbackList<BufferingUpdateListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)
        private var outerOnSeekCompleteListener: MyRemoteCallbackList<SeekCompleteListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)
        private var outerOnCompletionListener: MyRemoteCallbackList<CompletionListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)
        private var outerOnErrorListener: MyRemoteCallbackList<ErrorListener>? =
                MyRemoteCallbackList(mediaPlayerProxy)

        /**
         * Last percentage forwarded. For example, 40, 40, 55 notifies 40 and 55, and an initial 0
         * is never forwarded.
         */
        private var bufferedPercent = 0

        /**
         * The state becomes 3 before callbacks run, so the one-shot callback that restart uses
         * sees a prepared player and can start it.
         */
        override fun onPrepared(player: AbsFinMediaPlayer) {
            mediaPlayerProxy.state = 3
            mediaPlayerProxy.onPrepared?.onPrepared()
            mediaPlayerProxy.onPrepared = null
            outerOnPreparedListener?.execute("outerOnPreparedListener") {
                it.onPrepared(mediaPlayerProxy)
            }
        }

        /**
         * Because of the setter, the state has already passed through 8 to 0 by the time
         * completion listeners run.
         */
        override fun onCompletion(player: AbsFinMediaPlayer) {
            mediaPlayerProxy.state = 7
            outerOnCompletionListener?.execute("outerOnCompletionListener") {
                it.onCompletion(mediaPlayerProxy)
            }
        }

        override fun onBufferingUpdate(player: AbsFinMediaPlayer, bufferingPercent: Int) {
            if (bufferedPercent != bufferingPercent) {
                bufferedPercent = bufferingPercent
                outerOnBufferingUpdateListener?.execute("outerOnBufferingUpdateListener") {
                    it.onBufferingUpdate(mediaPlayerProxy, bufferingPercent)
                }
            }
        }

        override fun onSeekComplete(player: AbsFinMediaPlayer) {
            outerOnSeekCompleteListener?.execute("outerOnSeekCompleteListener") {
                it.onSeekComplete(mediaPlayerProxy)
            }
        }

        /**
         * Errors reported while released, already in error, or prepared are not handled and return
         * false. Otherwise the proxy enters -1, which stops polling, and notifies listeners.
         */
        override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String): Boolean {
            val state = mediaPlayerProxy.state
            FLog.e(TAG, "onError $what, $extra, $message state:${state}")
            if (state == 8
                    || state == -1
                    || state == 3) {
                return false
            }
            mediaPlayerProxy.state = -1
            outerOnErrorListener?.execute("outerOnErrorListener") {
                it.onError(mediaPlayerProxy, what, extra)
            }
            return true
        }

        /**
         * Every info event is forwarded and reported as handled.
         */
        override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            outerOnInfoListener?.execute("outerOnInfoListener") {
                it.onInfo(mediaPlayerProxy, what, extra)
            }
            return true
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {}

        fun getOuterOnPreparedListener(): MyRemoteCallbackList<PreparedListener>? {
            return outerOnPreparedListener
        }

        fun setOuterOnPreparedListener(onPreparedListener: MyRemoteCallbackList<PreparedListener>?) {
            outerOnPreparedListener = onPreparedListener
        }

        fun getOuterOnInfoListener(): MyRemoteCallbackList<InfoListener>? {
            return outerOnInfoListener
        }

        fun setOuterOnInfoListener(onInfoListener: MyRemoteCallbackList<InfoListener>?) {
            outerOnInfoListener = onInfoListener
        }

        fun getOuterOnBufferingUpdateListener(): MyRemoteCallbackList<BufferingUpdateListener>? {
            return outerOnBufferingUpdateListener
        }

        fun setOuterOnBufferingUpdateListener(onBufferingUpdateListener: MyRemoteCallbackList<BufferingUpdateListener>?) {
            outerOnBufferingUpdateListener = onBufferingUpdateListener
        }

        fun getOuterOnSeekCompleteListener(): MyRemoteCallbackList<SeekCompleteListener>? {
            return outerOnSeekCompleteListener
        }

        fun setOuterOnSeekCompleteListener(onSeekCompleteListener: MyRemoteCallbackList<SeekCompleteListener>?) {
            outerOnSeekCompleteListener = onSeekCompleteListener
        }

        fun getOuterOnCompletionListener(): MyRemoteCallbackList<CompletionListener>? {
            return outerOnCompletionListener
        }

        fun setOuterOnCompletionListener(onCompletionListener: MyRemoteCallbackList<CompletionListener>?) {
            outerOnCompletionListener = onCompletionListener
        }

        fun getOuterOnErrorListener(): MyRemoteCallbackList<ErrorListener>? {
            return outerOnErrorListener
        }

        fun setOuterOnErrorListener(onErrorListener: MyRemoteCallbackList<ErrorListener>?) {
            outerOnErrorListener = onErrorListener
        }

        /**
         * Killing the first list releases the proxy through die. When this runs inside release,
         * that nested release does nothing because the player is already null.
         */
        fun clear() {
            outerOnPreparedListener?.kill()
            outerOnPreparedListener = null
            outerOnInfoListener?.kill()
            outerOnInfoListener = null
            outerOnBufferingUpdateListener?.kill()
            outerOnBufferingUpdateListener = null
            outerOnSeekCompleteListener?.kill()
            outerOnSeekCompleteListener = null
            outerOnCompletionListener?.kill()
            outerOnCompletionListener = null
            outerOnErrorListener?.kill()
            outerOnErrorListener = null
        }

    }

}
