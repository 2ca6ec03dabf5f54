package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.hideKeyboard

/** Hides the soft keyboard of the activity. */
object KeyboardHideAction : (LocationActivity) -> Unit {
    /**
     * Same call as CancelKeyboardHider and SheetKeyboardHider, taking the activity rather than a
     * view.
     */
    override fun invoke(activity: LocationActivity) = hideKeyboard(activity)
}
