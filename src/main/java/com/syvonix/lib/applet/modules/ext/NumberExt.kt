package com.syvonix.lib.applet.modules.ext

/** A missing JSON number (NaN) becomes [defaultValue]. */
fun Double.orDefault(defaultValue: Number): Double = if (isNaN()) defaultValue.toDouble() else this
