/*
 * Function object that returns a new empty mutable marker list, used as a lazy initializer.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.tencent.tencentmap.mapsdk.maps.model.Marker

internal object MarkerListFactory : () -> MutableList<Marker> {

    override fun invoke(): MutableList<Marker> {
        return mutableListOf()
    }
}
