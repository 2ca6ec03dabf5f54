package com.syvonix.mop.plugins.maps.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.search.SearchStateItem

/**
 * The location picker's list, written from its callers (ChooseController and its handlers): rows
 * made from search results by pages, one selected row (the place that would be picked), and after
 * them a state row (loading, empty, nothing found). A tap on a row goes to the binder registered
 * for its item's class.
 */
open class FooterAdapter : RecyclerView.Adapter<BaseHolder<*>>(), AdapterContext {
    private val items = ArrayList<BaseSearchItem<*>>()
    private val binders = HashMap<Class<*>, AdapterContext.ItemBinder<*>>()
    private val factories = HashMap<Int, ViewHolderFactory<out BaseHolder<*>>>()
    private val stateItem = SearchStateItem(SearchAdapter.SearchStateData(0))
    val footerState = FooterState()
    val selector = Selector()

    override val adapter: FooterAdapter get() = this
    /** The state row's position: it is the first row while the list holds no place. */
    override val position: Int get() = items.size
    override fun dataSource() = selector
    override fun getMarkerViewFactory() = selector

    fun <T> register(type: Class<T>, binder: AdapterContext.ItemBinder<T>) {
        binders[type] = binder
    }

    /** Adds a page of results after the rows there are; a list left without rows says nothing was found. */
    fun <T> update(list: List<T>, factory: AdapterContext.PoiItemFactory<T>) {
        list.mapTo(items) { factory.create(it) }
        stateItem.data.state = if (items.isEmpty()) 3 else 0
    }

    /** A search is under way: the state row shows loading. */
    fun notifyItemsChanged() = showState(1)
    fun showLoading() = showState(1)
    fun showEmptyFooter() = showState(2)
    fun showLoadFailure() = showState(3)
    fun isLoading() = stateItem.data.state == 1
    fun isEmpty() = items.isEmpty()
    fun get(position: Int): BaseSearchItem<*>? = items.getOrNull(position)

    fun clear() {
        items.clear()
        selector.index = -1
        notifyDataSetChanged()
    }

    /** Empties the list down to a blank state row. */
    fun reset() {
        items.clear()
        selector.index = -1
        showState(2)
    }

    private fun showState(state: Int) {
        stateItem.data.state = state
        notifyDataSetChanged()
    }

    private fun row(position: Int): BaseSearchItem<*> = if (position < items.size) items[position] else stateItem

    override fun getItemCount() = items.size + if (stateItem.data.state == 0) 0 else 1

    override fun getItemViewType(position: Int): Int {
        val item = row(position)
        factories[item.getLayoutId()] = item.getHolderFactory()!!
        return item.getLayoutId()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder<*> =
        factories[viewType]!!.create(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseHolder<*>, position: Int) {
        val item = row(position)
        (holder as BaseHolder<BaseSearchItem<*>>).bind(holder.itemView.context, this, item, position)
        val binder = binders[item.javaClass] as AdapterContext.ItemBinder<BaseSearchItem<*>>?
        holder.itemView.setOnClickListener(binder?.let { b -> { view -> b.bind(this, view, item, holder.adapterPosition) } })
    }

    /** The selected row: the place the picker's done button returns. */
    inner class Selector {
        var index = -1

        fun select(position: Int) {
            index = position
            notifyDataSetChanged()
        }

        /** Selects the first row the test matches (a place at a map marker); its position, or -1. */
        fun add(test: (BaseSearchItem<*>) -> Boolean): Int {
            val position = items.indexOfFirst(test)
            if (position >= 0) select(position)
            return position
        }

        fun current(): BaseSearchItem<*>? = items.getOrNull(index)

        fun isSelected(item: BaseSearchItem<*>) = current() === item
    }

    inner class FooterState {
        /** A place is selected, so there is something to return. */
        val hasData: Boolean get() = selector.current() != null
    }
}
