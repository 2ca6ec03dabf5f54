/*
 * Applied on each slide of the bottom sheet with the sheet's visible height and new slide offset.
 * It lifts the map by half that height, passes half to the map fragment, and toggles the collapse
 * button by slide direction while the sheet settles.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Moves the map along with the bottom sheet and, while the sheet settles,
 * shows or hides collapseBtn depending on the slide direction.
 */
class SlideOffsetAction(private val listener: BottomSheetStateListener, private val offset: Float, private val slideOffset: Float) : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        // e.g. a 600 px sheet moves the map layout 300 px up.
        activity.findViewById<FrameLayout>(R.id.mapLayout).translationY = offset / -2.0f
        listener.mapFragment.setMapType((offset).toInt() / 2)
        // Compares this offset with the one the listener last stored; e.g. 0.6 after 0.4 gives
        // 0.2, a sheet moving toward expanded, while a negative value means it is moving down.
        val f = slideOffset - listener.slideOffset
        // Acting only during STATE_SETTLING leaves drags to the user and final states to
        // SheetStateAction.
        if (f > 0 && activity.findViewById<ImageView>(R.id.collapseBtn).visibility == View.GONE && listener.state == BottomSheetBehavior.STATE_SETTLING) {
            activity.findViewById<ImageView>(R.id.collapseBtn).visibility = View.VISIBLE
        }
        if (f < 0 && activity.findViewById<ImageView>(R.id.collapseBtn).visibility == View.VISIBLE && listener.state == BottomSheetBehavior.STATE_SETTLING) {
            activity.findViewById<ImageView>(R.id.collapseBtn).visibility = View.GONE
        }
    }
}
