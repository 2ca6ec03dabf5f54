/*
 * Supplies a new, empty, mutable list of Tencent SDK markers on every invocation.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import com.tencent.tencentmap.mapsdk.maps.model.Marker

internal object TencentMarkerListFactory : Function0<MutableList<Marker>> {
    override fun invoke(): MutableList<Marker> {
        return arrayListOf()
    }

}
