/*
 * Supplies a new, empty, mutable list of the plugin's own Marker model on each call.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import com.syvonix.mop.plugins.maps.map.model.Marker

internal object MarkerListFactory : Function0<MutableList<Marker>> {
    override fun invoke(): MutableList<Marker> {
        return arrayListOf()
    }

}
