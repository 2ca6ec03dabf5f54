/*
 * Puts a synchronized in-memory map in front of FileStore reads and writes when enabled is true.
 * save fills the map under the same key that later reads use, loads fill it on a miss, and
 * removeByName and clear evict entries before touching files.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections

abstract class MapCacheStore<T> @JvmOverloads constructor(
    context: Context,
    private val enabled: Boolean = true
) : FileStore<T>(context) {

    private val cache = Collections.synchronizedMap(hashMapOf<String, T>())

    @Synchronized
    open fun loadCached(key: String, suffix: String?, isCached: Boolean): T? {
        return if (isCached) {
            super.loadWithSuffix(key, suffix)?.also {
                // This branch always reads the disk and refreshes the map, while with isCached
                // false the suffix is ignored and loadByKey is used.
                cache[cacheKey(key, suffix)] = it
            }
        } else {
            loadByKey(key)
        }
    }

    @Synchronized
    override fun loadWithSuffix(key: String, suffix: String?): T? {
        return if (!enabled) {
            super.loadWithSuffix(key, suffix)
        } else {
            val suffixKey = cacheKey(key, suffix)
            var m = cache[suffixKey]
            if (m == null) {
                // Misses are not stored, so a missing file is looked for again on every call.
                m = super.loadWithSuffix(key, suffix) ?: return null
                cache[suffixKey] = m
            }
            return m
        }
    }

    @Synchronized
    override fun removeByName(name: String) {
        cache.entries.iterator().let {
            while (it.hasNext()) {
                // This is a substring match: name abc evicts both abc and s_abc, and any other key
                // containing abc.
                if (it.next().key.contains(name)) {
                    it.remove()
                }
            }
        }
        super.removeByName(name)
    }

    @Synchronized
    override fun loadByKey(key: String): T? {
        return if (!enabled) {
            super.loadByKey(key)
        } else {
            var m = cache[key]
            if (m == null) {
                m = super.loadByKey(key) ?: return null
                cache[key] = m
            }
            return m
        }
    }

    @Synchronized
    override fun clear() {
        cache.clear()
        super.clear()
    }

    @Synchronized
    override fun loadAll(): List<T>? {
        // Reads every file from disk, and the map is neither used nor filled.
        return super.loadAll()
    }

    @Synchronized
    override fun save(m: T) {
        if (enabled) {
            cache[cacheKey(keyOf(m), suffixOf(m))] = m
        }
        super.save(m)
    }

    // In-memory key: the suffix, when present, is prefixed to the key
    private fun cacheKey(key: String, suffixName: String?) =
        if (suffixName.isNullOrBlank()) key else "${suffixName}_$key"

}
