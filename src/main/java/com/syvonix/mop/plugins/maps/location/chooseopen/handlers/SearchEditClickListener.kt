package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.view.View

/** A tap on the search field opens the list sheet over the map. */
internal class SearchEditClickListener(private val binder: SearchViewBinder) : View.OnClickListener {
    override fun onClick(v: View) = binder.controller.expandBottomSheet()
}
