/*
 * Factory the adapter context uses to turn a location info into a search location item; each call
 * builds a new item from the given info.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.adapter.AdapterContext
import com.syvonix.mop.plugins.maps.search.SearchLocationItem
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

internal object PoiLocationItemFactory : AdapterContext.PoiItemFactory<LocationInfo>() {

    override fun create(info: LocationInfo): SearchLocationItem {
        return SearchLocationItem(info, "")
    }

}
