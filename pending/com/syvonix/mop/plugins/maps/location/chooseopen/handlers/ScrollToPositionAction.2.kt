package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/** Moves the search results to the given position. */
class ScrollToPositionAction(private val position: Int) : (LocationActivity) -> Unit {
    /**
     * The position is fixed at construction and used whenever the action runs later.
     */
    override fun invoke(activity: LocationActivity) = activity.findViewById<RecyclerView>(R.id.searchRv).j1(position)
}
