package com.syvonix.lib.applet.cover.widget.picker.model

/**
 * One entry of a picker wheel: its label, the entries of the next wheel it leads to, and the
 * 0-based range of those entries that may be chosen.
 */
class PickerItem(val value: String) {
    val children: MutableList<PickerItem> = ArrayList()
    var startIndex: Int = 0
    var endIndex: Int = 0
}
