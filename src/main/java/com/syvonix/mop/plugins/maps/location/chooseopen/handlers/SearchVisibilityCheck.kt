/*
 * Reports whether the search layout is shown: true only for View.VISIBLE, so both INVISIBLE and
 * GONE give false.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * Checks if searchLayout is visible
 */
object SearchVisibilityCheck : (LocationActivity) -> Boolean {
    override fun invoke(activity: LocationActivity) = activity.findViewById<LinearLayout>(R.id.searchLayout).visibility == View.VISIBLE
}
