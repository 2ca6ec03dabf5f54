/*
 * Supplies a new, empty, mutable list of Tencent map circles each time it is invoked.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import com.tencent.tencentmap.mapsdk.maps.model.Circle

internal object CircleListFactory : Function0<MutableList<Circle>> {
    override fun invoke(): MutableList<Circle> {
        return arrayListOf()
    }

}
