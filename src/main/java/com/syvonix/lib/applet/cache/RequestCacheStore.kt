/*
 * Stores each RequestCache as a JSON file under a per-key directory, with MapCacheStore's optional
 * memory cache in front. Lookups and removals pass names through createId, matching keyOf on
 * cacheId, so callers pass the raw id.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

class RequestCacheStore(
    private val key: String,
    context: Context,
    isCached: Boolean
) : MapCacheStore<RequestCache>(context, isCached) {

    override val directory: String
        get() {
            return "/requestcache/" + key
        }

    /**
     * This override is not synchronized itself, but the super call it makes is.
     */
    override fun removeByName(name: String) {
        super.removeByName(RequestCache.createId(name))
    }

    override fun loadByKey(key: String): RequestCache? {
        return super.loadByKey(RequestCache.createId(key))
    }

    override fun keyOf(m: RequestCache): String {
        return RequestCache.createId(m.cacheId)
    }

    override fun parse(content: String): RequestCache {
        return gson.fromJson(content, RequestCache::class.java)
    }

    companion object
}
