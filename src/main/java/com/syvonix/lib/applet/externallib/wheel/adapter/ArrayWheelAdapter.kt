/*
 * Turns wheel items into display text and finds an item's position from a value. Labels come from
 * a LabelProvider, then a label function, then toString. Lookups try an IndexResolver, then an
 * index function, then a scan of the visible items.
 */
package com.syvonix.lib.applet.externallib.wheel.adapter

import com.syvonix.lib.applet.externallib.wheel.provider.LabelProvider

/**
 * Wheel adapter over a list of items that also resolves item labels and item indices.
 *
 * @param items the items to show, or null for none
 */
open class ArrayWheelAdapter<T>(items: List<T>?) : AbstractWheelAdapter<T>(items) {
    private var labelProvider: LabelProvider? = null
    private var labelFunction: ((Any?) -> String?)? = null
    /**
     * Only read by getRangeDataList2, and nothing here keeps it within the item count; an out of
     * range value yields null there.
     */
    private var currentIndex = 0

    /**
     * The listener is ignored.
     */
    fun setChangeListener(changeListener: ChangeListener?) {

    }

    private var indexResolver: IndexResolver? = null
    private var indexFunction: ((ArrayWheelAdapter<T>, Any?) -> Int?)? = null
    /**
     * A null from one source falls through to the next, and a null item with no source gives an
     * empty string.
     */
    open fun getLabel(item: Any?): String {
        labelProvider?.getLabel(item)?.let { return it }
        labelFunction?.invoke(item)?.let { return it }
        return item?.toString().orEmpty()
    }

    // In cyclic mode the index wraps around the item count.
    open fun getItemText(index: Int): String {
        val size = getItemCount()
        if (size == 0) return ""
        return if (isCyclic()) {
            // Kotlin's remainder keeps the sign, so with 5 items index -7 gives -2, which is
            // shifted to 3, and index 12 gives 2.
            val normalized = index % size
            getLabel(getItem(if (normalized < 0) normalized + size else normalized))
        } else {
            // Outside cyclic mode, an out of range index gives an empty string instead of failing.
            if (index !in 0 until size) "" else getLabel(getItem(index))
        }
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    fun <V> getTypedItem(index: Int): V? {
        return getItem(index) as? V
    }

    fun <V> getRangeDataList2(): V? {
        return getTypedItem<V>(currentIndex)
    }

    fun setLabelProvider(provider: LabelProvider?) {
        labelProvider = provider
    }

    fun setLabelFunction(function: ((Any?) -> String?)?) {
        labelFunction = function
    }

    fun setIndexResolver(resolver: IndexResolver?) {
        indexResolver = resolver
    }

    fun setIndexFunction(function: ((ArrayWheelAdapter<T>, Any?) -> Int?)?) {
        indexFunction = function
    }

    /**
     * A custom resolver or function result wins even when byLabel is set, because byLabel only
     * affects the fallback scan.
     */
    fun getItemIndex(value: Any?, byLabel: Boolean): Int {
        indexResolver?.resolve(this, value)?.let { return it }
        indexFunction?.invoke(this, value)?.let { return it }
        return findItemIndex(value, byLabel)
    }

    private fun findItemIndex(value: Any?, byLabel: Boolean): Int {
        for (index in getVisibleItems().indices) {
            if (byLabel) {
                // Matching by label compares the value with the shown text, so it only matches a
                // String value equal to that text.
                if (getItemText(index) == value) return index
            } else if (getVisibleItems()[index] == value) {
                return index
            }
        }
        // -1 means no visible item matched the value.
        return -1
    }


    /**
     * The simple listener interface
     */
    interface ChangeListener
}
