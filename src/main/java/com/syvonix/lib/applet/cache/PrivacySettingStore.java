/*
 * A map cache that holds one PrivacySetting per applet, keyed by appId, so two settings with the
 * same appId share one key. Entries are read back from JSON through the inherited Gson.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.rest.model.PrivacySetting;

public final class PrivacySettingStore extends MapCacheStore<PrivacySetting> {

    public PrivacySettingStore(Context context) {
        super(context);
    }

    @Override
    public String keyOf(PrivacySetting model) {
        return model.getAppId();
    }

    @Override
    public PrivacySetting parse(String json) {
        return getGson().fromJson(json, PrivacySetting.class);
    }

    @Override
    public String getDirectory() {
        return "/privacysetting";
    }
}
