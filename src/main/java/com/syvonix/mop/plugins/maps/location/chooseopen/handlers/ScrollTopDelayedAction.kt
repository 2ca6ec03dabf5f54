/*
 * No-argument wrapper that runs the given click action for position 0.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

internal class ScrollTopDelayedAction(private val action: PoiClickAction) : () -> Unit {

    override fun invoke() {
        action.invoke(0)
    }

}
