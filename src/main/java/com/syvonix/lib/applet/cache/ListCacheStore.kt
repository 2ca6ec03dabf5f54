/*
 * Adds one in-memory copy of the line list to LineFileStore: saveAll stores it, append,
 * removeByName and clear drop it, and loadList serves it until it is dropped.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

abstract class ListCacheStore<T> @JvmOverloads constructor(
    context: Context,
    private val enabled: Boolean = true
) : LineFileStore<T>(context) {

    /**
     * There is one list for the whole store, returned whatever fileName loadList is given, and
     * with enabled false it stays null.
     */
    private var cachedList: List<T>? = null

    @Synchronized
    override fun clear() {
        cachedList = null
        super.clear()
    }

    @Synchronized
    override fun removeByName(name: String) {
        cachedList = null
        super.removeByName(name)
    }

    @Synchronized
    override fun append(m: T) {
        cachedList = null
        super.append(m)
    }

    @Synchronized
    override fun saveAll(list: List<T>) {
        if (enabled) {
            cachedList = list
        }
        super.saveAll(list)
    }

    @Synchronized
    override fun loadList(fileName: String): List<T>? {
        return if (!enabled) {
            super.loadList(fileName)
        } else {
            // A null result from a missing file is not remembered, so the next call reads the disk
            // again.
            cachedList ?: run {
                super.loadList(fileName).also {
                    cachedList = it
                }
            }
        }
    }

}
