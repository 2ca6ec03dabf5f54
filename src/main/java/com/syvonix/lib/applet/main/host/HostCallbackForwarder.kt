/*
 * Function object that wraps a listener callback; invoke and forward both pass the listener
 * straight to it.
 */
package com.syvonix.lib.applet.main.host

internal class HostCallbackForwarder(
    private val callback: (Host.HostListener) -> Unit
) : (Host.HostListener) -> Unit {

    override fun invoke(listener: Host.HostListener) {
        forward(listener)
    }

    fun forward(listener: Host.HostListener) {
        callback(listener)
    }
}
