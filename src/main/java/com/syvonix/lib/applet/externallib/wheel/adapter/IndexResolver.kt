package com.syvonix.lib.applet.externallib.wheel.adapter

/** Finds an item's position in an adapter; null leaves the adapter's own search. */
interface IndexResolver {
    fun resolve(adapter: ArrayWheelAdapter<*>, value: Any?): Int?
}
