// Stand-in for the vivo push SDK's runtime, which no registry serves.
package com.vivo.push.restructure;

import android.content.Context;

/**
 * Stands in for the vivo push SDK's runtime (not served by any registry): the process-wide
 * holder of the application context, which the SDK's start hands it.
 */
public final class PushRuntime {
    private static final PushRuntime INSTANCE = new PushRuntime();

    private volatile Context context;

    private PushRuntime() {
    }

    public static PushRuntime getInstance() {
        return INSTANCE;
    }

    /** What the SDK's start calls with the app's context. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
