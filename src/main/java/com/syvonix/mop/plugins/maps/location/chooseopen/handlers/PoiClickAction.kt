/*
 * Handles a click on a search result by its position: if the item there is a search location, it
 * marks that place on the map and moves the map to it. Items of other types are ignored, with no
 * marker change and no map movement.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.search.SearchLocationItem
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

internal class PoiClickAction(private val controller: ChooseController) : (Int) -> Unit {

    private class PoiMarkerAction(private val info: LocationInfo) : (MapFragment<*>) -> Unit {

        override fun invoke(p1: MapFragment<*>) {
            // Unlike PoiAddAction, this passes a drawable, so the selected marker uses the history
            // item icon.
            p1.selectMarker(
                info.latitude,
                info.longitude,
                R.drawable.fin_mop_plugins_map_poi_history_item
            )
        }

    }

    override fun invoke(p1: Int) {
        when (val item = controller.searchAdapter.get(p1)) {
            is SearchLocationItem -> {
                val info = item.locationInfo
                controller.runWithPresenter(PoiMarkerAction(info))
                controller.moveTo(info.latitude, info.longitude, null, true)
            }
        }
    }

}
