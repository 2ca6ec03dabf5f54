/*
 * Draws with an aspect-fill viewport: the input is scaled to cover the whole output, keeping its
 * aspect ratio and centered, so overflow falls outside via negative margins. Each size setter
 * recomputes the viewport, which stays empty until both sizes are non-empty.
 */
package com.syvonix.lib.applet.texture

import android.graphics.Rect
import android.opengl.GLES20
import com.syvonix.lib.applet.media.camera.BaseRenderer
import com.syvonix.lib.applet.media.camera.TextureSource
import com.syvonix.lib.applet.utils.MutableSize
import kotlin.math.max

class ViewportRenderer(
    name: String,
    source: TextureSource
) : BaseRenderer(source) {

    val inputSize = MutableSize(0, 0)
    val outputSize = MutableSize(0, 0)
    private val viewport = Rect()

    private fun updateViewport() {
        if (inputSize.isEmpty() || outputSize.isEmpty()) {
            return
        }
        // Example: input 1280x720 into output 1080x1080 gives max(0.84375, 1.5) = 1.5, scaled
        // 1920x1080, marginX (1080-1920)/2 = -420, viewport (-420, 0, 1500, 1080).
        var scaleFactor = max(
            outputSize.width().toFloat() / inputSize.width(),
            outputSize.height().toFloat() / inputSize.height()
        )
        val scaledWidth: Int = (inputSize.width() * scaleFactor).toInt()
        val scaledHeight: Int = (inputSize.height() * scaleFactor).toInt()
        val marginX: Int = (outputSize.width() - scaledWidth) / 2
        val marginY: Int = (outputSize.height() - scaledHeight) / 2
        viewport.set(marginX, marginY, marginX + scaledWidth, marginY + scaledHeight)
    }

    override fun draw(textureId: Int, transformMatrix: FloatArray) {
        // With an empty viewport, whatever viewport the GL state already holds is kept.
        if (!viewport.isEmpty) {
            GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height())
        }
        super.draw(textureId, transformMatrix)

    }

    fun setOutputSize(width: Int, height: Int) {
        outputSize.set(width, height)
        updateViewport()
    }

    fun setInputSize(width: Int, height: Int) {
        inputSize.set(width, height)
        updateViewport()
    }
}
