/*
 * Abstracts over camera ids, reporting the current id and whether it is one of the front or back
 * ids.
 */
package com.syvonix.lib.applet.camera4

interface CameraIdProvider<ID> {

    fun getCurrentId(): ID

    /**
     * Only the two listed ids count, so any other camera id reports unavailable.
     */
    fun isAvailable(id: ID): Boolean =
        getAvailableIds().facingBack == id || getAvailableIds().facingFront == id

    fun isCurrentAvailable(): Boolean = isAvailable(getCurrentId())

    fun getAvailableIds(): AvailableCameraIds<ID>

    data class AvailableCameraIds<ID>(
        val facingFront: ID,
        val facingBack: ID
    )

    object Placeholder
}
