package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.media.video.danmaku.view.DanmakuTextureView

/**
 * A page's video in its place in the page: the video's surface (its render), the danmaku layer and
 * the controls, bound to one page's player id at a time. Covers inserted into it go to the player
 * window's cover container while the video is full screen.
 */
open class VideoContainer(context: Context) : FrameLayout(context) {

    private val render = VideoRenderView(context)
    private val danmaku = DanmakuTextureView(context)
    private val controls = VideoPlayerView(context)
    private var pageId = -1
    private var sameLayer = false
    private var playerFullscreen = false
    private var containerListener: (() -> Unit)? = null
    /** The danmu of the options' list already shown, by index. */
    private var danmuShown = 0
    private var lastPosition = 0

    /** The same-layer controller widget that draws the controls into the page. */
    private var callback: VideoPlayer.Callback? = null

    /** The player bound to the container (PlayerContext.attachPlayerView); null while none is. */
    var playerContext: PlayerContext? = null

    /** The bound player's core: a same-layer video's widget hands it the widget's surface. */
    val playerCore: IPlayer?
        get() = playerContext?.getVideoPlayer()

    /** The player id the container shows; empty while none is bound. */
    var playerId: String = ""
        private set

    init {
        addView(render, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
        addView(danmaku, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getPageId(): Int = pageId

    fun getVideoRender(): VideoRenderView = render

    fun getControls(): VideoPlayerView = controls

    fun getController(): VideoPlayerView = controls

    /** Binds the page's player id; [frame] shows until the video plays. */
    fun bind(pageId: Int, playerId: String, frame: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        controls.onFrameReady(frame, "frame")
        danmuShown = 0
        lastPosition = 0
    }

    /** Lets the player go; answers the frame last shown. */
    fun detach(): Bitmap? {
        val frame = render.captureFrame()
        controls.bind(null)
        playerId = ""
        pageId = -1
        playerContext = null
        (parent as? PlayerWindowView)?.onPlayerDetached(this)
        return frame
    }

    fun requestSurface(block: (Surface) -> Unit) {
        render.requestSurface(block)
    }

    /** A floating (picture-in-picture) container keeps its own shape. */
    open fun isFloating(): Boolean = false

    fun isSameLayer(): Boolean = sameLayer

    /** A same-layer video's controls are drawn in the page, unless the player is full screen. */
    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
        controls.visibility = if (sameLayer && !playerFullscreen) View.GONE else View.VISIBLE
    }

    fun setPlayerFullscreen(fullscreen: Boolean) {
        playerFullscreen = fullscreen
        setSameLayer(sameLayer)
    }

    /** The controller widget of a same-layer video; it draws the controls now and after each change. */
    fun setCallback(callback: VideoPlayer.Callback?) {
        this.callback = callback
        callback?.renderFrame()
    }

    fun onControlsChanged() {
        callback?.renderFrame()
    }

    /** A same-layer video's controls take the touches on its controller widget. */
    fun consumesTouch(): Boolean = sameLayer && !playerFullscreen

    /** Draws the controls, laid out at the widget's size, into the controller widget's canvas. */
    fun drawFrame(canvas: Canvas, surface: Surface?) {
        controls.measure(MeasureSpec.makeMeasureSpec(canvas.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(canvas.height, MeasureSpec.EXACTLY))
        controls.layout(0, 0, canvas.width, canvas.height)
        controls.draw(canvas)
    }

    /** Told after each layout of the container. */
    fun setContainerListener(listener: () -> Unit) {
        containerListener = listener
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        containerListener?.invoke()
    }

    fun setDanmuEnable(enable: Boolean) {
        danmaku.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /** The options' danmu list changed: its danmu show again from the current time on. */
    fun updateDanmuList() {
        danmuShown = 0
        val list = controls.player?.getOptions()?.danmuList ?: return
        while (danmuShown < list.size && ((list[danmuShown].time ?: 0.0) * 1000).toInt() <= lastPosition) {
            danmuShown++
        }
    }

    /** Shows the list's danmu whose time (s) has come by [position] (ms). */
    fun showDanmuUntil(position: Int) {
        lastPosition = position
        val list = controls.player?.getOptions()?.danmuList ?: return
        while (danmuShown < list.size && ((list[danmuShown].time ?: 0.0) * 1000).toInt() <= position) {
            val danmu = list[danmuShown++]
            sendDanmu(danmu.text.orEmpty(), danmu.color ?: "#ffffff")
        }
    }

    /** A danmu crosses the video from right to left, drawn on the danmaku surface by its controller (none before the surface is there). */
    fun sendDanmu(text: String, color: String) {
        danmaku.controller?.add(text, color)
    }
}
