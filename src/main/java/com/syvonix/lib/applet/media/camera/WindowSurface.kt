/*
 * Wraps a Surface as an EGL window surface on an EglCore's display, config and context. Callers
 * make it current before drawing, may stamp a presentation time in nanoseconds, then swap buffers
 * to hand over the frame; release destroys the EGL surface first, then the Surface itself if
 * owned.
 */
package com.syvonix.lib.applet.media.camera

import android.opengl.EGL14
import android.opengl.EGLExt
import android.view.Surface

/**
 * An EGL window surface over [surface] in [eglCore]'s context; release frees the Surface too when
 * [releaseSurface].
 */
class WindowSurface(private val eglCore: EglCore, private val surface: Surface, private val releaseSurface: Boolean) {
    private val eglSurface = EGL14.eglCreateWindowSurface(
        eglCore.display, eglCore.config, surface, intArrayOf(EGL14.EGL_NONE), 0
    )

    fun makeCurrent() {
        EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)
    }

    fun setPresentationTime(nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs)
    }

    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(eglCore.display, eglSurface)

    fun release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface)
        if (releaseSurface) {
            surface.release()
        }
    }
}
