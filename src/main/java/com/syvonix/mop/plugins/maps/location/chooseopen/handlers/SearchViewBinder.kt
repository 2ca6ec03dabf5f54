/*
 * Wires up the search field and its clear and cancel buttons when invoked with the activity. The
 * field gets two text watchers, one built from the controller and one debounced watcher that runs
 * searches, plus handlers for the search key and for taps. Several handlers receive the binder
 * itself and reach the controller, the submit action and the shared timer reference through it.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.widget.SearchEditText
import kotlin.jvm.internal.Ref
import java.util.Timer

/**
 * Binds the listeners of the search field and its clear and cancel buttons.
 */
class SearchViewBinder(
    internal val controller: ChooseController,
    internal val submitAction: SearchSubmitAction,
    internal val timer: Ref.ObjectRef<Timer>
) : (LocationActivity) -> Unit {

    /**
     * Invoking this twice adds a second pair of text watchers, since addTextChangedListener adds
     * rather than replaces, while the click listeners are simply replaced.
     */
    override fun invoke(activity: LocationActivity) {
        bindListeners(activity)
    }

    private fun bindListeners(activity: LocationActivity) {
        activity.findViewById<SearchEditText>(R.id.searchEdt).addTextChangedListener(SearchTextWatcher(controller, activity))

        // clearIv click
        val clearIv = activity.findViewById<ImageView>(R.id.clearIv)
        clearIv.setOnClickListener(ClearSearchClickListener(controller, activity))

        // searchCancelBtn click
        val searchCancelBtn = activity.findViewById<TextView>(R.id.searchCancelBtn)
        searchCancelBtn.setOnClickListener(ResetSearchClickListener(controller, activity))

        activity.findViewById<SearchEditText>(R.id.searchEdt).setOnSearchListener(SearchSubmitLambda(this, activity))

        activity.findViewById<SearchEditText>(R.id.searchEdt).setOnClickListener(SearchEditClickListener(this))

        // Debounced search while typing
        activity.findViewById<SearchEditText>(R.id.searchEdt).addTextChangedListener(DebouncedSearchTextWatcher(this, activity))
    }
}
