package com.syvonix.mop.plugins.maps.input

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** Bitmaps for map marker icons. */
object BitmapUtils {

    /** A 1×1 transparent icon, for a marker whose own icon is still loading. */
    fun createEmptyBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** The view drawn at its own measured size (at least 1×1). */
    fun fromView(view: View): Bitmap {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
