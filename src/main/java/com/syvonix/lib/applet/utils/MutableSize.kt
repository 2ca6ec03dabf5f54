package com.syvonix.lib.applet.utils

/**
 * A pixel size that a resize updates in place.
 */
class MutableSize(width: Int, height: Int) : CanvasSize(width, height) {
    fun set(width: Int, height: Int) {
        w = width
        h = height
    }

    fun isEmpty(): Boolean = w <= 0 || h <= 0
}
