package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object ScrollToTopAction : (LocationActivity) -> Unit {

    override fun invoke(p1: LocationActivity) {
        // Passes position 0 to the RecyclerView with id searchRv.
        p1.findViewById<RecyclerView>(R.id.searchRv).j1(0)
    }

}
