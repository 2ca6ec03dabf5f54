/*
 * Draw step for quadraticCurveTo: it adds a quadratic segment to the shared path and draws nothing
 * itself.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.QuadraticCurveTo

/**
 * QuadraticCurveTo绘制
 */
internal object QuadraticCurveToDraw : (Canvas, MyPaint, RoundCornerPath, QuadraticCurveTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, state: RoundCornerPath, data: QuadraticCurveTo) {
        // The control point comes first, then the end point, the order Path.quadTo takes.
        state.quadTo(data.cpx, data.cpy, data.x, data.y)
    }
}
