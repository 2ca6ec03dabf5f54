package com.syvonix.mop.plugins.maps.adapter

import android.view.View

/**
 * What a row's holder and a tap's binder see of the location picker's list (FooterAdapter), written
 * from their callers: the adapter, the state row's position, and the selection.
 */
interface AdapterContext {
    val adapter: FooterAdapter
    val position: Int
    fun dataSource(): FooterAdapter.Selector
    fun getMarkerViewFactory(): FooterAdapter.Selector

    /** Runs when a row of its item class is tapped. */
    abstract class ItemBinder<T> {
        abstract fun bind(context: AdapterContext, view: View, item: T, position: Int)
    }

    /** Makes a row's item from a search result. */
    abstract class PoiItemFactory<T> {
        abstract fun create(item: T): BaseSearchItem<*>
    }
}
