/*
 * Each time it is invoked, reads array indexes 0 to 4 as x1, y1, x2, y2 and radius into a new
 * Canvas2DContext.ArcTo, and a missing index becomes NaN.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class ArcToProvider(private val array: JSONArray) : Function0<Canvas2DContext.ArcTo> {

    override fun invoke(): Canvas2DContext.ArcTo {
        val x1 = array.optDouble(0).toFloat()
        val y1 = array.optDouble(1).toFloat()
        val x2 = array.optDouble(2).toFloat()
        val y2 = array.optDouble(3).toFloat()
        val r = array.optDouble(4).toFloat()
        return Canvas2DContext.ArcTo(
            x1,
            y1,
            x2,
            y2,
            r
        )
    }

}
