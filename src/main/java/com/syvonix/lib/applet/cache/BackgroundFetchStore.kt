/*
 * Stores each BackgroundFetchData as one JSON file under a per-key directory, with MapCacheStore's
 * optional memory cache in front. Lookups wrap the key with createId, as keyOf does for fetchType,
 * so the paths used to save and to load match.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

class BackgroundFetchStore(
    private val key: String,
    context: Context,
    isCached: Boolean
) : MapCacheStore<BackgroundFetchData>(context, isCached) {
    override val directory: String
        get() = "/backgroundfetch/" + key

    override fun parse(content: String): BackgroundFetchData {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }

    override fun loadByKey(key: String): BackgroundFetchData? {
        return super.loadByKey(BackgroundFetchData.createId(key))
    }

    override fun keyOf(m: BackgroundFetchData): String {
        return BackgroundFetchData.createId(m.fetchType)
    }

    companion object
}
