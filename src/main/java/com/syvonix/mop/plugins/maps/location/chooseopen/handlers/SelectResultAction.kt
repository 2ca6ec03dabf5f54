/*
 * Returns the search list's current item to the caller: if the adapter's data source holds a
 * search location as its current item, its location info goes into a RESULT_OK intent and the
 * activity finishes.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.AdapterContext
import com.syvonix.mop.plugins.maps.search.SearchLocationItem
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object SelectResultAction : (LocationActivity) -> Unit {

    override fun invoke(p1: LocationActivity) {
        val rv = p1.findViewById<RecyclerView>(R.id.searchRv)

        val adapter = rv.adapter as AdapterContext

        val dataSource = adapter.dataSource()
        // Any other item, or none, returns early; the activity stays open and no result is set.
        val item = dataSource.current() as? SearchLocationItem ?: return
        val resultIntent = Intent()
            .putExtra("location_info", item.locationInfo)
        p1.setResult(Activity.RESULT_OK, resultIntent)
        p1.finish()
    }

}
