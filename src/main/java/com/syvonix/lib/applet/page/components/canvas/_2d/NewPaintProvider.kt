/*
 * Supplies a new MyPaint built with its no-argument constructor on each call, packaged as a
 * shareable function object.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

object NewPaintProvider : Function0<MyPaint> {
    override fun invoke(): MyPaint {
        return MyPaint()
    }
}
