/*
 * Process-wide holder of the application context that resolves resource ids by name and type. The
 * holder is created only once, but every getInstance call recomputes the static packageName from a
 * stored preference, falling back to the app's own package. As a result, lookups follow whatever
 * preference value is stored at the most recent call.
 */
package com.renlarel.face_sdk;

import android.content.Context;

/** The application context, and the SDK's resources looked up by name in the app's package. */
public class AppContextHolder {
    public static String packageName;
    public static AppContextHolder holder;
    public final Context context;

    private AppContextHolder(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two holders; only the
     * application context is kept, not the caller's.
     */
    public static synchronized AppContextHolder getInstance(Context context) {
        if (holder == null) {
            holder = new AppContextHolder(context.getApplicationContext());
        }
        String manifestPackage = (String) PrefsStore.get(holder.context, "renlarel_liveness_manifest_package", "");
        // packageName is static, so every lookup after this call uses the value chosen here.
        packageName = PrefsStore.isEmpty(manifestPackage) ? holder.context.getPackageName() : manifestPackage;
        return holder;
    }

    public static AppContextHolder resolver(Context context) {
        return getInstance(context);
    }

    public int getColorId(String name) {
        return getId(name, "color");
    }

    public int getDrawableId(String name) {
        return getId(name, "drawable");
    }

    public int getRawId(String name) {
        return getId(name, "raw");
    }

    public int getStringId(String name) {
        return getId(name, "string");
    }

    public int getDimenId(String name) {
        return getId(name, "dimen");
    }

    /** The resource's id, or -1 when it is absent. */
    public int getId(String name, String type) {
        // getIdentifier returns 0 for an unknown resource, and a name that PrefsStore reports as
        // empty skips the lookup; both cases end up as -1, so callers must test for -1 rather than
        // 0.
        int id = PrefsStore.isEmpty(name) ? 0 : context.getResources().getIdentifier(name, type, packageName);
        return id == 0 ? -1 : id;
    }
}
