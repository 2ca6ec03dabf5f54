/*
 * Reads the platform's short animation time in milliseconds from the activity's resources, as a
 * Long.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object ShortAnimDuration : (LocationActivity) -> Long {

    override fun invoke(p1: LocationActivity): Long {
        return p1.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

}
