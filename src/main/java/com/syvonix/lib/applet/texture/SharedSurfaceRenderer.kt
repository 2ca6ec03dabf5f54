/*
 * Mirrors frames from a TextureRenderer onto a second Surface from its own thread. Setup, posted
 * to that thread, builds an EglCore sharing the renderer's context so the renderer's external
 * texture id is usable here, wraps the surface and sizes a ViewportRenderer from the renderer.
 * Frame callbacks arrive on the renderer's GL thread and are reposted here to draw and swap.
 * release unregisters and quits the thread, whose run then frees the filter, window surface and
 * EglCore.
 */
package com.syvonix.lib.applet.texture

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.syvonix.lib.applet.media.camera.EglCore
import com.syvonix.lib.applet.media.camera.TextureSource
import com.syvonix.lib.applet.media.camera.WindowSurface
import com.syvonix.lib.applet.utils.CanvasSize

class SharedSurfaceRenderer(private val surface: Surface) :
    TextureRenderer.FrameListener {
    private var eglCore: EglCore? = null
    private var windowSurface: WindowSurface? = null
    private var renderer: TextureRenderer? = null
    private var filter: ViewportRenderer? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Returns the handler so callers can queue more work; if the surface is invalid when setup
     * runs, renderer stays null and every frame is ignored.
     */
    fun start(renderer: TextureRenderer, canvasSize: CanvasSize? = null): Handler {
        thread = object : HandlerThread("SharedSurfaceThread") {
            override fun run() {
                super.run()
                filter?.release(true)
                filter = null
                windowSurface?.release()
                windowSurface = null
                eglCore?.release()
                eglCore = null
            }
        }
        thread?.start()
        // looper waits until the just-started thread has prepared it.
        handler = Handler(thread!!.looper)
        handler!!.post {
            if (!surface.isValid) return@post
            eglCore = EglCore(renderer.getEglContext(), 1)
            windowSurface = WindowSurface(eglCore!!, surface, false).apply {
                makeCurrent()
            }
            filter =
                ViewportRenderer("share", TextureSource(TextureSource.Type.TEXTURE_EXT)).apply {
                    val size = renderer.getInputSize()
                    setInputSize(size.width(), size.height());
                    // canvasSize, when given, replaces the renderer's output size as this
                    // surface's target.
                    val oSize = canvasSize ?: renderer.getOutputSize()
                    setOutputSize(oSize.width(), oSize.height())
                }
            // The listener is registered and renderer assigned only after the GL objects exist, so
            // hasRenderer gates frame drawing until then.
            renderer.addFrameListener(this)
            this.renderer = renderer
        }
        return handler!!
    }

    fun hasRenderer(): Boolean {
        return renderer != null
    }

    /**
     * quitSafely lets messages already queued, including the filter release, run before the loop
     * ends; the thread's run then releases the window surface and EglCore.
     */
    fun release() {
        renderer?.removeFrameListener(this)
        renderer = null
        handler?.post {
            filter?.release(true)
            filter = null
        }
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /**
     * Invoked on the renderer's GL thread; the draw is reposted to this thread, where the shared
     * context and window surface are current.
     */
    override fun onFrameAvailable(textureId: Int, transformMatrix: FloatArray, timeStampNanos: Long) {
        if (!hasRenderer()) return
        handler?.post {
            if (!hasRenderer()) return@post
            windowSurface?.setPresentationTime(timeStampNanos)
            filter?.draw(textureId, transformMatrix)
            windowSurface?.swapBuffers()
        }
    }
}
