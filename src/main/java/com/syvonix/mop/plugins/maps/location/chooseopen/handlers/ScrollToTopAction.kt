package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * Moves the search results back to the first position.
 */
internal object ScrollToTopAction : (LocationActivity) -> Unit {

    override fun invoke(p1: LocationActivity) {
        // Passes position 0 to the RecyclerView with id searchRv.
        p1.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
    }

}
