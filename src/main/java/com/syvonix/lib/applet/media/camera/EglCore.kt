/*
 * Sets up an EGL14 display, one RGBA8888 GLES 2 config and a context for window surfaces to draw
 * in. The constructor initializes the display, chooses a config and creates a context that shares
 * objects with sharedContext when one is given; release unbinds, destroys the context and
 * terminates the display.
 */
package com.syvonix.lib.applet.media.camera

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt

/**
 * An EGL14 display and a GLES 2 context sharing [sharedContext]'s textures. Flag 1 asks for a
 * config that can record (EGL_RECORDABLE_ANDROID).
 */
class EglCore(sharedContext: EGLContext?, flags: Int) {
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val config: EGLConfig?
    val context: EGLContext

    init {
        val version = IntArray(2)
        // The major and minor versions land in version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1)
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        if (flags and FLAG_RECORDABLE != 0) {
            attributes += listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1)
        }
        // The attribute list must end with EGL_NONE, so it is appended after the optional
        // recordable pair.
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(display, attributes.toIntArray(), 0, configs, 0, 1, IntArray(1), 0)
        // Only one config is asked for; the slot stays null when none matches.
        config = configs[0]
        context = EGL14.eglCreateContext(
            display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
    }

    fun release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
    }

    private companion object {
        const val FLAG_RECORDABLE = 1
    }
}
