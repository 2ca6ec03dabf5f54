package com.syvonix.lib.applet.page.components.canvas

import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject

/**
 * A canvas of a page: a view on screen or a bitmap off screen, drawn by its canvas context.
 */
interface ICanvas {
    val canvasId: String

    val canvasContext: ICanvasContext

    fun getContext(): Context

    fun getContext(contextType: String, options: JSONObject?): ICanvasContext

    /** Draws the context's steps again. */
    fun renderer()

    fun getBitmap(): Bitmap

    fun getWidthDp(): Float

    fun getHeightDp(): Float

    /** Device pixels per logical (CSS) pixel. */
    fun getPixelRatioX(): Float = getContext().resources.displayMetrics.density

    fun getPixelRatioY(): Float = getContext().resources.displayMetrics.density
}
