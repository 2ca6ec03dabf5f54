/*
 * Caches FinApplet records in a MapCacheStore keyed by applet id, with a type suffix that
 * separates release entries (no suffix) from other applet types. Lookups, removal, listing and
 * clearing synchronize on the store. saveApplet stamps the current time on the model before it
 * saves it.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.List;

public final class AppletStore extends MapCacheStore<FinApplet> {

    public AppletStore(Context context, boolean cacheFile) {
        super(context, cacheFile);
    }

    /**
     * The type becomes the suffix through typeKey, so asking for RELEASE looks up the entry that
     * has no suffix.
     */
    public synchronized FinApplet getApplet(String appId, FinAppletType type, boolean isUsed) {
        return super.loadCached(appId, typeKey(type), isUsed);
    }

    public void saveApplet(FinApplet model) {
        // This changes the caller's model: the saved record carries the time of this call as its
        // last-used time.
        model.setTimeLastUsed(System.currentTimeMillis());
        super.save(model);
    }

    @Override
    public String suffixOf(FinApplet applet) {
        String appletType = applet.getAppletType();
        // A null or empty type gives a null suffix, the same as a release applet.
        if (appletType == null || appletType.length() == 0) {
            return null;
        }
        FinAppletType finAppletType = FinAppletType.Companion.parse(appletType);
        return typeKey(finAppletType);
    }

    private String typeKey(FinAppletType finAppletType) {
        // Example: RELEASE gives null, and any other type gives its getValue() string.
        return finAppletType == FinAppletType.RELEASE ? null : finAppletType.getValue();
    }

    @Override
    public synchronized FinApplet loadByKey(String key) {
        return super.loadByKey(key);
    }

    public synchronized FinApplet getAppletByType(String appId, FinAppletType type) {
        return super.loadWithSuffix(appId, typeKey(type));
    }

    @Override
    public String keyOf(FinApplet model) {
        return model.getId();
    }

    @Override
    public FinApplet parse(String json) {
        return getGson().fromJson(json, FinApplet.class);
    }

    @Override
    public String getDirectory() {
        return "/applet";
    }

    @Override
    public synchronized void removeByName(String name) {
        super.removeByName(name);
    }

    @Override
    public synchronized List<FinApplet> loadAll() {
        return super.loadAll();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

}
