package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment

/** Clears the markers of the map fragment before a new search. */
object ClearCallbackAction : (MapFragment<*>) -> Unit {
    override fun invoke(fragment: MapFragment<*>) {
        // Any MapFragment type argument is accepted, since only clearMarkers is called.
        fragment.clearMarkers()
    }
}
