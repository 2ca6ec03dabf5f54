/*
 * Binds a search state row: the item's numeric state picks whether the message text or the
 * progress bar is visible, and the row's position in adapterContext decides its size. At position
 * 0 the row fills its parent with larger top margins; elsewhere it wraps its content with 16dp
 * vertical padding. Both branches set padding and margins on every bind, so a holder moved between
 * positions keeps nothing from the other layout.
 */
package com.syvonix.mop.plugins.maps.state

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.AdapterContext
import com.syvonix.mop.plugins.maps.adapter.BaseHolder
import com.syvonix.mop.plugins.maps.search.SearchStateItem
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx

class SearchStateViewHolder(view: View) : BaseHolder<SearchStateItem>(view) {

    private val errorOrEmptyView: TextView = view.findViewById(R.id.stateErrorOrEmpty)
    private val loadingView: ProgressBar = view.findViewById(R.id.stateLoading)

    override fun bind(
        context: Context,
        adapterContext: AdapterContext,
        item: SearchStateItem,
        position: Int
    ) {
        val GONE = View.GONE
        val VISIBLE = View.VISIBLE
        // Visibilities of the error/empty text and of the loading indicator
        val (errorOrEmpty, loading) = when (item.data.state) {
            1 -> {
                // Text is reset in each branch so a string from an earlier bind of this holder
                // does not linger.
                errorOrEmptyView.text = ""
                GONE to VISIBLE
            }
            2 -> {
                errorOrEmptyView.text = ""
                VISIBLE to GONE
            }
            3 -> {
                errorOrEmptyView.setText(R.string.fin_mop_plugin_poi_not_found)
                VISIBLE to GONE
            }
            else -> {
                errorOrEmptyView.text = ""
                GONE to GONE
            }
        }
        errorOrEmptyView.visibility = errorOrEmpty
        loadingView.visibility = loading

        if (adapterContext.position == 0) {
            itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.setPadding(0, 0, 0, 0)
            (errorOrEmptyView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = dpToPx(context, 40)
            }
            (loadingView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = dpToPx(context, 80)
            }
        } else {
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.setPadding(0, dpToPx(context, 16), 0, dpToPx(context, 16))
            (errorOrEmptyView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = 0
            }
            (loadingView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = 0
            }
        }
        // Editing layoutParams fields in place does not start a layout pass, so one is requested
        // here.
        itemView.requestLayout()
    }
}
