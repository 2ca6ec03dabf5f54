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
            if (task.controller.checkSearchMode()) {
                // searchState에 좌표가 있고, 검색 주소 목록이 비어 있지 않음
                if (task.controller.searchState.location != null && !task.controller.searchAdapter.isEmpty()) {
                    task.controller.searchState.incrementPage()
                    // incrementPage() leaves location set, which the null check above saw.
                    task.controller.searchKeyword(task.controller.searchState.keyword, task.controller.searchState.location!!)
                }
            } else {
                // poiState에 좌표가 있고, 관심 주소 목록이 비어 있지 않음
                if (task.controller.poiState.location != null && !task.controller.poiAdapter.isEmpty()) {
                    task.controller.poiState.incrementPage()
                    // As in the search branch: the next page at the same location.
                    task.controller.loadPoiAt(task.controller.poiState.location!!)
                }
            }
        }

    }

    override fun execute() {
        controller.withActivity(MapStateCallback(this))
    }

}
