/*
 * Keeps a wheel's items along with an optional inclusive sub range and a cyclic flag, which
 * together decide which list callers see. setRange copies the chosen items into a second list.
 * getItemCount, getItem and getVisibleItems read that copy only when a range is set and cyclic is
 * off; otherwise they read the full data.
 */
package com.syvonix.lib.applet.externallib.wheel.adapter

/**
 * Base wheel adapter holding the data list, an optional sub range of it and the cyclic flag.
 *
 * @param list the initial data, or null for none
 */
abstract class AbstractWheelAdapter<T>(list: List<T>? = null) {
    private val dataList: MutableList<T> = mutableListOf()
    private var isRangeSet = false
    private val rangeDataList by lazy { mutableListOf<T>() }
    private var cyclic = false


    init {
        list?.let {
            setDataList(list)
        }
    }

    fun setRange(start: Int, end: Int) {
        // Any bad bound clears the range instead of clamping it, so with five items setRange(2, 7)
        // leaves all five visible.
        if (start < 0 || end < 0 || start > end || !isValidIndex(start, dataList) || !isValidIndex(end, dataList)) {
            isRangeSet = false
            rangeDataList.clear()
            return
        }
        isRangeSet = true
        rangeDataList.clear()
        // The copy is taken now, so a later setDataList does not refresh it until setRange is
        // called again; setRange(1, 3) on five items gives a count of 3.
        for (index in start..end) {
            rangeDataList.add(dataList[index])
        }
    }

    fun getItemCount(): Int {
        val source = if (cyclic || !isRangeSet) dataList else rangeDataList
        return source.size
    }

    fun getDataCount(): Int = dataList.size

    fun isCyclic(): Boolean {
        return cyclic
    }

    fun getItem(position: Int): T? {
        return if (cyclic || !isRangeSet) {
            if (isValidIndex(position, dataList)) {
                dataList[position]
            } else {
                null
            }
        } else {
            if (isValidIndex(position, rangeDataList)) {
                rangeDataList[position]
            } else {
                null
            }
        }
    }

    fun setDataList(list: List<T>) {
        this.dataList.clear()
        this.dataList.addAll(list)
    }

    fun setCyclic(cyclic: Boolean) {
        this.cyclic = cyclic
    }

    /**
     * Returns the live internal list rather than a copy, so changes made through it change the
     * adapter.
     */
    fun getVisibleItems(): MutableList<T> {
        return if (isCyclic() || !isRangeSet) {
            dataList
        } else {
            rangeDataList
        }
    }

    fun isValidIndex(n: Int, list: List<T>): Boolean {
        return list.isNotEmpty() && n in list.indices
    }


}
