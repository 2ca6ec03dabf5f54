/*
 * Shows an animated GIF in an ImageView: setGif passes the bytes to a GifAdapter, and the frame
 * listener registered in init puts each bitmap it reports onto the view. start, stop and the size
 * getters forward straight to that adapter, and detaching from the window calls release on it.
 * Touches are also watched for a short, still tap that calls an optional listener, and they always
 * go on to the base view as well.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs), GifPlayer {

    /**
     * Created on first use, which is the listener registration in init, so it exists before any
     * other call reaches it.
     */
    private val gifAdapter by lazy { GifAdapter() }
    private var tapListener: OnTapListener? = null
    private val scaledTouchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }

    private var downX = 0f
    private var downY = 0f
    /**
     * Set on every press, cleared once the finger leaves the slop square around the press point,
     * and read on release.
     */
    private var tapPending = false

    init {
        gifAdapter.setFrameListener(object : GifAdapter.FrameListener {
            override fun onFrame(bitmap: Bitmap) {
                setImageBitmap(bitmap)
            }
        })
    }

    override fun start() = gifAdapter.start()

    override fun stop() = gifAdapter.stop()

    override fun getGifHeight() = gifAdapter.height

    override fun getGifWidth() = gifAdapter.width

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no listener, tap tracking is skipped entirely, so the stored press state can be
        // stale when a listener is set later.
        if (tapListener == null) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (Math.abs(event.x - downX) > scaledTouchSlop
                    || Math.abs(event.y - downY) > scaledTouchSlop
                ) {
                    tapPending = false
                }
            }
            MotionEvent.ACTION_UP -> {
                // Both the time limit and the still-finger flag must hold: a 250 ms press that
                // never moved fires nothing, and neither does a quick flick past the slop.
                if (event.eventTime - event.downTime < 200 && tapPending) {
                    tapListener?.onTap()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun setGif(bytes: ByteArray) {
        gifAdapter.setData(bytes)
    }

    fun setOnTapListener(listener: OnTapListener) {
        this.tapListener = listener
    }

    interface OnTapListener {
        fun onTap()
    }
}
