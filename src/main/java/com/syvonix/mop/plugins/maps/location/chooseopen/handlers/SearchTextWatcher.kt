/*
 * Text watcher that keeps the clear icon in step with the search field: empty text hides the icon
 * and resets the search adapter, and any other text shows the icon. Only afterTextChanged does any
 * work.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal class SearchTextWatcher(private val controller: ChooseController,
                                 private val activity: LocationActivity) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // A null editable skips the empty branch and falls through to showing the icon.
        if (s != null) {
            if (s.isEmpty()) {
                activity.findViewById<ImageView>(R.id.clearIv).visibility = View.GONE
                controller.searchAdapter.reset()
                return
            }
        }
        activity.findViewById<ImageView>(R.id.clearIv).visibility = View.VISIBLE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
