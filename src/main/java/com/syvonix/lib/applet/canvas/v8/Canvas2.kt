package com.syvonix.lib.applet.canvas.v8

/**
 * A canvas of a V8 runtime, kept by CanvasManager2 by its id (empty until the script names it).
 */
interface Canvas2 {
    var canvasId: String
    val style: CanvasStyle
}
