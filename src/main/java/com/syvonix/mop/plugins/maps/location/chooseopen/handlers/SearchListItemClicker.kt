package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.adapter.BaseSearchItem
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.search.SearchLocationItem

/** Finds the search result that a tapped map marker stands for: the place at its position. */
internal class SearchListItemClicker(private val latLng: LatLng) : (BaseSearchItem<*>) -> Boolean {
    override fun invoke(item: BaseSearchItem<*>) = item is SearchLocationItem &&
        item.locationInfo.latitude == latLng.latitude && item.locationInfo.longitude == latLng.longitude
}
