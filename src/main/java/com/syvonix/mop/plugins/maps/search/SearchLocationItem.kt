/*
 * Wraps one LocationInfo search result for the search list, pairing it with the location result
 * layout and a LocationViewHolder, and renders its name with every match of the typed keyword
 * coloured.
 */
package com.syvonix.mop.plugins.maps.search

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.BaseHolder
import com.syvonix.mop.plugins.maps.adapter.BaseSearchItem
import com.syvonix.mop.plugins.maps.adapter.ViewHolderFactory
import com.syvonix.mop.plugins.maps.state.LocationViewHolder
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

class SearchLocationItem(val locationInfo: LocationInfo, private val keyword: String) :
    BaseSearchItem<LocationInfo>(locationInfo) {

    fun highlightKeyword(context: Context): CharSequence {
        // The early return is required: an empty keyword is found by indexOf at start itself, end
        // would equal start, and the loop would never advance.
        if (keyword.isEmpty()) {
            return data.name.orEmpty()
        }

        val spanText = SpannableString(data.name.orEmpty())
        var start = 0

        // Colour every occurrence of the keyword in the name
        do {
            // Matching is case-sensitive, and a null name yields -1, which ends the loop; for name
            // "Park Road Park" and keyword "Park", spans cover 0–4 and 10–14, then start becomes
            // 14, the length, and the loop stops.
            start = data.name?.indexOf(keyword, start) ?: -1
            if (start >= 0) {
                val end = start + keyword.length
                spanText.setSpan(
                    ForegroundColorSpan(context.resources.getColor(R.color.fin_mop_plugins_color_text_span)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                start = end
            }
        } while (start >= 0 && start < spanText.length)

        return spanText
    }

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_item_location_search
    }

    override fun getHolderFactory(): ViewHolderFactory<out BaseHolder<*>>? {
        return factory
    }

    companion object {

        /**
         * One stateless factory is shared by every SearchLocationItem.
         */
        private val factory = object : ViewHolderFactory<LocationViewHolder> {
            override fun create(view: View): LocationViewHolder {
                return LocationViewHolder(view)
            }
        }
    }
}
