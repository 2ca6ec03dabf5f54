package com.syvonix.lib.applet.page.components.canvas

/**
 * The drawing context a canvas hands out from getContext.
 */
interface ICanvasContext {
    val iCanvas: ICanvas
}
