/*
 * Owns a dedicated HandlerThread that holds an OpenGL ES 2 EGL context bound to a window surface,
 * optionally sharing objects with another context. start launches the thread, queues EGL setup as
 * its first message and then marks the instance running. runOnGlThread queues work only while
 * running, and checks again when that work runs. stop quits the looper, after which the thread's
 * run calls onGlRelease and tears down EGL on that same thread, so subclasses free GL objects
 * while the context is still current.
 */
package com.syvonix.lib.applet.texture

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface

open class EglThread(
    private val surface: Surface,
    private val sharedContext: EGLContext? = null
) {

    /**
     * Volatile because callers on other threads and the GL thread both read it.
     */
    @Volatile
    var isRunning = false
        private set
    /**
     * super.run() returns only once the looper has quit, so the cleanup after it runs on the
     * thread where the context is current and follows the last processed message.
     */
    private val glThread: HandlerThread by lazy {
        object : HandlerThread("GL-${hashCode()}") {
            override fun run() {
                super.run()
                onGlRelease()
                releaseEgl()
            }
        }
    }
    /**
     * HandlerThread hands out its looper only once the thread is alive, so this must first be
     * touched after glThread.start().
     */
    private val glHandler by lazy { Handler(glThread.looper) }
    private val display: EGLDisplay by lazy { EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY) }
    private var eglSurface: EGLSurface? = null
    private var eglContext: EGLContext? = null
    private val swapBufferRunnable: Runnable

    @Volatile
    private var drawing = false

    fun getEglContext(): EGLContext? {
        return eglContext
    }

    init {
        swapBufferRunnable = Runnable {
            drawing = false
            EGL14.eglSwapBuffers(display, eglSurface)
        }
    }

    /**
     * The check is repeated inside the post because stop may run between queuing and execution;
     * the block receives this instance as its receiver.
     */
    fun runOnGlThread(block: EglThread.() -> Unit) {
        if (!isRunning) return
        glHandler.post {
            if (!isRunning) return@post
            block(this)
        }
    }

    fun swapBuffers() {
        // Swaps only when called from the GL thread's looper; from any other thread nothing
        // reaches EGL.
        if (Looper.myLooper() == glThread.looper) {
            if (!isRunning) return
            EGL14.eglSwapBuffers(display, eglSurface)
        } else {
            // Off the GL thread nothing is swapped; only the message is built
            "Must call in Thread " + glThread.name
        }
    }

    /**
     * initEgl is posted before isRunning becomes true, so it is first in the queue, and
     * runOnGlThread rejects any block until then.
     */
    open fun start() {
        glThread.start()
        glHandler.post(this::initEgl)
        isRunning = true
    }

    /**
     * quit discards pending messages, and isRunning turning false makes any block already dequeued
     * return early.
     */
    open fun stop() {
        glThread.quit()
        isRunning = false
    }

    // Runs on the GL thread after its looper has quit, before EGL is released
    open fun onGlRelease() = Unit

    /**
     * Takes the first config with 8 bits per RGBA channel that is ES2-renderable, creates an ES2
     * context sharing with sharedContext when given, and binds it for both drawing and reading.
     */
    private fun initEgl() {
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE, 0,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val configNum = IntArray(1)
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, configNum, 0)
        val config = configs[0]
        val surfaceAttr = intArrayOf(EGL14.EGL_NONE)
        eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttr, 0)
        eglContext = EGL14.eglCreateContext(
            display,
            config,
            sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
            0
        )
        EGL14.eglMakeCurrent(
            display,
            eglSurface,
            eglSurface,
            eglContext
        )
    }

    /**
     * Destroys the surface, unbinds the context, destroys it, then terminates the display.
     */
    private fun releaseEgl() {
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT
        )
        EGL14.eglDestroyContext(display, eglContext)
        EGL14.eglTerminate(display)
    }

}
