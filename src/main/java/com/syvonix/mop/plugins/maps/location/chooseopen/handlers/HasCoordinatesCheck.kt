/*
 * Reports whether the activity was started with both latitude and longitude extras; if either one
 * is missing, it gives false.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object HasCoordinatesCheck : (LocationActivity) -> Boolean {

    override fun invoke(p1: LocationActivity): Boolean {
        return p1.intent.hasExtra("latitude") && p1.intent.hasExtra(
            "longitude"
        )
    }

}
