/*
 * Returns a new, empty, mutable list of Long values on every call.
 */
package com.syvonix.mop.plugins.maps.map.tasks

internal object LongListFactory : Function0<MutableList<Long>> {
    override fun invoke(): MutableList<Long> {
        return arrayListOf()
    }

}
