package com.syvonix.lib.applet.canvas.v8

/**
 * A canvas of a V8 runtime, kept by V8CanvasManager by its id (empty until the script names it).
 */
interface V8Canvas {
    var canvasId: String
    val style: CanvasStyle
}
