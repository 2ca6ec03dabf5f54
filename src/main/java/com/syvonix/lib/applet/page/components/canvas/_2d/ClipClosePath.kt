/*
 * Closes the shared path's current contour; ClipPathGroupFactory appends it when no clip child is
 * closePath.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.path.RoundCornerPath

internal object ClipClosePath : (Canvas, MyPaint, RoundCornerPath) -> Unit {

    override fun invoke(canvas: Canvas, paint: MyPaint, path: RoundCornerPath) {
        path.close()
    }

}
