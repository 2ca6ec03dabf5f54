package com.syvonix.lib.applet.externallib.wheel.provider

/** Gives the text a wheel shows for one of its items; null leaves the adapter's own label. */
interface LabelProvider {
    fun getLabel(item: Any?): String?
}
