/*
 * Wraps one remote IPlayer and drives it for a page. Almost every call first checks
 * PlayerServiceManager.isReady() and does nothing, or returns a default, when the service is down.
 * Player events arrive through nine callback objects. Each one keeps its own LinkedList of
 * listeners and posts the event to the main thread with this context as the player. attach() binds
 * the page and options, registers the page event senders, applies the options and hands over the
 * view. Later option updates are diffed by reflection and sent field by field to onOptionChanged.
 * autoPlay() and startFromState() read the playback state and step the player through loading,
 * preparing and starting. A poster or the first video frame is extracted so views have a still
 * image to show.
 */
package com.syvonix.lib.applet.media.video.playercontext

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.RemoteException
import android.util.Patterns
import android.view.Surface
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.BackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.CompletionListener as CompletionCallback
import com.syvonix.lib.applet.media.video.ErrorListener as ErrorCallback
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoListener as InfoCallback
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.media.video.PreparedListener as PreparedCallback
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateCallback
import com.syvonix.lib.applet.media.video.VideoContainer
import com.syvonix.lib.applet.media.video.calculateAspectRatio
import com.syvonix.lib.applet.media.video.listener.BufferingUpdateListener as BufferingUpdateEventSender
import com.syvonix.lib.applet.media.video.listener.ControlsToggleEventSender
import com.syvonix.lib.applet.media.video.listener.TimeUpdateListener
import com.syvonix.lib.applet.media.video.listener.VideoErrorEventSender
import com.syvonix.lib.applet.media.video.listener.VideoSeekedEventSender
import com.syvonix.lib.applet.media.video.listener.VideoStateEventSender
import com.syvonix.lib.applet.media.video.listener.WaitingListener
import com.syvonix.lib.applet.media.video.isPortraitVideo
import com.syvonix.lib.applet.media.video.server.FinMediaPlayerClient
import com.syvonix.lib.applet.media.video.server.OnPreparedImpl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.media.retriever.MediaRetrieverUtils
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.clipToRoundedOutline
import com.syvonix.lib.applet.modules.ext.dp2pixelsF
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams.Position
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams.Style
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.cover.CoverComponent
import com.syvonix.lib.applet.utils.AsyncScope
import com.syvonix.lib.applet.utils.asyncTask
import com.syvonix.lib.applet.utils.HashUtils.hash as md5
import com.syvonix.lib.applet.utils.MainThreadHandler.getInstance as getMainHandler
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.LinkedList
import org.json.JSONObject

/**
 * Binds the remote player to its page, options, view and listeners.
 */
