/*
 * Turns a drawImage call into a draw step backed by an ImageStepAction. Before the step is
 * returned, the action starts loading its image with a callback that logs the canvas id and method
 * name and then invalidates canvas2D, so the queued step is drawn again once the image is ready.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class DrawImageStepFactory(
    val factory: CanvasFactoryMapInitializer
) : Function2<String, JSONArray, DrawStep> {

    override fun invoke(method: String, args: JSONArray): DrawStep {
        // The same args array serves both as the call's arguments and as the draw arguments that
        // ImageDrawAction reads.
        val onDraw = ImageStepAction(
            this@DrawImageStepFactory,
            method,
            args,
            factory.canvas2D.context,
            args
        )
        // Load the image, then redraw once it is available
        onDraw.execute(factory.canvas2D.context) {
            FLog.d(
                "Canvas2DContext",
                "execute(${factory.canvas2D.iCanvas.canvasId} - $method)"
            )
            factory.canvas2D.invalidate()
        }
        return factory.canvas2D.newStep(onDraw)
    }
}
