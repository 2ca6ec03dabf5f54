package com.syvonix.mop.plugins.maps.adapter

object SearchAdapter {
    /** The list's state row: 0 none, 1 loading, 2 empty, 3 nothing found. */
    class SearchStateData(var state: Int)
}
