package com.syvonix.mop.plugins.maps.map.marker

import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * One provider's marker plumbing ([M] its marker, [O] its marker options): the map's marker and
 * info-window taps, bound by [bindMapListeners], go to [onMarkerClick] and [onInfoWindowClick]
 * (the owner of the markers sets them); markers made through [createInserter] are kept in
 * [createdMarkers].
 */
internal abstract class BaseMarkerManager<M, O> {

    /** A marker tap; true when it was handled (the SDK's own tap handling then does not run). */
    var onMarkerClick: ((M) -> Boolean)? = null

    /** A tap on a marker's info window (its callout). */
    var onInfoWindowClick: ((M) -> Unit)? = null

    val createdMarkers: MutableList<M> = ArrayList()

    abstract fun removeMarker(marker: M)

    abstract fun bindMapListeners()

    abstract fun createInserter(): BaseMarkerCreator

    fun handleMarkerClick(marker: M): Boolean = onMarkerClick?.invoke(marker) ?: false

    fun handleInfoWindowClick(marker: M) {
        onInfoWindowClick?.invoke(marker)
    }

    abstract inner class BaseMarkerCreator {
        /** Adds a marker with [options]; [oldMarker] is the page's marker it shows, if any. */
        abstract fun addMarker(options: O, oldMarker: Marker?): M

        @Suppress("UNCHECKED_CAST")
        fun onMarkerCreated(marker: Any?) {
            createdMarkers.add(marker as M)
        }
    }
}
