/*
 * Function object that jumps the searchRv results list back to its first position without
 * animation; its body matches ScrollToTopAction.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object SearchScrollAction : (LocationActivity) -> Unit {

    override fun invoke(p1: LocationActivity) {
        p1.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
    }

}
