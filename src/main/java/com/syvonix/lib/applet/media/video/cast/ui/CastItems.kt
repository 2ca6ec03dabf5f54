/*
 * Binds the cast popup's rows through the MultiType library. Device rows and title rows each go
 * into a plain TextView, held by one shared holder type. A device row shows its name, and its
 * selected flag sets the view's selected state. A tap on a device row hands the item to the
 * binder's click callback.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** A device row of the cast popup; selected marks the device being cast to. */
class CastDeviceItem(val name: String, val device: CastMediaDevice, var selected: Boolean = false)

/** A title row of the cast popup; loading while the search runs. */
class CastTitleItem(val title: String, var loading: Boolean)

class CastTextHolder(val text: TextView) : RecyclerView.ViewHolder(text)

class CastDeviceItemViewBinder(private val onClick: (CastDeviceItem) -> Unit) :
    ItemViewBinder<CastDeviceItem, CastTextHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        CastTextHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: CastTextHolder, item: CastDeviceItem) {
        holder.text.text = item.name
        holder.text.isSelected = item.selected
        // The listener is set again on each bind, so a recycled view reports the item it now
        // shows.
        holder.text.setOnClickListener { onClick(item) }
    }
}

class CastTitleItemViewBinder : ItemViewBinder<CastTitleItem, CastTextHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        CastTextHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: CastTextHolder, item: CastTitleItem) {
        // A loading title gets an ellipsis, so "Devices" shows as "Devices…" while loading.
        holder.text.text = if (item.loading) item.title + "…" else item.title
    }
}
