package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.hideKeyboard

/** Hides the soft keyboard of the activity. */
object CancelKeyboardHider : (LocationActivity) -> Unit {
    /**
     * Does the same as SheetKeyboardHider and KeyboardHideAction.
     */
    override fun invoke(activity: LocationActivity) = hideKeyboard(activity)
}
