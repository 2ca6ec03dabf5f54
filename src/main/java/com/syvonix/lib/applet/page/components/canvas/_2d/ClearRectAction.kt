/*
 * Clears a rectangle of the canvas to fully transparent pixels, taking x, y, width and height from
 * the JSON arguments.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.RectF

import org.json.JSONArray

class ClearRectAction(
    private val args: JSONArray
) : Canvas2DContext.CreateExtraAction<RectF>() {
    override fun onCreateExtra(): RectF {
        args.optDouble(0).toFloat().run {
            // Converts x, y, width and height to left, top, right and bottom. For example,
            // arguments [10, 20, 30, 40] give RectF(10, 20, 40, 60).
            return RectF(
                this,
                args.optDouble(1).toFloat(),
                args.optDouble(2).toFloat() + this,
                args.optDouble(3).toFloat() + args.optDouble(1).toFloat()
            )
        }
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint, rect: RectF) {
        // Saving and restoring around the clip limits the clear to this rectangle and leaves the
        // earlier clip for later steps.
        canvas.save()
        canvas.clipRect(rect)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }
}
