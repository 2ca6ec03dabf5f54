/*
 * Click handler that empties the search field, shows the keyboard for it so typing can resume at
 * once, and resets the search results adapter.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.showKeyboard
import com.syvonix.mop.plugins.maps.widget.SearchEditText

internal class ClearSearchClickListener(private val controller: ChooseController,
                                        private val activity: LocationActivity)
    : View.OnClickListener {

    override fun onClick(v: View) {
        activity.findViewById<SearchEditText>(R.id.searchEdt).setText(null)
        showKeyboard(activity.findViewById<SearchEditText>(R.id.searchEdt))
        // The reset runs after the field is emptied, so the list shows no results for the cleared
        // text.
        controller.searchAdapter.reset()
    }

}
