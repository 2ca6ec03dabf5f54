package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * Moves the search results back to the first position.
 */
object ScrollToTopAction : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        // Makes the same call as ScrollToPositionAction, fixed at position 0.
        activity.findViewById<RecyclerView>(R.id.searchRv).j1(0)
    }
}
