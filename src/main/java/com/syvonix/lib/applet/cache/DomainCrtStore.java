/*
 * Keeps a list of DomainCrt items for each domainId, each item identified by its domain, in its
 * own directory under /domaincrt.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.DomainCrt;

public final class DomainCrtStore extends ListCacheStore<DomainCrt> {

    private final String domainId;

    public DomainCrtStore(Context context, String domainId) {
        super(context);
        this.domainId = domainId;
    }

    @Override
    public String idOf(DomainCrt model) {
        return model.getDomain();
    }

    @Override
    public String getDirectory() {
        // Example: domainId "d1" gives "/domaincrt/d1", and a null domainId gives
        // "/domaincrt/null" through string concatenation.
        return "/domaincrt/" + domainId;
    }

    /** The stored certificates; null when none were saved. */
    public java.util.List<DomainCrt> getDomainCrts() {
        return loadItems();
    }

    @Override
    public DomainCrt parseItem(String json) {
        return getGson().fromJson(json, DomainCrt.class);
    }
}
