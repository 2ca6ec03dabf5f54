/*
 * Function object that calls clearMarkers on whatever map fragment it is given, whatever its type
 * parameter.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment

internal object ItemRefreshAction : (MapFragment<*>) -> Unit {

    override fun invoke(p1: MapFragment<*>) {
        p1.clearMarkers()
    }

}
