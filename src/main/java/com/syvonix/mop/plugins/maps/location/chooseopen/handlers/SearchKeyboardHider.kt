/*
 * Brings up the soft keyboard for the search field, which is looked up by its id in the activity
 * each time this runs.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.showKeyboard
import com.syvonix.mop.plugins.maps.widget.SearchEditText

/** Shows the soft keyboard for the search field. */
object SearchKeyboardHider : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        val text = activity.findViewById<SearchEditText>(R.id.searchEdt)
        showKeyboard(text)
    }
}
