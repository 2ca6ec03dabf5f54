package com.syvonix.lib.applet.media.video.danmaku.controller

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.media.video.danmaku.DanmakuDirection

/**
 * Draws danmaku (lines of text) on a surface of [width] x [height]: an item added enters at the right edge on the
 * first line that has room for it ([hSpace] px behind the one before it there, and [spanTime] ms after it), lines
 * being the text's height plus [vSpace] apart; every frame each item moves [span] px to the left, and an item past
 * the left edge is gone. A frame is drawn every [sleep] ms (a frame time at the least) while items cross.
 */
class DanmakuController private constructor(builder: Builder) {

    class Builder {
        internal var direction = DanmakuDirection.RIGHT_LEFT
        internal var span = 0
        internal var sleep = 0
        internal var spanTime = 0
        internal var hSpace = 0
        internal var vSpace = 0
        internal var surface: SurfaceWrapper? = null
        internal var width = 0
        internal var height = 0

        fun setDirection(direction: DanmakuDirection) = apply { this.direction = direction }
        fun setSpan(span: Int) = apply { this.span = span }
        fun setSleep(sleep: Int) = apply { this.sleep = sleep }
        fun setSpanTime(spanTime: Int) = apply { this.spanTime = spanTime }
        fun setHSpace(hSpace: Int) = apply { this.hSpace = hSpace }
        fun setVSpace(vSpace: Int) = apply { this.vSpace = vSpace }
        fun setSurface(surface: SurfaceWrapper) = apply { this.surface = surface }
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun build() = DanmakuController(this)
    }

    private class Item(val text: String, val color: Int, var x: Float, val line: Int, val width: Float, val at: Long)

    private val span = builder.span.coerceAtLeast(1)
    private val sleep = builder.sleep.coerceAtLeast(FRAME_MS).toLong()
    private val spanTime = builder.spanTime.toLong()
    private val hSpace = builder.hSpace
    private val vSpace = builder.vSpace
    private val surface = builder.surface
    private var width = builder.width
    private var height = builder.height
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16f * android.content.res.Resources.getSystem().displayMetrics.density }
    private val waiting = ArrayDeque<Pair<String, Int>>()
    private val items = mutableListOf<Item>()
    private var running = false
    private val frame = object : Runnable {
        override fun run() {
            draw()
            if (running && (items.isNotEmpty() || waiting.isNotEmpty())) handler.postDelayed(this, sleep)
        }
    }

    /** Starts drawing the items given. */
    fun start() {
        if (running) return
        running = true
        handler.post(frame)
    }

    /** Stops drawing and lets the items go. */
    fun release() {
        running = false
        handler.removeCallbacks(frame)
        waiting.clear()
        items.clear()
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** An item of [text] in [color] (`#rrggbb`, white when it is not a colour) to cross the surface. */
    fun add(text: String, color: String) {
        waiting.add(text to runCatching { Color.parseColor(color) }.getOrDefault(Color.WHITE))
        if (running) {
            handler.removeCallbacks(frame)
            handler.post(frame)
        }
    }

    private fun lineHeight() = paint.fontSpacing + vSpace

    /** Places what waits on the lines with room, moves the items and draws them. */
    private fun draw() {
        val now = System.currentTimeMillis()
        val lines = ((height - vSpace) / lineHeight()).toInt().coerceAtLeast(1)
        while (waiting.isNotEmpty()) {
            val line = (0 until lines).firstOrNull { line ->
                val last = items.lastOrNull { it.line == line }
                last == null || (last.x + last.width + hSpace <= width && now - last.at >= spanTime)
            } ?: break
            val (text, color) = waiting.removeFirst()
            items.add(Item(text, color, width.toFloat(), line, paint.measureText(text), now))
        }
        val canvas = surface?.lockCanvas() ?: return
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (item in items) {
            paint.color = item.color
            canvas.drawText(item.text, item.x, vSpace + item.line * lineHeight() - paint.ascent(), paint)
            item.x -= span
        }
        items.removeAll { it.x + it.width < 0 }
        surface.unlockCanvasAndPost(canvas)
    }

    private companion object {
        const val FRAME_MS = 16
    }
}
