package com.syvonix.lib.applet.canvas.lifecycle

/** The life of a canvas view's drawing surface and thread (written from its caller, J2v8GameExecutor). */
interface CanvasLifecycle {
    interface Listener {
        fun onSurfaceCreated()

        fun onSurfaceDestroyed()

        fun onThreadCreated()

        fun onThreadDestroyed()
    }
}
