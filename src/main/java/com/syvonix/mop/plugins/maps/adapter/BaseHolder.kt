package com.syvonix.mop.plugins.maps.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Draws one kind of row of the picker's list. */
abstract class BaseHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(context: Context, adapterContext: AdapterContext, item: T, position: Int)
}
