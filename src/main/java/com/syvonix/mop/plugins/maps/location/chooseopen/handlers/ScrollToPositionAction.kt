package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/** Moves the search results to the given position, fixed at construction. */
internal class ScrollToPositionAction(private val position: Int) : (LocationActivity) -> Unit {

    override fun invoke(p1: LocationActivity) {
        // The position is passed through without any range check.
        p1.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(position)
    }

}
