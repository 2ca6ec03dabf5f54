/*
 * Turns one lambda into a draw action that only changes the paint in the prepare phase. Create,
 * draw and recycle do nothing, so the action never touches the canvas.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class OnPrepareOnlyAction(private val onPrepareBlock: (MyPaint) -> Unit) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
        onPrepareBlock(paint)
    }

    override fun onRecycle() {
    }
}
