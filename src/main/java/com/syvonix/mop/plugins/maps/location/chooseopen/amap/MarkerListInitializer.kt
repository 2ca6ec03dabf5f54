/*
 * Creates a new empty marker ArrayList each time it is invoked.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.amap.api.maps.model.Marker

internal object MarkerListInitializer : () -> MutableList<Marker> {
    override fun invoke() = ArrayList<Marker>()
}
