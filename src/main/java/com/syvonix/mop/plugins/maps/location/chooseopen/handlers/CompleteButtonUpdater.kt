/*
 * Enables the complete button only when the search list's adapter is a FooterAdapter whose footer
 * state reports data; with any other adapter the button keeps whatever enabled state it already
 * had.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.FooterAdapter
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * activity -> if (searchRv.adapter is FooterAdapter) completeBtn.isEnabled = searchRv.adapter.footerState.hasData
 * else no-op
 */
object CompleteButtonUpdater : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        // The type check guards the cast on the next line.
        if (activity.findViewById<RecyclerView>(R.id.searchRv).adapter is FooterAdapter) {
            activity.findViewById<TextView>(R.id.completeBtn).isEnabled = (activity.findViewById<RecyclerView>(R.id.searchRv).adapter as FooterAdapter).footerState.hasData
        }
    }
}
