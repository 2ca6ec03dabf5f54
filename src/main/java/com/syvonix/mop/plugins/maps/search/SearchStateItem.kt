/*
 * Wraps a SearchAdapter.SearchStateData for the search list, selecting the search state row layout
 * and a SearchStateViewHolder to display it; beyond that pairing it adds no behaviour of its own.
 */
package com.syvonix.mop.plugins.maps.search

import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.BaseHolder
import com.syvonix.mop.plugins.maps.adapter.BaseSearchItem
import com.syvonix.mop.plugins.maps.adapter.SearchAdapter
import com.syvonix.mop.plugins.maps.adapter.ViewHolderFactory
import com.syvonix.mop.plugins.maps.state.SearchStateViewHolder

class SearchStateItem(stateData: SearchAdapter.SearchStateData) :
    BaseSearchItem<SearchAdapter.SearchStateData>(stateData) {

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_item_location_search_state
    }

    override fun getHolderFactory(): ViewHolderFactory<out BaseHolder<*>>? {
        return factory
    }

    companion object {

        /**
         * A single stateless factory is shared across all SearchStateItem instances.
         */
        private val factory = object : ViewHolderFactory<SearchStateViewHolder> {
            override fun create(view: View): SearchStateViewHolder {
                return SearchStateViewHolder(view)
            }
        }
    }
}
