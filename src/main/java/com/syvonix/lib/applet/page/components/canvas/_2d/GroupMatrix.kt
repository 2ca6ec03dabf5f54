/*
 * Supplies a fresh Matrix that the path group's scale step reuses.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix

internal object GroupMatrix : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
