package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintState.LineDash
import com.syvonix.lib.applet.modules.log.FLog

internal object LineDashApplier {

    fun apply(context: CanvasContext, lineDash: LineDash) {
        // Fewer than two intervals are logged and dropped, and the context's dash is left as it
        // was.
        if (lineDash.intervals.size >= 2) {
            context.setLineDash(lineDash)
        } else {
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }

}
