/*
 * Draw step for arcTo: it only edits the shared path and leaves the canvas and paint untouched.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.ArcTo

/**
 * ArcTo绘制
 */
internal object ArcToDraw : (Canvas, MyPaint, RoundCornerPath, ArcTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, state: RoundCornerPath, data: ArcTo) {
        // The two points and the radius are passed straight through, in the order the ArcTo record
        // holds them.
        state.addRoundCorner(data.x1, data.y1, data.x2, data.y2, data.radius)
    }
}
