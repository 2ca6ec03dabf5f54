/*
 * Function object that fetches the bottom sheet behavior attached to an activity's bottomSheet
 * layout.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal object BottomSheetGetter : (LocationActivity) -> BottomSheetBehavior<LinearLayout> {

    override fun invoke(p1: LocationActivity): BottomSheetBehavior<LinearLayout> {
        // from() throws unless the view sits in a CoordinatorLayout with a bottom sheet behavior
        // set.
        return BottomSheetBehavior.from(p1.findViewById<LinearLayout>(R.id.bottomSheet))
    }

}
