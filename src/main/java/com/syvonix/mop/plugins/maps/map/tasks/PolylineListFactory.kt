/*
 * Supplies a new, empty, mutable list of Tencent map polylines each time it is invoked.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import com.tencent.tencentmap.mapsdk.maps.model.Polyline

internal object PolylineListFactory : Function0<MutableList<Polyline>> {
    override fun invoke(): MutableList<Polyline> {
        return arrayListOf()
    }

}
