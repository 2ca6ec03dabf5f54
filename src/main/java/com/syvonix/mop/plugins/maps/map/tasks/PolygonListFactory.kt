/*
 * Supplies a new, empty, mutable list of Tencent map polygons each time it is invoked.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import com.tencent.tencentmap.mapsdk.maps.model.Polygon

internal object PolygonListFactory : Function0<MutableList<Polygon>> {
    override fun invoke(): MutableList<Polygon> {
        return arrayListOf()
    }

}
