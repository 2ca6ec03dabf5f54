/*
 * Supplies a fresh Matrix that the clip group's scale step reuses.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix

internal object ClipMatrix : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
