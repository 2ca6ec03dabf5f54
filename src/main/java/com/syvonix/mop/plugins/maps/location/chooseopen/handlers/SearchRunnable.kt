/*
 * Runs one debounced search: it empties the result list, redraws the map and clears its markers,
 * then cancels any keyword search and shows the empty footer for a blank query, or submits the
 * query otherwise.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

/** Runs the delayed search for the text typed into the search field. */
class SearchRunnable(private val task: SearchTimerTask, private val query: String) : Runnable {
    override fun run() {
        val controller = task.watcher.binder.controller
        controller.searchAdapter.clear()
        controller.redrawMapView()
        controller.runWithPresenter(ClearCallbackAction)
        if (query.isEmpty()) {
            controller.searchAdapter.showEmptyFooter()
            controller.poiSearcher?.cancelKeywordSearch()
        } else {
            task.watcher.binder.submitAction.submitSearch(query, false)
        }
    }
}
