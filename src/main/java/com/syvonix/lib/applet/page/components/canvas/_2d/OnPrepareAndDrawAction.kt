/*
 * Turns two lambdas into a draw action whose first block runs when the step is prepared and whose
 * second block runs when it draws, while create and recycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class OnPrepareAndDrawAction(
    private val onCreateBlock: (MyPaint) -> Unit,
    private val onDrawBlock: (Canvas, MyPaint) -> Unit
) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onPrepare(paint: MyPaint) {
        // The block named onCreateBlock is called here, from onPrepare rather than onCreate.
        onCreateBlock(paint)
    }

    override fun onRecycle() {
    }
}
