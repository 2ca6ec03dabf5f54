/*
 * Empties the shared path; PathGroupFactory puts it first when a group doesn't begin with
 * beginPath.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath

/**
 * RoundCornerPath重置
 */
internal object ResetDraw : (Canvas, MyPaint, RoundCornerPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, path: RoundCornerPath) {
        path.reset()
    }

}