@Suppress("NAME_SHADOWING")
class PlayerContext(
        private val host: Host,
        private val videoPlayer: IPlayer
) : VideoPlayer {
    /**
     * The activity is used for dp conversion, the network check in seekTo and resolving local
     * poster paths.
     */
    private val activity: FragmentActivity = host.activity
    /**
     * Holds boolean flags by string key: "IS_DANMU_ACTIVE", "IS_LOCKING", "autoPlayIfResume",
     * "autoPlayIfResumeNative" and "isActivityPaused". Bundle.getBoolean returns false for a key
     * that was never set.
     */
    private val extras = Bundle()
    private var frameAttached = false
    /**
     * Keeps attachListeners from registering the nine callbacks twice. releasePlayer resets it, so
     * the next setDataSourceAndPrepare registers them again.
     */
    private var listenersAttached = false
    /**
     * Set by startBackground from the view's captured frame before background playback begins.
     * attachPlayerView shows it while in background, background listeners receive it, and it is
     * cleared on exit from background and on release.
     */
    private var backgroundFrame: Bitmap? = null
    /**
     * Stays null until startPlayback computes it from the current video size; resetState and
     * releasePlayer clear it.
     */
    private var aspectRatio: Boolean? = null
    private var playerView: VideoContainer? = null
    /**
     * The latest bitmap from poster loading or frame grabbing. setFrameListener replays it to a
     * newly set listener.
     */
    private var lastFrame: Bitmap? = null
    /**
     * Tags lastFrame with where it came from: "poster", "frame" or "m3u8". The "m3u8" case comes
     * with a null bitmap.
     */
    private var frameSource = ""
    /**
     * The frame grab in flight. A request for a different source cancels it, and its result is
     * dropped once it is cancelled.
     */
    private var frameTask: AsyncTask<*, *, *>? = null
    /**
     * The source of the grab in flight. It is cleared when the grab finishes or fails, so the
     * same-source shortcut in extractFrame only applies while a grab is still running.
     */
    private var lastSource: String? = null
    private var lastPosterUrl: String? = null
    private var frameListener: FrameListener? = null
    /**
     * Set by startPlayback and cleared by resetState; read through isStarted.
     */
    private var started = false
    private var options: PlayerOptions? = null
    /**
     * 0 means unknown. getDuration stores the first positive value from the player so later calls
     * skip the remote call, and resetState clears it when the source changes.
     */
    private var cachedDuration = 0
    /**
     * The last buffering progress, in percent. seekTo uses it to cap seeks on a network source
     * while offline.
     */
    private var seekLimitPercent = 0
    /**
     * A (position, bitmap) pair taken when a paused view is detached, so a view reattached at the
     * same position gets the same image. positionCallbacks drops it as soon as a different
     * position is reported.
     */
    private var cachedFrame: Pair<Int, Bitmap?>? = null
    private var pipEnabled = false
    private var customPlayerId = ""
    /**
     * When true, getPlayerIdOrCustom and getPageIdFor return customPlayerId and customPageId
     * instead of the player's own ids, and applyOptions leaves the danmu flag alone.
     */
    private var customPlayerIdActive = false
    private var customPageId = -1
    /**
     * Set by attach and cleared by releasePlayer. Many paths dereference it with !!, so attach
     * must have run first.
     */
    private var pageCore: PageCore? = null
    /**
     * Recomputed in attachPlayerView from the outgoing view's control bars. It is separate from
     * isInFullscreen, which asks the window manager.
     */
    private var fullscreen = true
    /**
     * A hash of page path plus src, recomputed only by updateSourceKey.
     */
    private var sourceKey: String = ""
    /**
     * The last surface the view handed over. It is kept even while in background so that
     * completion, error and "exitBackgroundPlayback" can pass it to stopBackgroundPlayback.
     */
    private var surface: Surface? = null

    /**
     * Forwards activity pause and resume to the remote player's video view. attach registers it
     * and releasePlayer removes it.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            pauseVideoView()
        }

        override fun onResume() {
            resumeVideoView()
        }
    }

    /**
     * Pushes the attached options into the player once, then lets autoPlay decide whether to load
     * and start. It does nothing until attach has stored options, and it needs pageCore for the
     * background poster.
     */
    private fun applyOptions() {
        options?.let { options ->
            if ((options.initialTime ?: 0).toFloat() > 0) {
                options.setInitialTimeWillWork()
            }
            setLooping(options.loop == true)
            setMuted(options.muted == true)
            // With a custom player id, the danmu state set through setDanmuActive is kept rather
            // than overwritten from the options.
            if (!customPlayerIdActive) {
                setDanmuActive(options.enableDanmu == true)
            }
            setPlaybackInfo(options.title, options.getBackgroundPoster(pageCore!!), options.durationInMillSeconds)
            setAutoRotation(options.enableAutoRotation == true)
            autoPlay()
        }
    }

    /**
     * Routes every player event to the matching callback object. The first call after creation or
     * release registers them; later calls do nothing.
     */
    private fun attachListeners() {
        val player = videoPlayer
        if (!listenersAttached) {
            player.setOnStateChangeCallback(stateCallbacks)
            player.setOnPositionChangeCallback(positionCallbacks)
            player.setOnBackgroundPlaybackListener(backgroundCallbacks)
            player.setOnPreparedListener(preparedCallbacks)
            player.setOnInfoListener(infoCallbacks)
            player.setOnBufferingUpdateListener(bufferingCallbacks)
            player.setOnSeekCompleteListener(seekCallbacks)
            player.setOnCompletionListener(completionCallbacks)
            player.setOnErrorListener(errorCallbacks)
            listenersAttached = true
        }
    }

    /**
     * Called by diffOptions once per changed field, after the new value has already been written
     * into options. An unknown name falls through the when and is ignored.
     */
    private fun onOptionChanged(name: String, value: Any?) {
        FLog.d(TAG, "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "duration" -> Unit // readonly
            "src" -> {
                // Stops the old source and clears per-source caches. autoPlay then looks at the
                // resulting state to decide whether to load the new source.
                stopPlayback()
                resetState()
                autoPlay()
            }
            "poster" -> {
                loadPoster()
            }
            "style" -> {
                // Fullscreen and floating views keep their own outline, so the corner radius is
                // only applied to the inline view.
                if (playerView?.tag == "FullscreenPlayer" || playerView?.isFloating() == true) {
                    return
                }
                val style = value as? Style
                val borderRadius = style?.borderRadius?.toFloat()
                // The radius is in dp and converted to pixels. A missing or negative radius leaves
                // the current outline unchanged.
                if (borderRadius != null && borderRadius >= 0) {
                    playerView?.clipToRoundedOutline(host.activity.dp2pixelsF(borderRadius))
                }
            }
            "objectFit" -> {
                // Throws ClassCastException if the value is not a String. Both the render view and
                // the controls get the same mode.
                value as String
                playerView?.getVideoRender()?.let { view ->
                    view.setObjectFitMode(value)
                }
                playerView?.getControls()?.let { view ->
                    view.setObjectFitMode(value)
                }
            }
            "controls" -> {
                playerView?.getControls()?.updateControls()
            }
            "showCenterPlayBtn" -> {
                playerView?.getControls()?.updateControls()
            }
            "enablePlayGesture" -> {
            }
            "enableDanmu" -> {
                val enable = value as Boolean
                playerView?.setDanmuEnable(enable)
            }
            "danmuList" -> {
                playerView?.updateDanmuList()
            }
            "position" -> {
                // Position values are in dp and converted to pixels, and a missing field becomes
                // 0. The fullscreen view is left alone.
                val position = value as Position
                if (playerView?.tag == "FullscreenPlayer") {
                    return
                }

                // Only FrameLayout params are updated. If all four values already match, the
                // method returns before requestLayout, so repeated identical positions cost no
                // relayout.
                playerView?.layoutParams?.let { layoutParams ->
                    if (layoutParams is FrameLayout.LayoutParams) {
                        val width = position.width?.let { NumberUtils.dp2px(it, activity) } ?: 0
                        val height = position.height?.let { NumberUtils.dp2px(it, activity) } ?: 0
                        val left = position.left?.let { NumberUtils.dp2px(it, activity) } ?: 0
                        val top = position.top?.let { NumberUtils.dp2px(it, activity) } ?: 0
                        if (width == layoutParams.width && height == layoutParams.height
                                && left == layoutParams.leftMargin && top == layoutParams.topMargin) {
                            return
                        }
                        layoutParams.width = width
                        layoutParams.height = height
                        layoutParams.leftMargin = left
                        layoutParams.topMargin = top
                        playerView?.requestLayout()
                    }
                }
            }
            "loop" -> {
                setLooping(value as Boolean)
            }
            "muted" -> {
                setMuted(value as Boolean)
            }
            "autoplay" -> {
                // true starts playback from whatever state the player is in. false does not pause
                // or stop anything.
                if (value as Boolean) {
                    startFromState(activity)
                }
            }
            "initialTime" -> {
                options?.let { options ->
                    options.setInitialTimeWillWork()
                }
            }
            "backgroundPoster" -> {
                // Only the background poster changes. Title and the third value are taken from the
                // stored options.
                val backgroundPoster = value.toString()
                options?.let { options ->
                    setPlaybackInfo(options.title, backgroundPoster, options.durationInMillSeconds)
                }
            }
            "enableAutoRotation" -> {
                setAutoRotation(value as Boolean)
            }
        }
    }

    /**
     * Posts [action] for every listener of [listeners] to the main thread.
     */
    private fun <T> dispatchListeners(listeners: List<T>, action: (T) -> Unit) {
        // One runnable per dispatch delivers the event to every listener in order on the main
        // thread.
        getMainHandler().post(PostTask(listeners, action))
    }

    /**
     * Reports an error raised on this side to the error listeners, with both codes set to -1; a
     * null message becomes an empty string.
     */
    fun notifyError(message: String?) {
        dispatchListeners(errorCallbacks.listeners) {
            it.onError(this, -1, -1, message ?: "")
        }
    }

    /**
     * Moves the cover views of the current player view onto [target].
     */
    private fun addBufferedView(target: VideoContainer) {
        // Only CoverComponent children are carried over; with no current view there is nothing to
        // move.
        val current = playerView ?: return
        // Children are collected first and moved afterwards, because removing views while indexing
        // through getChildAt would shift the later indices.
        val views = ArrayList<View>()
        for (i in 0 until current.childCount) {
            val child = current.getChildAt(i)
            if (child is CoverComponent<*>) {
                views.add(child)
            }
        }
        for (view in views) {
            val layoutParams = view.layoutParams
            current.removeView(view)
            target.addView(view, layoutParams)
        }
    }

    /**
     * Swaps in a new view. It records the control-bar state, moves cover views, detaches the old
     * view while keeping a still frame if paused, binds the new view, wires its surface, controls
     * and render, and then makes it current.
     */
    fun attachPlayerView(playerView: VideoContainer) {
        // The elvis binds tighter than ||. So with no old view the result is true, and otherwise
        // it is true when the bars are hidden or their alpha is below 0.5; for example alpha 0.3
        // gives true.
        fullscreen = this.playerView?.getControls()?.isControlBarsHidden() ?: true ||
                (this.playerView?.getControls()?.controlBarsAlpha ?: 0f) < 0.5f

        addBufferedView(playerView)

        val isPaused = isPaused()
        // detach() returns the old view's last frame. It is only kept when paused; while playing
        // the new view starts without a still image.
        val frame = this.playerView?.let { oldPlayerView ->
            val lastFrame = oldPlayerView.detach()
            setFrameListener(null)
            oldPlayerView.getControls().setOnControlBarsToggleListener(null)
            // If the position is unchanged since the frame was cached, the cached bitmap wins over
            // the one just returned. Otherwise the new one is cached under the current position.
            if (isPaused) {
                (if (cachedFrame != null) {
                    // reuse the cached frame while the position has not moved
                    if (cachedFrame!!.first == getCurrentPosition()) {
                        cachedFrame!!.second
                    } else {
                        cachedFrame = getCurrentPosition() to lastFrame

                        lastFrame
                    }
                } else {
                    cachedFrame = getCurrentPosition() to lastFrame

                    lastFrame
                })
            } else {
                null
            }
        }
        val pageId = getPageIdFor()
        val playerId = getPlayerIdOrCustom()
        // In background the frame captured by startBackground is shown. When paused the old view's
        // frame is shown, and while playing nothing is.
        val currentFrame = if (isInBackground()) backgroundFrame else if (isPaused) frame else null
        playerView.bind(pageId, playerId, currentFrame)
        playerView.playerContext = this
        // In background the player keeps its background output, so the surface is only remembered
        // for when background playback ends.
        playerView.requestSurface {
            if (!isInBackground()) {
                setSurface(it)
            }
            surface = it
        }

        // Requires options, so attach must have stored them. The same fit mode goes to both the
        // controls and the render view.
        val objectFit = options!!.fitMode
        playerView.getControls().let { control ->
            control.setOnControlBarsToggleListener(ControlsToggleEventSender(pageCore!!))
            control.setObjectFitMode(objectFit)
            // Overload resolution by the control's type decides which listener list it joins.
            addListener(control)
        }
        playerView.getVideoRender().let { render ->
            render.setVideoSize(getVideoWidth(), getVideoHeight())
            render.setObjectFitMode(objectFit)
        }
        playerView.setDanmuEnable(isDanmuActive())

        // Assigned last so the earlier steps still operate on the outgoing view.
        this.playerView = playerView
        // Re-issues a seek to the current position on the new view. seekTo's state and offline
        // rules still apply.
        if (isPaused()) {
            seekTo(getCurrentPosition())
        }
    }

    /**
     * Stores the extracted frame and its source tag and forwards both to the current frame
     * listener.
     */
    private fun loadVideoFrame(source: String?) {
        extractFrame(source) { bitmap, frameSource ->
            frameListener?.onFrameReady(bitmap, frameSource)
            lastFrame = bitmap
            this.frameSource = frameSource
        }
    }

    /**
     * A configured poster takes precedence over the video. Otherwise HLS sources report "m3u8"
     * with no bitmap, and any other source has its first frame grabbed on a background task.
     */
    private fun extractFrame(source: String?, onFrameReady: (Bitmap?, String) -> Unit) {
        val poster = options?.poster
        if (!poster.isNullOrEmpty()) {
            // Without an attached page nothing is loaded and the callback never fires.
            val pageCore = getPageView() ?: return
            val url = options!!.getPoster(pageCore)

            if (url == lastPosterUrl && lastSource != null) {
                return
            }

            ImageLoader.get(pageCore.context).loadWithReferer(url,
                pageCore.host.finAppInfo, PosterBitmapCallback(onFrameReady))
            return
        }

        source?.let {
            val uri = Uri.parse(it)
            // Both "movie.m3u8" and "movie.m3u8?t=1" match, case-insensitively. The query form is
            // caught by the contains check because Uri.path excludes the query.
            if (uri.path?.endsWith(".m3u8", true) == true
                    || source.contains(".m3u8?", true)) {
                onFrameReady(null, "m3u8")
                return
            }

            // A repeat request for the source being grabbed reuses the current lastFrame, if there
            // is one, instead of starting a second grab.
            if (source == lastSource) {
                frameTask?.let {
                    if (!it.isCancelled) {
                        lastFrame?.let {
                            onFrameReady(it, "frame")
                        }
                        return
                    }
                }
            }
            // cancel(false) does not interrupt the running grab. It marks the task cancelled so
            // the result check below discards its bitmap.
            frameTask?.cancel(false)
            lastSource = source

            asyncTask(FrameGrabTask(source)).onSuccess { bitmap ->
                if (frameTask?.isCancelled != true) {
                    getMainHandler().post {
                        onFrameReady(bitmap, "frame")
                    }
                }
                lastSource = null
            }.onFailure {
                it.printStackTrace()
                lastSource = null
            }.create(host).also {
                it.start()
                frameTask = it
            }
        }
    }

    /**
     * Returns the frame at time 0 via MediaMetadataRetriever. Strings matching the web URL pattern
     * use the header-map overload with no headers; anything else is treated as a local path. The
     * retriever is released in finally even when reading throws.
     */
    private class FrameGrabTask(
        private val path: String
    ): (AsyncScope) -> Bitmap? {
        override operator fun invoke(scope: AsyncScope): Bitmap? {
            val retriever = MediaMetadataRetriever()
            try {
                if (Patterns.WEB_URL.matcher(path).matches()) {
                    retriever.setDataSource(path, emptyMap())
                } else {
                    retriever.setDataSource(path)
                }
                return retriever.getFrameAtTime(0L)
            } finally {
                MediaRetrieverUtils.releaseRetriever(retriever)
            }
        }
    }

    /**
     * Copies the list when it runs, so a listener added or removed during delivery cannot break
     * the iteration.
     */
    private class PostTask<T>(
            private val list: List<T>,
            private val function: (T) -> Unit
    ) : Runnable {
        override fun run() {
            list.toList().forEach(function)
        }
    }

    /**
     * This and the following getters return a fixed default (0, -1, "" or false) whenever the
     * player service is not ready.
     */
    override fun getCurrentPosition() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.currentPosition ?: 0

    /**
     * Returns the cached value if positive. Otherwise it asks the player and caches a positive
     * answer. A zero or negative answer is returned as is but not cached, and 1 is returned only
     * when the service is not ready.
     */
    override fun getDuration(): Int {
        val cachedDuration = this.cachedDuration
        return if (cachedDuration > 0) cachedDuration else {
            videoPlayer.takeIf { PlayerServiceManager.isReady() }?.duration?.also {
                if (it > 0) {
                    this.cachedDuration = it
                }
            } ?: 1
        }
    }

    /**
     * -1 is also what seekTo and handleMessage treat as "no usable player".
     */
    fun getPlaybackState() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.state ?: -1

    override fun getPlayerId() = videoPlayer.takeIf { PlayerServiceManager.isReady() }?.playerId
            ?: ""

    fun getPlayerTag() = videoPlayer.takeIf { PlayerServiceManager.isReady() }?.tag ?: ""

    override fun getVideoHeight() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.videoHeight ?: 0

    override fun getVideoWidth() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.videoWidth ?: 0

    fun getVideoPlayer(): IPlayer = videoPlayer

    fun setSurface(surface: Surface?) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        FLog.d(TAG, "setSurface surface=$surface")
        videoPlayer.setSurface(surface)
    }

    fun seekTo(position: Int) {
        // Seeks are ignored while the state is 0, 1, 2, 6 or -1.
        if (!PlayerServiceManager.isReady() || getPlaybackState() in intArrayOf(0, 1, 2, 6, -1)) {
            return
        }

        // The offline cap applies only to network sources, and only when some buffering progress
        // has been reported.
        if (URLUtil.isNetworkUrl(options?.src)
                && !NetworkUtils.isNetworkAvailable(activity) && seekLimitPercent > 0) {
            // without a connection only the buffered part can be reached
            if (position > getDuration() * seekLimitPercent / 100) {
                FLog.d(TAG, "seekTo $position returned")
                return
            }
        }
        videoPlayer.seekTo(position)
    }

    fun setVideoPlayerAttached(attached: Boolean) {
        frameAttached = attached
    }

    fun isVideoPlayerAttached() = frameAttached

    /**
     * Seeking at or past the end jumps to 0 instead; with duration 60000, a position of 60000
     * seeks to 0.
     */
    private fun seekOrRestart(position: Int) {
        if (position >= getDuration()) {
            seekTo(0)
        } else {
            seekTo(position)
        }
    }

    fun setLooping(loop: Boolean) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.setLooping(loop)
    }

    fun setMuted(mute: Boolean) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.setMuted(mute)
    }

    @Throws(RemoteException::class)
    fun setPlaybackSpeed(rate: Float) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.setPlaybackSpeed(rate)
    }

    /**
     * Sets the source, registers the event callbacks if needed and starts poster or frame
     * extraction. Preparing is a separate call to prepareAsync.
     */
    fun setDataSourceAndPrepare(path: String?) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.setDataSource(path)
        attachListeners()
        loadVideoFrame(path)
    }

    /**
     * When not in background, the view's surface is handed over again after start. The aspect
     * ratio is derived from the video size reported at that moment.
     */
    fun startPlayback(background: Boolean) {
        if (!PlayerServiceManager.isReady()) {
            return
        }

        videoPlayer.start()

        if (!background) {
            playerView?.requestSurface { setSurface(it) }
        }

        started = true
        aspectRatio = calculateAspectRatio(getVideoWidth(), getVideoHeight())
    }

    /**
     * Grabs the currently rendered frame before switching, so views attached during background
     * playback have something to show.
     */
    fun startBackground() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        backgroundFrame = playerView?.getVideoRender()?.captureFrame()
        videoPlayer.startBackgroundPlayback()
    }

    /**
     * Drops the background frame and hands the given surface back to the player for foreground
     * output.
     */
    fun stopBackgroundPlayback(exitSurface: Surface?) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        backgroundFrame = null
        videoPlayer.stopBackgroundPlayback(exitSurface)
    }

    fun stopPlayback() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.stop()
    }

    fun prepareAsync(callback: PrepareCallback) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.prepareAsyncWithCallback(callback)
    }

    fun pausePlayback() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.pause()
    }

    /**
     * Errors from the remote side are printed and swallowed, so a lifecycle callback never throws.
     */
    fun pauseVideoView() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        try {
            videoPlayer.onVideoViewPause()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun resumeVideoView() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        try {
            videoPlayer.onVideoViewResume()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun isPlaying() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.isPlaying ?: false

    fun isPaused() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.isPaused ?: false

    fun isMuted() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.isMuted ?: false

    /**
     * Clears everything tied to the current source, and the controller and rendered frame of the
     * current view. The remote player itself is not touched.
     */
    fun resetState() {
        lastFrame = null
        frameSource = ""
        cachedDuration = 0
        started = false
        aspectRatio = null
        playerView?.let {
            it.getController().reset()
            it.getVideoRender().clearFrame()
        }
    }

    /**
     * The lifecycle observer is removed even when the service is not ready. Everything else runs
     * only when it is ready: the view is detached, all listener lists are emptied, references are
     * dropped, the remote player is released and callback registration is allowed again.
     */
    fun releasePlayer() {
        LifecycleExtKt.getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
        if (!PlayerServiceManager.isReady()) {
            return
        }
        playerView?.detach()
        stateCallbacks.listeners.clear()
        positionCallbacks.listeners.clear()
        backgroundCallbacks.listeners.clear()
        preparedCallbacks.listeners.clear()
        infoCallbacks.listeners.clear()
        bufferingCallbacks.listeners.clear()
        seekCallbacks.listeners.clear()
        completionCallbacks.listeners.clear()
        errorCallbacks.listeners.clear()
        pageCore = null
        options = null
        playerView = null
        lastFrame = null
        backgroundFrame = null
        aspectRatio = null
        cachedFrame = null
        videoPlayer.release()
        listenersAttached = false
    }

    /**
     * After reset, the surface is requested again only when the ijk player is available.
     */
    fun resetPlayer() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        videoPlayer.reset()
        if (FinMediaPlayerClient.hasIjkPlayer()) {
            playerView?.requestSurface { setSurface(it) }
        }
    }

    /**
     * Each addListener adds to its matching list and ignores nulls and duplicates. It does nothing
     * while the service is not ready.
     */
    fun addListener(l: VideoPlayer.InfoListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, infoCallbacks.listeners)
    }

    fun addListener(l: VideoPlayer.BufferingUpdateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, bufferingCallbacks.listeners)
    }

    fun addListener(l: VideoPlayer.SeekedListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, seekCallbacks.listeners)
    }

    fun addListener(l: VideoPlayer.ErrorListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, errorCallbacks.listeners)
    }

    fun addListener(l: VideoPlayer.StateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, stateCallbacks.listeners)
        // A new state listener gets the current state at once, on the calling thread, rather than
        // waiting for the next change.
        l.onStateChanged(this, getPlaybackState())
    }

    fun addListener(l: VideoPlayer.TimeUpdateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, positionCallbacks.listeners)
        // A new time listener is told the current position and duration right away.
        l.onTimeUpdate(this, getCurrentPosition(), getDuration())
    }

    fun addListener(l: VideoPlayer.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        addToList(l, backgroundCallbacks.listeners)
        // A new background listener learns right away whether background playback is on, along
        // with the captured frame.
        l.onBackgroundPlaybackChanged(this, isInBackground(), backgroundFrame)
    }

    /**
     * Each removeListener is a no-op while the service is not ready, so a listener added earlier
     * stays registered in that case.
     */
    fun removeListener(l: VideoPlayer.InfoListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, infoCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.BufferingUpdateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, bufferingCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.SeekedListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, seekCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.ErrorListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, errorCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.StateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, stateCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.TimeUpdateListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, positionCallbacks.listeners)
    }

    fun removeListener(l: VideoPlayer.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        removeFromList(l, backgroundCallbacks.listeners)
    }

    /**
     * A loaded poster is delivered on the main thread tagged "poster". On failure nothing is
     * delivered, so the frame listener is not called.
     */
    private inner class PosterBitmapCallback(
            private val callback: (Bitmap?, String) -> Unit
    ) : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            getMainHandler().post { callback(bitmap, "poster") }
        }

        override fun onLoadFailure() {

        }
    }

    /**
     * Resolves the playable source through the options, then runs frame extraction. A non-empty
     * poster still wins inside extractFrame.
     */
    fun loadPoster() {
        options?.run {
            getSource(pageCore!!) { source ->
                loadVideoFrame(source)
            }
        }
    }

    /**
     * This object and the eight below it follow one pattern: the player calls it, and it forwards
     * to its own listener list through dispatchListeners, passing this context rather than the raw
     * IPlayer.
     */
    private val stateCallbacks = object : StateCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.StateListener>()
        override fun onStateChanged(player: IPlayer?, state: Int) {
            dispatchListeners(listeners) {
                it.onStateChanged(this@PlayerContext, state)
            }
        }
    }

    private val positionCallbacks = object : PositionChangeCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.TimeUpdateListener>()
        override fun onPositionChanged(player: IPlayer?, position: Int, duration: Int) {
            // Any reported position other than the cached one invalidates the cached paused frame.
            cachedFrame?.let {
                if (it.first != position) {
                    cachedFrame = null
                }
            }
            dispatchListeners(listeners) {
                it.onTimeUpdate(this@PlayerContext, position, duration)
            }
        }
    }

    private val backgroundCallbacks = object : BackgroundPlaybackListener.Listener() {
        val listeners = LinkedList<VideoPlayer.BackgroundListener>()
        override fun onBackgroundPlaybackChanged(player: IPlayer?, enterBackground: Boolean) {
            dispatchListeners(listeners) {
                it.onBackgroundPlaybackChanged(this@PlayerContext, enterBackground, backgroundFrame)
            }
        }
    }

    /**
     * Membership is checked with equals, so an equal listener is never added twice.
     */
    private fun <T> addToList(l: T?, list: MutableList<T>) {
        if (l != null && !list.contains(l)) {
            list.add(l)
        }
    }

    private fun <T> removeFromList(l: T?, list: MutableList<T>) {
        if (l != null && list.contains(l)) {
            list.remove(l)
        }
    }

    private val preparedCallbacks = object : PreparedCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.PreparedListener>()
        override fun onPrepared(player: IPlayer?) {
            dispatchListeners(listeners) { it.onPrepared(this@PlayerContext) }
        }
    }

    private val infoCallbacks = object : InfoCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.InfoListener>()
        // Always reports the info event as handled to the player.
        override fun onInfo(player: IPlayer?, what: Int, extra: Int): Boolean {
            dispatchListeners(listeners) { it.onVideoInfo(this@PlayerContext, what, extra) }
            return true
        }
    }

    private val bufferingCallbacks = object : BufferingUpdateListener.Listener() {
        val listeners = LinkedList<VideoPlayer.BufferingUpdateListener>()
        override fun onBufferingUpdate(player: IPlayer?, bufferingProgress: Int) {
            // Stored before dispatch so seekTo can cap offline seeks by the latest percentage.
            seekLimitPercent = bufferingProgress
            dispatchListeners(listeners) {
                it.onVideoBuffered(this@PlayerContext, bufferingProgress)
            }
        }
    }

    private val seekCallbacks = object : SeekCompleteListener.Listener() {
        val listeners = LinkedList<VideoPlayer.SeekedListener>()
        override fun onSeekComplete(player: IPlayer?) {
            dispatchListeners(listeners) { it.onSeeked(this@PlayerContext) }
        }
    }

    private val completionCallbacks = object : CompletionCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.CompletionListener>()
        // Playback that ends while in background first switches back to the last known surface.
        override fun onCompletion(player: IPlayer?) {
            stopBackgroundPlayback(surface)
            dispatchListeners(listeners) { it.onCompletion(this@PlayerContext) }
        }
    }

    private val errorCallbacks = object : ErrorCallback.Listener() {
        val listeners = LinkedList<VideoPlayer.ErrorListener>()
        override fun onError(player: IPlayer?, errorType: Int, errorCode: Int): Boolean {
            stopBackgroundPlayback(surface)
            dispatchListeners(listeners) {
                it.onError(this@PlayerContext, errorType, errorCode, "error(what=$errorType, extra=$errorCode)")
            }
            return true
        }
    }

    fun setContainerListener(listener: () -> Unit) {
        playerView?.setContainerListener(listener)
    }

    /**
     * Merges newOptions into the current options and applies each changed field. Afterwards the
     * controls get the merged options and callback runs, but only when options exist, because
     * diffOptions does nothing otherwise.
     */
    fun applyNewOptions(newOptions: PlayerOptions, callback: () -> Unit) {
        val onDiffOption = { key: String, value: Any? -> onOptionChanged(key, value) }
        val onDiffDone = { changeCount: Int, currentOptions: PlayerOptions ->
            getPlayerView()?.getControls()?.onOptionsChanged(currentOptions)
            callback()
        }
        diffOptions(newOptions, onDiffOption, onDiffDone)
    }

    fun handleMessage(message: JSONObject) {
        // Requires a "type" key; org.json throws JSONException if it or any required field below
        // is missing. Unknown types are ignored.
        when (message.getString("type")) {
            "seek" -> {
                if (getPlaybackState() in 3..7) {
                    // The message carries seconds; position 12 becomes a seek to 12000 ms. Only
                    // states 3 through 7 accept it.
                    seekTo(message.getInt("position") * 1000)
                }
            }
            "play" -> {
                startFromState(activity)
            }
            "sendDanmu" -> {
                val text = message.getString("text")
                val color = message.getString("color")
                playerView?.sendDanmu(text, color)
            }
            "stop" -> {
                // Stops and resets the player unless there is no usable player (-1).
                if (getPlaybackState() != -1) {
                    stopPlayback()
                    resetPlayer()
                }
            }
            "pause" -> {
                // Pauses only in state 4; in any other state the request is ignored.
                if (getPlaybackState() == 4) {
                    pausePlayback()
                }
            }
            "requestBackgroundPlayback" -> {
                startBackground()
            }
            "requestFullScreen" -> {
                // A missing direction (-1) becomes 0 for portrait video and 90 otherwise. An
                // explicit value is passed through unchanged.
                val direction = message.optInt("direction", -1).let {
                    if (it == -1) if (isPortraitVideo(this)) 0 else 90 else it
                }
                enterFullscreen(direction)
            }
            "exitFullScreen" -> {
                exitFullscreenMode()
            }
            "exitBackgroundPlayback" -> {
                stopBackgroundPlayback(surface)
            }
            "playbackRate" -> {
                // The JSON double is narrowed to Float; setPlaybackSpeed declares RemoteException.
                setPlaybackSpeed(message.getDouble("rate").toFloat())
            }
        }
    }

    /**
     * Copies every changed, non-final field of [newOptions] into the current options.
     */
    private fun diffOptions(
            newOptions: PlayerOptions,
            onDiffOption: (String, Any?) -> Unit,
            callback: ((Int, PlayerOptions) -> Unit)?
    ) {
        // The old options object is updated in place, so onOptionChanged and later reads see the
        // merged values. With no current options nothing is merged and the callback is not
        // invoked.
        options?.let { oldOptions ->
            if (newOptions.src != null && newOptions.src != oldOptions.src &&
                    newOptions.initialTime == null && oldOptions.initialTime != null) {
                newOptions.initialTime = oldOptions.initialTime
            }

            var i = 0
            // All non-final declared fields are compared by equals, and each change is both
            // written into the old options and reported by name with its new value.
            for (f in PlayerOptions::class.java.declaredFields) {
                if (Modifier.isFinal(f.modifiers)) {
                    continue
                }

                // Makes private fields readable and writable for the comparison, then restores the
                // flag.
                f.isAccessible = true
                val newValue = f.get(newOptions)
                val oldValue = f.get(oldOptions)

                // "direction" changes even to null; "initialTime" is reapplied whenever set, even
                // if equal; every other field changes only to a different non-null value, so null
                // never clears it.
                if ((f.name == "direction" && newValue != oldValue)
                        || (f.name == "initialTime" && newValue != null)
                        || (newValue != null && newValue != oldValue)) {
                    f.set(oldOptions, newValue)
                    onDiffOption(f.name, newValue)
                    i++
                }
                f.isAccessible = false
            }

            callback?.invoke(i, oldOptions)
        }
    }

    /**
     * Starts playback only as far as the current state and the autoplay option allow. State 2
     * leaves things alone; state 0 loads and prepares first; 3, 5 and 7 may start; 6 resets and
     * runs again.
     */
    fun autoPlay() {
        if (!PlayerServiceManager.isReady()) {
            return
        }

        if (getPlaybackState() == 2) {
            return
        }

        options?.let { options ->
            val shouldAutoPlay = options.autoplay == true
            // Only runs when autoplay is on. A start time strictly between 0 and the duration is
            // sought first; with duration 60000, 5000 seeks and 0 or 60000 does not.
            val startPlay: () -> Unit = {
                if (shouldAutoPlay) {
                    options.getInitialTimeInMillSeconds {
                        val length = getDuration()
                        if (it in 1 until length) {
                            seekOrRestart(it)
                        }
                        true
                    }
                    startPlayback(false)
                }
            }
            if (getPlaybackState() == 0) {
                // Needs pageCore; the source is resolved asynchronously before it is set and
                // prepared.
                options.getSource(pageCore!!) { source ->
                    setDataSourceAndPrepare(source)
                    prepareAsync(object : OnPreparedImpl() {
                        override fun onPreparedAtMainThread() {
                            // Once prepared, start is skipped in three cases. If the activity was
                            // flagged paused and the options ask to pause, nothing starts. If a
                            // resume is pending or the page is paused, and autoPauseIfNavigate is
                            // unset or true, the resume flag is set. If playback is in foreground
                            // and the activity is below RESUMED, "autoPlayIfResumeNative" is set
                            // instead.
                            if (getExtraBoolean("isActivityPaused") &&
                                    this@PlayerContext.options.autoPauseIfOpenNative()) {
                                return
                            }
                            if (getExtraBoolean("autoPlayIfResume") ||
                                    this@PlayerContext.pageCore?.videoPlayerContainer?.isPagePaused() == true) {
                                if (this@PlayerContext.options?.autoPauseIfNavigate ?: true) {
                                    setExtraBoolean("autoPlayIfResume", true)
                                    return
                                }
                            }
                            if (!isInBackground() && !LifecycleExtKt.getLifecycleRegistry(host.activity).currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                setExtraBoolean("autoPlayIfResumeNative", true)
                                return
                            }
                            startPlay()
                        }
                    })
                }
                return
            }
            // States 5 and 7 start directly if autoplay is on, without applying the initial time.
            if (getPlaybackState() in intArrayOf(5, 7)) {
                if (shouldAutoPlay) {
                    startPlayback(false)
                }
            } else if (getPlaybackState() == 3) {
                startPlay()
            } else if (getPlaybackState() == 6) {
                // Resets and runs again; what happens next depends on the state the reset leaves.
                resetPlayer()
                autoPlay()
            }
        }
    }

    /**
     * Moves the player one step toward playing and calls itself again from the completion callback
     * of that step. Source loading (-1, 8, 0) and preparing (1, 2, 6, 7) re-enter; state 3 applies
     * the initial time and starts; 5 starts; any other state does nothing.
     */
    fun startFromState(context: Context) {
        if (!PlayerServiceManager.isReady()) {
            return
        }

        options?.let { options ->
            when (getPlaybackState()) {
                -1, 8 -> {
                    options.getSource(pageCore!!) { source ->
                        setDataSourceAndPrepare(source)
                        startFromState(context)
                    }
                }
                0 -> {
                    options.getSource(pageCore!!) { source ->
                        setDataSourceAndPrepare(source)
                        startFromState(context)
                    }
                }
                1, 2 -> {
                    prepareAsync(object : OnPreparedImpl() {
                        override fun onPreparedAtMainThread() {
                            startFromState(context)
                        }
                    })
                }
                3 -> {
                    options.getInitialTimeInMillSeconds {
                        if (it in 1 until getDuration()) {
                            seekOrRestart(it)
                        }
                        true
                    }
                    startPlayback(false)
                }
                5 -> {
                    startPlayback(false)
                }
                6 -> {
                    prepareAsync(object : OnPreparedImpl() {
                        override fun onPreparedAtMainThread() {
                            startFromState(context)
                        }
                    })
                }
                7 -> {
                    // State 7 gets the view's surface back before preparing again.
                    playerView?.requestSurface { setSurface(it) }
                    prepareAsync(object : OnPreparedImpl() {
                        override fun onPreparedAtMainThread() {
                            startFromState(context)
                        }
                    })
                }
                else -> {
                }
            }
        }
    }

    interface FrameListener {
        fun onFrameReady(frame: Bitmap?, source: String)
    }

    /**
     * A listener set while a frame is already known receives it immediately. Passing null only
     * detaches.
     */
    fun setFrameListener(l: FrameListener?) {
        frameListener = l
        lastFrame?.let { lastFrame ->
            l?.onFrameReady(lastFrame, frameSource)
        }
    }

    fun setExtraBoolean(name: String, value: Boolean) {
        extras.putBoolean(name, value)
    }

    /**
     * A name never set reads as false.
     */
    fun getExtraBoolean(name: String): Boolean {
        return extras.getBoolean(name)
    }

    /**
     * The flag is kept in extras so views attached later read it through isDanmuActive.
     */
    fun setDanmuActive(active: Boolean) {
        extras.putBoolean("IS_DANMU_ACTIVE", active)
        playerView?.setDanmuEnable(active)
    }

    fun setLocked(isLock: Boolean) {
        extras.putBoolean("IS_LOCKING", isLock)
    }

    private fun setAutoRotation(autoRotation: Boolean) {

    }

    fun isCustomPlayerIdActive() = customPlayerIdActive

    fun setCustomPlayerIdActive(active: Boolean) {
        customPlayerIdActive = active
    }

    fun isDanmuActive() = getExtraBoolean("IS_DANMU_ACTIVE")

    fun isLocked() = getExtraBoolean("IS_LOCKING")

    fun setPipEnabled(pipEnabled: Boolean) {
        this.pipEnabled = pipEnabled
    }

    fun setCustomPlayerId(customPlayerId: String) {
        this.customPlayerId = customPlayerId
    }

    fun setCustomPageId(customPageId: Int) {
        this.customPageId = customPageId
    }

    fun getPageView() = pageCore

    fun getPageId() = videoPlayer.takeIf { PlayerServiceManager.isReady() }?.pageId ?: -1

    fun getHost() = host

    /**
     * Falls back to the player's own id when the custom id is inactive or the caller passes false.
     */
    fun getPlayerIdOrCustom(returnCustomId: Boolean = true) =
            if (returnCustomId && customPlayerIdActive) customPlayerId else getPlayerId()

    fun getPageIdFor(returnCustomId: Boolean = true) =
            if (returnCustomId && customPlayerIdActive) customPageId else getPageId()

    fun getPlayerView() = playerView

    fun setPlayerView(playerView: VideoContainer?) {
        this.playerView = playerView
    }

    fun clearPlayerView() {
        playerView = null
    }

    fun getLastFrame() = lastFrame

    fun getSourceKey() = sourceKey

    fun updateSourceKey() {
        // Kotlin string concatenation turns a missing path or src into the text "null" before
        // hashing.
        sourceKey = md5(pageCore?.path + options?.src)
    }

    fun setCurrentRotation(rotation: Int) {
        playerView?.getVideoRender()?.setCurrentRotation(rotation)
    }

    /**
     * Re-runs the position handler with the stored position, which is a no-op when the layout
     * already matches.
     */
    fun refreshPosition() {
        options?.position?.let { position ->
            onOptionChanged("position", position)
        }
    }

    /**
     * Asks the window manager using the same page and player ids that enterFullscreen registers.
     */
    fun isInFullscreen() = PlayerWindowManager.isInFullscreenMode(getPageIdFor(),
            getPlayerIdOrCustom())

    fun isInPipMode() = PlayerWindowManager.isVideoInPipMode(host)

    fun isInBackground() = videoPlayer.takeIf { PlayerServiceManager.isReady() }
            ?.isInBackgroundPlayback ?: false

    fun enterFullscreen(direction: Int = -1) {
        PlayerWindowManager.startFullscreenMode(host, getPageIdFor(),
                getPlayerIdOrCustom(), direction)
    }

    fun enterPipMode(background: Boolean = true) {
        // Does nothing unless setPipEnabled(true) was called.
        if (pipEnabled) {
            PlayerWindowManager.startVideoPipMode(host, getPageIdFor(),
                    getPlayerIdOrCustom(), background)
        }
    }

    fun exitFullscreenMode() {
        PlayerWindowManager.stopFullscreenMode(host)
    }

    fun exitPipMode() {
        PlayerWindowManager.stopVideoPipMode(host)
    }

    fun closePipMode() {
        PlayerWindowManager.closeVideoPipMode(host)
    }

    /**
     * Reports the control-bar derived flag from the last attachPlayerView or setFullscreen, not
     * the window state.
     */
    fun isFullscreen() = fullscreen

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun getCustomPlayerId() = customPlayerId

    fun isStarted() = started

    fun getAspectRatio(): Boolean? {
        return aspectRatio
    }

    fun getOptions(): PlayerOptions? {
        return options
    }

    /**
     * Only binds when the options name this player, compared against the custom id if that is
     * active. Page and options are stored first because applyOptions and attachPlayerView
     * dereference them. Then the lifecycle observer and page event senders are added, options are
     * applied and the view is attached.
     */
    fun attach(
            page: PageCore,
            v: VideoContainer,
            params: PlayerOptions
    ) {
        val my = getPlayerIdOrCustom()
        val theirs = params.videoPlayerId
        if (my == theirs) {
            this.pageCore = page
            this.options = params
            LifecycleExtKt.getLifecycleRegistry(host.activity).addObserver(lifecycleObserver)

            addListener(VideoStateEventSender(page))
            addListener(TimeUpdateListener(page))
            addListener(WaitingListener(page))
            addListener(VideoErrorEventSender(page))
            addListener(VideoSeekedEventSender(page))
            addListener(BufferingUpdateEventSender(page))
            applyOptions()
            attachPlayerView(v)
        } else {
            // options belong to another player; nothing is attached
            "No my(playerId=${getPlayerId()}) PlayerOptions(playerId=$theirs)"
        }
    }

    /**
     * A path that does not match the web URL pattern is resolved to a local absolute path through
     * the app config, a URL is passed through, and null becomes an empty string. The title and
     * third value go to the player unchanged.
     */
    fun setPlaybackInfo(type: String?, path: String?, targetHeight: Int) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        val localPath = if (path != null) {
            if (!Patterns.WEB_URL.matcher(path).matches()) {
                host.appConfig.getLocalFileAbsolutePath(activity, path)
            } else {
                path
            }
        } else {
            ""
        }
        videoPlayer.setPlaybackInfo(type, localPath, targetHeight)
    }

    companion object {
        private const val TAG = "PlayerContext"
    }
}
