package com.syvonix.mop.plugins.maps.map.provider

/**
 * Colours as the page writes them: `#RRGGBB`, or `#RRGGBBAA` with the alpha last; anything else
 * (or none) gives [default], an ARGB value.
 */
object ColorUtils {
    @JvmStatic
    fun parseColor(color: String?, default: Long): Int {
        val hex = color?.trim()?.removePrefix("#") ?: return default.toInt()
        val value = hex.toLongOrNull(16) ?: return default.toInt()
        return when (hex.length) {
            6 -> (0xFF000000 or value).toInt()
            8 -> ((value and 0xFF) shl 24 or (value ushr 8)).toInt()
            else -> default.toInt()
        }
    }
}

internal fun String?.parseColor(default: Long): Int = ColorUtils.parseColor(this, default)
