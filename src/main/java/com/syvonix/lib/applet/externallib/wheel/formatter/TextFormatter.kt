package com.syvonix.lib.applet.externallib.wheel.formatter

import com.syvonix.lib.applet.externallib.wheel.provider.LabelProvider

/** Turns a wheel's item of type T into the text shown for it. */
abstract class TextFormatter<T> : LabelProvider {
    abstract fun formatText(item: T): Any

    @Suppress("UNCHECKED_CAST")
    override fun getLabel(item: Any?): String? = item?.let { formatText(it as T).toString() }
}
