package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.widget.SearchEditText

/**
 * Handles a search submitted from the search field.
 */
class SearchSubmitLambda(private val binder: SearchViewBinder, private val activity: LocationActivity) :
    (String) -> Unit {
    override fun invoke(query: String) {
        val c = binder.controller
        val submitQuery = PoiClickAction(this)
        val searchEdt = activity.findViewById<SearchEditText>(R.id.searchEdt)
        // When the field still holds the last searched keyword and results exist, the current list
        // is reused instead of searching again.
        if (searchEdt.text.toString() == c.lastSearch.keyword && c.searchAdapter.itemCount > 0) {
            // The position is never negative, even if the footer count is.
            val position = Math.max(0, c.searchAdapter.footer.count)
            submitQuery.selectPoi(position)
            c.withActivity(SearchResultScrollAction(position))
        } else {
            val loading = c.searchAdapter.isLoading()
            // While a search is still loading, the scroll waits for it to finish instead of
            // starting a second search.
            if (loading) {
                c.afterLoading(ScrollTopDelayedAction(submitQuery))
            } else {
                binder.submitAction.submitSearch(query, true, ScrollTopRetryAction(submitQuery))
            }
        }
        // The collapse request runs after every submit, whichever branch was taken.
        c.onCollapseRequest()
    }
}
