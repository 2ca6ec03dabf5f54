/*
 * Turns one lambda into a draw action that acts only while drawing. Create, prepare and recycle
 * are empty, so the action keeps no state of its own.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class OnDrawOnlyAction(private val onDrawBlock: (Canvas, MyPaint) -> Unit) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onPrepare(paint: MyPaint) {
    }

    override fun onRecycle() {
    }

}
