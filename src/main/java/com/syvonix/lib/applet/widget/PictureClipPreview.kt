package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The image editor's preview, written from its callers: the picture, whole and centred in the
 * view; [reset] shows it again as it was given.
 */
class PictureClipPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setBitmapResource(bitmap: Bitmap?) {
        setImageBitmap(bitmap)
    }

    fun reset() {
        scaleType = ScaleType.FIT_CENTER
        imageMatrix = null
    }
}
