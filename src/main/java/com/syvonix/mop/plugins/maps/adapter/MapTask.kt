package com.syvonix.mop.plugins.maps.adapter

import androidx.recyclerview.widget.RecyclerView

/** Runs its task when the list is scrolled down to its end (the next page). */
abstract class MapTask : RecyclerView.OnScrollListener() {
    abstract fun execute()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 && !recyclerView.canScrollVertically(1)) execute()
    }
}
