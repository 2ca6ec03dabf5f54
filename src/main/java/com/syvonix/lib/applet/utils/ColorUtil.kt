package com.syvonix.lib.applet.utils

import android.graphics.Color

/** Colours as the applet's pages write them. */
object ColorUtil {

    /**
     * "#rgb", "#rrggbb", "#rrggbbaa" (alpha last, as in CSS), "rgb(r, g, b)", "rgba(r, g, b, a)"
     * (a from 0 to 1) or a colour name; transparent for none or one that can't be read.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val c = color?.trim()?.lowercase() ?: return Color.TRANSPARENT
        return try {
            when {
                c.startsWith("#") && c.length == 4 ->
                    Color.parseColor("#" + c.substring(1).map { "$it$it" }.joinToString(""))
                c.startsWith("#") && c.length == 9 ->
                    Color.parseColor("#" + c.substring(7) + c.substring(1, 7))
                c.startsWith("rgb") -> {
                    val parts = c.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
                    val alpha = parts.getOrNull(3)?.toFloat() ?: 1f
                    Color.argb((alpha * 255).toInt(), parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                else -> Color.parseColor(c)
            }
        } catch (e: RuntimeException) {
            Color.TRANSPARENT
        }
    }
}
