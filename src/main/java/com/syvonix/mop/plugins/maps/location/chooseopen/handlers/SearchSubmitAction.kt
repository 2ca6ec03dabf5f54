/*
 * Starts a keyword search around the selected location, or around the map's center if none is
 * selected, and hides the keyboard afterward when setMap is true. invoke passes its three
 * arguments straight to submitSearch, so callers can use it as a plain function value.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.util.hideKeyboard

class SearchSubmitAction(private val controller: ChooseController,
                                  private val fragment: MapFragment<*>) : (String, Boolean, (() -> Unit)?) -> Unit {

    private object HideKeyboardAction : (LocationActivity) -> Unit {

        override fun invoke(p1: LocationActivity) {
            hideKeyboard(p1)
        }

    }

    fun submitSearch(keyword: String, setMap: Boolean = true, next: (() -> Unit)? = null) {
        // Falls back to the map's own position when no location was selected
        (controller.selectedLatLng ?: fragment.getCenter())?.let {
            // This runs only with a location. If both the selection and the center are null, no
            // search starts and the keyboard stays up.
            controller.searchKeyword(keyword, it, next)

            if (setMap) {
                controller.withActivity(HideKeyboardAction)
            }
        }
    }

    override fun invoke(p1: String, p2: Boolean, p3: (() -> Unit)?) {
        submitSearch(p1, p2, p3)
    }

}
