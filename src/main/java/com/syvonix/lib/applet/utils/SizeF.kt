package com.syvonix.lib.applet.utils

/**
 * A size in logical (dip) units.
 */
open class SizeF(open val width: Float, open val height: Float)
