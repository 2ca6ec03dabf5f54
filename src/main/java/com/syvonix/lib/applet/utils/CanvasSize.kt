package com.syvonix.lib.applet.utils

/**
 * A size in pixels.
 */
open class CanvasSize(protected var w: Int, protected var h: Int) {
    fun width(): Int = w
    fun height(): Int = h
}
