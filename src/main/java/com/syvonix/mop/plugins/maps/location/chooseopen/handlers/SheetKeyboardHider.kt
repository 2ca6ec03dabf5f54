package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.hideKeyboard

/** Hides the soft keyboard of the activity. */
object SheetKeyboardHider : (LocationActivity) -> Unit {
    /**
     * Same call as CancelKeyboardHider; changing one does not change the other.
     */
    override fun invoke(activity: LocationActivity) = hideKeyboard(activity)
}
