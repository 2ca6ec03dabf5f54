package com.syvonix.lib.applet.page.components.canvas

import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.size.CanvasContextAttributes

/**
 * The drawing context a canvas hands out from getContext.
 */
interface ICanvasContext {
    val iCanvas: ICanvas

    enum class Type { TWO_D }

    fun getCanvasType(): Type = Type.TWO_D

    fun isContextLost(): Boolean = false

    fun getContextAttributes(): CanvasContextAttributes = CanvasContextAttributes()

    /** A context drawn from a game's V8 runtime is handed that runtime. */
    fun initV8Runtime(v8: V8) {}

    fun isV8RuntimeInitialized(): Boolean = false
}
