/*
 * Extends EglThread to create a SurfaceTexture backed by an external texture, draw each frame to
 * its window surface and hand frames to listeners. start queues creation of the drawer, texture
 * and SurfaceTexture on the GL thread after EGL setup. Each frame-available callback queues
 * drawFrameOnGlThread, which latches the image, reads its transform, draws, swaps and notifies
 * listeners. stop detaches the callback and clears listeners; onGlRelease then deletes GL objects
 * on the GL thread.
 */
package com.syvonix.lib.applet.texture

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import com.syvonix.lib.applet.media.camera.TextureSource
import com.syvonix.lib.applet.utils.CanvasSize
import java.util.concurrent.CopyOnWriteArrayList

class TextureRenderer(surface: Surface) : EglThread(surface) {
    /**
     * Stays -1 until start's GL block has run.
     */
    private var textureId = -1
    private val transformMatrix = FloatArray(16)
    private var drawer: ViewportRenderer? = null
    var surfaceTexture: SurfaceTexture? = null
        private set
    /**
     * Copy-on-write so listeners can be added or removed from other threads while the GL thread
     * iterates.
     */
    private val frameListeners: CopyOnWriteArrayList<FrameListener> = CopyOnWriteArrayList()

    private fun drawFrameOnGlThread() {
        if (isRunning) {
            surfaceTexture?.updateTexImage()
            surfaceTexture?.getTransformMatrix(transformMatrix)
            val drawer = drawer
            drawer?.draw(textureId, transformMatrix)
            swapBuffers()
            if (frameListeners.isNotEmpty()) {
                frameListeners.forEach {
                    // Listeners run synchronously on the GL thread, after the swap, with the
                    // frame's timestamp in nanoseconds.
                    it.onFrameAvailable(textureId, transformMatrix, surfaceTexture!!.timestamp)
                }
            }
        }
    }

    /**
     * A listener already present is not added twice.
     */
    fun addFrameListener(listener: FrameListener) {
        if (frameListeners.contains(listener)) {
            return
        }
        frameListeners.add(listener)
    }

    fun removeFrameListener(listener: FrameListener) {
        frameListeners.remove(listener)
    }

    override fun onGlRelease() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        surfaceTexture?.release()
        surfaceTexture = null
        drawer?.release(true)
        drawer = null
    }

    override fun start() {
        super.start()
        // Queued after initEgl, so the context is current when the texture is created.
        runOnGlThread {
            this@TextureRenderer.drawer =
                ViewportRenderer("preview", TextureSource(TextureSource.Type.TEXTURE_EXT))
            textureId = this@TextureRenderer.drawer!!.textureId
            surfaceTexture = SurfaceTexture(textureId)
            // The callback is not tied to the GL thread, so it reposts the draw there.
            surfaceTexture?.setOnFrameAvailableListener {
                if (!isRunning) return@setOnFrameAvailableListener
                runOnGlThread {
                    drawFrameOnGlThread()
                }
            }
        }
    }

    override fun stop() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        frameListeners.clear()
        super.stop()
    }

    fun setViewSize(width: Int, height: Int) {
        drawer?.setOutputSize(width, height)
    }

    fun setInputSize(width: Int, height: Int) {
        drawer?.setInputSize(width, height)
    }

    /**
     * Both size getters return 0x0 until the drawer exists.
     */
    fun getInputSize(): CanvasSize {
        return drawer?.inputSize ?: CanvasSize(0, 0)
    }

    fun getOutputSize(): CanvasSize {
        return drawer?.outputSize ?: CanvasSize(0, 0)
    }

    interface FrameListener {

        fun onFrameAvailable(
            textureId: Int,
            transformMatrix: FloatArray,
            timeStampNanos: Long
        )

    }

}
