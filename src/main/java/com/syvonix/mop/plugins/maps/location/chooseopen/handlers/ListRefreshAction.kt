/*
 * Calls clearMarkers on the given map fragment; its body matches ItemRefreshAction, kept as a
 * separate object.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment

internal object ListRefreshAction : (MapFragment<*>) -> Unit {

    override fun invoke(p1: MapFragment<*>) {
        p1.clearMarkers()
    }

}
