package com.syvonix.lib.applet.model

import com.google.gson.annotations.SerializedName

/**
 * insertCanvas / updateCanvas / removeCanvas: the canvas' id and type, where it goes (dp), and
 * whether the page's framework draws it with the newer engine (the `isNewCanvasSupported` the
 * service page was given).
 */
class CanvasParams(
    val canvasId: String? = null,
    val type: String? = null,
    val position: Position = Position(),
    @SerializedName("isNewCanvasSupported") private val newCanvasSupported: Boolean? = null
) {
    fun isNewCanvasSupported() = newCanvasSupported == true

    class Position(val left: Float? = null, val top: Float? = null, val width: Float? = null, val height: Float? = null)
}
