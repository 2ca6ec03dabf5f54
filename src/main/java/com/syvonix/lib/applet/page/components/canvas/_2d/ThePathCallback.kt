package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundCornerPath

// Unpacks the (path, prepared value) pair and hands both to onDraw
class ThePathCallback<T>(
    private val onDraw: (Canvas, MyPaint, RoundCornerPath, T) -> Unit
) : (Canvas, MyPaint, Pair<RoundCornerPath, T>) -> Unit {

    override fun invoke(
        canvas: Canvas,
        paint: MyPaint,
        pair: Pair<RoundCornerPath, T>
    ) {
        // The path goes before the prepared value, matching the argument order of the
        // four-argument onDraw.
        onDraw.invoke(canvas, paint, pair.first, pair.second)
    }
}
