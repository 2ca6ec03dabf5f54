package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View

/**
 * The surface a page's video is drawn on, sized to the video by its object-fit mode (contain,
 * fill, cover) inside its container.
 */
class VideoRenderView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

    private var surface: Surface? = null
    private val waiting = ArrayList<(Surface) -> Unit>()
    private var videoWidth = 0
    private var videoHeight = 0
    private var fitMode = "contain"

    init {
        surfaceTextureListener = this
    }

    /** Hands the surface to [block] now, or once it is there; the render shows again. */
    fun requestSurface(block: (Surface) -> Unit) {
        visibility = View.VISIBLE
        surface?.let(block) ?: waiting.add(block)
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setObjectFitMode(mode: String) {
        fitMode = mode
        requestLayout()
    }

    fun captureFrame(): Bitmap? = if (isAvailable) bitmap else null

    /** Hides the last frame until the next start asks for the surface. */
    fun clearFrame() {
        visibility = View.INVISIBLE
    }

    fun setCurrentRotation(rotation: Int) {
        this.rotation = rotation.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0 || fitMode == "fill") {
            setMeasuredDimension(width, height)
            return
        }
        val scaleX = width.toFloat() / videoWidth
        val scaleY = height.toFloat() / videoHeight
        val scale = if (fitMode == "cover") maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
        setMeasuredDimension((videoWidth * scale).toInt(), (videoHeight * scale).toInt())
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(texture).also { surface = it }
        waiting.toList().forEach { it(surface) }
        waiting.clear()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
