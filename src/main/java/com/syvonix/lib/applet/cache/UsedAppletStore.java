/*
 * Records which applets were used, and by which user, as a list cache of UsedApplet items.
 * saveUsedApplet copies the usage figures from a FinApplet into a new item and upserts it.
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.db.entity.UsedApplet;
import com.syvonix.lib.applet.modules.log.FLog;

import java.util.Objects;

public final class UsedAppletStore extends ListCacheStore<UsedApplet> {

    public UsedAppletStore(Context context, boolean cacheFile) {
        super(context, cacheFile);
    }

    @Override
    public String idOf(UsedApplet model) {
        // Example: id "a1" with user "u9" gives "a1u9", and with a null user it gives "a1".
        return model.getId() + Objects.toString(model.getUserId(), "");
    }

    @Override
    public UsedApplet parseItem(String json) {
        try {
            // Malformed JSON is logged and gives null instead of throwing.
            return getGson().fromJson(json, UsedApplet.class);
        } catch (Exception e) {
            FLog.e("UsedAppletStore", "convert2SingleModel:" + json, e);
            return null;
        }
    }

    @Override
    public String getDirectory() {
        return "/usedapplet";
    }

    public final void saveUsedApplet(FinApplet applet, String userId) {
        // requireNonNull throws when the applet has no id.
        UsedApplet usedApplet = new UsedApplet(
                Objects.requireNonNull(applet.getId()),
                applet.getTimeLastUsed(),
                applet.getNumberUsed(),
                userId
        );
        upsert(usedApplet);
    }

}
