/*
 * Draws the controls layer of a same-layer video as a canvas widget, and reaches the player
 * through the SelectionHolder it shares with the paired player client. Every lookup goes through
 * getVideoPlayer, so touch handling, the view id and drawing fall back to defaults until a player
 * is attached. Once the surface exists, renderFrame keeps rescheduling itself until that surface
 * is more than 500 ms old.
 */
package com.syvonix.lib.applet.picker.selection

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.embedded.AbstractCanvasWidgetClient
import com.syvonix.lib.applet.media.video.VideoContainer
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(page: PageCore, params: Map<String, String>, widget: IEmbeddedWidget, private val holder: SelectionHolder) :
        AbstractCanvasWidgetClient(page, params, widget), VideoPlayer.Callback {

    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }

    /**
     * This stays 0 until onSurfaceCreated, so a renderFrame call made before any surface treats
     * the surface as already old and draws at once.
     */
    private var surfaceCreatedTime = 0L
    private var renderingStopped = false

    fun getVideoPlayer(): VideoContainer? {
        return holder.playerClient?.videoPlayer
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            super.onTouchEvent(event)
            // The player decides whether the event counts as consumed, and the dispatch result is
            // ignored; with no player attached the answer is false.
            return getVideoPlayer()?.consumesTouch() ?: false
        }
        return false
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = getVideoPlayer()
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        videoPlayer ?: return false
        return videoPlayer.getController().dispatchTouchEvent(event)
    }

    override fun getViewId(): String? {
        return getVideoPlayer()?.playerId
    }

    override fun drawFrame(canvas: Canvas, surface: Surface?) {
        val videoPlayer = getVideoPlayer()
        videoPlayer ?: return super.drawFrame(canvas, surface)
        // Earlier pixels are cleared before the player draws, and exceptions from the player's
        // drawing are printed and dropped.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            getVideoPlayer()?.drawFrame(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun renderFrame() {
        // 每 16ms 重新调度一次，直到距 surface 创建超过 500ms
        if (System.currentTimeMillis() - surfaceCreatedTime > 500) {
            drawClient()
            renderingStopped = true
        }
        // For example, with the surface created at t=1000, a call at t=1100 reposts itself every
        // 16 ms, and the first call after t=1500 draws and ends the loop. Later calls draw once
        // without rescheduling.
        if (!renderingStopped) {
            MainThreadHandler.getInstance().postDelayed({ renderFrame() }, 16L)
        }
    }

}
