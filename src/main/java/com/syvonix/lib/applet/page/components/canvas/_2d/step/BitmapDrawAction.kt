/*
 * Base for draw steps that own one bitmap. onDraw passes it to the subclass's onDrawBitmap only
 * while it is non-null and unrecycled, and onRecycle frees it and clears the field so later draws
 * skip it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Bitmap
import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

abstract class BitmapDrawAction(var bitmap: Bitmap?) : OnDrawAction {

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        val bitmap = this.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            onDrawBitmap(canvas, bitmap)
        }
    }

    abstract fun onDrawBitmap(canvas: Canvas, bitmap: Bitmap)

    override fun onRecycle() {
        val bitmap = this.bitmap
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
            this.bitmap = null
        }
    }

}
