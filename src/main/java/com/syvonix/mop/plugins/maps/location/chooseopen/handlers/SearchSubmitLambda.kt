/*
 * Handles the search key. If the field still holds the keyword of the shown results and the list
 * is not empty, it picks the selected result and scrolls to it; otherwise it starts a search that
 * picks afterwards. Either way the bottom sheet collapses.
 */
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
        val submitQuery = PoiClickAction(c)
        val searchEdt = activity.findViewById<SearchEditText>(R.id.searchEdt)
        // Both checks are needed: matching text with an empty list, or a changed keyword, falls
        // through to a new search.
        if (searchEdt.text.toString() == c.searchState.keyword && c.searchAdapter.itemCount > 0) {
            // The selected place, or the first one when none is selected.
            val position = Math.max(0, c.searchAdapter.selector.index)
            submitQuery(position)
            c.withActivity(ScrollToPositionAction(position))
        } else {
            // While results are loading, no second search starts; the pick is queued through
            // afterLoading instead.
            val loading = c.searchAdapter.isLoading()
            if (loading) {
                c.afterLoading(ScrollTopDelayedAction(submitQuery))
            } else {
                binder.submitAction.submitSearch(query, true, ScrollTopRetryAction(submitQuery))
            }
        }
        c.collapseBottomSheet()
    }
}
