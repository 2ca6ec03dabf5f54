/*
 * Stores RenderingCache records directly on FileStore, with no map or list layer. Records are
 * keyed by their id under /renderingcache and parsed back from JSON with the inherited Gson.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.RenderingCache;

public final class RenderingCacheStore extends FileStore<RenderingCache> {

    public RenderingCacheStore(Context context) {
        super(context);
    }

    @Override
    public String keyOf(RenderingCache model) {
        return model.getId();
    }

    @Override
    public RenderingCache parse(String json) {
        return getGson().fromJson(json, RenderingCache.class);
    }

    @Override
    public String getDirectory() {
        return "/renderingcache";
    }

}
