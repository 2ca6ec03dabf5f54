/*
 * Click handler that empties the search field and then asks the controller to hide the search
 * view. Unlike ClearSearchClickListener, it does not show the keyboard or reset the results
 * adapter itself.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.widget.SearchEditText

internal class ResetSearchClickListener(private val controller: ChooseController,
                                        private val activity: LocationActivity)
    : View.OnClickListener {

    override fun onClick(v: View) {
        activity.findViewById<SearchEditText>(R.id.searchEdt).setText(null)
        controller.hideSearchView()
    }

}
