/*
 * Feeds a RecyclerView list of Poi rows that may end in one load-more row. Callers load a fresh
 * result with replaceData and each further page with appendData. Both first strip any existing
 * load-more row and then redraw the whole list. getItemViewType turns a Poi type into a view type,
 * onCreateViewHolder inflates and styles a view for it, and bindPoi picks which PoiViewHolder
 * method fills it.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.syvonix.mop.plugins.maps.location.model.Poi

class PoiAdapter(
    private val onItemClick: ((item: Poi) -> Unit),
    private val producer: (() -> Unit)
) : RecyclerView.Adapter<PoiViewHolder>() {

    companion object {
        internal const val TYPE_NONE = 0
        internal const val TYPE_CLOSE_LOCATION = 1
        internal const val TYPE_NORMAL = 2
        internal const val TYPE_LOAD_MORE = -1
    }

    private val data: MutableList<Poi> by lazy { ArrayList<Poi>() }

    /**
     * Works only on view types 1 and 2. Both get 6dp top and bottom margins on the name and a
     * hidden address. Type 1 also gets blue text and the fixed do-not-show-location label.
     */
    private fun styleItemView(view: View, viewType: Int) {
        if (viewType != TYPE_CLOSE_LOCATION && viewType != TYPE_NORMAL) {
            return
        }

        val addressTopMargin = dpToPx(view.context, 6)

        val nameLayoutParams = view.findViewById<TextView>(R.id.nameTv).layoutParams as LinearLayout.LayoutParams

        nameLayoutParams.topMargin = addressTopMargin
        nameLayoutParams.bottomMargin = addressTopMargin

        view.findViewById<TextView>(R.id.addressTv).visibility = View.GONE

        if (viewType == TYPE_CLOSE_LOCATION) {
            view.findViewById<TextView>(R.id.nameTv).setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.fin_mop_plugins_text_blue
                )
            )
            view.findViewById<TextView>(R.id.nameTv)
                .setText(R.string.fin_mop_plugins_do_not_show_location)
        } else {
            view.findViewById<TextView>(R.id.nameTv).setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.fin_mop_plugins_color_item_title
                )
            )
        }
    }

    private fun getItem(position: Int): Poi {
        return data[position]
    }

    /**
     * A null or empty list leaves the adapter empty with no load-more row, even when
     * addLoadMoreItem is true.
     */
    fun replaceData(data: List<Poi>?, addLoadMoreItem: Boolean) {
        removeLoadMoreItem()
        this.data.clear()
        if (!data.isNullOrEmpty()) {
            this.data.addAll(data)
            if (addLoadMoreItem) {
                this.data.add(Poi(type = TYPE_LOAD_MORE))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike replaceData, hasMore adds a load-more row even when the new page is empty.
     */
    fun appendData(data: List<Poi>?, hasMore: Boolean) {
        removeLoadMoreItem()
        if (!data.isNullOrEmpty()) {
            this.data.addAll(data)
        }
        if (hasMore) {
            this.data.add(Poi(type = TYPE_LOAD_MORE))
        }
        notifyDataSetChanged()
    }

    /**
     * Finds the last load-more row, but data.remove then drops the first element equal to it.
     * Under data-class equality, that is any Poi with the same field values.
     */
    private fun removeLoadMoreItem() {
        if (data.isNotEmpty()) {
            val loadMoreItem = data.lastOrNull { item ->
                item.type == TYPE_LOAD_MORE
            }
            if (loadMoreItem != null) {
                data.remove(loadMoreItem)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Marks the trailing load-more row as failed, so its holder can show the failure on the next
     * bind. Does nothing when there is no such row.
     */
    fun showLoadFailure() {
        if (data.isEmpty()) return

        val loadMoreItem = data.lastOrNull { item ->
            item.type == TYPE_LOAD_MORE
        }
        if (loadMoreItem != null) {
            loadMoreItem.loadFailure = true
            notifyDataSetChanged()
        }
    }

    fun hasLoadMoreItem(): Boolean {
        val loadMoreItem = data.lastOrNull { item ->
            item.type == TYPE_LOAD_MORE
        }
        return loadMoreItem != null
    }

    override fun getItemCount(): Int {
        return data.size
    }

    // Maps the POI type to the view type; unknown types show the load-more row
    override fun getItemViewType(position: Int): Int {
        // For example, a Poi of type TYPE_NONE (0) gets view type 1, TYPE_CLOSE_LOCATION (1) gets
        // 2, TYPE_NORMAL (2) gets 0, and TYPE_LOAD_MORE (-1) gets 3.
        return when (getItem(position).type) {
            0 -> 1
            1 -> 2
            2 -> 0
            else -> 3
        }
    }

    override fun onBindViewHolder(holder: PoiViewHolder, position: Int) {
        bindPoi(holder, position)
    }

    fun bindPoi(holder: PoiViewHolder, position: Int) {
        val item = getItem(position)
        // Switches on the view type, not the Poi type, so a TYPE_NORMAL Poi (view type 0) is bound
        // by bindDetail.
        when (getItemViewType(position)) {
            TYPE_CLOSE_LOCATION -> {
                holder.bindItem(item)
            }
            TYPE_NORMAL -> {
                holder.bindName(item)
            }
            TYPE_NONE -> {
                holder.bindDetail(item)
            }
            else -> {
                holder.bindLoading(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            TYPE_NONE, TYPE_CLOSE_LOCATION, TYPE_NORMAL ->
                inflater.inflate(R.layout.fin_mop_plugins_item_poi, parent, false)
            else -> inflater.inflate(R.layout.fin_mop_plugins_item_poi_load_more, parent, false)
        }
        styleItemView(view, viewType)
        return PoiViewHolder(view, onItemClick, producer)
    }

}
