package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.font.PaintState.LineDash

internal object LineDashApplier {

    fun apply(context: CanvasContext, lineDash: LineDash) {
        // An odd count of intervals is repeated to an even one ([5] becomes [5, 5]); an empty
        // list is passed on too, and means solid lines.
        val intervals = lineDash.intervals
        context.setLineDash(if (intervals.size % 2 == 0) lineDash else LineDash(intervals + intervals, lineDash.phase))
    }

}
