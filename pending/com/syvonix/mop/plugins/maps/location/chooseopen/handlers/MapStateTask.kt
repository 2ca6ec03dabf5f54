package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.adapter.MapTask
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * Reloads the active list (search or POI) at its saved coordinates, but only when that list's
 * adapter is non-empty.
 */
internal class MapStateTask(private val controller: ChooseController) : MapTask() {

    private class MapStateCallback(private val task: MapStateTask) : (LocationActivity) -> Unit {

        override fun invoke(p1: LocationActivity) {
            // Which state is reloaded depends only on isSearching. The other list is left
            // untouched.
            if (task.controller.isSearching) {
                // searchState에 좌표가 있고, 검색 주소 목록이 비어 있지 않음
                if (task.controller.searchState.latLng != null && !task.controller.searchAdapter.isEmpty()) {
                    task.controller.searchState.release()
                    // The !! relies on release() leaving latLng set, because the null check ran
                    // before release().
                    task.controller.setKeyword(task.controller.searchState.keyword, task.controller.searchState.latLng!!)
                }
            } else {
                // poiState에 좌표가 있고, 관심 주소 목록이 비어 있지 않음
                if (task.controller.poiState.latLng != null && !task.controller.poiAdapter.isEmpty()) {
                    task.controller.poiState.release()
                    // Same ordering rule as the search branch: release() runs first, then latLng
                    // is read again with !!.
                    task.controller.onLoadPoiAt(task.controller.poiState.latLng!!)
                }
            }
        }

    }

    override fun execute() {
        controller.withActivity(MapStateCallback(this))
    }

}
