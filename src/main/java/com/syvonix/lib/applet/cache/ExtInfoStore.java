/*
 * A map cache of extension-info records. The cacheFile flag goes unchanged to MapCacheStore, and
 * each stored JSON string is turned back into a FinAppletExtInfo with the store's inherited Gson
 * instance.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinAppletExtInfo;

/**
 * Caches FinAppletExtInfo entries keyed by their id under the /obvinexExtInfo directory.
 */
public final class ExtInfoStore extends MapCacheStore<FinAppletExtInfo> {

    public ExtInfoStore(Context context, boolean cacheFile) {
        super(context, cacheFile);
    }

    @Override
    public String keyOf(FinAppletExtInfo model) {
        return model.getId();
    }

    @Override
    public FinAppletExtInfo parse(String json) {
        return getGson().fromJson(json, FinAppletExtInfo.class);
    }

    @Override
    public String getDirectory() {
        return "/obvinexExtInfo";
    }
}
