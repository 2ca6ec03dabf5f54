/*
 * Updates the collapse button when the bottom sheet reaches a new state: expanded shows it,
 * collapsed hides it and the soft keyboard. Any other state, such as dragging, settling or hidden,
 * leaves the views untouched.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import android.widget.ImageView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.hideKeyboard
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * activity -> {
 *   state == BottomSheetBehavior.STATE_EXPANDED -> collapseBtn.visibility = View.VISIBLE
 *   state == BottomSheetBehavior.STATE_COLLAPSED -> { collapseBtn.visibility = View.GONE; hide the keyboard }
 * }
 */
class SheetStateAction(private val state: Int) : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            activity.findViewById<ImageView>(R.id.collapseBtn).visibility = View.VISIBLE
        }
        // Hiding the keyboard here means a collapsed sheet does not leave the keyboard open over
        // the map.
        if (state == BottomSheetBehavior.STATE_COLLAPSED) {
            activity.findViewById<ImageView>(R.id.collapseBtn).visibility = View.GONE
            hideKeyboard(activity)
        }
    }
}
