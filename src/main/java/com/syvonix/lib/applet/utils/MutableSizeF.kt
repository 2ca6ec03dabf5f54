package com.syvonix.lib.applet.utils

/**
 * A logical size that a resize updates in place.
 */
class MutableSizeF(override var width: Float, override var height: Float) : SizeF(width, height) {
    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
