/*
 * Draw step for bezierCurveTo: it extends the shared path with a cubic segment and draws nothing
 * itself.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.BezierCurveTo

/**
 * BezierCurveTo绘制
 */
internal object BezierCurveToDraw : (Canvas, MyPaint, RoundCornerPath, BezierCurveTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, state: RoundCornerPath, data: BezierCurveTo) {
        // Both control points come before the end point, the order Path.cubicTo takes.
        state.cubicTo(data.cp1x, data.cp1y, data.cp2x, data.cp2y, data.x, data.y)
    }
}
