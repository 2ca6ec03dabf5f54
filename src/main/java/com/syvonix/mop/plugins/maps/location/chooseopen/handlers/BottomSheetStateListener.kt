package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Tracks the last state and slide offset of the bottom sheet and updates the activity's views.
 */
class BottomSheetStateListener(private val controller: ChooseController, internal val mapFragment: MapFragment<*>) : BottomSheetBehavior.BottomSheetCallback() {
    var state = 0
        internal set
    var slideOffset = 0F
        internal set

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // f runs linearly from the peek height at offset 0 to the full sheet height at offset 1, e.g. 200 +
        // (1000 − 200) · 0.5 = 600.
        val f = controller.bottomSheetBehavior.peekHeight + (bottomSheet.height - controller.bottomSheetBehavior.peekHeight) * slideOffset
        controller.withActivity(SlideOffsetAction(this, f, slideOffset))
        // The offset is saved only after the action runs, since SlideOffsetAction compares against
        // the previous value to find the direction.
        this.slideOffset = slideOffset
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        controller.withActivity(SheetStateAction(newState))
        // The state is stored after the action, so during it the listener still reports the
        // previous state.
        state = newState
    }
}
