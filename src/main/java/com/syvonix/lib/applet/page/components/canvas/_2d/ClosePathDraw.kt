/*
 * Closes the shared path's current contour; PathGroupFactory appends it when a group doesn't end
 * with closePath.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath

internal object ClosePathDraw : (Canvas, MyPaint, RoundCornerPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, path: RoundCornerPath) {
        path.close()
    }
}
